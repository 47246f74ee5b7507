/*
 * Hosts one wing page in an Activity. onCreate sets the application context and the current
 * Activity for the runtime, then builds a WingContextImpl on a full-screen FrameLayout. It then
 * either hands a special URL to the URL utility and closes, or starts the page. Every later
 * lifecycle call, activity result and back key is forwarded to that context, so it must exist
 * before any of them arrive.
 */
package com.alibaba.android.wing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alibaba.android.wing.core.WingContainer;
import com.alibaba.android.wing.util.apibridge.WingURLUtilAPI;
import com.alibaba.android.wing.util.Setting;

/**
 * The app's page: starts the wing runtime and shows the page named by the intent's "URL" extra.
 * It answers the launcher and WingConstants.ACTION_WEBVIEW, through which new pages open.
 */
public class WingActivity extends Activity implements WingContextCompatibleExtInterface {

    /**
     * Created in onCreate and used by every later callback; native APIs reach it through
     * getWingContext.
     */
    private WingContextImpl wingContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, since Setting.init and WingContainer's directory lookup read it.
        WingContainer.applicationContext = getApplicationContext();
        Setting.init(this);
        wingContext = new WingContextImpl();
        wingContext.setActivity(this);
        FrameLayout root = new FrameLayout(this);
        setContentView(root);
        wingContext.init(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        wingContext.setLoadingView();
        String url = getIntent().getStringExtra("URL");
        WingURLUtilAPI urlUtil = BeanFactory.getBean("wingURLUtilAPI");
        // When the utility claims the URL, the Activity finishes before wingContext.onCreate, so
        // no page starts. Without a URL extra the page starts as usual.
        if (url != null && urlUtil.canProcessOther(url)) {
            // a product install or remote debug link (as a scanned code opens it) is carried out, not shown
            urlUtil.processOther(url);
            finish();
            return;
        }
        wingContext.onCreate();
    }

    @Override
    public WingContextImpl getWingContext() {
        return wingContext;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        wingContext.onRestart();
    }

    @Override
    protected void onStart() {
        super.onStart();
        wingContext.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // the page in front is the one the runtime works on
        Setting.init(this);
        wingContext.onResume();
    }

    @Override
    protected void onPause() {
        // Teardown steps reach the runtime before super, while the Activity is still in its
        // earlier state; start-up steps call super first.
        wingContext.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        wingContext.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        wingContext.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        wingContext.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The back key goes to the page container, which closes the keyboard, a layer or the page itself.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Both the down and the up event of the back key go to the layout view and are consumed,
        // so the Activity's own back handling never runs.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            wingContext.getWingHybridLayoutView().dispatchKeyEvent(event);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
