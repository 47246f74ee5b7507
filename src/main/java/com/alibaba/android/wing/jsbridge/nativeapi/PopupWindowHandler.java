/*
 * Handles the "popupWindow" bridge call by showing a popup for the given menu tags over the
 * calling web view after hiding the keyboard. Tapping an item sends that view's tag to the page
 * through the call's callback ID and closes the popup.
 */
package com.alibaba.android.wing.jsbridge.nativeapi;

import android.view.View;

import com.alibaba.android.wing.WingContextImpl;
import com.alibaba.android.wing.jsbridge.JSBridgeContext;
import com.alibaba.android.wing.jsbridge.JSBridgeWebViewContext;
import com.alibaba.android.wing.jsbridge.JSNativeInterface;
import com.alibaba.android.wing.jsbridge.JSNativeResult;
import com.alibaba.android.wing.uibridge.ui.PopupWindowController;
import com.alibaba.android.wing.uibridge.ui.webview.WingWebView;

public class PopupWindowHandler implements JSNativeInterface {
    /**
     * Holds the most recently shown controller and is replaced on every call.
     */
    PopupWindowController mPopupController = null;
    @Override
    public JSNativeResult handler(final JSBridgeContext context, final String... menuTags) {
        final WingWebView webView = ((JSBridgeWebViewContext) context).getWebView();
        // The one-element array lets the click listener reach the controller, which can only be
        // created after the listener exists.
        final PopupWindowController[] popup = new PopupWindowController[1];
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no tags, clicks neither call back nor hide the popup.
                if (menuTags != null && menuTags.length > 0) {
                    webView.getJsBridge().callJS(context.getCallbackID(), v.getTag());
                    popup[0].hide();
                }
            }
        };
        WingContextImpl curwingContext = webView.getWingContext();
        curwingContext.hideKeyboard();
        mPopupController = popup[0] = new PopupWindowController(curwingContext.getActivity().getApplicationContext(), webView, menuTags, listener, null);
        mPopupController.show();
        // Returns null; the page's answer comes only from the click callback.
        return null;
    }

    @Override
    public String getAPIName() {
        return "popupWindow";
    }
}
