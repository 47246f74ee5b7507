/*
 * Wraps an org.java_websocket client in an anonymous subclass that forwards every socket callback
 * to a Listener, turning binary frames into byte arrays. The pending list is shared between send
 * on the caller's thread and onOpen on the socket thread. Both hold its lock, so queued texts go
 * out in order before onConnect fires and before any later send. Nothing is delivered until
 * connect has been called.
 */
package com.alibaba.android.wing.util.websocket;

import org.apache.http.message.BasicNameValuePair;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A WebSocket client, handed on to org.java_websocket. {@link #connect()} returns at once; text
 * sent before the connection opens is queued and sent when it opens.
 */
public class WebSocketClient {
    private final Listener listener;
    private final org.java_websocket.client.WebSocketClient client;
    /**
     * Texts waiting for the connection to open; guarded by the list's own monitor.
     */
    private final List<String> pending = new ArrayList<String>();

    /** Receives the socket's events, on the socket's thread. */
    public interface Listener {
        void onConnect();

        void onMessage(String message);

        void onMessage(byte[] data);

        void onDisconnect(int code, String reason);

        void onError(Exception error);
    }

    /**
     * @param extraHeaders headers added to the opening handshake; may be null
     */
    public WebSocketClient(URI uri, Listener listener, List<BasicNameValuePair> extraHeaders) {
        this.listener = listener;
        Map<String, String> headers = new HashMap<String, String>();
        if (extraHeaders != null) {
            for (BasicNameValuePair header : extraHeaders) {
                // A repeated header name keeps only its last value.
                headers.put(header.getName(), header.getValue());
            }
        }
        client = new org.java_websocket.client.WebSocketClient(uri, headers) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                synchronized (pending) {
                    for (String text : pending) {
                        // Inside the subclass this resolves to the library's send, not the outer
                        // one, so it writes directly instead of queueing again.
                        send(text);
                    }
                    pending.clear();
                }
                // Runs after the queue is flushed and the lock released, so anything the listener
                // sends follows the queued texts.
                WebSocketClient.this.listener.onConnect();
            }

            @Override
            public void onMessage(String message) {
                WebSocketClient.this.listener.onMessage(message);
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                // Copies only the remaining bytes, from the buffer's position to its limit.
                byte[] data = new byte[bytes.remaining()];
                bytes.get(data);
                WebSocketClient.this.listener.onMessage(data);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                // Whether the close came from the server is not passed on.
                WebSocketClient.this.listener.onDisconnect(code, reason);
            }

            @Override
            public void onError(Exception ex) {
                WebSocketClient.this.listener.onError(ex);
            }
        };
    }

    /** Starts connecting in the background. */
    public void connect() {
        client.connect();
    }

    /** Sends the text now if the connection is open, else when it opens. */
    public void send(String text) {
        synchronized (pending) {
            if (client.isOpen()) {
                client.send(text);
            } else {
                pending.add(text);
            }
        }
    }
}
