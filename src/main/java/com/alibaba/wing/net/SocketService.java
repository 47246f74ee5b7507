/*
 * Contract for starting a socket service, registering device info, closing it and holding a client
 * API key.
 */
package com.alibaba.wing.net;

import java.util.Map;

public interface SocketService {
    public boolean startService(String hostURI);
    public void registerDevice(Map deviceInfoMap);
    public void closeService();
    public String setClientAPI(String apikey);
    public String getClientAPI();
}
