/*
 * Checks that the program maps TCP ports 58050 and 58051 on the LAN's router while it runs and
 * deletes them when it ends. Each test starts the program in its own JVM through TestServer and
 * reads its log. The first two tests also read the dnat rules that TestIgd reports, once for a
 * normal start and stop and once for a start that fails because the HTTP port is already taken.
 * The third test builds an in-process jUPnP router whose connection service accepts additions but
 * refuses every deletion. It then checks which refusals the program logs as removal failures.
 */
package com.evvera.bubbleupnpserver.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.binding.annotations.UpnpAction;
import org.jupnp.binding.annotations.UpnpInputArgument;
import org.jupnp.binding.annotations.UpnpService;
import org.jupnp.binding.annotations.UpnpServiceId;
import org.jupnp.binding.annotations.UpnpServiceType;
import org.jupnp.binding.annotations.UpnpStateVariable;
import org.jupnp.binding.annotations.UpnpStateVariables;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.Icon;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.types.UDN;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.model.types.UnsignedIntegerTwoBytes;
import org.jupnp.support.igd.PortMappingListener;

import com.evvera.upnp.TestIgd;
import com.evvera.upnp.TestUpnp;

/**
 * The HTTP and HTTPS ports mapped on the LAN's router while the program runs: miniupnpd, and a
 * jUPnP router that refuses deletions. Runs inside ../shared/netns-run.sh.
 */
public class PortMappingTest {
    /**
     * Each test gets fresh folders under this rule, so the data and igd directories of one test
     * never see another test's files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    TestServer startServer() throws Exception {
        TestServer server = TestServer.start(tmp.newFolder("data"));
        server.waitForLog("Added port mapping: TCP/58050", 10);
        server.waitForLog("Added port mapping: TCP/58051", 10);
        return server;
    }

    @Test
    public void portsAreMappedAtStartAndRemovedAtStop() throws Exception {
        // The router is created before the program starts and stopped in the finally block, so it
        // goes away even when an assertion fails.
        TestIgd igd = new TestIgd(tmp.newFolder("igd"));
        try {
            TestServer server = startServer();
            assertTrue(server.log().contains("IGD connection service found"));
            assertTrue(server.log().contains("iptables -I INPUT -d 10.99.0.1 -p tcp --dport 58050 -j ACCEPT"));
            // Each mapped port shows up as one dnat rule from the external port to the same port
            // on 10.99.0.1.
            assertTrue(igd.mappings().contains("dport 58050 dnat ip to 10.99.0.1:58050"));
            assertTrue(igd.mappings().contains("dport 58051 dnat ip to 10.99.0.1:58051"));
            // stop sends the equivalent of SIGTERM and waits for the exit; after that no dnat rule
            // may remain, so both deletions ran during shutdown.
            server.stop();
            assertFalse(igd.mappings().contains("dnat"));
        } finally {
            igd.stop();
        }
    }

    @Test
    public void aStartThatCannotServeRemovesItsMappings() throws Exception {
        TestIgd igd = new TestIgd(tmp.newFolder("igd"));
        // The test holds 58050 on all addresses for the whole try block. TestServer.start's
        // readiness probe therefore connects to this socket and returns even though the program's
        // web server never comes up.
        try (ServerSocket taken = new ServerSocket(58050)) {
            TestServer server = TestServer.start(tmp.newFolder("data"));
            // the web server cannot bind: the start fails and the program ends
            assertTrue(server.exited(30));
            // The HTTPS mapping was added before the failure, and the next line shows it is gone
            // again after the exit.
            assertTrue(server.log().contains("Added port mapping: TCP/58051"));
            assertFalse(igd.mappings().contains("dnat"));
        } finally {
            igd.stop();
        }
    }

    /**
     * The connection service of a router that refuses every deletion: with error 714 (no such
     * mapping) for the HTTP port, 501 for the HTTPS port.
     */
    @UpnpService(serviceId = @UpnpServiceId("WANIPConn1"), serviceType = @UpnpServiceType("WANIPConnection"))
    @UpnpStateVariables({ @UpnpStateVariable(name = "RemoteHost", datatype = "string", sendEvents = false),
            @UpnpStateVariable(name = "ExternalPort", datatype = "ui2", sendEvents = false),
            @UpnpStateVariable(name = "PortMappingProtocol", datatype = "string", sendEvents = false),
            @UpnpStateVariable(name = "InternalPort", datatype = "ui2", sendEvents = false),
            @UpnpStateVariable(name = "InternalClient", datatype = "string", sendEvents = false),
            @UpnpStateVariable(name = "PortMappingEnabled", datatype = "boolean", sendEvents = false),
            @UpnpStateVariable(name = "PortMappingDescription", datatype = "string", sendEvents = false),
            @UpnpStateVariable(name = "PortMappingLeaseDuration", datatype = "ui4", sendEvents = false) })
    public static class RefusingConnection {
        // Accepts every request and keeps nothing, so the program's two additions succeed and
        // startServer sees both "Added port mapping" lines.
        @UpnpAction
        public void addPortMapping(@UpnpInputArgument(name = "NewRemoteHost", stateVariable = "RemoteHost") String remoteHost,
                @UpnpInputArgument(name = "NewExternalPort", stateVariable = "ExternalPort") UnsignedIntegerTwoBytes externalPort,
                @UpnpInputArgument(name = "NewProtocol", stateVariable = "PortMappingProtocol") String protocol,
                @UpnpInputArgument(name = "NewInternalPort", stateVariable = "InternalPort") UnsignedIntegerTwoBytes internalPort,
                @UpnpInputArgument(name = "NewInternalClient", stateVariable = "InternalClient") String internalClient,
                @UpnpInputArgument(name = "NewEnabled", stateVariable = "PortMappingEnabled") boolean enabled,
                @UpnpInputArgument(name = "NewPortMappingDescription", stateVariable = "PortMappingDescription") String description,
                @UpnpInputArgument(name = "NewLeaseDuration", stateVariable = "PortMappingLeaseDuration") UnsignedIntegerFourBytes lease) {
        }

        // Each argument is bound by name to one of the state variables declared on the class, and
        // those bindings give the action its argument types.
        @UpnpAction
        public void deletePortMapping(@UpnpInputArgument(name = "NewRemoteHost", stateVariable = "RemoteHost") String remoteHost,
                @UpnpInputArgument(name = "NewExternalPort", stateVariable = "ExternalPort") UnsignedIntegerTwoBytes externalPort,
                @UpnpInputArgument(name = "NewProtocol", stateVariable = "PortMappingProtocol") String protocol) throws ActionException {
            // Port 58050 gets error 714 and any other port gets 501. The message carries the port,
            // for example "cannot delete 58051", which is the text the test searches the log for.
            throw new ActionException(externalPort.getValue() == 58050 ? 714 : 501, "cannot delete " + externalPort);
        }
    }

    @Test
    public void aMissingMappingIsNoRemovalError() throws Exception {
        // The binder turns the annotations into a LocalService. The manager is what lets jUPnP
        // create a RefusingConnection instance and run its actions; without it, no action could be
        // invoked.
        LocalService<RefusingConnection> service = new AnnotationLocalServiceBinder().read(RefusingConnection.class);
        service.setManager(new DefaultServiceManager<RefusingConnection>(service, RefusingConnection.class));
        // The connection device is embedded in a device of IGD_DEVICE_TYPE, following the two
        // device types that PortMappingListener names.
        LocalDevice connectionDevice = new LocalDevice(new DeviceIdentity(UDN.uniqueSystemIdentifier("connection")),
                PortMappingListener.CONNECTION_DEVICE_TYPE, new DeviceDetails("Connection"), service);
        LocalDevice router = new LocalDevice(new DeviceIdentity(UDN.uniqueSystemIdentifier("router")), PortMappingListener.IGD_DEVICE_TYPE,
                new DeviceDetails("Test Router"), new Icon[0], new LocalService[0], new LocalDevice[] { connectionDevice });
        org.jupnp.UpnpService lan = TestUpnp.start();
        try {
            lan.getRegistry().addDevice(router);
            TestServer server = startServer();
            // stopped from the admin API, so that the log stays open to the end
            AdminInterfacesTest.call(AdminInterfacesTest.requestFactory().all().kill());
            assertTrue(server.exited(20));
            // Only the 501 refusal for 58051 appears as a failure. The 714 refusal for 58050 is
            // not logged, because a mapping the router doesn't know counts as already removed.
            assertTrue(server.log().contains("Port mapping removal failed"));
            assertTrue(server.log().contains("cannot delete 58051"));
            assertFalse(server.log().contains("cannot delete 58050"));
        } finally {
            // The program has already exited at this point, so only the LAN service is shut down
            // here.
            lan.shutdown();
        }
    }
}
