/*
 * Connects to a debug host over a WebSocket on port 3000 and sends a registration message carrying
 * the device's Android ID. The listener ignores every event.
 */
package com.alibaba.android.wing.product.util;

import com.alibaba.android.wing.util.Setting;
import com.alibaba.android.wing.util.phone.PhoneInfo;
import com.alibaba.android.wing.util.websocket.WebSocketClient;

import java.net.URI;

public class DebugUtil {

	private static DListener listener = new DListener();

	public static boolean allowRemoteRender() {
		return false;
	}

	public static void init() {
		if (Setting.getDebugHostIP().equals("127.0.0.1")) {
			return;
		}
		WebSocketClient client = new WebSocketClient(URI.create("ws://" + Setting.getDebugHostIP() + ":3000"), listener, null);
		client.connect();
		String key = PhoneInfo.getAndroidId(Setting.getContext());
		// The message is the literal prefix "resister:" followed by the Android ID.
		client.send("resister:" + key);
	}

	private static class DListener implements WebSocketClient.Listener {

		@Override
		public void onConnect() {
		}

		@Override
		public void onMessage(String message) {
		}

		@Override
		public void onMessage(byte[] data) {
		}

		@Override
		public void onDisconnect(int code, String reason) {
		}

		@Override
		public void onError(Exception error) {
		}
	}

}
