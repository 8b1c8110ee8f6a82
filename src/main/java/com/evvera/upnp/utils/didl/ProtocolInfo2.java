/*
 * Parses a colon-separated protocolInfo string and lets its MIME type and parameter fields be
 * read, changed and joined back. The constructor keeps the first four fields in parts and takes
 * mimeType from the third. Setters write into parts, so toString reflects every edit. Parameters
 * are the fourth field, read as semicolon-separated key=value pairs.
 */
package com.evvera.upnp.utils.didl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ProtocolInfo2 {

    /**
     * Holds exactly four fields after construction; the third is the MIME type and the fourth the
     * parameters.
     */
    private String[] parts;
    private String mimeType;

    public String getMimeType() {
        return mimeType;
    }

    /**
     * Updates both parts and the cached value, so toString and getMimeType stay in agreement.
     */
    public void setMimeType(String mimeType) {
        parts[2] = mimeType;
        this.mimeType = mimeType;
    }

    public Map<String, String> getParameters() {
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        // Tokens without exactly one "=" are skipped, so "*" gives an empty map.
        // "DLNA.ORG_PN=LPCM;DLNA.ORG_OP=01" gives two entries, kept in that order.
        for (String tok : parts[3].split(";")) {
            String[] paramTok = tok.split("=");
            if (paramTok.length == 2) {
                parameters.put(paramTok[0], paramTok[1]);
            }
        }
        return parameters;
    }

    public void setParameters(Map<String, String> params) {
        // An empty map writes "*", which getParameters reads back as empty.
        if (params.isEmpty()) {
            setParameterString("*");
            return;
        }

        List<String> paramStrings = new ArrayList<String>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            paramStrings.add(String.format("%s=%s", entry.getKey(), entry.getValue()));
        }

        setParameterString(StringUtils.join(paramStrings, ";"));
    }

    public void setParameterString(String parameterString) {
        parts[3] = parameterString;
    }

    public ProtocolInfo2(String protocolInfo) throws ProtocolInfoException {

        if (protocolInfo == null) {
            throw new ProtocolInfoException("protocolInfo is null");
        }

        // String.split drops trailing empty strings, so an empty fourth field counts as missing
        // and is rejected. Fields beyond the fourth are discarded.
        String[] tok = protocolInfo.split(":");
        if (tok.length < 4) {
            throw new ProtocolInfoException(protocolInfo);
        }

        if (tok.length != 4) {
            parts = new String[4];
            for (int i = 0; i < 4; i++) {
                parts[i] = tok[i];
            }
        } else {
            parts = tok;
        }

        mimeType = parts[2];
        // "audio/L16;rate=44100" yields mimeType "audio/L16", while parts[2] keeps the full text.
        int pos = parts[2].indexOf(";");
        if (pos != -1) {
            mimeType = parts[2].substring(0, pos);
        }
    }

    @Override
    public String toString() {
        return StringUtils.join(parts, ":");
    }
}
