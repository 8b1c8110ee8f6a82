package org.fourthline.cling.bridge.link.proxy;

import java.io.StringReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.fourthline.cling.bridge.BridgeUpnpServiceConfiguration;
import org.fourthline.cling.bridge.link.Endpoint;
import org.jupnp.binding.xml.DescriptorBindingException;
import org.jupnp.binding.xml.UDA10DeviceDescriptorBinderImpl;
import org.jupnp.binding.xml.UDA10ServiceDescriptorBinderImpl;
import org.jupnp.binding.staging.MutableDevice;
import org.jupnp.binding.staging.MutableService;
import org.jupnp.model.XMLUtil;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.Service;
import org.jupnp.model.profile.RemoteClientInfo;
import org.jupnp.model.types.UDN;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Stand-in for Cling's bridge module: reads and writes a device with its services' descriptions
 * in one document.
 * <p>
 * The document is a deviceModel element (with maxAgeSeconds) holding the UDA device descriptor's
 * root element, a deviceIcon element per icon (its iconId, its data in Base64) and a
 * deviceService element per service (its serviceId, the service's scpd element).
 */
public class CombinedDescriptorBinder {
    public static final String NAMESPACE_URN = "urn:fourthline-org:cling:bridge:combined-descriptor-1-0";

    protected final BridgeUpnpServiceConfiguration configuration;

    public CombinedDescriptorBinder(BridgeUpnpServiceConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * The id of a device's icon in the document, also the icon's path under a proxy.
     */
    static String iconId(UDN udn, int index) {
        return URLEncoder.encode(udn.getIdentifierString(), StandardCharsets.UTF_8) + "/" + index;
    }

    static DocumentBuilder documentBuilder() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder();
    }

    /**
     * The document of a device, with its services' paths in the bridge's namespace.
     */
    public String write(Device device) throws Exception {
        Document dom = documentBuilder().newDocument();
        Element model = dom.createElementNS(NAMESPACE_URN, "deviceModel");
        dom.appendChild(model);
        model.setAttribute("maxAgeSeconds", String.valueOf(device.getIdentity().getMaxAgeSeconds()));

        Document root = configuration.getDeviceDescriptorBinderUDA10().buildDOM(device, new RemoteClientInfo(), configuration.getNamespace());
        model.appendChild(dom.importNode(root.getDocumentElement(), true));

        List<Device> devices = new ArrayList<Device>();
        devices.add(device);
        devices.addAll(Arrays.asList(device.findEmbeddedDevices()));
        for (Device d : devices) {
            for (int i = 0; i < d.getIcons().length; i++) {
                if (d.getIcons()[i].getData() == null)
                    continue;
                Element icon = (Element) model.appendChild(dom.createElement("deviceIcon"));
                icon.setAttribute("iconId", iconId(d.getIdentity().getUdn(), i));
                icon.setTextContent(Base64.getEncoder().encodeToString(d.getIcons()[i].getData()));
            }
            for (Service service : d.getServices()) {
                Element deviceService = (Element) model.appendChild(dom.createElement("deviceService"));
                deviceService.setAttribute("serviceId", service.getServiceId().toString());
                Document scpd = configuration.getServiceDescriptorBinderUDA10().buildDOM(service);
                deviceService.appendChild(dom.importNode(scpd.getDocumentElement(), true));
            }
        }
        return XMLUtil.documentToString(dom);
    }

    /**
     * A local device built from a document, whose actions the endpoint executes.
     */
    public ProxyLocalDevice read(String xml, Endpoint endpoint) throws Exception {
        if (xml == null || xml.length() == 0)
            throw new DescriptorBindingException("no combined descriptor");

        Element model = documentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
        Element root = null;
        Map<String, byte[]> icons = new HashMap<String, byte[]>();
        Map<String, Element> scpds = new HashMap<String, Element>();
        for (Node node = model.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() != Node.ELEMENT_NODE)
                continue;
            Element element = (Element) node;
            if ("root".equals(element.getLocalName()))
                root = element;
            else if ("deviceIcon".equals(element.getLocalName()))
                icons.put(element.getAttribute("iconId"), Base64.getMimeDecoder().decode(element.getTextContent()));
            else if ("deviceService".equals(element.getLocalName()))
                scpds.put(element.getAttribute("serviceId"), firstElement(element));
        }
        if (root == null)
            throw new DescriptorBindingException("no device in the combined descriptor");

        // the binders read an element of a larger document only from a subclass
        MutableDevice device = new MutableDevice();
        Element deviceRoot = root;
        new UDA10DeviceDescriptorBinderImpl() {
            {
                hydrateRoot(device, deviceRoot);
            }
        };
        describeServices(device, scpds);

        DeviceIdentity identity = new DeviceIdentity(device.udn, Integer.valueOf(model.getAttribute("maxAgeSeconds")));
        return (ProxyLocalDevice) device.build(new ProxyLocalDevice(identity, endpoint, icons));
    }

    static Element firstElement(Element parent) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE)
                return (Element) node;
        }
        return null;
    }

    protected void describeServices(MutableDevice device, Map<String, Element> scpds) throws DescriptorBindingException {
        for (MutableService service : device.services) {
            Element scpd = scpds.get(service.serviceId.toString());
            if (scpd == null)
                throw new DescriptorBindingException("no description of " + service.serviceId);
            new UDA10ServiceDescriptorBinderImpl() {
                {
                    hydrateRoot(service, scpd);
                }
            };
        }
        for (MutableDevice embeddedDevice : device.embeddedDevices)
            describeServices(embeddedDevice, scpds);
    }
}
