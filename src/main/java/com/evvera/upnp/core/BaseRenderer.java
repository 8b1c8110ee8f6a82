/*
 * Base for a renderer wrapper around one UPnP device: it caches renderer state received through
 * the LinnRendererListener callbacks and forwards each value to its registered listeners,
 * replaying the cache to any listener added later. The activate and deactivate methods start and
 * stop the service subscribers, and deactivate also clears the cache. A nested scheduler remembers
 * the transport state. It runs a periodic poll of the subclass's fetchTimeInfo while the transport
 * is playing, transitioning or paused and a listener sets capability flag 1, and feeds each result
 * back through updatePosition. The remaining methods identify device brands from the description's
 * manufacturer, model and friendly name strings.
 */
package com.evvera.upnp.core;

import com.evvera.common.utils.BitFlags;
import com.evvera.common.utils.PeriodicTask;
import com.evvera.common.utils.TaskExecutor;
import com.evvera.upnp.common.state.AbstractStateListener;
import com.evvera.upnp.linn.LinnRendererListener;
import com.evvera.upnp.linn.AVTrack;
import com.evvera.upnp.linn.SourceStatus;
import com.evvera.upnp.linn.service.InfoService;
import com.evvera.upnp.linn.service.LinnServiceSubscriber;
import com.evvera.upnp.linn.service.Source;
import com.evvera.upnp.utils.action.BaseActionCallback.InterruptedActionException;
import com.evvera.upnp.utils.didl.DIDLItem;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.jupnp.model.action.ActionException;
import org.jupnp.model.meta.Device;
import org.jupnp.support.model.TransportAction;

public abstract class BaseRenderer implements LinnRendererListener
{
    private static final Logger LOG = Logger.getLogger(BaseRenderer.class.getName());
	protected final Device device;
	protected final RendererHost host;
    /**
     * Subscribers started by activate and stopped by deactivate, in list order.
     */
    protected List<LinnServiceSubscriber> services = new ArrayList<LinnServiceSubscriber>();
    /**
     * Receivers of every forwarded callback; addListener keeps this list free of duplicates.
     */
    protected ArrayList<LinnRendererListener> listeners = new ArrayList<LinnRendererListener>();
    protected boolean active = false;
    protected List<String> mimeTypes = new ArrayList<String>();
    protected List<String> parsedMimeTypes = new ArrayList<String>();
	protected String sinkProtocolInfo = "";
    protected TransportAction[] actions;
    /**
     * Boxed so that null means not yet reported; the same holds for repeat, shuffle and loop, and
     * sendStateTo skips null entries.
     */
    protected Boolean mute;
	protected DIDLItem currentItem;
    protected InfoService.Details details;
    protected Boolean repeat;
    protected Boolean shuffle;
    protected Boolean loop;
    /**
     * -1 marks a value not yet known; deactivate resets these counters to it and sendStateTo skips
     * them.
     */
    protected long elapsedTime = -1;
    protected long totalTime = -1;
    protected long currentVolume = -1;
    protected List<AVTrack> playedTracks = new ArrayList<AVTrack>();
    protected List<AVTrack> queuedTracks = new ArrayList<AVTrack>();
    protected List<AVTrack> historyTracks = new ArrayList<AVTrack>();
    protected int volume = -1;
    protected int bass = -1;
    protected int treble = -1;
    protected Source source;
    protected SourceStatus sourceInfo;
    protected int seekCount = 0;
    protected int volumeLimit = 100;
    /**
     * Poll period in milliseconds, the unit setPollInterval logs; it is public and mutable, and
     * each renderer copies it into pollInterval when constructed.
     */
    public static int DEFAULT_POLL_INTERVAL = 900;
    /**
     * Period used for each new PollTask; setPollInterval updates it together with any existing
     * task.
     */
    private int pollInterval = DEFAULT_POLL_INTERVAL;

    public String getFriendlyName()
	{
		return device.getDetails().getFriendlyName();
	}
	
	public int getVolumeLimit() { return volumeLimit; }
	public String getSinkProtocolInfo() { return sinkProtocolInfo; }

	@Override
	public String toString()
	{
		return getFriendlyName();
	}

	public BaseRenderer(Device device, RendererHost host)
	{
		this.device = device;
		this.host = host;
	}
	
    /**
     * Starts every service subscriber, and the position polling when the transport state and a
     * listener ask for it. If the renderer is already active, it returns false and starts nothing.
     */
    public boolean activate(boolean refresh)
    {
        if (active) {
            LOG.warning("renderer " + getFriendlyName() + " is already active");
            return false;
        }
        for (LinnServiceSubscriber service : services) {
            service.start();
        }
        active = true;
        // Starts nothing unless the last recorded transport state is playing, transitioning or
        // paused and some listener wants positions.
        timer.startTimer();
        return true;
    }

    /**
     * Stops the subscribers and the position polling and clears the cached state, so a listener
     * added after reactivation is not sent stale values. source and sourceInfo are kept and are
     * still replayed.
     */
    public boolean deactivate()
    {
        if (!active) {
            LOG.warning("renderer " + getFriendlyName() + " is not active");
            return false;
        }
        for (LinnServiceSubscriber service : services) {
            service.stop();
        }
        active = false;
        // Stopping drops the task, so a later activate builds a fresh PollTask.
        timer.stopTimer();
        actions = null;
        mute = null;
        currentItem = null;
        details = null;
        repeat = null;
        shuffle = null;
        loop = null;
        elapsedTime = -1;
        totalTime = -1;
        currentVolume = -1;
        playedTracks.clear();
        queuedTracks.clear();
        historyTracks.clear();
        volume = -1;
        bass = -1;
        treble = -1;
        return true;
    }

	/**
	 * All 16 low bits are set, so when used as a listener this renderer passes the non-zero check
	 * in addListener and the flag 1 position filter.
	 */
	@Override
	public int getCapabilityMask() { return 0xFFFF; }

	public boolean addListener(LinnRendererListener listener)
	{
		// A mask of 0 means the listener wants nothing, so it is refused and is sent no state.
		if (listener.getCapabilityMask() == 0) return false;
		// A listener that is already present is not added twice, but it still goes through the
		// timer check and gets a full state replay below.
		if (!listeners.contains(listener)) listeners.add(listener);
        // The new listener may be the first one to want time info, so the scheduler tries to start
        // polling here.
        timer.startTimer();
        sendStateTo(listener);
		return true;
	}
	
	public void removeListener(LinnRendererListener listener)
	{
		listeners.remove(listener);
        // keep polling while any listener still wants position updates (flag 1)
        for (LinnRendererListener l : listeners) {
            if (BitFlags.hasFlag(l.getCapabilityMask(), 1)) return;
        }
        // No listener wants positions any more, so polling stops and the cached position is
        // forgotten; a later listener is therefore not sent a stale one.
        timer.stopTimer();
        totalTime = -1;
        elapsedTime = -1;
    }
	

    public void sendStateTo(LinnRendererListener listener)
    {
        // Each value is sent only if known: the source needs both parts, the position needs both
        // times, and the rest skip null or -1.
        if (source != null && sourceInfo != null) listener.setSource(source, sourceInfo);
        if (actions != null) listener.setTransportActions(actions);
        if (mute != null) listener.setMute(mute);
        if (details != null) listener.setDetails(details);
        if (currentItem != null) listener.setCurrentItem(currentItem);
        if (repeat != null) listener.setRepeat(repeat);
        if (shuffle != null) listener.setShuffle(shuffle);
        if (loop != null) listener.setLoop(loop);
        if (elapsedTime != -1 && totalTime != -1) listener.updatePosition(elapsedTime, totalTime);
        if (currentVolume != -1) listener.updateVolume(currentVolume);
        if (bass != -1) listener.setBass(bass);
        if (volume != -1) listener.setVolume(volume);
    }
	
	/**
	 * Result of one fetchTimeInfo call, handed to updatePosition as elapsed and total time.
	 */
	public static class TimeInfo
	{
		public static final String[] KEYS = { "trackCount", "duration", "seconds" };
		public long totalTime;
		public long elapsedTime;
	}
	
	/**
	 * Called by the poll task on each cycle; a null result skips that cycle's update, and an
	 * InterruptedActionException ends the cycle as an interruption.
	 */
	protected abstract TimeInfo fetchTimeInfo() throws ActionException;
	
	/**
	 * Periodic task that polls the subclass for playback time; it is built with the given interval
	 * and a failure limit of 5.
	 */
	private class PollTask extends PeriodicTask {
		/**
		 * Each PollTask has its own executor, through which its position updates are delivered.
		 */
		private TaskExecutor executor = TaskExecutor.createDefault();

		@Override
		public boolean useExecutor() {
			return false;
		}

		public PollTask(int interval) {
			super("TimeTask");
			setInterval(interval);
			setMaxFailures(5);
		}

		@Override
		protected boolean runCycle() throws InterruptedException, ActionException {
			try {
				final TimeInfo info = fetchTimeInfo();
				if (info == null) return false;

				// The update is posted rather than called directly, and running is checked again
				// when it runs, so a result fetched just before the task stopped is dropped.
				executor.execute(new Runnable() {
					@Override
					public void run() {
						if (!running) return;
						updatePosition(info.elapsedTime, info.totalTime);
					}
				});

			} catch (InterruptedActionException e) {
				// Turns the action library's interruption into the plain InterruptedException that
				// runCycle declares.
				throw new InterruptedException();
			}
			return false;
		}
	}

	/**
	 * Decides when a PollTask exists by combining the last transport state with the listeners'
	 * capabilities.
	 */
	private class TimeTaskScheduler extends AbstractStateListener
    {
        SourceStatus.TransportState state = SourceStatus.TransportState.Undefined;

        @Override
        public void onTransportStateChanged(SourceStatus.TransportState state)
        {
            this.state = state;
            // Example: Paused keeps or starts polling so the position stays current, Stopped ends
            // it, and any other state, such as Undefined, leaves the task as it is.
            if (this.state == SourceStatus.TransportState.Playing ||
                this.state == SourceStatus.TransportState.Transitioning ||
                this.state == SourceStatus.TransportState.Paused) {
                startTimer();
            } else if (this.state == SourceStatus.TransportState.Stopped) stopTimer();
        }

        private PollTask task;

        public TimeTaskScheduler() {}

        public void startTimer()
        {
            // Prevents a second concurrent task for the same renderer.
            if ((task != null) && (task.isRunning()))
            {
                LOG.fine("TimeTask already launched!");
                return;
            }
            if ((state != SourceStatus.TransportState.Playing) && (state != SourceStatus.TransportState.Transitioning) && (state != SourceStatus.TransportState.Paused)) {
                return;
            }
            // Looks for a listener with capability flag 1; without one, no task is created.
            boolean wantTimeInfo = false;
            for (LinnRendererListener listener : listeners) {
                if (BitFlags.hasFlag(listener.getCapabilityMask(), 1)) {
                    wantTimeInfo = true;
                    break;
                }
            }
            if (!wantTimeInfo) return;
            try
            {
                task = new PollTask(pollInterval);
                task.startTask();
            } catch (Exception e) {
                LOG.warning("can't instantiate TimeTask: " + e);
            }
        }

        public void stopTimer()
        {
            // Clearing task lets startTimer create a new one next time.
            if (task == null) return;
            task.stopTask();
            task = null;
        }

        public void setInterval(int interval)
        {
            // Only an existing task is changed; a new task takes its interval from pollInterval
            // when it is created.
            if (task == null) return;
            task.setInterval(interval);
        }
	}

	/**
	 * The single scheduler per renderer, used by activate, deactivate, addListener, removeListener
	 * and setPollInterval.
	 */
	protected final BaseRenderer.TimeTaskScheduler timer = new BaseRenderer.TimeTaskScheduler();

	@Override
	public void onBadXml(BadXmlException e)
	{
		for (LinnRendererListener listener : listeners) listener.onBadXml(e);
	}

	/**
	 * Each setter below caches its value for sendStateTo, then forwards it to every listener in
	 * registration order.
	 */
	@Override
	public void setTransportActions(TransportAction[] actions) {
	    this.actions = actions;
		for (LinnRendererListener listener : listeners) listener.setTransportActions(actions);
	}

	@Override
	public void setDetails(InfoService.Details details) {
        this.details = details;
		for (LinnRendererListener listener : listeners) listener.setDetails(details);
	}

	@Override
	public void setMute(boolean mute) {
        this.mute = mute;
		for (LinnRendererListener listener : listeners) listener.setMute(mute);
	}

	@Override
	public void updateVolume(long volume) {
        currentVolume = volume;
		for (LinnRendererListener listener : listeners) listener.updateVolume(volume);
	}

	@Override
	public void setRepeat(boolean repeat)
	{
        this.repeat = repeat;
		for (LinnRendererListener listener : listeners) listener.setRepeat(repeat);
	}

	@Override
	public void setShuffle(boolean shuffle) {
        this.shuffle = shuffle;
		for (LinnRendererListener listener : listeners) listener.setShuffle(shuffle);
	}

	@Override
	public void setLoop(boolean loop) {
        this.loop = loop;
		for (LinnRendererListener listener : listeners) listener.setLoop(loop);
	}

	@Override
	public void setVolume(int volume) {
        this.volume = volume;
		for (LinnRendererListener listener : listeners) listener.setVolume(volume);
	}

	@Override
	public void setBass(int bass) {
        this.bass = bass;
		for (LinnRendererListener listener : listeners) listener.setBass(bass);
	}

	@Override
	public void updatePosition(long elapsedTime, long totalTime) {
        this.elapsedTime = elapsedTime;
        this.totalTime = totalTime;
        for (LinnRendererListener listener : listeners) {
            // Only listeners with capability flag 1 receive positions, the same test startTimer
            // uses; the times are cached regardless.
            if ((listener.getCapabilityMask() & 1) != 1) continue;
            listener.updatePosition(elapsedTime, totalTime);
        }
	}

	/**
	 * The brand checks below read the device description; a null manufacturer or model string
	 * makes a check return false.
	 */
	public boolean isWesternDigital() {
		String manufacturer = device.getDetails().getManufacturerDetails().getManufacturer();
		String modelName = device.getDetails().getModelDetails().getModelName();
		// Either the manufacturer substring or the model name substring is enough.
		if ((manufacturer != null && manufacturer.contains("Western Digital")) || (modelName != null && modelName.contains("WD TV"))) {
            return true;
        }
		return false;

	}
	
	public boolean isXbmc() {
		String modelName = device.getDetails().getModelDetails().getModelName();
		if (modelName != null && modelName.contains("XBMC")) {
            return true;
        }
		return false;
	}
	
	public boolean isLinn()
	{
		String manufacturer = device.getDetails().getManufacturerDetails().getManufacturer();
		// The manufacturer is lower-cased first, so this is the only case-insensitive brand test
		// here.
		if (manufacturer != null && manufacturer.toLowerCase().contains("linn")) {
            return true;
        }
		return false;
	}
	
	public boolean isXbox360() {
		return "Xbox 360".equals(device.getDetails().getModelDetails().getModelName());
	}

	public boolean isRoku() {
		String modelName = device.getDetails().getModelDetails().getModelName();
		if (modelName != null && modelName.contains("Roku")) {
            return true;
        }
		return false;
	}

	public boolean isOwnMediaRenderer() {
		String modelName = device.getDetails().getModelDetails().getModelName();
		if (modelName != null && modelName.equals("BubbleUPnP Media Renderer")) {
            return true;
        }
		return false;
	}
	
	public boolean isTeac() {
		String manufacturer = device.getDetails().getManufacturerDetails().getManufacturer();
		String modelName = device.getDetails().getModelDetails().getModelName();
		String modelNumber = device.getDetails().getModelDetails().getModelNumber();
		// All three fields must match exactly.
		if ("TEAC(R) Media Systems".equals(manufacturer) && "WAP-5000".equals(modelName) && "WAP-5000".equals(modelNumber)) {
            return true;
        }
		return false;

	}
	
	public boolean isCambridge() {
		String manufacturer = device.getDetails().getManufacturerDetails().getManufacturer();
		if (manufacturer != null && manufacturer.contains("Cambridge")) {
            return true;
        }
		return false;

	}
	
	public boolean isSonyBluray() {
		String manufacturer = device.getDetails().getManufacturerDetails().getManufacturer();
		String modelName = device.getDetails().getModelDetails().getModelName();
		if ("Sony Corporation".equals(manufacturer) && "Blu-ray Disc Player".equals(modelName)) {
            return true;
        }
		return false;

	}
	
	public boolean isMediaMagic() {
		return "Media-Magic-Renderer".equals(device.getDetails().getModelDetails().getModelName());
	}

	/**
	 * Stays null if compilation fails, and isSamsung then relies on the model checks alone.
	 */
	public static Pattern tvNamePattern;
	static
	{
		try {
            // Example: a friendly name starting "TV-40C123" matches the first branch (two digits,
            // C, three digits), and one starting "[TV]UE55D100" matches the second; matches()
            // needs the whole name to match, which the trailing .* allows.
            tvNamePattern = Pattern.compile("(^TV-\\d{2}C\\d{3}.*)|(^\\[TV\\][A-Z]{2}\\d{2}D\\d{3}.*)");
        } catch (PatternSyntaxException e) {
            LOG.warning("failed to compile pattern: " + e);
        }
	}
	public boolean isSamsung() {
		String modelName = device.getDetails().getModelDetails().getModelName();
		String modelDescription = device.getDetails().getModelDetails().getModelDescription();
		// Either exact string identifies the device before the friendly name is tried.
		if ("Samsung DTV DMR".equals(modelName) || "Samsung TV DMR".equals(modelDescription)) {
            return true;
        }
		
		if (tvNamePattern == null) {
            return false;
        }

		String friendlyName = device.getDetails().getFriendlyName();
		
		if (friendlyName == null) {
            return false;
        }
		
		return tvNamePattern.matcher(friendlyName).matches();
	}
	
	public boolean isYamaha() {
		String manufacturer = device.getDetails().getManufacturerDetails().getManufacturer();
		String modelName = device.getDetails().getModelDetails().getModelName();
		
		// Requires both the RX-V model prefix and the exact manufacturer string.
		if (modelName != null && modelName.startsWith("RX-V") && "YAMAHA CORPORATION".equals(manufacturer)) {
            return true;
        }
		return false;
	}

	public boolean isVsx923() {
		String modelName = device.getDetails().getModelDetails().getModelName();

		if (modelName != null && modelName.startsWith("VSX-923")) {
            return true;
        }
		return false;
	}

	/**
	 * Applies to future tasks through pollInterval and to the current task, if any.
	 */
	public void setPollInterval(int milliSeconds) {
        pollInterval = milliSeconds;
        timer.setInterval(milliSeconds);
        LOG.info(String.format("%s: time task polling interval: %dms", device.getDetails().getFriendlyName(), milliSeconds));
    }

    /**
     * These defaults report no gapless support; subclasses can override them.
     */
    public boolean supportsGapless() { return false; }
    public boolean isGaplessTransportStateChange() {
        return false;
    }
}
