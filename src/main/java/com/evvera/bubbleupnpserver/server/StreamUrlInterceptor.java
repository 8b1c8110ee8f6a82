/*
 * Rewrites the media URLs inside the DIDL-Lite Result output of a UPnP action so that clients
 * fetch them through this server. register attaches an interceptor to an Action in a static map.
 * After a SendingAction built by ServerProtocolFactory succeeds, that action looks the interceptor
 * up with forAction and calls intercept. intercept parses the Result and rewrites each res element
 * whose protocolInfo MIME type is audio, video or image, and each albumArtURI as an image. The
 * host comes from getStreamHost for the invoking client, and the serialized document replaces the
 * Result.
 */
package com.evvera.bubbleupnpserver.server;

import com.evvera.common.utils.UrlResolver;
import com.evvera.upnp.utils.didl.DIDLLite;
import com.evvera.upnp.utils.didl.ProtocolInfo2;
import com.evvera.upnp.utils.didl.ProtocolInfoException;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jupnp.model.action.ActionArgumentValue;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.meta.Action;
import org.jupnp.model.profile.ClientInfo;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Rewrites the stream URLs of a Browse or Search result of a LAN media server.
 */
public class StreamUrlInterceptor {
    private static final Logger log = Logger.getLogger(StreamUrlInterceptor.class.getName());
    /**
     * Keys are held weakly, so an entry goes once its Action is no longer referenced elsewhere.
     * WeakHashMap is not thread-safe, which is why register and forAction are synchronized on the
     * class.
     */
    private static final Map<Action, StreamUrlInterceptor> interceptors = new WeakHashMap<Action, StreamUrlInterceptor>();
    /**
     * The accepted first parts of a MIME type; any other, including the empty string, leaves a URL
     * untouched.
     */
    private static final List<String> streamTypes = Arrays.asList("audio", "video", "image");

    protected final UrlResolver urlResolver;
    protected final Options options;

    public StreamUrlInterceptor(UrlResolver urlResolver, Options options) {
        this.urlResolver = urlResolver;
        this.options = options;
    }

    /**
     * Hangs the interceptor on an action of a discovered device; ServerProtocolFactory runs it
     * when the action returns.
     */
    public static synchronized void register(Action action, StreamUrlInterceptor interceptor) {
        interceptors.put(action, interceptor);
    }

    public static synchronized StreamUrlInterceptor forAction(Action action) {
        return interceptors.get(action);
    }

    /**
     * Points the resource and album art URLs of the DIDL-Lite Result at this server's
     * /stream/<audio|video|image>/<key>.<ext>. A Result that does not parse stays as it is.
     */
    public void intercept(ActionInvocation invocation) {
        ActionArgumentValue result = invocation.getOutput("Result");
        // A missing, null or empty Result is left as it is instead of being handed to the parser.
        if (result == null || result.getValue() == null || result.toString().length() == 0)
            return;

        String host = getStreamHost(invocation.getClientInfo());
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // The getElementsByTagNameNS lookups below need a namespace-aware parse; without it
            // they would match no element.
            factory.setNamespaceAware(true);
            // A DOCTYPE in the Result makes parse throw, and a parser without this feature makes
            // setFeature throw. Both end in the catch below with the Result unchanged.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document didl = factory.newDocumentBuilder().parse(new InputSource(new StringReader(result.toString())));

            NodeList resources = didl.getElementsByTagNameNS(DIDLLite.NS_DIDLLITE, "res");
            for (int i = 0; i < resources.getLength(); i++) {
                Element resource = (Element) resources.item(i);
                try {
                    String mimeType = new ProtocolInfo2(resource.getAttribute("protocolInfo")).getMimeType();
                    // The type is the text before the first slash: "audio/mpeg" has its slash at
                    // index 5 and gives "audio". A MIME type with no slash gives -1, clamped to 0,
                    // so the type is empty and nothing is rewritten.
                    rewriteUrl(resource, host, mimeType.substring(0, Math.max(0, mimeType.indexOf('/'))), mimeType);
                } catch (ProtocolInfoException e) {
                    // A bad protocolInfo skips only this res element; the loop goes on with the
                    // others.
                    log.warning(String.format("not rewriting resource URL: %s", e));
                }
            }
            // Album art carries no protocolInfo, so every albumArtURI is handled as an image and
            // passes a null MIME type.
            NodeList albumArts = didl.getElementsByTagNameNS(DIDLLite.NS_UPNP, "albumArtURI");
            for (int i = 0; i < albumArts.getLength(); i++)
                rewriteUrl((Element) albumArts.item(i), host, "image", null);

            StringWriter writer = new StringWriter();
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // The serialized Result starts with its root element and has no XML declaration.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.transform(new DOMSource(didl), new StreamResult(writer));
            // Result is replaced only after serialization succeeds, so any exception above leaves
            // the action's own output in place.
            invocation.setOutput("Result", writer.toString());
        } catch (Exception e) {
            log.warning(String.format("cannot rewrite the stream URLs of a %s result: %s", invocation.getAction().getName(), e));
        }
    }

    /**
     * The LAN address for a LAN client, the WAN host for any other: the client is the one the
     * invocation is made for (X-Forwarded-For), or none for the program's own requests.
     */
    private String getStreamHost(ClientInfo client) {
        String remoteAddr = client == null ? null : client.getRequestHeaders().getFirstHeader("X-Forwarded-For");
        if (remoteAddr == null || !options.isRemoteIPAddress(remoteAddr))
            return options.getLANIPAddress();
        // the WAN IP is known once the hostname is resolved
        String wanHost = options.getWANHostname();
        // The numeric WAN IP is returned only when the option asks for it and the IP is already
        // set; otherwise, also while it is null, the WAN hostname is.
        return options.getUseNumericIpInStreamURL() && options.getWANIPAddress() != null ? options.getWANIPAddress() : wanHost;
    }

    private void rewriteUrl(Element element, String host, String type, String mimeType) {
        // Whitespace around the element text is trimmed before the checks, and a rewritten URL
        // replaces the whole text.
        String url = element.getTextContent().trim();
        // Only plain http URLs are rewritten; https and other schemes stay as they are.
        if (!streamTypes.contains(type) || !url.startsWith("http://"))
            return;

        // The new URL points at this server's HTTP port and the /stream/<type> path under the web
        // context. The original URL and MIME type go to the resolver.
        String streamUrl = urlResolver.buildUrl(host, options.getHttpPort(), options.makeContextPath("/stream/" + type), url, mimeType, false);
        // A null from the resolver keeps the original URL.
        if (streamUrl != null)
            element.setTextContent(streamUrl);
    }
}
