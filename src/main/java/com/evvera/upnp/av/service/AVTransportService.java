/*
 * Wraps a UPnP AVTransport service: it sends transport actions and turns the renderer's transport
 * state into updates on the device's current-item holder. State arrives on one of two paths, both
 * ending in notifyTransportState. When `enabled` is set, start() defers to the superclass and
 * createCallback supplies a LastChange event callback; otherwise start() runs a
 * TransportStatePoller. The volatile nextTrackUri is set by setNextAVTransportUri and cleared by
 * setAVTransportUri. Both state paths read it: after PLAYING, when the renderer reports that
 * queued URI as its track, they report one STOPPED for the gapless track change.
 */
package com.evvera.upnp.av.service;

import com.evvera.common.utils.Idleable;
import com.evvera.common.utils.PeriodicTask;
import com.evvera.common.utils.Strings;
import com.evvera.upnp.av.AvRendererDevice;
import com.evvera.upnp.core.BadXmlException;
import com.evvera.upnp.linn.SourceStatus.TransportState;
import com.evvera.upnp.linn.service.LinnServiceSubscriber;
import com.evvera.upnp.playback.CurrentItemHolder;
import com.evvera.upnp.utils.action.BaseActionCallback;
import com.evvera.upnp.utils.action.ReflectiveResultCallback;
import com.evvera.upnp.utils.didl.DIDLItem;
import com.evvera.upnp.utils.didl.DIDLLite;
import com.evvera.upnp.utils.didl.Resource;

import java.util.logging.Logger;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.controlpoint.SubscriptionCallback;
import org.jupnp.model.ModelUtil;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.gena.RemoteGENASubscription;
import org.jupnp.model.meta.Service;
import org.jupnp.support.model.TransportAction;

public class AVTransportService extends LinnServiceSubscriber {
    private static final Logger log = Logger.getLogger(AVTransportService.class.getName());

    /**
     * Fixed in the constructor: true only when the service description offers a
     * SetNextAVTransportURI action.
     */
    boolean gaplessSupported;

    /**
     * Used only on the non-enabled path; non-null from start() until stop().
     */
    TransportStatePoller stateTask;

    /**
     * runCycle returns true when there is a new state to report and false when nothing changed;
     * onTick reports whatever the latest cycle stored in lastState and positionInfo.
     */
    private class TransportStatePoller extends PeriodicTask {
        /**
         * Null until the first successful poll, so the first non-null state always counts as a
         * change.
         */
        private String lastState = null;
        private PositionInfo positionInfo = null;
        /**
         * Reset at the top of every cycle, so only the cycle that detected the track change
         * carries the flag.
         */
        private boolean simulatedStop = false;

        @Override
        public boolean useExecutor() {
            return true;
        }

        public TransportStatePoller() {
            super("GetTransportStateTask");
            setInterval(2000L);
        }

        @Override
        protected boolean runCycle() throws InterruptedException, ActionException {
            simulatedStop = false;
            // when the renderer has moved on to the queued next track, report a STOPPED for the track change
            if (nextTrackUri != null && "PLAYING".equals(lastState)) {
                // Example: next URI "b" is queued and the last state was PLAYING; the renderer now
                // reports trackURI "b". lastState becomes STOPPED and nextTrackUri is cleared, so
                // the stop is simulated only once. On the next cycle the real PLAYING differs from
                // STOPPED and is reported again.
                try {
                    positionInfo = getPositionInfo();
                    if (nextTrackUri != null && nextTrackUri.equals(positionInfo.trackURI)) {
                        log.info("GAPLESS: Simulate STOPPED on track change");
                        lastState = "STOPPED";
                        simulatedStop = true;
                        nextTrackUri = null;
                        return true;
                    }
                } catch (Exception e1) {
                    log.warning("getPositionInfo: " + e1);
                    positionInfo = null;
                    nextTrackUri = null;
                }
            }

            try {
                TransportInfo transportInfo = getTransportInfo();

                String curTransportState = transportInfo.transportState;

                // A state equal to lastState is skipped. Setting lastState to STOPPED in the
                // simulated branch is what lets the next real PLAYING get through.
                if (curTransportState == null
                        || (lastState != null && lastState.equals(curTransportState)))
                    return false;

                lastState = curTransportState;

                if (ModelUtil.ANDROID_RUNTIME)
                    log.info("TransportState polling: " + lastState);

                // A failed position fetch does not block the state report; a null positionInfo
                // makes notifyTransportState skip the metadata step.
                try {
                    positionInfo = getPositionInfo();
                } catch (Exception e1) {
                    log.warning("getPositionInfo: " + e1);
                    positionInfo = null;

                }

                return true;
            } catch (BaseActionCallback.InterruptedActionException e) {
                // Turns an interrupted action into the InterruptedException that runCycle
                // declares.
                throw new InterruptedException();
            }
        }

        @Override
        protected void onTick() {
            // The poller is passed as the Idleable, so the report is dropped if the task has gone
            // idle.
            notifyTransportState(lastState, positionInfo, this, simulatedStop);

        }
    }

    /**
     * Written by the action methods and read by the poller and the event callback; volatile makes
     * each write visible to those readers.
     */
    volatile String nextTrackUri = null;

    public AVTransportService(ControlPoint controlPoint, Service service, AvRendererDevice device) {
        super(controlPoint, service, device);
        gaplessSupported = service.getAction("SetNextAVTransportURI") != null;
    }

    public boolean isGaplessSupported() {
        return gaplessSupported;
    }

    @Override
    public void start() {
        if (enabled)
            super.start();
        else {
            // A second start while the poller runs is logged and ignored.
            if (stateTask != null && stateTask.isRunning()) {
                log.warning("GetTransportStateTask already started");
                return;
            }
            stateTask = new TransportStatePoller();
            stateTask.setMaxFailures(5);
            stateTask.startTask();
        }
    }

    @Override
    public void stop() {
        if (enabled)
            super.stop();
        else {
            // A stop with no poller is logged and ignored.
            if (stateTask == null) {
                log.warning("GetTransportStateTask already stopped");
                return;
            }

            stateTask.stopTask();
            // Clearing the reference lets a later start() create a fresh poller.
            stateTask = null;
        }
    }


    @Override
    protected SubscriptionCallback createCallback() {
        return new LastChangeCallback(service, controlPoint) {
            // This is separate from the poller's lastState. It is updated only from real
            // TransportState values, so after a simulated STOPPED it still reads PLAYING.
            String lastState;

            @Override
            public void onChanged() {
                String actionsString = getValue("CurrentTransportActions");
                if (actionsString != null) {
                    TransportAction[] actions = TransportAction.valueOfCommaSeparatedList(actionsString);
                    device.setTransportActions(actions);
                }

                String state = null;
                boolean simulatedStop = false;
                // when the renderer has moved on to the queued next track, report a STOPPED for the track change
                if (nextTrackUri != null && "PLAYING".equals(lastState)) {
                    String newTrackStateUri = getValue("CurrentTrackURI");
                    if (newTrackStateUri != null && newTrackStateUri.equals(nextTrackUri)) {
                        log.info("GAPLESS: Simulate STOPPED on track change (eventing): " + newTrackStateUri);
                        state = "STOPPED";
                        nextTrackUri = null; // don't simulate next stops
                        simulatedStop = true;
                    }
                }
                // Any TransportState carried in the same event as a simulated stop is ignored for
                // this event.
                if (state == null) {
                    state = getValue("TransportState");
                    if (state != null) {
                        lastState = state;
                    }
                }

                if (state != null) {
                    PositionInfo positionInfo = null;

                    try {
                        positionInfo = getPositionInfo();
                    } catch (Exception e1) {
                        log.warning("getPositionInfo: " + e1);
                    }

                    // Checked after the blocking position fetch, so a callback that went idle
                    // meanwhile pushes no state.
                    if (isIdle())
                        return;

                    notifyTransportState(state, positionInfo, this, simulatedStop);

                    if (simulatedStop) {
                        // The renderer is really playing the next track, so PLAYING is restored at
                        // once. The event path has no later poll to restore it, unlike the poller.
                        notifyTransportState("PLAYING", positionInfo, this, false);
                    }
                }
            }

            @Override
            protected void onInvalidXml(RemoteGENASubscription sub, String xml, Exception e) {
                // Malformed event XML is passed to the device rather than only logged.
                device.onBadXml(new BadXmlException(service.getDevice(), e, "AVTransportService event", xml));
            }

            @Override
            protected void onError(String xml, Exception e, String where) {
                BadXmlException be = new BadXmlException(service.getDevice(), e, where, xml);
                log.warning(be.toString());
            }
        };
    }


    /**
     * Order matters. The gapless flag is set on the device first, before the idle check. Next the
     * mapped state is applied to the holder. Last, the track metadata is parsed to update the
     * current item and the resource details. An unmapped state still goes on to the metadata step.
     */
    private void notifyTransportState(String state, PositionInfo positionInfo, Idleable idleable, boolean simulatedStop) {
        final CurrentItemHolder currentItemHolder = ((AvRendererDevice) device).getCurrentItemHolder();

        // The state is upper-cased before parsing. A null result means the device maps no
        // TransportState for it, and the holder is left untouched.
        TransportState transportState = AvRendererDevice.parseTransportState(state.toUpperCase());

        ((AvRendererDevice) device).setGaplessTransportStateChange(simulatedStop);

        if (transportState == null)
            log.warning("unmanaged TransportState: " + state);
        else {

            if (idleable.isIdle())
                return;

            currentItemHolder.setTransportState(transportState);

        }

        // Renderers may report missing metadata or the literal "NOT_IMPLEMENTED"; both end the
        // update here.
        if (positionInfo == null || positionInfo.trackMetadata == null || positionInfo.trackMetadata.equals("NOT_IMPLEMENTED"))
            return;

        try {
            DIDLLite didlLite = DIDLLite.create(positionInfo.trackMetadata);

            // Only the first DIDL object is used.
            if (didlLite.getCount() > 0) {
                DIDLItem didlItem = (DIDLItem)didlLite.getObjectAtPosition(0);

                // The current item is replaced only while playing, and only when the holder allows
                // it.
                if (transportState == TransportState.Playing && currentItemHolder.shouldUpdateItem())
                    currentItemHolder.setCurrentItem(didlItem);

                // For a renderer that is not the device's own, the resource is looked up on the
                // holder's item instead of on the reported metadata.
                if (!((AvRendererDevice) device).isOwnMediaRenderer())
                    didlItem = currentItemHolder.getCurrentItem();

                Resource res = didlItem.getResourceFromURI(positionInfo.trackURI);
                if (res != null) {
                    device.setDetails(res.getDetails());
                }
            } else
                log.warning("getPositionInfo: empty TrackMetadata");
        } catch (Exception e1) {
            log.warning("cannot parse DIDLite: " + positionInfo.trackMetadata);
        }
    }



    /**
     * Every action in this class addresses AVTransport instance 0.
     */
    public void pause() throws ActionException {
        BaseActionCallback action = new BaseActionCallback(controlPoint, service, "Pause");
        action.setInput("InstanceID", "0");
        action.executeAndWait();
    }

    public void play() throws ActionException {
        BaseActionCallback action = new BaseActionCallback(controlPoint, service, "Play");
        // Play and SetAVTransportURI are the only actions here given a retry count.
        action.setRetryCount(1);
        action.setInput("InstanceID", "0");
        action.setInput("Speed", "1");
        action.executeAndWait();
    }

    public void seek(long seconds) throws ActionException {
        BaseActionCallback action = new BaseActionCallback(controlPoint, service, "Seek");
        action.setInput("InstanceID", "0");
        action.setInput("Unit", "REL_TIME");
        // Seconds are formatted by Strings.formatDuration and sent as a REL_TIME seek target.
        action.setInput("Target", Strings.formatDuration(seconds, true, true));
        action.executeAndWait();
    }

    public void setAVTransportUri(String trackUri, String metaData) throws ActionException {
        BaseActionCallback action = new BaseActionCallback(controlPoint, service, "SetAVTransportURI");
        action.setRetryCount(1);
        action.setInput("InstanceID", "0");
        action.setInput("CurrentURI", trackUri);
        action.setInput("CurrentURIMetaData", metaData);
        action.executeAndWait();
        // Cleared only after the action succeeds, so a queued next URI from an earlier track
        // cannot trigger a simulated stop. If the action throws, the old value stays.
        nextTrackUri = null;

    }

    public void setNextAVTransportUri(String trackUri, String metaData) throws ActionException
    {
        BaseActionCallback action = new BaseActionCallback(controlPoint, service, "SetNextAVTransportURI");
        action.setInput("InstanceID", "0");
        action.setInput("NextURI", trackUri);
        action.setInput("NextURIMetaData", metaData);
        action.executeAndWait();
        log.info("GAPLESS: setNextAVTransportURIAction: " + trackUri);
        // Recorded only after the action returned without an exception; both state paths then
        // watch for this URI.
        nextTrackUri = trackUri;
    }

    public void stopPlayback() throws ActionException {
        BaseActionCallback action = new BaseActionCallback(controlPoint, service, "Stop");
        action.setInput("InstanceID", "0");
        action.executeAndWait();
    }

    /**
     * Holds the GetPositionInfo result; fieldNames lists the public fields in result order, and
     * track defaults to -1 rather than 0.
     */
    public static class PositionInfo {
        public final static String fieldNames[] = {
            "track",
            "trackDuration",
            "trackMetadata",
            "trackURI",
            "relTime",
            "absTime",
            "relCount",
            "absCount"
        };

        public long track = -1;
        public String trackDuration;
        public String trackMetadata;
        public String trackURI;
        public String relTime;
        public String absTime;
        public int relCount;
        public long absCount;
    }

    /**
     * Returns the PositionInfo built by the reflective callback for instance 0; failures surface
     * as ActionException.
     */
    public PositionInfo getPositionInfo() throws ActionException {
        ReflectiveResultCallback<PositionInfo> action = new ReflectiveResultCallback<PositionInfo>(controlPoint, service, "GetPositionInfo", PositionInfo.class);
        action.setInput("InstanceID", "0");
        return action.executeAndGet();
    }

    public static class TransportInfo {
        public final static String fieldNames[] = {
            "transportState",
            "transportStatus",
            "speed"
        };

        public String transportState;
        public String transportStatus;
        public String speed;
    }

    public TransportInfo getTransportInfo() throws ActionException {
        ReflectiveResultCallback<TransportInfo> action = new ReflectiveResultCallback<TransportInfo>(controlPoint, service, "GetTransportInfo", TransportInfo.class);
        action.setInput("InstanceID", "0");
        return action.executeAndGet();
    }
}
