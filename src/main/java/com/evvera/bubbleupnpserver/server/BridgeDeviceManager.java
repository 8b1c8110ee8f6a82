/*
 * Reacts to remote UPnP devices appearing in and leaving the registry by wrapping each one as a
 * renderer or media server client, kept in one of two concurrent maps keyed by the RemoteDevice.
 * Depending on each wrapper's options, a local proxy device or an OpenHome device is created and
 * added to the registry. Property-change listeners on the wrappers add or remove those local
 * devices when an option toggles. Every change to either map is pushed as a comet message to each
 * HTTP session registered through addCometSession. An optional scheduled task fetches every remote
 * device's descriptor and removes devices that give no response.
 */
package com.evvera.bubbleupnpserver.server;

import com.evvera.bubbleupnpserver.server.model.MediaServerClientDevice;
import com.evvera.bubbleupnpserver.server.model.RendererClientDevice;
import com.evvera.bubbleupnpserver.server.model.RendererDeviceOptions;
import com.evvera.bubbleupnpserver.server.servlets.CometMessages;
import com.evvera.common.utils.TaskExecutor;
import com.evvera.common.utils.UrlResolver;
import com.evvera.jacra.ACRA;
import com.evvera.upnp.openhome.OpenHomeDevice;
import com.evvera.upnp.openhome.renderer.av.OpenHomeRendererDevice;
import com.evvera.upnp.utils.DlnaUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;

import net.zschech.gwt.comet.server.CometServlet;
import net.zschech.gwt.comet.server.CometSession;

import org.fourthline.cling.bridge.BridgeUpnpService;
import org.fourthline.cling.bridge.link.Endpoint;
import org.fourthline.cling.bridge.link.proxy.ProxyDiscovery;
import org.fourthline.cling.bridge.link.proxy.ProxyLocalDevice;
import org.jupnp.model.ValidationException;
import org.jupnp.model.message.StreamRequestMessage;
import org.jupnp.model.message.StreamResponseMessage;
import org.jupnp.model.message.UpnpRequest;
import org.jupnp.model.meta.Action;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.RemoteService;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.registry.Registry;
import org.jupnp.transport.RouterException;

/**
 * Adds its own device handling on top of ProxyDiscovery by overriding the add, remove and shutdown
 * callbacks and calling the superclass first in each task.
 */
public class BridgeDeviceManager extends ProxyDiscovery {
	private final static Logger logger = Logger.getLogger(BridgeDeviceManager.class.getName());
	
	/**
	 * Supplies the local HTTP port for proxy endpoints and the discovery maintenance interval, and
	 * is handed to every StreamUrlInterceptor.
	 */
	Options options;
	UrlResolver urlResolver;
	
	/**
	 * Null while maintenance is not running; startDiscoveryMaintenance treats a non-null value as
	 * already started, and stopDiscoveryMaintenance resets it to null.
	 */
	protected ScheduledExecutorService maintenanceExecutor;
	
	/**
	 * Device add and remove work is handed to this executor through runNowOrPost instead of
	 * running inline in the registry callback.
	 */
	private TaskExecutor taskExecutor = TaskExecutor.createDefault();
			
	/**
	 * Keyed by the RemoteDevice itself, so getMediaServerByDevice and remoteDeviceRemoved find
	 * entries through the key's equals.
	 */
	Map<RemoteDevice, MediaServerClientDevice> mediaServerDevices = new ConcurrentHashMap<RemoteDevice, MediaServerClientDevice>();
	Map<RemoteDevice, RendererClientDevice> rendererDevices = new ConcurrentHashMap<RemoteDevice, RendererClientDevice>();
	
	/**
	 * Iteration over this synchronized list must hold its lock, which both notify methods do.
	 */
	List<HttpSession> cometSessions = Collections.synchronizedList(new ArrayList<HttpSession>());

	public BridgeDeviceManager(BridgeUpnpService upnpService, Options options, UrlResolver urlResolver) {
		super(upnpService);
		
		this.options = options;
		this.urlResolver = urlResolver;
	}

	/**
	 * Returns false only when the device has no ContentDirectory service, so the caller can treat
	 * any other outcome as handled.
	 */
	private boolean addDiscoveredMediaServer(RemoteDevice remoteMediaServerDevice) {
		
		RemoteService service = remoteMediaServerDevice.findService(new UDAServiceType("ContentDirectory"));
		
		if (service == null)
			return false;
		
		// A missing Browse or Search action only logs a warning in registerActionInterceptor; the
		// device is still added.
		registerActionInterceptor(service, "Browse");
		registerActionInterceptor(service, "Search");
				
		logger.info(String.format("%s: added interceptor", remoteMediaServerDevice.getDetails().getFriendlyName()));
		
		MediaServerClientDevice dev = new MediaServerClientDevice(remoteMediaServerDevice);
		// Only the MediaServerProxyfied property is acted on, and its new value must be a Boolean
		// or the cast fails; other properties are ignored.
		dev.getPropertyChangeSupport().addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent event) {
				logger.fine(String.format("property change: %s: %s", event.getPropertyName(), event.getNewValue()));
								
				MediaServerClientDevice dev = (MediaServerClientDevice) event.getSource();
				
				if (event.getPropertyName().equals("MediaServerProxyfied")) {
					if ((Boolean)event.getNewValue())
						addProxyDevice(dev);
					else
						removeProxyDevice(dev);
					return;
				}
				
				return;
			}
		});
		
		// The wrapper is stored before proxy creation, so the media server stays listed even if
		// the proxy cannot be built.
		mediaServerDevices.put(remoteMediaServerDevice, dev);
		
		// addProxyDevice logs and then throws on failure; swallowing it here lets discovery finish
		// and the list-change notification still go out.
		if (dev.getOptions().getIsProxyfied()) {
			try {
				addProxyDevice(dev);
			}
			catch (RuntimeException e) {}
		}
		
		notifyMediaServerListChanged();
		return true;
	}

	/**
	 * Returns false when there is no RenderingControl service or the device is excluded below,
	 * which lets remoteDeviceAdded try the media server path next.
	 */
	private boolean addDiscoveredRenderer(RemoteDevice remoteRendererDevice) {
		RemoteService service = remoteRendererDevice.findService(new UDAServiceType("RenderingControl"));
		
		if (service == null)
			return false;

		// blacklist Linn devices

		URI manufacturerURI = remoteRendererDevice.getDetails().getManufacturerDetails().getManufacturerURI();
		// The comparison is on the exact manufacturer URI string, so any other spelling of it is
		// not excluded.
		if (manufacturerURI != null && "http://www.linn.co.uk".equals(manufacturerURI.toString())) {
			return false;
		}

		// avoid adding the same device twice
		if (rendererDevices.get(remoteRendererDevice) != null) {
			logger.warning("!!!! addDiscoveredAVRenderer: not adding already added device: " + remoteRendererDevice.getDetails().getFriendlyName());
			// Returning true for an already known device stops remoteDeviceAdded from also adding
			// it as a media server.
			return true;
		}

		
		RendererClientDevice dev = new RendererClientDevice(remoteRendererDevice);
		// Only OpenHomeEnable is handled: true builds the OpenHome device, false removes it; the
		// new value must be a Boolean.
		dev.getPropertyChangeSupport().addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent event) {
				logger.fine(String.format("property change: %s: %s", event.getPropertyName(), event.getNewValue()));
								
				RendererClientDevice dev = (RendererClientDevice) event.getSource();
				
				if (event.getPropertyName().equals("OpenHomeEnable")) {
					if ((Boolean)event.getNewValue())
						addOpenHomeRenderer(dev);
					else
						removeOpenHomeRenderer(dev);
					return;
				}
				
				return;
			}
		});
		rendererDevices.put(remoteRendererDevice, dev);		
		logger.info(String.format("added Renderer device: %s", dev.getFriendlyName()));
		
		// As with proxies, a failed OpenHome creation is already logged by addOpenHomeRenderer and
		// is ignored so the renderer stays listed.
		if (dev.getOptions().getOpenHomeEnable()) {
			try {
				addOpenHomeRenderer(dev);
			}
			catch(RuntimeException e) {}
		}
		
		notifyRendererListChanged();

		return true;
	}
	
	/**
	 * Device info is logged on the calling thread; classification runs in the posted task after
	 * the superclass handling, trying the renderer path first, so a device with both services is
	 * kept only as a renderer.
	 */
	@Override
    public void remoteDeviceAdded(final Registry registry, final RemoteDevice remoteDevice) {

		DlnaUtils.logDeviceInfo(remoteDevice);
		
		taskExecutor.runNowOrPost(new Runnable() {
			@Override
			public void run() {
				BridgeDeviceManager.super.remoteDeviceAdded(registry, remoteDevice);
				
				if (addDiscoveredRenderer(remoteDevice))
					return;

				if (addDiscoveredMediaServer(remoteDevice))
					return;
			}
		});		
		
    }
	
	/**
	 * Does nothing when no proxy exists; otherwise removes the proxy from the registry and clears
	 * the wrapper's reference so addProxyDevice can create a new one.
	 */
	public void removeProxyDevice(MediaServerClientDevice dev) {
		if (dev.getLocalProxyDevice() == null) // OK, no device
			return;
		
		LocalDevice localProxyDevice = dev.getLocalProxyDevice();
		
		if (localProxyDevice != null)
			getUpnpService().getRegistry().removeDevice(localProxyDevice);
		
		dev.setLocalProxyDevice(null);
		
		logger.info("removed local proxy device: " + localProxyDevice.getDetails().getFriendlyName());
	}
	
	private void removeOpenHomeRenderer(RendererClientDevice dev) {
		disposeOpenHomeRenderer(dev, false);
	}
	/**
	 * With onShutdown true the local device is left in the registry and only disposed, with its
	 * playlist saved; the playlist is saved after dispose and skipped when getPlaylistPath returns
	 * null.
	 */
	private void disposeOpenHomeRenderer(RendererClientDevice dev, boolean onShutdown) {
		OpenHomeDevice remoteOpenHomeDevice = dev.getOpenHomeRenderer();
		if (remoteOpenHomeDevice == null) // OK, no device
			return;
		
		remoteOpenHomeDevice.dispose();
		LocalDevice localDevice = remoteOpenHomeDevice.getDevice();
		if (localDevice != null) {
			
			String playlistPath = getPlaylistPath(localDevice);
			if (playlistPath != null && remoteOpenHomeDevice.savePlaylist(playlistPath))
				logger.info(String.format("%s: saved playlist: %s", remoteOpenHomeDevice.getDevice().getDetails().getFriendlyName(), playlistPath));

			if (!onShutdown)
				getUpnpService().getRegistry().removeDevice(localDevice);
		}
		// Clearing the reference lets addOpenHomeRenderer build a fresh device later.
		dev.setOpenHomeRenderer(null);
		
		logger.info(String.format("removed OpenHome device: %s", localDevice.getDetails().getFriendlyName()));		
	}

	/*
	 * Called before the BridgeUpnpService shuts down: saves the OpenHome playlists
	 * without removing the OpenHome devices from the registry.
	 */
	@Override
    public void beforeShutdown(Registry registry) {
		
		// Each renderer with an OpenHome device gets its playlist saved; renderers without one
		// return early in disposeOpenHomeRenderer.
		for (RendererClientDevice dev: rendererDevices.values()) {
			disposeOpenHomeRenderer(dev, true);
		}
		
	}
	
	/**
	 * On any failure this logs, removes a partly set-up proxy, and always rethrows as a
	 * RuntimeException carrying the original message.
	 */
	public void addProxyDevice(MediaServerClientDevice dev) {
		if (dev.getLocalProxyDevice() != null) {
			logger.warning("not adding local proxy device: remote device has already a local proxy device");
			return;
		}
		
		RemoteDevice remoteDevice = dev.getRemoteDevice();
		
		String deviceName = remoteDevice.getDetails().getFriendlyName();

		boolean bConfEntryNotFound = false;

		try {

			URL baseURL = new URL(String.format(Locale.US, "http://127.0.0.1:%d", options.getHttpPort()));
			Endpoint endpoint = new Endpoint(UUID.randomUUID().toString(), baseURL, null);
			
			// The descriptor is looked up by the remote device's UDN identifier together with
			// "proxy".
			String descriptorName = remoteDevice.getIdentity().getUdn().getIdentifierString();
			String descriptor = getProxyDeviceDescriptor(descriptorName, "proxy");
			
			// Set before the descriptor is read so the catch block knows whether the failure came
			// from a missing descriptor.
			bConfEntryNotFound = descriptor == null || descriptor.length() == 0;
			
			ProxyLocalDevice localProxyDevice = getUpnpService().getConfiguration().getCombinedDescriptorBinder().read(descriptor, endpoint);
			getUpnpService().getRegistry().addDevice(localProxyDevice);
			// The wrapper only gets its reference after the registry add succeeds, so a failure
			// earlier leaves it null.
			dev.setLocalProxyDevice(localProxyDevice);
			logger.info(String.format("created local proxy device '%s'", deviceName));
		} catch (Exception e) {
			removeProxyDevice(dev);

			if (e instanceof ValidationException)
				logger.warning(String.format("%s: could not create proxy device: %s: %s", deviceName, e, ((ValidationException)e).getErrors()));
			else
				logger.warning(String.format("%s: could not create proxy device: %s", deviceName, e));
			
			// Only failures with a non-empty descriptor are passed to ACRA.handleSilentException;
			// a missing descriptor is only logged.
			if (!bConfEntryNotFound)
				ACRA.handleSilentException(e);

			throw new RuntimeException("could not create proxy Media Server: " + e.getMessage());
		}

	}	
	
	/**
	 * Throwable is caught here, so even Errors during creation are turned into a RuntimeException
	 * after cleanup.
	 */
	private void addOpenHomeRenderer(RendererClientDevice dev) {
		if (dev.getOpenHomeRenderer() != null) {
			logger.warning("not adding OpenHome renderer: remote device has already one");
			return;
		}

		RemoteDevice remoteDevice = dev.getRemoteDevice();

		String deviceName = remoteDevice.getDetails().getFriendlyName();

		RendererDeviceOptions opts = dev.getOptions();
		
		try {
			// The version string passed here is forwarded as given to
			// OpenHomeRendererDevice.create.
			OpenHomeRendererDevice openHomeDevice = OpenHomeRendererDevice.create(getUpnpService().getControlPoint(),
					remoteDevice, null, opts.getOpenHomeRoom(), opts.getOpenHomeName(), "0.8.2");
			
			openHomeDevice.setAvTransportEventing(opts.getOpenHomeUseEventing());
			openHomeDevice.setPollInterval(opts.getOpenHomeTimeTaskPollingIntervalMs());
			openHomeDevice.setGaplessEnabled(opts.getOpenHomeEnableGapless());
			
			
			// The saved playlist is loaded before the device is registered, so it is already in
			// place when the device appears.
			String playlistPath = getPlaylistPath(openHomeDevice.getDevice());
			if (playlistPath != null && openHomeDevice.loadPlaylist(playlistPath, getUpnpService().getRegistry()))
				logger.info(String.format("%s: loaded playlist: %s", openHomeDevice.getDevice().getDetails().getFriendlyName(), playlistPath));
			
			
			// Stored before the registry add so that, if adding fails, removeOpenHomeRenderer in
			// the catch can find and dispose it.
			dev.setOpenHomeRenderer(openHomeDevice);
			getUpnpService().getRegistry().addDevice(openHomeDevice.getDevice());
			logger.info(String.format("created OpenHome device: %s", openHomeDevice.getDevice().getDetails().getFriendlyName()));
		} 
		catch (Throwable e) {
			removeOpenHomeRenderer(dev);

			if (e instanceof ValidationException)
				logger.warning(String.format("%s: could not create OpenHome device: %s: %s", deviceName, e, ((ValidationException)e).getErrors()));
			else
				logger.warning(String.format("%s: could not create OpenHome device: %s", deviceName, e));
			
			throw new RuntimeException("could not create OpenHome Renderer: " + e.getMessage());
		}
		
	}

	/**
	 * Returns null when Main has no playlist directory; otherwise the absolute path of a file
	 * named after the device's UDN identifier with a .dpl suffix.
	 */
	private String getPlaylistPath(LocalDevice localDevice) {
		File playlistDir = Main.getInstance().getOpenHomePlaylistDir();
		if (playlistDir == null)
			return null;
		
		File file = new File(playlistDir, localDevice.getIdentity().getUdn().getIdentifierString() + ".dpl");
		return file.getAbsolutePath();
	}

	/**
	 * Checks the media server map first, then the renderer map; each hit removes the matching
	 * local device and notifies the comet sessions.
	 */
	@Override
    public void remoteDeviceRemoved(final Registry registry, final RemoteDevice remoteDevice) {

		taskExecutor.runNowOrPost(new Runnable() {
			@Override
			public void run() {
				BridgeDeviceManager.super.remoteDeviceRemoved(registry, remoteDevice);
				
				MediaServerClientDevice dev;
				
				
				dev = mediaServerDevices.remove(remoteDevice);
				if (dev != null) {
					removeProxyDevice(dev);
					notifyMediaServerListChanged();
					logger.info(String.format("removed Media Server device: %s", dev.getFriendlyName()));
					return;
				}
				
				RendererClientDevice rendererDev = rendererDevices.remove(remoteDevice);
				if (rendererDev != null) {
					removeOpenHomeRenderer(rendererDev);
					notifyRendererListChanged();
					logger.info(String.format("removed Renderer device: %s", rendererDev.getFriendlyName()));
					return;
				}

				logger.warning("could not remove device (not found): " + remoteDevice.getDetails().getFriendlyName());
			}
		});
		
    }

	/**
	 * Sends while holding the list lock, so addCometSession and removeCometSession wait until
	 * every session has been messaged.
	 */
	private void notifyMediaServerListChanged() {
		synchronized (cometSessions) {
			for (HttpSession session : cometSessions) {

				CometSession cometSession = CometServlet.getCometSession(session);
				if (cometSession != null)
					CometMessages.sendMessage(cometSession, "mediaServerListChanged");
				else {
					// A session without a comet session is logged and kept in the list.
					logger.severe("cannot find comet session");
				}
			}
		}
	}

	private void notifyRendererListChanged() {
		synchronized (cometSessions) {
			for (HttpSession session : cometSessions) {

				CometSession cometSession = CometServlet.getCometSession(session);
				if (cometSession != null)
					CometMessages.sendMessage(cometSession, "rendererListChanged");
				else {
					logger.severe("cannot find comet session");
				}
			}
		}
	}

	/**
	 * Each registered action gets its own StreamUrlInterceptor, all sharing the same urlResolver
	 * and options.
	 */
	public boolean registerActionInterceptor(Service service, String actionName) {
		String deviceName = service.getDevice().getDetails().getFriendlyName();
		
		Action action = service.getAction(actionName);
		if (action == null) {
			logger.warning(deviceName + ": can't find action " + actionName);
			return false;
		}

        StreamUrlInterceptor.register(action, new StreamUrlInterceptor(urlResolver, options));
		return true;
	}


	/**
	 * Returns a fixed-size list over a copied array, so later map changes do not show in it.
	 */
	public List<MediaServerClientDevice> getMediaServers() {
		MediaServerClientDevice[] result = new MediaServerClientDevice[mediaServerDevices.size()];
		return Arrays.asList(mediaServerDevices.values().toArray(result));
	}

	/**
	 * Returns a raw list of Objects; callers must cast to RendererClientDevice.
	 */
	public List getRenderers() {
		return Arrays.asList(rendererDevices.values().toArray());
	}

	/**
	 * Linear scan comparing getId; returns the first match or null.
	 */
	public MediaServerClientDevice getMediaServerById(String id) {
		for (MediaServerClientDevice  dev: mediaServerDevices.values())
			if (dev.getId().equals(id)) {
				return dev;
			}
		return null;
	}

	public RendererClientDevice getRendererById(String id) {
		for (RendererClientDevice  dev: rendererDevices.values())
			if (dev.getId().equals(id)) {
				return dev;
			}
		return null;
	}

	public MediaServerClientDevice getMediaServerByDevice(Device device) {
		return mediaServerDevices.get(device);
	}

	/**
	 * Duplicates are detected with the session's equals, and a second add is only logged.
	 */
	public void addCometSession(HttpSession session) {
		if (!cometSessions.contains(session)) {
			cometSessions.add(session);
			logger.info("added comet session: " + session.getId());
		} else
			logger.info("comet session already added: " + session.getId());
	}

	public void removeCometSession(HttpSession session) {
		if (cometSessions.remove(session))
			logger.info("removed comet session: " + session.getId());
	}

	/**
	 * An interval of 0 disables maintenance; otherwise it is both the first delay and the gap
	 * after each run in seconds, so 60 means the first check after 60 s and each later one 60 s
	 * after the previous ends.
	 */
	public void startDiscoveryMaintenance() {
		
		if (maintenanceExecutor != null) {
			logger.warning("discovery maintenance task already started");
			return;			
		}
		
		if (options.getDiscoveryMaintenanceInterval() == 0) {
			logger.info("discovery maintenance disabled");
			return;			
		}

		maintenanceExecutor =  Executors.newSingleThreadScheduledExecutor();
		
		maintenanceExecutor.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				// Renames the executor's single worker thread, which runs every scheduled pass.
				Thread.currentThread().setName("Discovery-Maintenance");
				
				// Unresponsive devices are collected first and removed after the loop, so the
				// registry is not changed while its remote devices are being iterated.
				List<RemoteDevice> removed = new ArrayList<RemoteDevice>();
				
				for (RemoteDevice device : getUpnpService().getRegistry().getRemoteDevices()) {
					String deviceName = device.getDetails().getFriendlyName();
					
					StreamRequestMessage descRequestMsg = new StreamRequestMessage(UpnpRequest.Method.GET, device.getIdentity().getDescriptorURL());

			        StreamResponseMessage descResponseMsg = null;
			        try {
			        	// A RouterException leaves the response null, so it counts as no answer
			        	// just like a null reply.
			        	descResponseMsg = getUpnpService().getRouter().send(descRequestMsg);
			        } catch (RouterException e) {
			        	// counts as no answer
			        }
			        
			        if (descResponseMsg == null) {
			        	logger.warning("maintenance: device descriptor retrieval failed, no response: " + deviceName);
			        	removed.add(device);
			        }
				}
				for (RemoteDevice device : removed) {
					getUpnpService().getRegistry().removeDevice(device);
					logger.warning("maintenance: removed unresponding device: " + device.getDetails().getFriendlyName());
				}
			}
		}, options.getDiscoveryMaintenanceInterval(),
		options.getDiscoveryMaintenanceInterval(), TimeUnit.SECONDS);
		
		logger.info("started discovery maintenance task, interval=" + options.getDiscoveryMaintenanceInterval());
		
	}
	
	public void stopDiscoveryMaintenance() {
		if (maintenanceExecutor == null) {
			logger.warning("discovery maintenance task already stopped");
			return;			
		}
		
		// shutdown stops further scheduled runs; clearing the field lets startDiscoveryMaintenance
		// create a new executor.
		maintenanceExecutor.shutdown();
		maintenanceExecutor = null;
		
		logger.info("stoped discovery maintenance task");
		
	}
	
}
