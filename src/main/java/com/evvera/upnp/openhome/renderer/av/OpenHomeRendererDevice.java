/*
 * Publishes an existing UPnP renderer as an OpenHome device. create derives a new UDN from the
 * source device's UDN string, rewrites its details with OpenHome suffixes and keeps only the icons
 * whose image data can be obtained. It then pairs the result with a new AvRendererController
 * driving the source device. Exceptions from the controller constructor propagate out of create.
 */
package com.evvera.upnp.openhome.renderer.av;

import com.evvera.common.utils.ImageMimeTypes;
import com.evvera.common.utils.NetworkUtils;
import com.evvera.upnp.core.RendererHost;
import com.evvera.upnp.openhome.OpenHomeDevice;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.ValidationException;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.Icon;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.types.UDN;
import org.jboss.resteasy.client.ClientRequest;
import org.jboss.resteasy.client.ClientResponse;
import org.jupnp.util.Exceptions;
import org.jupnp.util.MimeType;

public class OpenHomeRendererDevice extends OpenHomeDevice {

	private static final Logger logger = Logger.getLogger(OpenHomeRendererDevice.class.getName());	

	protected OpenHomeRendererDevice(UDN udn, DeviceDetails deviceDetails, Icon[] icons, String room,
			String name, AvRendererController player) throws ValidationException {
		super(udn, deviceDetails, icons, room, name, player);
	}
	
	public static OpenHomeRendererDevice create(ControlPoint controlPoint, Device device, RendererHost host, String room, String name, String openHomeModelNumber) throws Exception {
		// Icon data may be fetched over HTTP here, so create can block on the network before the
		// controller is built.
		return new OpenHomeRendererDevice(UDN.uniqueSystemIdentifier(device.getIdentity().getUdn().getIdentifierString()), buildDetails(
				device.getDetails(), "Sample Audio",
				"http://vendor.example/forum", 
				openHomeModelNumber),
				buildIcons(device), room, name, new AvRendererController(controlPoint, device, host));
	}
	
	public void setAvTransportEventing(boolean enabled){
		((AvRendererController)player).setAvTransportEventing(enabled);
	}
	
	public void setPollInterval(int milliSeconds){
		((AvRendererController)player).setPollInterval(milliSeconds);
	}

	/**
	 * Icons with no obtainable data are skipped, so the result may be a shorter or empty array.
	 * Each kept icon gets a relative URI with the data embedded.
	 */
	private static Icon[] buildIcons(Device device) {
		Icon icons[] = device.getIcons();

		List<Icon> validIcons = new ArrayList<Icon>();
		
		for (int i = 0; i < icons.length; i++) {
			Icon icon = icons[i];
			byte[] data = fetchIconData(icon);
			if (data == null)
				continue;
			try {
				// The scheme and host are dropped and the leading slash is stripped, while the
				// query is kept. For example, "/icons/lg.png?s=1" becomes "icons/lg.png?s=1".
				URI newURI = new URI(null, null, icon.getUri().getPath().replaceFirst("^/", ""), icon.getUri().getQuery(), null);
				validIcons.add(new Icon(icon.getMimeType().toString(), icon.getWidth(), icon.getHeight(), icon.getDepth(), newURI.toString(),
						data));
			} catch (URISyntaxException e) {
				logger.warning(String.format("cannot create icon URI from %s: %s", icon.getUri(), e));
			}
		}
		
		icons = new Icon[validIcons.size()];
		validIcons.toArray(icons);
		
		return icons;
	}
	
	/**
	 * Embedded data is returned first. Otherwise a remote device's icon is fetched by GET and
	 * accepted only on status 200 with an image content type.
	 */
	protected static byte[] fetchIconData(Icon icon) {
		if (icon.getData() != null)
			return icon.getData();
		if (!(icon.getDevice() instanceof RemoteDevice)) {
			logger.warning("Can't retrieve icon data of: " + icon.getDevice());
			return null;
		}
		
		String uri = ((RemoteDevice) icon.getDevice()).normalizeURI(icon.getUri()).toString();
		try {
			ClientRequest request = new ClientRequest(uri);
			logger.fine("retrieving icon data: " + uri);			
			ClientResponse<byte[]> response = request.get(byte[].class);
			if (response.getStatus() == Response.Status.OK.getStatusCode()) {
				String contentType = response.getHeaders().getFirst("Content-Type");
				if (contentType != null && contentType.startsWith("%s")) {
					response.getHeaders().remove("Content-Type");
					contentType = null;
				}
				// A malformed header can make MimeType.valueOf throw; the outer catch then logs it
				// and null is returned.
				if (contentType != null && !MimeType.valueOf(contentType).getType().equals("image")) {
					contentType = null;
				}
				if (contentType == null) { // try to infer from URI
					// If the header is missing or not an image type, the URI's file extension is
					// looked up in ImageMimeTypes. The type only gates acceptance, and the body
					// bytes are returned as they are.
					String fileExtension = NetworkUtils.getFileExtension(uri);
					if (fileExtension != null) {
						contentType = ImageMimeTypes.getMimeForExtension(fileExtension.toLowerCase());						
						if (contentType != null)
							logger.fine("inferred icon content-type from URL extension: " + uri);
					}
				}
				if (contentType == null) {
					logger.warning("retrieving icon data of '" +  uri + "' failed, no image content type: " + contentType);
					return null;					
				}
				return response.getEntity();
			} else
				logger.warning("retrieving icon data of '" +  uri + "' failed: " + response.getStatus());			
		} catch (Exception ex) {
			logger.warning("retrieving icon data of '" +  uri + "' failed: " + Exceptions.unwrap(ex));
		}
		return null;
	}

	public static String withOpenHomeSuffix(String s) {
		return parenthesize(s, "OpenHome");
	}
	
	/**
	 * For example, parenthesize("Hall", "OpenHome") gives "Hall (OpenHome)".
	 */
	private static String parenthesize(String s, String suffix) {
		return String.format("%s (%s)", s, suffix);
	}

	private static DeviceDetails buildDetails(DeviceDetails d, String replaceManufacturer, String modelUrl, String modelNumber) {		
		String existingModelNumber = d.getModelDetails().getModelNumber();
		String manufacturer = d.getManufacturerDetails().getManufacturer();
		
		// A value equal to the replacement is kept; otherwise both are combined, so existing "X1"
		// with new "2" becomes "X1 (2)". A null existing value appears as the text "null".
		manufacturer = replaceManufacturer.equals(manufacturer) ? replaceManufacturer : parenthesize(manufacturer, replaceManufacturer);
		modelNumber = modelNumber.equals(existingModelNumber) ? modelNumber : parenthesize(existingModelNumber, modelNumber);
		
		// The friendly name, model name and description each get the OpenHome suffix, while the
		// model URI is copied unchanged.
		return new DeviceDetails(withOpenHomeSuffix(d.getFriendlyName()), 
				new ManufacturerDetails(manufacturer, modelUrl), 
				new ModelDetails(withOpenHomeSuffix(d.getModelDetails().getModelName()), 
						withOpenHomeSuffix(d.getModelDetails().getModelDescription()), 
						modelNumber, 
						d.getModelDetails().getModelURI()));
	}
}
