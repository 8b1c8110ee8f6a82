/*
 * Static helpers that filter DIDL item lists by UPnP class and pull a leading integer out of a
 * string. filterByClassId keeps matching items that have at least one resource. parseLeadingNumber
 * tries parseNumberBefore with each separator in turn.
 */
package com.evvera.upnp.utils.didl;

import com.evvera.common.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class DIDLUtils {

    private static final Logger logger = Logger.getLogger(DIDLUtils.class.getName());

    /**
     * An empty list returns true, because the loop never runs.
     */
    public static boolean allHaveClassId(List<DIDLItem> items, int classId) {
        for (DIDLItem item : items) {
            if (item.getUpnpClassId() != classId) {
                return false;
            }
        }
        return true;
    }

    public static List<DIDLItem> filterByClassId(List<DIDLItem> items, int classId) {
        List<DIDLItem> filteredItems = new ArrayList<DIDLItem>();
        for (DIDLItem item : items) {
            if (item.getUpnpClassId() == classId) {
                List<Resource> resources = item.getResources();
                if (resources.isEmpty()) {
                    continue;
                } else if (classId == DIDLObject.ITEM_MUSIC && resources.get(0).getProtocolInfo().contains("audio/x-mpegurl")) {
                    continue;
                }
                filteredItems.add(item);
            }
        }

        return filteredItems;
    }

    /**
     * Hands the trimmed text before the first occurrence of before to NetworkUtils.parseIntSafe:
     * "07 - Song" with "-" passes "07". Returns null when value is empty or before does not occur.
     */
    public static Integer parseNumberBefore(String value, String before) {
        if (StringUtils.isEmpty(value)) {
            return null;
        }
        int pos = value.indexOf(before);
        if (pos == -1) {
            return null;
        }

        return NetworkUtils.parseIntSafe(value.substring(0, pos).trim());
    }

    public static Integer parseLeadingNumber(String value) {
        // The first separator that yields a non-null number wins: "3.Intro" has no "-" or " ", so
        // "." leaves "3" to parse.
        for (String s : new String[]{"-", " ", ".", "_"}) {
            Integer n = parseNumberBefore(value, s);
            if (n != null) {
                return n;
            }
        }
        return null;
    }
}
