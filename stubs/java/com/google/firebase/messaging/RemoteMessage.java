// Stand-in for Firebase Cloud Messaging's RemoteMessage: a push as a test builds it, with its
// sender, its type (the collapse key) and its data.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final String from;
    private final String collapseKey;
    private final Map<String, String> data;

    /**
     * The library's RemoteMessage is built with RemoteMessage.Builder, not this constructor.
     */
    public RemoteMessage(String from, String collapseKey, Map<String, String> data) {
        this.from = from;
        this.collapseKey = collapseKey;
        this.data = data;
    }

    public String getFrom() {
        return from;
    }

    public String getCollapseKey() {
        return collapseKey;
    }

    public Map<String, String> getData() {
        return data;
    }
}
