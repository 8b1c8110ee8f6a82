package com.evvera.upnp.utils;

import com.evvera.upnp.core.BadXmlException;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.meta.Device;
import org.fourthline.cling.transport.impl.RecoverSOAPActionProcessor;

/**
 * Filters SOAP failures so that non-XML bodies, HTML-like pages and known bad responses from
 * specific devices are not reported. Concrete subclasses implement onRecoveryFailure to receive
 * everything else.
 */
public abstract class InvalidSoapHandler extends RecoverSOAPActionProcessor {

	/**
	 * Receives the raw body and the processing exception for an action whose SOAP could not be
	 * handled. The method only decides whether to report. Each early return drops the failure
	 * silently, and the only other way out is onRecoveryFailure.
	 */
	@Override
	protected void onInvalidSOAP(ActionInvocation actionInvocation, String soap, Exception ex) {
		// The empty check has to stay ahead of the charAt(0) test below, which would throw on an
		// empty string. A null or empty body is dropped here without any report.
		if (soap == null || soap.length() == 0)
			return;
		
		// don't bother reporting error if the response is not xml or looks like an html file
		if (soap.charAt(0) != '<' || soap.startsWith("<html") || soap.startsWith("<style") || soap.startsWith("<HTML")  || soap.startsWith("<title>") || soap.startsWith("<!DOCTYPE"))
			return;

		// The filters below call equals on the literal, so a null model name, number, description
		// or manufacturer makes that comparison false rather than throwing. Matching is exact and
		// case-sensitive. Only the Kodak checks ignore the manufacturer's case, and only the MiniDLNA
		// description check uses a prefix match.
		Device device = actionInvocation.getAction().getService().getDevice();
		// Some devices are told apart by model name, others by model description or manufacturer.
		// A new filter has to test the field the device actually fills in, or it will never match.
		String modelName = device.getDetails().getModelDetails().getModelName();
		// The model number is only used together with the model name, to narrow a filter to one
		// version. For example, TwonkyServer reporting "7.2" is filtered for Browse, while
		// TwonkyServer reporting "7.3" is not.
		String modelNumber = device.getDetails().getModelDetails().getModelNumber();
		String modelDescription = device.getDetails().getModelDetails().getModelDescription();
		String manufacturer = device.getDetails().getManufacturerDetails().getManufacturer();
		// Most filters need both an action name and a device field to match. Filters that test
		// only a device field drop the failures of every action on that device.
		String actionName = actionInvocation.getAction().getName();

		// GetPositionInfo errors are never reported
		if ("GetPositionInfo".equals(actionName))
			return;

		// naimuniti: GetPositionInfo response contains invalid characters
		if ("GetPositionInfo".equals(actionName) && "naimuniti".equals(modelName))
			return;

		// T+A Music Player: GetPositionInfo response is invalid
		if ("GetPositionInfo".equals(actionName) && "T+A MUSIC PLAYER".equals(modelName))
			return;
		
		// Kodak: GetPositionInfo response contains invalid characters
		if ("GetPositionInfo".equals(actionName) && "kodak".equalsIgnoreCase(manufacturer))
			return;

		// Kodak: GetTransportInfo response contains invalid characters
		if ("GetTransportInfo".equals(actionName) && "kodak".equalsIgnoreCase(manufacturer))
			return;

		// MediaMonkey: GetTransportInfo response contains invalid characters
		if ("GetTransportInfo".equals(actionName) && "MediaMonkey Renderer".equals(modelName))
			return;

		// M-DMR / M-DMS: never report
		if ("M-DMR".equals(modelName) || "M-DMS".equals(modelName))
			return;

		// AV Server: Search response contains invalid characters
		if ("Search".equals(actionName) && "AV Server".equals(modelName))
			return;

		// Hifidelio Pro: GetPositionInfo response contains invalid characters
		if ("GetPositionInfo".equals(actionName) && "Hifidelio Pro".equals(modelName))
			return;

		// M-DMS: GetPositionInfo response is invalid
		if ("GetPositionInfo".equals(actionName) && "M-DMS".equals(modelName))
			return;

		// OnScreen: GetProtocolInfo response is invalid
		if ("GetProtocolInfo".equals(actionName) && "OnScreen".equals(modelName))
			return;

		// JRiver: Browse contains invalid XML chars
		if ("Browse".equals(actionName) && "JRiver, Inc.".equals(manufacturer))
			return;

		// Samsung AllShare PC: Browse response is invalid
		if ("Browse".equals(actionName) && "Samsung AllShare PC S/W Server".equals(modelName))
			return;

		// Vaio: Browse contains invalid XML char
		if ("Browse".equals(actionName) && "VAIO Media Integrated Server".equals(modelName))
			return;

		// MiniDLNA: Browse response is invalid
		if ("Browse".equals(actionName) && "Windows Media Connect compatible (MiniDLNA)".equals(modelName))
			return;

		// ReadyNAS: Browse:
		// Invalid utf-8 characters
		if ("Browse".equals(actionName) && "Windows Media Connect compatible (ReadyNAS)".equals(modelName))
			return;
		
		// ReadyDLNA: Browse:
		// Invalid utf-8 characters
		if ("Browse".equals(actionName) && "Windows Media Connect compatible (ReadyDLNA)".equals(modelName))
			return;

		// myiHome Media Server: never report
		if ("myiHome Media Server".equals(modelName))
			return;

		// Skifta: GetSearchCapabilities response contains invalid characters
		if ("GetSearchCapabilities".equals(actionName) && "Skifta Device".equals(modelName))
			return;

		// Yamaha RX-V2067: GetPositionInfo contains characters out of range
		if ("GetPositionInfo".equals(actionName) && "RX-V2067".equals(modelName))
			return;

		// EasyBox: Browse response is invalid
		if ("Browse".equals(actionName) && "EasyBox".equals(modelName))
			return;

		// MediaMonkey: GetPositionInfo contains non-utf-8 chars
		if ("GetPositionInfo".equals(actionName) && "MediaMonkey Renderer".equals(modelName))
			return;

		// TechniStar S1+: GetPositionInfo response is invalid
		if ("GetPositionInfo".equals(actionName) && "TechniStar S1+".equals(modelName))
			return;

		// MCI: GetPositionInfo response is invalid
		if ("GetPositionInfo".equals(actionName) && "MCI".equals(modelName))
			return;

		// WAS6050: GetPositionInfo response is invalid
		if ("GetPositionInfo".equals(actionName) && "WAS6050".equals(modelDescription))
			return;
		
		// DMA: GetPositionInfo has invalid UTF-8 characters
		if ("GetPositionInfo".equals(actionName) && "DMA".equals(modelName))
			return;
		
		// audioVolver: GetPositionInfo contains invalid characters
		if ("GetPositionInfo".equals(actionName) && "audioVolver".equals(modelName))
			return;
		
		// XPC Media Server: invalid utf-8 character in Browse response
		if ("Browse".equals(actionName) && "XPC Media Server".equals(modelName))
			return;
		
		// TVersity: non-utf-8 chars in Browse response
		if ("Browse".equals(actionName) && "TVersity Media Server".equals(modelName))
			return;
		
		// BubbleUPnP: invalid SetVolume
		if ("SetVolume".equals(actionName) && "BubbleUPnP Media Renderer".equals(modelName))
			return;
		
		// Mixer: GetProtocolInfo response is invalid
		if ("GetProtocolInfo".equals(actionName) && "Mixer".equals(modelName))
			return;

		// HS280: GetPositionInfo response is invalid
		if ("GetPositionInfo".equals(actionName) && "HS280".equals(modelName))
			return;
		
		// Sonos DOCK: GetProtocolInfo response is invalid
		if ("GetProtocolInfo".equals(actionName) && "Sonos DOCK".equals(modelName))
			return;
		
		// Atlantic: Browse response is invalid
		if ("Browse".equals(actionName) && "Atlantic".equals(modelName))
			return;
		
		// AMLogic DPF: GetPositionInfo response is invalid
		if ("GetPositionInfo".equals(actionName) && "AMLogic DPF".equals(modelName))
			return;
		
		// Homesys 4.0: GetProtocolInfo response contains invalid characters
		if ("GetProtocolInfo".equals(actionName) && "Homesys 4.0".equals(modelName))
			return;
		
		// HomeDia: Browse response contains invalid characters
		if ("Browse".equals(actionName) && "HomeDia".equals(modelName))
			return;
		
		// EasyBox: Browse response is invalid
		if ("Browse".equals(actionName) && "EasyBox".equals(modelName))
			return;
		
		// Symbio: GetPositionInfo response is invalid
		if ("GetPositionInfo".equals(actionName) && "Symbio".equals(modelName))
			return;
		
		// Rygel: Browse response is invalid
		if ("Browse".equals(actionName) && "Rygel".equals(modelName))
			return;
		
		// Nero MediaHome: Browse response contains invalid chars
		if ("Browse".equals(actionName) && "Nero MediaHome".equals(modelName))
			return;
		
		// Philips Wireless Music Station: GetTransportInfo response is invalid
		if ("GetTransportInfo".equals(actionName) && "Philips Wireless Music Station".equals(modelName))
			return;
		
		// C1: GetPositionInfo response is invalid
		if ("GetPositionInfo".equals(actionName) && "C1".equals(modelName))
			return;
		
		// NP-S2000: GetPositionInfo response is invalid
		if ("GetPositionInfo".equals(actionName) && "NP-S2000".equals(modelName))
			return;
		
		// WiFi Internet Melody Station: GetPositionInfo response is invalid
		if ("GetPositionInfo".equals(actionName) && "WiFi Internet Melody Station".equals(modelName))
			return;
		
		// Nas: Browse response is invalid
		if ("Browse".equals(actionName) && "Nas".equals(modelName))
			return;
		
		// MediaShare: Browse response is invalid
		if ("Browse".equals(actionName) && "MediaShare".equals(modelName))
			return;
		
		// MEDION: GetPositionInfo response is invalid
		if ("GetPositionInfo".equals(actionName) && "MEDION".equals(modelName))
			return;
		
		// Belkin N750DB: Browse response is invalid
		if ("Browse".equals(actionName) && "Windows Media Connect:Belkin N750DB Wireless Router".equals(modelName))
			return;

		// J. River DLNA Server: Browse response is invalid
		if ("Browse".equals(actionName) && "J. River DLNA Server".equals(modelDescription))
			return;
		
		// Synology Media Server: Browse response is invalid
		if ("Browse".equals(actionName) && "Synology Media Server".equals(modelDescription))
			return;
		
		// DVBViewer: Browse response has invalid characters
		if ("Browse".equals(actionName) && "DVBViewer Mediaserver".equals(modelName))
			return;
		
		// Xbox 360: SetAVTransportURI request contains invalid chars
		if ("SetAVTransportURI".equals(actionName) && "Xbox 360".equals(modelName))
			return;
		
		// BubbleUPnP Media Server: IsAuthorized / IsValidated response is invalid
		if (("IsAuthorized".equals(actionName) || "IsValidated".equals(actionName)) && "BubbleUPnP Media Server".equals(modelName))
			return;
		
		// Skifta Media Server: Browse response is invalid
		if ("Browse".equals(actionName) && "Skifta Media Server".equals(modelDescription))
			return;
		
		// MediaTomb: GetCurrentConnectionIDs response is invalid
		if ("GetCurrentConnectionIDs".equals(actionName) && "MediaTomb".equals(modelName))
			return;
		
		// devices with model name "test": never report
		if ("test".equals(modelName))
			return;
		
		// BDP-150: SetAVTransportURI is invalid
		if ("SetAVTransportURI".equals(actionName) && "BDP-150".equals(modelName))
			return;
		
		// Netgem: GetTransportInfo response is invalid
		if ("GetTransportInfo".equals(actionName) && "Netgem".equals(modelName))
			return;
		
		// STORAGE: Browse response is invalid
		if ("Browse".equals(actionName) && "STORAGE".equals(modelName))
			return;
		
		// NETGEAR WNDR3800: Browse response is invalid
		if ("Browse".equals(actionName) && "Windows Media Connect compatible (NETGEAR WNDR3800)".equals(modelName))
			return;
		
		// PMS: never report
		if ("PMS".equals(modelName))
			return;
		
		// Belkin: Browse response is invalid
		if ("Browse".equals(actionName) && "Windows Media Connect Compatible (Belkin)".equals(modelName))
			return;

		// iptv PVR: GetSearchCapabilities response is invalid
		if ("GetSearchCapabilities".equals(actionName) && "iptv PVR".equals(modelName))
			return;
		
		// LinkStation: Browse response is invalid
		if ("Browse".equals(actionName) && "LinkStation".equals(modelName))
			return;
		
		// Network Drive XS: Browse response is invalid
		if ("Browse".equals(actionName) && "Network Drive XS".equals(modelName))
			return;
		
		// ipTIME NAS: Browse response is invalid
		if ("Browse".equals(actionName) && "ipTIME NAS".equals(modelName))
			return;
		
		// LG PLAYER: never report
		if ("LG PLAYER".equals(modelName))
			return;
		
		// SmartStor: GetProtocolInfo response is invalid
		if ("GetProtocolInfo".equals(actionName) && "SmartStor Media Server".equals(modelName))
			return;
		
		// Pogoplug Series 4: Browse response is invalid
		if ("Browse".equals(actionName) && "Windows Media Connect Compatible (Pogoplug: Pogoplug Series 4)".equals(modelName))
			return;
		
		// Acer: Browse response has invalid encoding
		if ("Browse".equals(actionName) && "AcerDLNA2.0".equals(modelName))
			return;
		
		// STORAGE: Browse response is invalid
		if ("Browse".equals(actionName) && "STORAGE".equals(modelName))
			return;
		
		// Belkin: Browse response is invalid
		if ("Browse".equals(actionName) && "Windows Media Connect Compatible (Belkin)".equals(modelName))
			return;
		
		// BubbleUPnP Media Server / Renderer: never report
		if ("BubbleUPnP Media Server".equals(modelName) || "BubbleUPnP Media Renderer".equals(modelName))
			return;
		
		// HoneyWld: Browse response is invalid
		if ("Browse".equals(actionName) && "HoneyWld Media Server".equals(modelName))
			return;
		
		// Pogoplug: Browse response is invalid
		if ("Browse".equals(actionName) && "Windows Media Connect Compatible (Pogoplug: Pogoplug)".equals(modelName))
			return;
		
		// Philips Blu-ray Player: never report
		if ("Philips Blu-ray Player".equals(modelDescription))
			return;
		
		// KSDLNA: GetProtocolInfo response is invalid
		if ("GetProtocolInfo".equals(actionName) && "KSDLNA Media Server".equals(modelName))
			return;
		
		// Samsung TV DMR: never report
		if ("Samsung TV DMR".equals(modelDescription))
			return;
		
		// DVBViewer: Browse response is invalid
		if ("Browse".equals(actionName) && "DVBViewer Mediaserver".equals(modelName))
			return;
		
		// TVersity: Browse response is invalid
		if ("Browse".equals(actionName) && "TVersity Media Server".equals(modelName))
			return;
		
		// GetTransportInfo response is invalid
		if ("GetTransportInfo".equals(actionName) && "Pat Example".equals(manufacturer))
			return;
		
		// Busch-Jaeger Internet Radio: never report
		if ("Busch Jaeger Internet Radio".equals(modelDescription))
			return;
		
		// Kinoma Play: never report
		if ("Kinoma Play Media Renderer".equals(modelName))
			return;
		
		// EasyBox: Browse response is invalid
		if ("Browse".equals(actionName) && "EasyBox".equals(modelName))
			return;
		
		// Sony CMT-MX700Ni/MX750Ni: GetPositionInfo response has invalid characters
		if ("GetPositionInfo".equals(actionName) && "CMT-MX700Ni/MX750Ni".equals(modelName))
			return;
		
		// Technistar S2: GetPositionInfo response has invalid characters
		if ("GetPositionInfo".equals(actionName) && "TechniStar S2".equals(modelName))
			return;
		
		// Diginova 10 HD+: GetPositionInfo
		if ("GetPositionInfo".equals(actionName) && "Diginova 10 HD+".equals(modelName))
			return;
		
		// Yamaha RX-V671: GetPositionInfo
		if ("GetPositionInfo".equals(actionName) && "RX-V671".equals(modelName))
			return;
		
		// LG HTS: never report
		if ("LG HTS".equals(modelName))
			return;
		
		// MZK-USBSV: Browse response is invalid
		if ("Browse".equals(actionName) && "MZK-USBSV".equals(modelDescription))
			return;
		
		// UPnP Television Device Emulator 1.0
		if ("UPnP Television Device Emulator 1.0".equals(modelDescription))
			return;
		
		// Busch-Jaeger Internet Radio 8216U
		if ("Busch-Jaeger Internet Radio 8216U".equals(modelDescription))
			return;
		
		// Netgem GetTransportInfo
		if ("GetTransportInfo".equals(actionName) && "Netgem".equals(modelDescription))
			return;
		
		// Network Drive XS: Browse
		if ("Browse".equals(actionName) && " Network Drive XS".equals(modelDescription))
			return;
		
		// Skifta Android: Search response contains invalid chars
		if ("Search".equals(actionName) && "Skifta: Android Media Server".equals(modelDescription))
			return;
		
		// STOREX_SlimBox: GetPositionInfo response contains invalid chars
		if ("GetPositionInfo".equals(actionName) && "STOREX_SlimBox".equals(modelName))
			return;
		
		// Philips BDP:
		if ("Philips BDP".equals(modelDescription))
			return;
		
		// Nas
		if ("Browse".equals(actionName) && "Nas".equals(modelDescription))
			return;
		
		// Conceptronic: Browse
		if ("Browse".equals(actionName) && "Conceptronic Media Server".equals(modelName))
			return;
		
		// TVersity: Browse has non-utf-8 chars
		if ("Browse".equals(actionName) && "TVersity Media Server".equals(modelName))
			return;
		
		// AVM FritzWlan Repeater: GetPositionInfo
		if ("GetPositionInfo".equals(actionName) && "FRITZ!WLAN Repeater N/G".equals(modelName))
			return;
		
		// MiniDLNA
		if ("Browse".equals(actionName) && modelDescription != null && modelDescription.startsWith("MiniDLNA"))
			return;
		
		// TwonkyMedia Server
		if ("Browse".equals(actionName) && "TwonkyMedia Server".equals(modelDescription))
			return;
		
		// Nootec: Browse response is invalid
		if ("Browse".equals(actionName) && "Nootec".equals(manufacturer))
			return;
		
		// MythTV: Browse response is invalid
		if ("Browse".equals(actionName) && "MythTV AV Media Server".equals(modelDescription))
			return;
		
		// TDC: GetProtocolInfo response is invalid
		if ("GetProtocolInfo".equals(actionName) && "TDC A/S".equals(manufacturer))
			return;
		
		// Skifta: Search
		if ("Search".equals(actionName) && "Skifta".equals(manufacturer))
			return;
		
		// XBMC: Browse response is invalid
		if ("Browse".equals(actionName) && "XBMC Media Center".equals(modelName))
			return;
		
		// Minz Media Server: Browse response is invalid
		if ("Browse".equals(actionName) && "Minz MediaServer".equals(modelName))
			return;
		
		// Huawei: GetPositionInfo
		if ("GetPositionInfo".equals(actionName) && "Huawei Technologies Co.,Ltd".equals(manufacturer))
			return;
		
		// AMLogic: GetPositionInfo
		if ("GetPositionInfo".equals(actionName) && "AMLogic".equals(manufacturer))
			return;
		
		// Oppo: Seek
		if ("Seek".equals(actionName) && "OPPO".equals(manufacturer))
			return;
		
		// Browse response contains illegal chars
		if ("Browse".equals(actionName) && "Robin Example".equals(manufacturer))
			return;
		
		// Dual Band WiFi Data and VoIP Gateway: Browse response contains illegal chars
		if ("Browse".equals(actionName) && "Dual Band WiFi Data and VoIP Gateway".equals(modelDescription))
			return;
		
		// IPI Media Renderer: never report
		if ("IPI Media Renderer".equals(modelDescription))
			return;
		
		// Tversity
		if ("Browse".equals(actionName) && "TVersity Media Server".equals(modelName))
			return;
		
		// Buffalo: Browse response contains invalid chars
		if ("Browse".equals(actionName) && "Buffalo Media Server".equals(modelDescription))
			return;
		
		// MusicIP: never report
		if ("MusicIP Corporation".equals(manufacturer))
			return;
		
		// NaimUniti:
		if ("GetPositionInfo".equals(actionName) && "NaimUniti".equals(modelName))
			return;
		
		// C3PO Renderer:
		if ("GetPositionInfo".equals(actionName) && "C3PO Renderer Device".equals(modelDescription))
			return;

		// TwonkyServer 7.2
		if ("Browse".equals(actionName) && "TwonkyServer".equals(modelName) && "7.2".equals(modelNumber))
			return;
		
		// Twonky (Linux, T6)
		if ("Browse".equals(actionName) && "TwonkyServer (Linux, T6)".equals(modelDescription))
			return;
		
		// Libratone Zipp
		if ("GetTransportInfo".equals(actionName) && "Libratone Zipp".equals(modelDescription))
			return;
		
		// ALLPlayer: Browse response contains illegal characters
		if ("Browse".equals(actionName) && "ALLPlayer UPnP/AV Media Server".equals(modelDescription))
			return;
		
		// Nas
		if ("Browse".equals(actionName) && "Nas".equals(modelDescription))
			return;
		
		// MS13D: Play response is invalid
		if ("Play".equals(actionName) && "MS13D".equals(modelName))
			return;
		
		// PPTV Media Center: Search response is invalid
		if ("Search".equals(actionName) && "PPTV Media Center".equals(modelName))
			return;
		
		// Boulder 1021 Disc Player
		if ("GetProtocolInfo".equals(actionName) && "Boulder 1021 Disc Player".equals(modelDescription))
			return;
		
		// The cause checks run only after every device and action filter above has let the failure
		// through. cause.toString() gives the cause's class name followed by its message, so the
		// substrings are searched in that combined text.
		Throwable cause = ex.getCause();
		// Without a cause, nothing further is matched and the failure goes straight to the report.
		// The text of ex itself is never searched.
		if (cause != null) {
			// This check looks at the cause text, not the action name, so it applies to whichever
			// action produced a matching cause.
			if (cause.toString().contains("Wrong type or invalid value for 'InstanceID'")
				&& "BubbleUPnP Media Renderer".equals(modelName))
				return;
			
			// Empty-namespace parse errors are dropped only when the manufacturer is exactly
			// "Samsung Electronics". The action name is not tested, so this holds for every action
			// of such a device.
			if (cause.toString().contains("illegal empty namespace") && "Samsung Electronics".equals(manufacturer))
				return;
		}

		// Reached only when no filter returned. The report carries the device, the original
		// exception, the action name and the raw body, so the receiver can tell which device and
		// which call produced it. The device comes from the same lookup chain as the one read at
		// the top of the method.
		onRecoveryFailure(new BadXmlException(actionInvocation.getAction().getService().getDevice(), ex, actionName, soap));
	}

	/**
	 * Subclasses decide what to do with a reported failure. They only get bodies that are
	 * non-empty, start with '<', don't open like an HTML page, and matched none of the device,
	 * action or cause filters. It is called directly from onInvalidSOAP, once per unfiltered
	 * failure.
	 */
	protected abstract void onRecoveryFailure(Exception  ex);

}
