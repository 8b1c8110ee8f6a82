/*
 * Feeds InvalidSoapHandler a ContentDirectory Browse response with chosen raw text in its Result
 * element and checks what happens when that text is not valid XML. Invocations are built from
 * jUPnP's annotated service classes and attached to local devices with a chosen manufacturer and
 * model, so the handler can see the device details. Failures the handler reports go into a list
 * instead of the default handling, so a test can count them.
 */
package com.evvera.upnp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.UnsupportedDataException;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.StreamResponseMessage;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.message.control.IncomingActionResponseMessage;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.support.avtransport.AbstractAVTransportService;
import org.jupnp.support.contentdirectory.AbstractContentDirectoryService;
import org.junit.Test;

public class InvalidSoapHandlerTest {
    /**
     * The Result text is inserted raw through %s, so a test can put malformed XML into the body.
     */
    static final String RESPONSE = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
            + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>"
            + "<u:BrowseResponse xmlns:u=\"urn:schemas-upnp-org:service:ContentDirectory:1\"><Result>%s</Result>"
            + "<NumberReturned>0</NumberReturned><TotalMatches>0</TotalMatches><UpdateID>1</UpdateID></u:BrowseResponse></s:Body></s:Envelope>";

    final List<Exception> reported = new ArrayList<Exception>();
    /**
     * Records reported failures instead of handling them as the base class would.
     */
    final InvalidSoapHandler handler = new InvalidSoapHandler() {
        @Override
        protected void onRecoveryFailure(Exception ex) {
            reported.add(ex);
        }
    };

    @SuppressWarnings("unchecked")
    static ActionInvocation invocation(Class<?> serviceClass, String action, String manufacturer, String modelName) throws Exception {
        // The LocalDevice is created only to give the service a device with these manufacturer and
        // model details; the object itself is dropped.
        LocalService<?> service = new AnnotationLocalServiceBinder().read(serviceClass);
        new LocalDevice(new DeviceIdentity(UDN.uniqueSystemIdentifier(modelName)), new UDADeviceType("MediaServer", 1),
                new DeviceDetails("Server", new ManufacturerDetails(manufacturer), new ModelDetails(modelName)), service);
        return new ActionInvocation(service.getAction(action));
    }

    static ActionInvocation browse(String manufacturer, String modelName) throws Exception {
        return invocation(AbstractContentDirectoryService.class, "Browse", manufacturer, modelName);
    }

    void read(ActionInvocation invocation, String result) {
        // Wraps the body in a 200 OK response and parses it into the invocation's outputs.
        handler.readBody(new IncomingActionResponseMessage(new StreamResponseMessage(new UpnpResponse(200, "OK"), String.format(RESPONSE, result))), invocation);
    }

    @Test
    public void recoversFromStrayAmpersands() throws Exception {
        ActionInvocation invocation = browse("Test", "Server");
        // A bare ampersand is invalid XML; the handler still yields the text unchanged and reports
        // nothing.
        read(invocation, "Tom & Jerry");
        assertEquals("Tom & Jerry", invocation.getOutput("Result").getValue());
        assertTrue(reported.isEmpty());
    }

    @Test
    public void reportsUnreadableSoapUnlessTheDeviceIsKnownForIt() throws Exception {
        String unreadable = "</Bad>";
        // Three invocations: Browse on a device with no manufacturer and the model name shown,
        // Browse on an ordinary device, and GetTransportInfo on an AVTransport service.
        for (ActionInvocation invocation : new ActionInvocation[] { browse(null, "Windows Media Connect Compatible (Belkin)"), browse("Test", "Server"),
                invocation(AbstractAVTransportService.class, "GetTransportInfo", null, "Renderer") }) {
            try {
                // Every one of them throws UnsupportedDataException, whether or not the failure is
                // reported.
                read(invocation, unreadable);
                fail();
            } catch (UnsupportedDataException expected) {
            }
        }
        // Only two of the three failures are reported; the first report must contain "bad XML: "
        // followed by the whole response body.
        assertEquals(2, reported.size());
        assertTrue(reported.get(0).toString().contains("bad XML: " + String.format(RESPONSE, unreadable)));
    }
}
