/*
 * Wraps a discovered UPnP AV media renderer as a BaseRenderer built from its RenderingControl,
 * AVTransport and ConnectionManager services. The constructor rejects some root device types,
 * reads the advertised Volume range to derive a scaling factor, and parses the sink ProtocolInfo
 * into the supported mime types. Volume and mute commands go through RenderingControl; when that
 * service's eventing is off, the local state is updated through the executor instead. Position
 * polling turns GetPositionInfo into elapsed and total times, falling back to the current item's
 * duration. activate and deactivate register the timer with the current-item holder, and activate
 * announces the single Playlist source to listeners.
 */
package com.evvera.upnp.av;

import com.evvera.common.utils.AudioFormats;
import com.evvera.common.utils.MimeTypes;
import com.evvera.common.utils.Strings;
import com.evvera.common.utils.TaskExecutor;
import com.evvera.upnp.av.service.AVTransportService;
import com.evvera.upnp.av.service.ConnectionManagerService;
import com.evvera.upnp.av.service.VolumeControlService;
import com.evvera.upnp.playback.CurrentItemHolder;
import com.evvera.upnp.core.BaseRenderer;
import com.evvera.upnp.core.Listener;
import com.evvera.upnp.core.RendererHost;
import com.evvera.upnp.linn.LinnRendererListener;
import com.evvera.upnp.linn.SourceStatus;
import com.evvera.upnp.linn.service.Source;
import com.evvera.upnp.linn.service.SourceList;
import com.evvera.upnp.utils.didl.DIDLItem;
import com.evvera.upnp.utils.didl.DIDLLite;
import com.evvera.upnp.utils.didl.ProtocolInfo2;
import com.evvera.upnp.utils.didl.ProtocolInfoException;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.Service;
import org.jupnp.model.meta.StateVariable;
import org.jupnp.model.meta.StateVariableAllowedValueRange;
import org.fourthline.cling.model.types.Constants;
import org.jupnp.model.types.ServiceType;

/**
 * Serves as its own SourceStatus (the constructor sets sourceInfo to this), so a plain AV renderer
 * is presented to Linn listeners as a renderer with one Playlist source.
 */
public class AvRendererDevice extends BaseRenderer implements SourceStatus {
    private static final Logger logger = Logger.getLogger(AvRendererDevice.class.getName());

    private AVTransportService avTransportService;
    private VolumeControlService renderingControlService;
    private ConnectionManagerService connectionManagerService;
    private SourceList sourceList;

    /**
     * Holder owned by this renderer; activate attaches the timer to it and fetchTimeInfo reads the
     * current item's duration from it.
     */
    private CurrentItemHolder currentItemHolder = new CurrentItemHolder();

    /**
     * Device volume units per UI step; it stays 1 unless the advertised maximum exceeds 100, e.g.
     * a maximum of 65535 gives 655.35.
     */
    private double volumeMultiplier = 1;

    /**
     * The device's own minimum volume, kept as advertised.
     */
    private int volumeMin = 0;

    public static int defaultXbox360PlayDelayMs = 3000;
    public static int xbox360PlayDelayMs = defaultXbox360PlayDelayMs;

    /**
     * Runs the local state updates that setMuted and setVolumeIndex make when no RenderingControl
     * event will report the change.
     */
    private TaskExecutor executor = TaskExecutor.createDefault();

    public boolean openHomeRenderer;

    public AVTransportService getAvTransportService() {
        return avTransportService;
    }


    public void setOpenHomeRenderer(boolean openHomeRenderer) {
        this.openHomeRenderer = openHomeRenderer;
    }

    /**
     * The requested value can be overridden: local devices are forced on, or forced off for
     * OpenHome ones, and Western Digital devices are forced off. That last check runs after the
     * others, so it wins.
     */
    public void setAvTransportEventing(boolean enabled) {

        if (avTransportService == null)
            return;

        String friendlyName = device.getDetails().getFriendlyName();

        // local renderers: eventing forced on, or off for OpenHome ones
        if (device instanceof LocalDevice) {

            if (openHomeRenderer) {
                logger.info(String.format("%s: force disable AVTransport eventing (OpenHome local renderer)", friendlyName));
                enabled = false;
            }
            else {
                logger.info(String.format("%s: force enable AVTransport eventing (local renderer)", friendlyName));
                enabled = true;
            }
        }

        if (isWesternDigital()) {
            logger.info(String.format("%s: force disable AVTransport eventing (WDTV Live)", friendlyName));
            enabled = false;
        }

        // The service is stopped and restarted around the change only while the renderer is
        // active; otherwise only the enabled flag changes. Nothing happens when the value already
        // matches.
        if (avTransportService.isEnabled() != enabled) {
            if (active)
                avTransportService.stop();

            avTransportService.setEnabled(enabled);

            if (active)
                avTransportService.start();
        }

        logger.info(String.format("%s: AVTransport eventing enabled: %s", friendlyName, enabled));
    }

    /**
     * Every rejection is signalled by throwing: Sonos ZonePlayer and HomeAutomationGateway root
     * devices, devices without RenderingControl, and Xbox 360 devices without AVTransport. Callers
     * must treat any exception as an unusable device.
     */
    public AvRendererDevice(ControlPoint cp, Device device, RendererHost host, Listener listener) throws Exception {
        super(device, host);

        if (device.getType().implementsVersion(Constants.DEVICE_TYPE_ZONEPLAYER))
            throw new Exception("excluding Sonos ZonePlayer root device");

        if (device.getType().implementsVersion(Constants.DEVICE_TYPE_HOMEAUTOMATIONGATEWAY))
            throw new Exception("excluding HomeAutomationGateway root device");


        String friendlyName = getFriendlyName();

        Service renderingControlService = device.findService(new ServiceType("schemas-upnp-org", "RenderingControl", 1));
        if (renderingControlService != null) {
            this.renderingControlService = new VolumeControlService(cp, renderingControlService, this);
            services.add(this.renderingControlService);

            StateVariable volumeStateVariable = renderingControlService.getStateVariable("Volume");
            if (volumeStateVariable != null) {
                StateVariableAllowedValueRange range = volumeStateVariable.getTypeDetails().getAllowedValueRange();
                if (range != null) {
                    // For TEAC devices the advertised maximum is replaced by 65535 while the
                    // minimum is kept, so the multiplier below becomes 655.35.
                    if (isTeac()) {
                        logger.warning("enabling TEAC WAP-5000 workaround for volume max bug");
                        range = new StateVariableAllowedValueRange(range.getMinimum(), 65535);
                    }
                    volumeMin = (int) range.getMinimum();
                    volumeLimit = (int) range.getMaximum();
                    // Example: a maximum of 200 gives a multiplier of 2.0 and a volumeLimit of
                    // 100, so UI index 50 is sent to the device as 100. A maximum of 100 or less
                    // leaves the multiplier at 1.
                    if (volumeLimit > 100) {
                        volumeMultiplier = volumeLimit / 100.0;
                        volumeLimit = 100;
                        logger.warning("volume multiplier: " + volumeMultiplier);
                    }
                }
                else {
                    // Without a range, volumeMin and volumeLimit keep their existing values and
                    // the multiplier stays 1.
                    logger.warning(String.format("%s: Volume state variable has no range, using default", friendlyName));
                }
                logger.info(String.format("%s: volume range: %d..%d", friendlyName, volumeMin, volumeLimit));
            }
            else {
                logger.warning(String.format("%s: Volume state variable not found", friendlyName));
            }

            Service service = device.findService(new ServiceType("schemas-upnp-org", "AVTransport", 1));
            if (service != null) {
                avTransportService = new AVTransportService(cp, service, this);
                services.add(avTransportService);
                logger.info(String.format("%s: supports SetNextAVTransportURI: %s", friendlyName, avTransportService.isGaplessSupported()));
            } else {
                logger.fine(friendlyName + ": no AVTransport service found");
            }

            service = device.findService(new ServiceType("schemas-upnp-org", "ConnectionManager", 1));
            if (service != null) {
                connectionManagerService = new ConnectionManagerService(cp, service, this);
                services.add(connectionManagerService);
            } else {
                logger.fine(friendlyName + ": no ConnectionManager service found");
            }

            // Only Xbox 360 devices need AVTransport here. Other renderers without it are kept,
            // and pause and seek then return without doing anything.
            if (isXbox360() && avTransportService == null) {
                String error = "discarding unusuable Xbox 360";
                logger.warning(error);
                throw new Exception(error);
            }

            // The one Playlist source that activate later passes to every listener.
            source = new Source("Playlist", "Playlist", "1", 0L);
            sourceList = new SourceList();
            sourceList.addSource(source);
            this.sourceInfo = this;

            // With RenderingControl eventing off, setMuted and setVolumeIndex update the local
            // state themselves.
            if (isWesternDigital()) {
                this.renderingControlService.setEnabled(false);
                logger.info(String.format("%s: disabled RenderingControl eventing", friendlyName));
            }

            if (connectionManagerService != null) {
                try {
                    ConnectionManagerService.ProtocolInfo protocolInfo = connectionManagerService.getProtocolInfo();
                    // When the sink list is missing, the source list is used in its place, so some
                    // mime types can still be collected.
                    if (protocolInfo.sink == null) {
                        logger.warning(friendlyName + ": cannot get ProtocolInfo: null sink value, source value: " + (protocolInfo.source == null ? "null" : protocolInfo.source));
                        protocolInfo.sink = protocolInfo.source;
                    }

                    // If both lists are null, sinkProtocolInfo and the mime type sets are left as
                    // they were.
                    if (protocolInfo.sink != null) {
                        sinkProtocolInfo = protocolInfo.sink;
                        logger.info(friendlyName + ": protocolInfo: " + sinkProtocolInfo);

                        // fix misspelled video/x-matroxka mime-type
                        sinkProtocolInfo = StringUtils.replace(sinkProtocolInfo, "video/x-matroxka", "video/x-matroska");

                        // Extra entries for specific vendors are appended in the same
                        // comma-separated form, so the parsing loop below handles them like
                        // advertised ones.
                        if (isWesternDigital())
                            sinkProtocolInfo += ",http-get:*:video/quicktime:*,http-get:*:audio/wav:*,http-get:*:audio/x-flac:*,http-get:*:audio/mp4:*,http-get:*:video/x-matroska:*";
                        else if (isCambridge() || isYamaha())
                            sinkProtocolInfo += ",http-get:*:audio/x-flac:*";
                        else if (isXbmc())
                            sinkProtocolInfo += ",http-get:*:video/vnd.rn-realvideo:*,http-get:*:application/vnd.rn-realmedia-vbr:*";

                        for (String protocol : sinkProtocolInfo.split(",")) {
                            try {
                                ProtocolInfo2 protocolInfo2 = new ProtocolInfo2(protocol.trim());
                                String mimeType = protocolInfo2.getMimeType().toLowerCase();
                                if (mimeType.equals("audio/*")) {
                                    mimeTypes.addAll(AudioFormats.getMimeTypes());
                                    continue;
                                }
                                mimeTypes.add(mimeType);
                            } catch (ProtocolInfoException e) {
                                logger.warning(friendlyName + ": skipping invalid ProtocolInfo: " + protocol);
                            }
                        }

                        // parsedMimeTypes keeps the list as parsed. mimeTypes then becomes the expanded list.
                        // buildDidlLiteOptions passes parsedMimeTypes, not the expanded mimeTypes.
                        parsedMimeTypes = mimeTypes;
                        mimeTypes = MimeTypes.expandMimeTypes(mimeTypes);
                    }
                    logger.info(friendlyName + ": supported mime-types: " + mimeTypes);
                }
                catch (Exception e) {
                    // A failure while fetching or parsing ProtocolInfo does not reject the device;
                    // it keeps whatever mime types were gathered before the failure.
                    logger.warning(friendlyName + ": cannot get ProtocolInfo: " + e);
                }
            }
        } else {
            logger.fine(friendlyName + ": no RenderingControl service found");
            throw new Exception(friendlyName + ": not an UPnP AV Renderer");
        }
    }

    public boolean hasAvTransport() {
        return avTransportService != null;
    }

    @Override
    public void setCurrentItem(DIDLItem item) {
        // NOP
    }

    @Override
    public void setSource(Source source, SourceStatus renderer) {
    }

    @Override
    public void setTransportEnabled(boolean enabled) {
    }

    @Override
    public CurrentItemHolder getCurrentItemHolder() {
        return currentItemHolder;
    }

    public SourceStatus asLinnRenderer() {
        return this;
    }

    public void pause() throws ActionException {
        if (avTransportService == null)
            return;
        avTransportService.pause();
    }

    /**
     * The constructor guarantees renderingControlService is set. When its eventing is disabled, no
     * event will confirm the change, so the local mute state is set directly.
     */
    public void setMuted(final boolean mute) throws ActionException {
        renderingControlService.setMute(mute);

        if (!renderingControlService.isEnabled()) {
            executor.runNowOrPost(new Runnable() {
                @Override
                public void run() {
                    setMute(mute);
                }
            });
        }
    }

    /**
     * Converts a device volume to the UI scale. Example: with multiplier 655.35, device volume
     * 32767 becomes floor(49.9998...) = 49.
     */
    @Override
    public void updateVolume(long volume) {
        super.updateVolume((long) Math.floor(volume / volumeMultiplier));
    }

    public void setVolumeIndex(final int index) throws ActionException {
        // Example: with multiplier 655.35, index 50 becomes floor(32767.5) = 32767.
        final int scaled = (int) Math.floor(index * volumeMultiplier);
        renderingControlService.setVolume(scaled);

        // As with mute, when no event will arrive, the local volume is set from the value just
        // sent, as the index itself, so the scaling is not floored a second time.
        if (!renderingControlService.isEnabled())  {
            executor.runNowOrPost(new Runnable() {
                @Override
                public void run() {
                    // Calls the base updateVolume directly, because the override above would
                    // divide by the multiplier again.
                    AvRendererDevice.super.updateVolume(index);
                }
            });
        }
    }

    @Override
    public boolean supportsGapless() {
        // Gapless playback needs SetNextAVTransportURI support, and it is refused for several
        // device families even when they advertise it.
        return avTransportService != null && avTransportService.isGaplessSupported() && !isXbox360() && !isRoku() && !isMediaMagic() && !isSamsung() && !isVsx923();
    }

    /**
     * Expects avTransportService to be present. Returns null when the elapsed time is unusable or
     * no total time can be found, so callers must handle null.
     */
    @Override
    protected TimeInfo fetchTimeInfo() throws ActionException {
        AVTransportService.PositionInfo positionInfo = avTransportService.getPositionInfo();
        // A device that reports NOT_IMPLEMENTED for RelTime gives no usable position.
        if ("NOT_IMPLEMENTED".equals(positionInfo.relTime)) {
            logger.warning(getFriendlyName() + ": GetPositionInfo: RelTime not implemented");
            return null;
        }
        TimeInfo timeInfo = new TimeInfo();
        if (positionInfo.relTime == null)
            timeInfo.elapsedTime = -1;
        else {
            timeInfo.elapsedTime = Strings.parseDuration(positionInfo.relTime);
        }

        // A value of -1 here comes from a null RelTime or from one that parseDuration did not
        // accept.
        if (timeInfo.elapsedTime == -1) {
            logger.warning(getFriendlyName() + ": GetPositionInfo: cannot parse RelTime: " + positionInfo.relTime);
            return null;
        }

        Long currentItemDuration = null;
        DIDLItem currentItem = currentItemHolder.getCurrentItem();
        if (currentItem != null && currentItem != DIDLItem.NullItem) {
            currentItemDuration = currentItem.getDuration();
        }

        // For an Xbox 360, a known nonzero item duration takes priority over what the device
        // reports.
        if (isXbox360() && currentItemDuration != null && currentItemDuration != 0) {
            timeInfo.totalTime = currentItemDuration;
        }
        else {
            if (positionInfo.trackDuration == null)
                timeInfo.totalTime = 0;
            else {
                timeInfo.totalTime = Strings.parseDuration(positionInfo.trackDuration);
                if (timeInfo.totalTime > 86400) {   // longer than a day: treat as unknown
                    timeInfo.totalTime = 0;
                }
            }

            // A total of 0 or -1 (missing, unparsable or too long) falls back to the item's
            // duration. A non-null currentItemDuration implies currentItem is non-null for the
            // next lines.
            if (timeInfo.totalTime == -1 || timeInfo.totalTime == 0) {
                if (currentItemDuration == null)
                    return null;

                timeInfo.totalTime = currentItem.getDuration();
            }
        }

        return timeInfo;
    }

    public void seek(long position) throws ActionException {
        if (avTransportService == null)
            return;

        avTransportService.seek(position);
    }

    /**
     * Maps AVTransport TransportState strings to renderer states. NO_MEDIA_PRESENT is folded into
     * Stopped, and parseTransportState returns null for any string not listed here.
     */
    static Map<String, TransportState> transportStateMap = new HashMap<String, TransportState>();

    static {
        transportStateMap.put("STOPPED", TransportState.Stopped);
        transportStateMap.put("PLAYING", TransportState.Playing);
        transportStateMap.put("PAUSED_PLAYBACK", TransportState.Paused);
        transportStateMap.put("TRANSITIONING", TransportState.Transitioning);
        transportStateMap.put("NO_MEDIA_PRESENT", TransportState.Stopped);
        transportStateMap.put("RECORDING", TransportState.Recording);
        transportStateMap.put("PAUSED_RECORDING", TransportState.PausedRecording);
    }

    public static TransportState parseTransportState(String s) {
        return transportStateMap.get(s);
    }

    /**
     * The timer is detached only when the base deactivation succeeds.
     */
    @Override
    public boolean deactivate() {
        if (!super.deactivate())
            return false;

        asLinnRenderer().getCurrentItemHolder().removeTimer(timer);
        return true;
    }

    @Override
    public boolean activate(boolean refresh) {
        if (!super.activate(refresh))
            return false;

        // Clears the one-shot gapless flag so a value left from an earlier session is not consumed
        // after reactivation.
        gaplessTransportStateChange = false;

        asLinnRenderer().getCurrentItemHolder().addTimer(timer);

        // Each listener receives the Playlist source with this renderer as its status.
        for (LinnRendererListener listener : listeners) {
            listener.setSource(this.sourceList.getPlaylistSource(), this);
        }

        return true;
    }

    /**
     * One-shot flag: set through setGaplessTransportStateChange, then read and cleared by
     * isGaplessTransportStateChange.
     */
    boolean gaplessTransportStateChange = false;

    public void setGaplessTransportStateChange(boolean change) {
        logger.info("setGaplessTransportStateChange: " + change);
        this.gaplessTransportStateChange = change;
    }

    /**
     * Returns the stored value and clears it, so a second call returns false until the flag is set
     * again.
     */
    @Override
    public boolean isGaplessTransportStateChange() {
        boolean isGaplessTransportStateChange = this.gaplessTransportStateChange;
        this.gaplessTransportStateChange = false;
        logger.info("isGaplessTransportStateChange: " + isGaplessTransportStateChange);
        return isGaplessTransportStateChange;
    }

    /**
     * Enables SMI captions for Samsung and the Xbox 360 handling, and has mime types substituted
     * against parsedMimeTypes, the list as parsed before expansion.
     */
    public DIDLLite.DIDLSerializeContext buildDidlLiteOptions() {
        DIDLLite.DIDLSerializeContext options = new DIDLLite.DIDLSerializeContext();
        options.useSmiCaption = isSamsung();
        options.xbox360 = isXbox360();
        options.substituteMimeTypes = true;
        options.supportedMimeTypes = this.parsedMimeTypes;
        options.stripParameters = false;
        return options;
    };
}
