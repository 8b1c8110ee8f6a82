/*
 * Builds a jUPnP LocalDevice of type linn-co-uk Source, version 1, backed by one OpenHomePlayer.
 * Each service class is read from its annotations by an AnnotationLocalServiceBinder and given a
 * LocalServiceManager whose createServiceInstance builds the implementation around the shared
 * player. The device publishes the Product, Volume, Time, Info and Playlist services. The Product
 * and Playlist managers are kept so that room, name and playlist calls reach the live service
 * implementations.
 */
package com.evvera.upnp.openhome;

import com.evvera.upnp.core.LocalServiceManager;
import com.evvera.upnp.openhome.service.InfoService;
import com.evvera.upnp.openhome.service.PlaylistService;
import com.evvera.upnp.openhome.service.ProductService;
import com.evvera.upnp.openhome.service.RadioService;
import com.evvera.upnp.openhome.service.ReceiverService;
import com.evvera.upnp.openhome.service.SenderService;
import com.evvera.upnp.openhome.service.TimeService;
import com.evvera.upnp.openhome.service.VolumeService;

import java.util.logging.Logger;

import org.jupnp.binding.LocalServiceBinder;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.ServiceManager;
import org.jupnp.model.ValidationException;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.Icon;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.types.DeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.registry.Registry;

public class OpenHomeDevice {
    private static final Logger logger = Logger.getLogger(OpenHomeDevice.class.getName());
    /**
     * Kept so setRoom and setName can reach the ProductService instance that serves the device.
     */
    final ServiceManager<ProductService> productManager;
    /**
     * Kept so loadPlaylist and savePlaylist can reach the PlaylistService instance.
     */
    final ServiceManager<PlaylistService> playlistManager;
    
    // The LocalDevice is built in the constructor
    protected final LocalDevice device;
    /**
     * Shared by every service implementation and released by dispose.
     */
    protected final OpenHomePlayer player;

    public OpenHomeDevice(final UDN udn, final DeviceDetails details, final Icon[] icons, final String room, final String name, final OpenHomePlayer player) throws ValidationException {
    	this.player = player;

        final LocalServiceBinder binder = new AnnotationLocalServiceBinder();

        final LocalService<ProductService> productService = binder.read(ProductService.class);
        // The manager is stored in the final field inside the argument, so it is assigned before
        // the next service is built; ProductService alone also receives the device details, room
        // and name.
        productService.setManager(productManager = new LocalServiceManager<ProductService>(productService) {
			protected ProductService createService() {
                return new ProductService(this, player, details, room, name);
			}
			@Override
			protected ProductService createServiceInstance() {
				return createService();
			}
		});

        final LocalService<VolumeService> volumeService = binder.read(VolumeService.class);
        volumeService.setManager(new LocalServiceManager<VolumeService>(volumeService) {
			protected VolumeService createService() {
                return new VolumeService(this, player);
			}
			@Override
			protected int getLockTimeoutMillis() {
				return 2000;
			}
			@Override
			protected VolumeService createServiceInstance() {
				return createService();
			}
		});

        final LocalService<TimeService> timeService = binder.read(TimeService.class);
        timeService.setManager(new LocalServiceManager<TimeService>(timeService) {
			protected TimeService createService() {
                return new TimeService(this, player);
			}
			@Override
			protected TimeService createServiceInstance() {
				return createService();
			}
		});

        final LocalService<InfoService> infoService = binder.read(InfoService.class);
        infoService.setManager(new LocalServiceManager<InfoService>(infoService) {
			protected InfoService createService() {
                return new InfoService(this, player);
			}
			@Override
			protected InfoService createServiceInstance() {
				return createService();
			}
		});

        final LocalService<PlaylistService> playlistService = binder.read(PlaylistService.class);
        playlistService.setManager(playlistManager = new LocalServiceManager<PlaylistService>(playlistService) {
			protected PlaylistService createService() {
                return new PlaylistService(this, player);
			}
			@Override
			protected int getLockTimeoutMillis() {
				return 10000;
			}
			@Override
			protected PlaylistService createServiceInstance() {
				return createService();
			}
		});

        final LocalService<RadioService> radioService = binder.read(RadioService.class);
        radioService.setManager(new LocalServiceManager<RadioService>(radioService) {
			protected RadioService createService() {
                return new RadioService(this, player);
			}
			@Override
			protected RadioService createServiceInstance() {
				return createService();
			}
		});

        final LocalService<SenderService> senderService = binder.read(SenderService.class);
        senderService.setManager(new LocalServiceManager<SenderService>(senderService) {
			protected SenderService createService() {
                return new SenderService(this, player);
			}
			@Override
			protected SenderService createServiceInstance() {
				return createService();
			}
		});

        final LocalService<ReceiverService> receiverService = binder.read(ReceiverService.class);
        receiverService.setManager(new LocalServiceManager<ReceiverService>(receiverService) {
			protected ReceiverService createService() {
                return new ReceiverService(this, player);
			}
			@Override
			protected ReceiverService createServiceInstance() {
				return createService();
			}
		});


        // Built last, after every service has its manager; LocalDevice can throw
        // ValidationException, and that exception propagates out of the constructor.
        device = new LocalDevice(
                new DeviceIdentity(udn),
                new DeviceType("linn-co-uk", "Source", 1),
                details,
                icons,
                new LocalService[]{
                		productService,
                		volumeService,
                		timeService,
                		infoService,
                		playlistService
                }
        );
    }

	public LocalDevice getDevice() {
		return device;
	}

	/**
	 * Only the player is released here; the LocalDevice itself is not touched.
	 */
	public void dispose() {	
        player.release();
	}

	public void setRoom(String room) {
		productManager.getImplementation().setRoom(room);
	}
    
	public void setName(String name) {
		productManager.getImplementation().setName(name);
	}

	/**
	 * Returns whatever PlaylistService.load reports; pls and registry are passed through
	 * unchanged.
	 */
	public boolean loadPlaylist(String pls, Registry registry) {
		return playlistManager.getImplementation().load(pls, registry);
	}

	public boolean savePlaylist(String pls) {
		return playlistManager.getImplementation().save(pls);
	}

	/**
	 * Gapless settings bypass the services and go straight to the player.
	 */
	public void setGaplessEnabled(boolean enabled) {
		player.setGaplessEnabled(enabled);
	}

	public boolean isGaplessSupported() {
		return player.isGaplessSupported();
	}
}
