/*
 * Checked exception that ProtocolInfo2 raises for a null or too-short protocolInfo.
 */
package com.evvera.upnp.utils.didl;

public class ProtocolInfoException extends Exception {
    public ProtocolInfoException(String s) {
        super(s);
    }
}
