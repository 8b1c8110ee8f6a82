package com.evvera.bubbleupnpserver.server;

import com.evvera.common.utils.UrlResolver;

import java.util.Map;
import java.util.WeakHashMap;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.meta.Action;

/**
 * Rewrites the stream URLs of a Browse or Search result of a LAN media server.
 */
public class StreamUrlInterceptor {
    private static final Map<Action, StreamUrlInterceptor> interceptors = new WeakHashMap<Action, StreamUrlInterceptor>();

    protected final UrlResolver urlResolver;
    protected final Options options;

    public StreamUrlInterceptor(UrlResolver urlResolver, Options options) {
        this.urlResolver = urlResolver;
        this.options = options;
    }

    /**
     * Hangs the interceptor on an action of a discovered device; ServerProtocolFactory runs it
     * when the action returns.
     */
    public static synchronized void register(Action action, StreamUrlInterceptor interceptor) {
        interceptors.put(action, interceptor);
    }

    public static synchronized StreamUrlInterceptor forAction(Action action) {
        return interceptors.get(action);
    }

    public void intercept(ActionInvocation invocation) {
    }
}
