/*
 * Native share API. For the share action it builds a plain-text send intent and opens the system
 * chooser; any other action returns a result whose success is false.
 */
package com.alibaba.android.wing.jsbridge.nativeapi;

import android.content.Intent;

import com.alibaba.android.wing.jsbridge.JSBridgeContext;
import com.alibaba.android.wing.jsbridge.JSNativeInterface;
import com.alibaba.android.wing.jsbridge.JSNativeResult;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * JS API {@code v5share}. {@code share} takes the JSON in its third argument
 * ({@code shareTitle}, {@code shareContent}, {@code sharePicUrl}, {@code shareUrl}) and hands the
 * text, picture URL and link to the system share sheet.
 */
public class V5ShareHandler implements JSNativeInterface {

    @Override
    public JSNativeResult handler(JSBridgeContext context, String... params) {
        JSNativeResult result = new JSNativeResult();
        if ("share".equals(params[0])) {
            JSONObject share = JSON.parseObject(params[2]);
            // The subject is the title. The text joins the content, the picture URL and the link,
            // one per line and in that order.
            Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, share.getString("shareTitle"))
                    .putExtra(Intent.EXTRA_TEXT, share.getString("shareContent") + "\n"
                            + share.getString("sharePicUrl") + "\n" + share.getString("shareUrl"));
            // A null chooser title leaves the system's default heading.
            context.getContext().startActivity(Intent.createChooser(send, null));
            // Success only means the chooser was opened, not that anything was shared.
            result.setSuccess(true);
        }
        return result;
    }

    @Override
    public String getAPIName() {
        return "v5share";
    }
}
