/*
 * Subscription callback that decodes a LastChange event, which is XML carried in a single state
 * variable, into a flat name-to-value map, then calls the subclass's onChanged. Subclasses read
 * the map through getValue, getBoolean and getLong. Each parse clears the map first, so only the
 * latest event's values are visible. Numeric values of variables with a declared range are checked
 * against it.
 */
package com.evvera.upnp.av.service;

import com.evvera.common.utils.NetworkUtils;
import com.evvera.upnp.core.ServiceSubscription;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.ModelUtil;
import org.jupnp.model.meta.Service;
import org.jupnp.model.meta.StateVariable;
import org.jupnp.model.meta.StateVariableAllowedValueRange;
import org.jupnp.model.state.StateVariableValue;
import org.seamless.xml.XmlPullParserUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class LastChangeCallback extends ServiceSubscription {
    private static final Logger log = Logger.getLogger(LastChangeCallback.class.getName());
    /**
     * Refilled on each event and read by subclasses inside onChanged.
     */
    protected Map<String, String> variables = new HashMap<String, String>();

    public LastChangeCallback(Service service, ControlPoint controlPoint) {
        super(service, controlPoint);
    }

    @Override
    public void onStateChanged(Map<String, StateVariableValue> svs) {
        // Events without a LastChange variable, or with a null value, produce no onChanged call.
        StateVariableValue var = svs.get("LastChange");
        if (var == null)
            return;

        String xml = (String) var.getValue();

        if (xml == null)
            return;

        // After a parse error onChanged still runs, with whatever variables were stored before the
        // failure.
        try {
            parseLastChange(xml);
        } catch (Exception e) {
            log.warning(String.format("error parsing LastEvent (variables parsed: %d) : %s", variables.size(), e));
            onError(xml, e, "LastChangeSubscriptionCallback");
        }

        onChanged();
    }

    /**
     * An XmlPullParserException gets one retry on the text with bad entities fixed; a second
     * failure, or an IOException, propagates to onStateChanged.
     */
    private void parseLastChange(String lastChange) throws IOException, XmlPullParserException {
        try {
            parseLastChangeXml(lastChange);
        } catch (XmlPullParserException e) {
            log.warning("error parsing LastChange: " + e);
            parseLastChangeXml(NetworkUtils.fixBadEntities(lastChange));
        }
    }

    private void parseLastChangeXml(String lastChange) throws IOException, XmlPullParserException {
        XmlPullParser xpp = XmlPullParserUtils.createParser(lastChange);
        variables.clear();

        // After the root, every start tag at any depth is visited. The InstanceID wrappers are
        // skipped and only the val attributes are kept, so several instances are flattened into
        // one map.
        xpp.nextTag(); // skip the root element
        String deviceName = service.getDevice().getDetails().getFriendlyName();

        int event;
        while ((event = xpp.next()) != XmlPullParser.END_DOCUMENT) {
            if (event != XmlPullParser.START_TAG)
                continue;

            String name = xpp.getName();

            if ("InstanceID".equals(name))
                continue;

            String value = xpp.getAttributeValue(null, "val");

            if (value == null) {
                log.warning(String.format("discarding LastChange varibale name=%s with no value", name));
                continue;
            }

            // The first value for a name wins, for example a second Volume entry for another
            // channel.
            if (variables.containsKey(name)) {
                if (ModelUtil.ANDROID_RUNTIME)
                    log.warning(String.format("%s: ignoring duplicate LastChange value %s: %s", deviceName, name, value));
                continue;
            }

            StateVariable stateVar = getService().getStateVariable(name);

            // Unknown variables are still stored; only known ranged variables are validated.
            if (stateVar == null) {
                if (ModelUtil.ANDROID_RUNTIME)
                    log.warning(String.format("%s: unknown state variable found in LastChange: %s", deviceName, name));
            } else {

                // Example: with an allowed range of 0 to 100, val "150" is discarded as out of
                // range and "abc" as non-numeric.
                StateVariableAllowedValueRange valueRange = stateVar.getTypeDetails().getAllowedValueRange();
                if (valueRange != null) {
                    long lv;
                    try {
                        lv = Long.parseLong(value);
                    } catch (NumberFormatException e) {
                        log.warning(String.format("%s: discarding LastChange state variable with range and invalid numeric value: %s=%s", deviceName, name, value));
                        continue;
                    }

                    if (!valueRange.isInRange(lv)) {
                        log.warning(String.format("%s: discarding LastChange state variable not in range: %s=%s (%s)", deviceName, name, value, valueRange));
                        continue;
                    }
                }
            }
            variables.put(name, value);

            if (ModelUtil.ANDROID_RUNTIME)
                log.info(String.format("%s: %s: %s", deviceName, name, value));
        }
    }

    protected String getValue(String name) {
        return variables.get(name);
    }

    protected Boolean getBoolean(String name) {
        String value = getValue(name);
        if (value == null)
            return null;

        // Case-sensitive: only "1", "true" and "yes" give true, so "TRUE" or "0" give false; null
        // means the variable was absent.
        return value.equals("1") || value.equals("true") || value.equals("yes");
    }

    /**
     * Returns null both when the variable is absent and when it is not a valid long.
     */
    protected Long getLong(String name) {
        String value = getValue(name);
        if (value == null)
            return null;

        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            log.warning("cannot parse long value: " + value);
            return null;
        }

    }

    /**
     * Called after every LastChange event, including one whose parse failed.
     */
    abstract protected void onChanged();

    abstract protected void onError(String xml, Exception e, String where);


}
