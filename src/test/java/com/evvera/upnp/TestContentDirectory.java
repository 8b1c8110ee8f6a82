/*
 * Builds a jUPnP LocalDevice of type MediaServer:1 around one ContentDirectory service. Its
 * instance is made by a custom service manager, so the fixed DIDL-Lite text and count passed to
 * the constructor reach the Directory that answers Browse requests.
 */
package com.evvera.upnp;

import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.support.contentdirectory.AbstractContentDirectoryService;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.BrowseResult;
import org.jupnp.support.model.SortCriterion;

/**
 * A LAN media server for tests whose ContentDirectory answers every Browse with the same
 * DIDL-Lite items. Its UDN follows from its name.
 */
public class TestContentDirectory {
    public final LocalDevice device;

    public TestContentDirectory(String name, final String didl, final int count) throws Exception {
        // The binder derives the service's actions and state variables from the annotations on
        // Directory's class.
        LocalService<Directory> service = new AnnotationLocalServiceBinder().read(Directory.class);
        // createServiceInstance is overridden to pass didl and count, which the manager's own
        // instance creation has no way to supply.
        service.setManager(new DefaultServiceManager<Directory>(service, null) {
            @Override
            protected Directory createServiceInstance() {
                return new Directory(didl, count);
            }
        });
        device = new LocalDevice(new DeviceIdentity(UDN.uniqueSystemIdentifier(name)), new UDADeviceType("MediaServer", 1),
                new DeviceDetails(name, new ManufacturerDetails("Test"), new ModelDetails("Test Media Server")), service);
    }

    public static class Directory extends AbstractContentDirectoryService {
        final String didl;
        final int count;

        Directory(String didl, int count) {
            this.didl = didl;
            this.count = count;
        }

        @Override
        public BrowseResult browse(String objectID, BrowseFlag browseFlag, String filter, long firstResult, long maxResults, SortCriterion[] orderby) {
            // Every argument is ignored, and count serves as both the number returned and the
            // total matches, e.g. count 2 reports 2 of 2.
            return new BrowseResult(didl, count, count);
        }
    }
}
