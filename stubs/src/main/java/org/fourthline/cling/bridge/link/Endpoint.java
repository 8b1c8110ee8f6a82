package org.fourthline.cling.bridge.link;

import java.net.URL;

/**
 * Stand-in for Cling's bridge module: a linked peer bridge, reached at its callback URL.
 */
public class Endpoint {
    private final String id;
    private final URL callback;
    private final String localEndpointId;

    /**
     * @param localEndpointId the id under which the peer knows this bridge, null when unknown
     */
    public Endpoint(String id, URL callback, String localEndpointId) {
        this.id = id;
        this.callback = callback;
        this.localEndpointId = localEndpointId;
    }

    public String getId() {
        return id;
    }

    public URL getCallback() {
        return callback;
    }

    public String getLocalEndpointId() {
        return localEndpointId;
    }
}
