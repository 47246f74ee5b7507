/*
 * Creates a SocketService by reflection and keeps it in a static field that register then uses.
 * start must run first, since register returns false while the field is null.
 */
package com.alibaba.wing.net;

import java.lang.reflect.Constructor;
import java.net.URI;
import java.util.Map;

public class SocketFactory {
    public static SocketService socketService;
    public SocketFactory() {

    }

    public static boolean start(Class socketClass , String hostURL){
        try {
            URI uri = new URI(hostURL);
            Constructor<SocketService> cons = socketClass.getDeclaredConstructor(URI.class);
            socketService = cons.newInstance(uri);
            return socketService.startService(hostURL);

        } catch (Exception e) {
            // A bad URI, a missing (URI) constructor, or an exception from the constructor or from
            // startService all yield false.
            return false;
        }
    }

    public static boolean register(Map deviceInfoMap){
        if(socketService == null){
            return false;
        }
        socketService.registerDevice(deviceInfoMap);
        return true;
    }
}
