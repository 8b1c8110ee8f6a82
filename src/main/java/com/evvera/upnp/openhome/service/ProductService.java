/*
 * Serves the OpenHome Product service through jUPnP annotations. The constructor copies the
 * manufacturer and model text from the device details and takes the room and name from the caller.
 * The bound actions then hand these fields back; for the actions with empty bodies, jUPnP reads
 * the state variables named in their output arguments. The room, name and standby setters update
 * the field before firing a change on the shared PropertyChangeSupport. The source list is fixed
 * at one Playlist source at index 0, and any other index is refused.
 */
package com.evvera.upnp.openhome.service;

import com.evvera.upnp.core.LocalServiceManager;
import com.evvera.upnp.openhome.OpenHomePlayer;

import org.jupnp.binding.annotations.UpnpAction;
import org.jupnp.binding.annotations.UpnpInputArgument;
import org.jupnp.binding.annotations.UpnpOutputArgument;
import org.jupnp.binding.annotations.UpnpService;
import org.jupnp.binding.annotations.UpnpServiceId;
import org.jupnp.binding.annotations.UpnpServiceType;
import org.jupnp.binding.annotations.UpnpStateVariable;
import org.jupnp.internal.compat.java.beans.PropertyChangeSupport;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.types.ErrorCode;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.model.action.ActionException;

/**
 * OpenHome Product: who made the device, its room and name, and its one source, the Playlist.
 * Standby is this service's own flag; it does not reach the player.
 */
@UpnpService(serviceId = @UpnpServiceId(namespace = "av-openhome-org", value = "Product"),
		serviceType = @UpnpServiceType(namespace = "av-openhome-org", value = "Product", version = 1),
		stringConvertibleTypes = Long.class)
public class ProductService {
	/**
	 * The manufacturer and model fields have sendEvents = false, so they are not evented; they are
	 * filled once by the constructor and only read by the Manufacturer and Model actions.
	 */
	@UpnpStateVariable(sendEvents = false) private String manufacturerName;
	@UpnpStateVariable(sendEvents = false) private String manufacturerInfo;
	@UpnpStateVariable(sendEvents = false) private String manufacturerUrl;
	/**
	 * There is no image for the manufacturer, model or product, so the three image URIs stay empty
	 * strings rather than null.
	 */
	@UpnpStateVariable(sendEvents = false) private String manufacturerImageUri = "";
	@UpnpStateVariable(sendEvents = false) private String modelName;
	@UpnpStateVariable(sendEvents = false) private String modelInfo;
	@UpnpStateVariable(sendEvents = false) private String modelUrl;
	@UpnpStateVariable(sendEvents = false) private String modelImageUri = "";
	/**
	 * The room, name and info fields are evented; room and name change only through setRoom and
	 * setName.
	 */
	@UpnpStateVariable private String productRoom;
	@UpnpStateVariable private String productName;
	@UpnpStateVariable private String productInfo;
	@UpnpStateVariable(sendEvents = false) private String productUrl = "";
	@UpnpStateVariable(sendEvents = false) private String productImageUri = "";
	/**
	 * Nothing here passes this flag to the player; only setStandby changes it, and standby() reads
	 * it back.
	 */
	@UpnpStateVariable private boolean standby;
	/**
	 * The source count is 1, which matches the single Source element in sourceXml. It is declared
	 * as a ui4 held in a long, and stringConvertibleTypes = Long.class on the class makes that
	 * long convertible.
	 */
	@UpnpStateVariable(datatype = "ui4") private long sourceCount = 1;
	/**
	 * The only source is the Playlist, which is visible and has the Playlist type; its position,
	 * 0, is the value that sourceIndex holds.
	 */
	@UpnpStateVariable private String sourceXml = "<SourceList><Source><Name>Playlist</Name><Type>Playlist</Type><Visible>true</Visible></Source></SourceList>";
	/**
	 * This field never changes: setSourceIndex only checks its argument and does not assign it.
	 */
	@UpnpStateVariable(datatype = "ui4") private long sourceIndex = 0;
	/**
	 * Space-separated names of the other OpenHome services that this product reports.
	 */
	@UpnpStateVariable private String attributes = "Info Time Volume";

	/**
	 * Shared by setRoom, setName and setStandby, and handed out by getPropertyChangeSupport.
	 */
	private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

	/**
	 * The manager and player arguments are accepted but not used in this constructor; room and
	 * name are stored exactly as given.
	 */
	public ProductService(LocalServiceManager<ProductService> manager, OpenHomePlayer player, DeviceDetails details, String room, String name) {
		manufacturerName = details.getManufacturerDetails().getManufacturer();
		manufacturerInfo = "";
		// A missing manufacturer URI becomes an empty string instead of causing a
		// NullPointerException on toString.
		manufacturerUrl = details.getManufacturerDetails().getManufacturerURI() == null ? "" : details.getManufacturerDetails().getManufacturerURI().toString();
		modelName = details.getModelDetails().getModelName();
		modelInfo = details.getModelDetails().getModelDescription();
		// The model URI gets the same null-to-empty handling as the manufacturer URI.
		modelUrl = details.getModelDetails().getModelURI() == null ? "" : details.getModelDetails().getModelURI().toString();
		// The product info is the device's friendly name, not a separate description.
		productInfo = details.getFriendlyName();
		productRoom = room;
		productName = name;
	}

	/**
	 * jUPnP takes this instance to learn of changes to evented state variables.
	 */
	public PropertyChangeSupport getPropertyChangeSupport() {
		return propertyChangeSupport;
	}

	public void setRoom(String room) {
		String old = productRoom;
		productRoom = room;
		// The event is fired after the field is assigned, so a listener that reads the field sees
		// the new room.
		propertyChangeSupport.firePropertyChange("ProductRoom", old, room);
	}

	public void setName(String name) {
		String old = productName;
		productName = name;
		propertyChangeSupport.firePropertyChange("ProductName", old, name);
	}

	@UpnpAction(out = {
			@UpnpOutputArgument(name = "Name", stateVariable = "ManufacturerName"),
			@UpnpOutputArgument(name = "Info", stateVariable = "ManufacturerInfo"),
			@UpnpOutputArgument(name = "Url", stateVariable = "ManufacturerUrl"),
			@UpnpOutputArgument(name = "ImageUri", stateVariable = "ManufacturerImageUri") })
	public void manufacturer() {
	}

	@UpnpAction(out = {
			@UpnpOutputArgument(name = "Name", stateVariable = "ModelName"),
			@UpnpOutputArgument(name = "Info", stateVariable = "ModelInfo"),
			@UpnpOutputArgument(name = "Url", stateVariable = "ModelUrl"),
			@UpnpOutputArgument(name = "ImageUri", stateVariable = "ModelImageUri") })
	public void model() {
	}

	@UpnpAction(out = {
			@UpnpOutputArgument(name = "Room", stateVariable = "ProductRoom"),
			@UpnpOutputArgument(name = "Name", stateVariable = "ProductName"),
			@UpnpOutputArgument(name = "Info", stateVariable = "ProductInfo"),
			@UpnpOutputArgument(name = "Url", stateVariable = "ProductUrl"),
			@UpnpOutputArgument(name = "ImageUri", stateVariable = "ProductImageUri") })
	public void product() {
	}

	@UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "Standby"))
	public boolean standby() {
		return standby;
	}

	/**
	 * The service stores the flag and fires a Standby change carrying the old and new values; it
	 * does not return anything.
	 */
	@UpnpAction
	public void setStandby(@UpnpInputArgument(name = "Value", stateVariable = "Standby") boolean value) {
		boolean old = standby;
		standby = value;
		propertyChangeSupport.firePropertyChange("Standby", old, value);
	}

	@UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "SourceCount"))
	public void sourceCount() {
	}

	@UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "SourceXml"))
	public String sourceXml() {
		return sourceXml;
	}

	@UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "SourceIndex"))
	public void sourceIndex() {
	}

	/**
	 * The Playlist, index 0, is the only source.
	 */
	@UpnpAction
	public void setSourceIndex(@UpnpInputArgument(name = "Value", stateVariable = "SourceIndex") UnsignedIntegerFourBytes value) throws ActionException {
		// Only index 0 is valid. For example, a value of 1 raises ARGUMENT_VALUE_OUT_OF_RANGE with
		// the message "no source at index 1", and a value of 0 does nothing, since index 0 is
		// already the current source.
		if (value.getValue() != 0)
			throw new ActionException(ErrorCode.ARGUMENT_VALUE_OUT_OF_RANGE, "no source at index " + value);
	}

	/**
	 * Returns the fixed attributes string unchanged.
	 */
	@UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "Attributes"))
	public String attributes() {
		return attributes;
	}
}
