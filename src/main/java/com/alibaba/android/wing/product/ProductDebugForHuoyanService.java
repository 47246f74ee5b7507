/*
 * Acts on a code result string parsed as a URI. With no action query parameter, the whole string
 * goes to ProductUtil.install. Otherwise the action is handled on the main thread: enabledDebug
 * turns on the global debug flag and shows a confirmation toast, and any other value only shows an
 * error toast.
 */
package com.alibaba.android.wing.product;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.alibaba.android.wing.product.util.ProductUtil;
import com.alibaba.android.wing.util.Setting;
import com.alibaba.android.wing.util.WingConstants;

public class ProductDebugForHuoyanService {
    public static void handler(final String codeResult) {
        Uri uri = Uri.parse(codeResult);
        final String action = uri.getQueryParameter("action");
        if (action == null) {
            ProductUtil.install(codeResult);
        } else {
            // Toast needs a Looper thread, so posting to the main looper lets handler be called
            // from any thread.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (action.equals("enabledDebug")) {
                        // This is the static flag that Render.renderFile checks before it logs its
                        // render data.
                        WingConstants.isDebug = true;
                        Toast.makeText(Setting.getApplicationContext(), "成功开启Wing Debug", Toast.LENGTH_LONG).show();
                    }else {
                        Toast.makeText(Setting.getApplicationContext(), "错误的指令，不做任何处理", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }
}
