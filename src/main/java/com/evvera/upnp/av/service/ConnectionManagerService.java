/*
 * Gives access to a UPnP ConnectionManager service's GetProtocolInfo action through a
 * LinnServiceSubscriber, supplying no event subscription callback.
 */
package com.evvera.upnp.av.service;

import com.evvera.upnp.linn.LinnRendererListener;
import com.evvera.upnp.linn.service.LinnServiceSubscriber;
import com.evvera.upnp.utils.action.ReflectiveResultCallback;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.controlpoint.SubscriptionCallback;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.meta.Service;

public class ConnectionManagerService extends LinnServiceSubscriber {

     public ConnectionManagerService(ControlPoint controlPoint, Service service, LinnRendererListener owner) {
        super(controlPoint, service, owner);
    }

    @Override
    protected SubscriptionCallback createCallback() {
        return null;
    }

    /**
     * fieldNames lists the two public result fields in order.
     */
    public static class ProtocolInfo {
        public final static String[] fieldNames = {"source", "sink"};
        public String source;
        public String sink;
    }

    /**
     * GetProtocolInfo takes no arguments, so unlike the other services no InstanceID input is set.
     */
    public ProtocolInfo getProtocolInfo() throws ActionException {
        ReflectiveResultCallback<ProtocolInfo> action = new ReflectiveResultCallback<ProtocolInfo>(controlPoint, service, "GetProtocolInfo", ProtocolInfo.class);
        return action.executeAndGet();
    }
}
