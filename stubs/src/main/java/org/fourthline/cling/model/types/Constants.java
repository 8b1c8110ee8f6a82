package org.fourthline.cling.model.types;

import org.jupnp.model.types.DeviceType;
import org.jupnp.model.types.ServiceType;
import org.jupnp.model.types.UDADeviceType;

/**
 * Stand-in for the device and service types that the modified Cling added to its Constants.
 */
public class Constants {
    public static final DeviceType DEVICE_TYPE_ZONEPLAYER = new UDADeviceType("ZonePlayer", 1);
    public static final DeviceType DEVICE_TYPE_HOMEAUTOMATIONGATEWAY = new UDADeviceType("HomeAutomationGateway", 1);
    public static final ServiceType SERVICE_TYPE_EVVERA_CONTROL = new ServiceType("evvera-com", "EvveRaControl", 1);
}
