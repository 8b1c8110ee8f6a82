/*
 * Wraps a RenderingControl-style service for the Master channel of instance 0, covering volume and
 * mute. When `enabled` is set, start() defers to the superclass. Otherwise start() reads the
 * current volume and mute once and pushes them to the device, and nothing here refreshes them
 * later. The LastChange callback pushes volume and mute to the device only when they differ from
 * the last values it pushed.
 */
package com.evvera.upnp.av.service;

import com.evvera.upnp.core.BadXmlException;
import com.evvera.upnp.linn.LinnRendererListener;
import com.evvera.upnp.linn.service.LinnServiceSubscriber;
import com.evvera.upnp.utils.action.BaseActionCallback;
import com.evvera.upnp.utils.action.FirstOutputCallback;

import java.util.logging.Logger;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.controlpoint.SubscriptionCallback;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.gena.RemoteGENASubscription;
import org.jupnp.model.meta.Service;

public class VolumeControlService extends LinnServiceSubscriber {
    private static final Logger log = Logger.getLogger(AVTransportService.class.getName());

    public VolumeControlService(ControlPoint controlPoint, Service service, LinnRendererListener owner) {
        super(controlPoint, service, owner);
    }

    @Override
    public void start() {
        if (enabled)
            super.start();
        else {
            // If getVolume fails, getMute is not attempted and the device keeps its previous
            // values.
            try {
                device.updateVolume(getVolume());
                device.setMute(getMute());

            } catch (ActionException e) {
                log.warning("can't get initial state: " + e);
            }

        }
    }

    @Override
    protected SubscriptionCallback createCallback() {
        return new LastChangeCallback(service, controlPoint) {
            // The sentinels -1 and null make the first value received always count as a change.
            private long volume = -1;
            private Boolean mute = null;

            @Override
            public void onChanged() {
                Long newVolume = getLong("Volume");


                // The Long is unboxed for the comparison with the long field, so it compares
                // values.
                if (newVolume != null && newVolume != volume) {
                    device.updateVolume(newVolume);
                    volume = newVolume;
                }

                Boolean newIsMuted = getBoolean("Mute");

                // getBoolean autoboxes its result to Boolean.TRUE or Boolean.FALSE, so this
                // reference comparison acts as a value comparison; the initial null always
                // differs.
                if (newIsMuted != null && newIsMuted != mute) {
                    device.setMute(newIsMuted);
                    mute = newIsMuted;
                }
            }

            @Override
            protected void onInvalidXml(RemoteGENASubscription sub, String xml, Exception e) {
                // Malformed event XML is passed to the device.
                device.onBadXml(new BadXmlException(service.getDevice(), e, "AVTransportService event", xml));
            }

            // Parse errors are ignored here; onChanged still runs with any values parsed before
            // the error.
            @Override
            protected void onError(String xml, Exception e, String where) {
            }
        };
    }

    public void setVolume(long volume) throws ActionException {
        BaseActionCallback action = new BaseActionCallback(controlPoint, service, "SetVolume");
        action.setInput("InstanceID", "0");
        action.setInput("Channel", "Master");
        action.setInput("DesiredVolume", Long.toString(volume));
        action.executeAndWait();
    }

    public void setMute(boolean mute) throws ActionException {
        BaseActionCallback action = new BaseActionCallback(controlPoint, service, "SetMute");

        action.setInput("InstanceID", "0");
        action.setInput("Channel", "Master");
        action.setInput("DesiredMute", mute);
        action.executeAndWait();
    }

    /**
     * Returns the action's first output argument as the volume.
     */
    public long getVolume() throws ActionException {
        FirstOutputCallback<Long> action = new FirstOutputCallback<Long>(controlPoint, service, "GetVolume");
        action.setInput("InstanceID", "0");
        action.setInput("Channel", "Master");
        return action.executeAndGet();
    }

    public boolean getMute() throws ActionException {
        FirstOutputCallback<Boolean> action = new FirstOutputCallback<Boolean>(
                controlPoint, service, "GetMute");
        action.setInput("InstanceID", "0");
        action.setInput("Channel", "Master");
        return action.executeAndGet();
    }
}
