// Stand-in for the UC web engine: a request prepared by a third-party network.
package com.uc.webview.export.internal.interfaces;

/**
 * A request made by an {@link INetwork}.
 */
public interface IRequest {

    String getUrl();
}
