/*
 * Builds a MediaRenderer:1 LocalDevice with three services: AVTransport and audio RenderingControl
 * as inner classes, plus a ConnectionManager. The inner classes share the outer fields, so
 * transport state, URIs, play timing, volume and mute live on TestRenderer, where tests can read
 * or set them. Play position is never ticked; it is computed from the wall clock against
 * playStart. The end of a track is detected only when a client asks for transport or position
 * info, through currentState.
 */
package com.evvera.upnp;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.transform.Source;

import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.ModelUtil;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.model.types.UnsignedIntegerTwoBytes;
import org.jupnp.support.avtransport.AbstractAVTransportService;
import org.jupnp.support.avtransport.lastchange.AVTransportLastChangeParser;
import org.jupnp.support.lastchange.LastChange;
import org.jupnp.support.connectionmanager.ConnectionManagerService;
import org.jupnp.support.model.Channel;
import org.jupnp.support.model.DeviceCapabilities;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.ProtocolInfos;
import org.jupnp.support.model.StorageMedium;
import org.jupnp.support.model.TransportAction;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportSettings;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.renderingcontrol.AbstractAudioRenderingControl;
import org.jupnp.support.renderingcontrol.lastchange.ChannelMute;
import org.jupnp.support.renderingcontrol.lastchange.ChannelVolume;
import org.jupnp.support.renderingcontrol.lastchange.RenderingControlLastChangeParser;
import org.jupnp.support.renderingcontrol.lastchange.RenderingControlVariable;

/**
 * A LAN AV renderer for tests: it records the actions it is asked for, plays each track for
 * trackSeconds and then stops, and events its volume and mute.
 */
public class TestRenderer {
    /**
     * A list that tolerates concurrent use, since actions are appended on whichever thread serves
     * a request while a test thread reads it.
     */
    public final List<String> actions = new CopyOnWriteArrayList<String>();
    /**
     * One track length in seconds for every URI; a test may lower it so that tracks end quickly.
     */
    public volatile int trackSeconds = 600;
    /**
     * These fields are volatile because service calls and test code read and write them from
     * different threads.
     */
    volatile TransportState state = TransportState.NO_MEDIA_PRESENT;
    volatile String uri = "", nextUri = "";
    /**
     * playStart is a wall-clock time in milliseconds from which the position runs; pausedAt is the
     * position in whole seconds at the last Pause.
     */
    volatile long playStart, pausedAt;
    volatile int volume = 20;
    volatile boolean mute;

    public final LocalDevice device;

    /**
     * The unchecked warning comes from the raw LocalService array passed to the device.
     */
    @SuppressWarnings("unchecked")
    public TestRenderer(String name) throws Exception {
        AnnotationLocalServiceBinder binder = new AnnotationLocalServiceBinder();
        LocalService<Transport> transport = binder.read(Transport.class);
        // Each manager overrides createServiceInstance because the services are inner classes, and
        // constructing one needs this TestRenderer as its enclosing instance.
        transport.setManager(new DefaultServiceManager<Transport>(transport, null) {
            @Override
            protected Transport createServiceInstance() {
                return new Transport();
            }
        });
        LocalService<Rendering> rendering = binder.read(Rendering.class);
        rendering.setManager(new DefaultServiceManager<Rendering>(rendering, null) {
            @Override
            protected Rendering createServiceInstance() {
                return new Rendering();
            }
        });
        LocalService<ConnectionManagerService> connectionManager = binder.read(ConnectionManagerService.class);
        connectionManager.setManager(new DefaultServiceManager<ConnectionManagerService>(connectionManager, null) {
            @Override
            protected ConnectionManagerService createServiceInstance() {
                // No source protocols and two sink protocols, so the renderer advertises that it
                // accepts mp3 and flac over http-get.
                return new ConnectionManagerService(new ProtocolInfos(), new ProtocolInfos("http-get:*:audio/mpeg:*,http-get:*:audio/x-flac:*"));
            }
        });
        device = new LocalDevice(new DeviceIdentity(UDN.uniqueSystemIdentifier(name)), new UDADeviceType("MediaRenderer", 1),
                new DeviceDetails(name, new ManufacturerDetails("Test"), new ModelDetails("Test Renderer")),
                new LocalService[] { transport, rendering, connectionManager });
    }

    /**
     * Position in whole seconds: the frozen pausedAt while paused, 0 in any state other than
     * playing, and otherwise the time since playStart truncated, so 2999 ms reads 2.
     */
    long elapsedSeconds() {
        if (state == TransportState.PAUSED_PLAYBACK)
            return pausedAt;
        if (state != TransportState.PLAYING)
            return 0;
        return (System.currentTimeMillis() - playStart) / 1000;
    }

    /**
     * Rolls an ended track over lazily. Once playing time reaches trackSeconds the renderer stops,
     * or, if a next URI is queued, starts it at once with a fresh playStart. Example: with
     * trackSeconds 3 and a queued URI, a query 3 s after Play finds PLAYING on the new URI at
     * position 0. It is synchronized so that two concurrent queries cannot both advance it.
     */
    synchronized TransportState currentState() {
        if (state == TransportState.PLAYING && elapsedSeconds() >= trackSeconds) {
            state = TransportState.STOPPED;
            if (nextUri.length() > 0) {
                // plays the queued track at once, as a gapless renderer does
                uri = nextUri;
                nextUri = "";
                state = TransportState.PLAYING;
                playStart = System.currentTimeMillis();
            }
        }
        return state;
    }

    public class Transport extends AbstractAVTransportService {
        public Transport() {
            // jUPnP's jar lacks the LastChange schemas: no validation
            super(new LastChange(new AVTransportLastChangeParser() {
                @Override
                protected Source[] getSchemaSources() {
                    return null;
                }
            }));
        }

        @Override
        public void setAVTransportURI(UnsignedIntegerFourBytes id, String currentURI, String metaData) {
            actions.add("SetAVTransportURI " + currentURI);
            uri = currentURI;
            // STOPPED makes elapsedSeconds read 0 until Play; a queued next URI is left as it is.
            state = TransportState.STOPPED;
        }

        @Override
        public void setNextAVTransportURI(UnsignedIntegerFourBytes id, String nextURI, String metaData) {
            actions.add("SetNextAVTransportURI " + nextURI);
            // A null next URI becomes empty, which currentState treats as nothing queued.
            nextUri = nextURI == null ? "" : nextURI;
        }

        @Override
        public MediaInfo getMediaInfo(UnsignedIntegerFourBytes id) {
            return new MediaInfo(uri, "");
        }

        @Override
        public TransportInfo getTransportInfo(UnsignedIntegerFourBytes id) {
            // Goes through currentState so that a finished track is seen as stopped or rolled
            // over.
            return new TransportInfo(currentState());
        }

        @Override
        public PositionInfo getPositionInfo(UnsignedIntegerFourBytes id) {
            // Called first for its side effect, so the position and URI below belong to the track
            // that is now current.
            currentState();
            String rel = ModelUtil.toTimeString(elapsedSeconds());
            // The track number is always 1, the duration comes from trackSeconds, and the relative
            // and absolute times are the same value.
            return new PositionInfo(1, ModelUtil.toTimeString(trackSeconds), uri, rel, rel);
        }

        @Override
        public DeviceCapabilities getDeviceCapabilities(UnsignedIntegerFourBytes id) {
            return new DeviceCapabilities(new StorageMedium[] { StorageMedium.NETWORK });
        }

        @Override
        public TransportSettings getTransportSettings(UnsignedIntegerFourBytes id) {
            return new TransportSettings();
        }

        @Override
        public void stop(UnsignedIntegerFourBytes id) {
            actions.add("Stop");
            state = TransportState.STOPPED;
        }

        @Override
        public void play(UnsignedIntegerFourBytes id, String speed) {
            actions.add("Play");
            // Resuming from pause backdates playStart by the paused position: pausedAt 30 gives
            // playStart = now − 30000, so elapsed continues from 30.
            if (state == TransportState.PAUSED_PLAYBACK)
                playStart = System.currentTimeMillis() - pausedAt * 1000;
            else
                playStart = System.currentTimeMillis();
            state = TransportState.PLAYING;
        }

        @Override
        public void pause(UnsignedIntegerFourBytes id) {
            actions.add("Pause");
            // Read before the state changes, because elapsedSeconds returns pausedAt once the
            // state is PAUSED_PLAYBACK.
            pausedAt = elapsedSeconds();
            state = TransportState.PAUSED_PLAYBACK;
        }

        @Override
        public void seek(UnsignedIntegerFourBytes id, String unit, String target) {
            actions.add("Seek " + target);
            // Moves the position by backdating playStart: target 0:01:30 parses to 90 seconds,
            // giving playStart = now − 90000. The state is left unchanged.
            playStart = System.currentTimeMillis() - ModelUtil.fromTimeString(target) * 1000;
        }

        /**
         * Record, Next, Previous and the mode setters accept the call, do nothing and are not
         * added to actions.
         */
        @Override
        public void record(UnsignedIntegerFourBytes id) {
        }

        @Override
        public void next(UnsignedIntegerFourBytes id) {
        }

        @Override
        public void previous(UnsignedIntegerFourBytes id) {
        }

        @Override
        public void setPlayMode(UnsignedIntegerFourBytes id, String newPlayMode) {
        }

        @Override
        public void setRecordQualityMode(UnsignedIntegerFourBytes id, String newRecordQualityMode) {
        }

        @Override
        protected TransportAction[] getCurrentTransportActions(UnsignedIntegerFourBytes id) {
            // Only these four actions are offered as currently possible.
            return new TransportAction[] { TransportAction.Play, TransportAction.Stop, TransportAction.Pause, TransportAction.Seek };
        }

        @Override
        public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
            // A single instance, the default one, exists for the transport.
            return new UnsignedIntegerFourBytes[] { getDefaultInstanceID() };
        }
    }

    public class Rendering extends AbstractAudioRenderingControl {
        public Rendering() {
            super(new LastChange(new RenderingControlLastChangeParser() {
                @Override
                protected Source[] getSchemaSources() {
                    return null;
                }
            }));
        }

        @Override
        public boolean getMute(UnsignedIntegerFourBytes id, String channel) {
            return mute;
        }

        @Override
        public void setMute(UnsignedIntegerFourBytes id, String channel, boolean desiredMute) {
            actions.add("SetMute " + desiredMute);
            mute = desiredMute;
            // Puts the new Master mute into LastChange and fires it, so that subscribers receive
            // an event.
            getLastChange().setEventedValue(id, new RenderingControlVariable.Mute(new ChannelMute(Channel.Master, mute)));
            getLastChange().fire(getPropertyChangeSupport());
        }

        @Override
        public UnsignedIntegerTwoBytes getVolume(UnsignedIntegerFourBytes id, String channel) {
            return new UnsignedIntegerTwoBytes(volume);
        }

        @Override
        public void setVolume(UnsignedIntegerFourBytes id, String channel, UnsignedIntegerTwoBytes desiredVolume) {
            actions.add("SetVolume " + desiredVolume.getValue());
            // Stored as an int taken from the two-byte unsigned value, then evented on the Master
            // channel in the same way as mute.
            volume = desiredVolume.getValue().intValue();
            getLastChange().setEventedValue(id, new RenderingControlVariable.Volume(new ChannelVolume(Channel.Master, volume)));
            getLastChange().fire(getPropertyChangeSupport());
        }

        @Override
        protected Channel[] getCurrentChannels() {
            return new Channel[] { Channel.Master };
        }

        @Override
        public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
            return new UnsignedIntegerFourBytes[] { getDefaultInstanceID() };
        }
    }
}
