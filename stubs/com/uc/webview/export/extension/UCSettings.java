// Stand-in for the UC web engine: engine-only settings, which the system web view core does not have.
package com.uc.webview.export.extension;

/**
 * Engine-only settings. The system web view core has no engine proxy, dispatcher or fast scroller, so the
 * global switches change nothing and no web view has an instance.
 */
public abstract class UCSettings {

    public static void setEnableDispatcher(boolean enable) {
        // nothing to switch on the system web view
    }

    public static void setGlobalEnableUCProxy(boolean enable) {
        // nothing to switch on the system web view
    }

    public abstract void setEnableUCProxy(boolean enable);

    public abstract void setEnableFastScroller(boolean enable);
}
