package com.evvera.upnp.media;

import com.evvera.common.utils.crypto.StringDecryptor;

import org.jupnp.util.io.HexBin;

public class UrlCodec {

    /**
     * A URL parameter is the hex of the AES-encrypted URL.
     */
    public static String decode(String encoded) {
        return StringDecryptor.decrypt(HexBin.stringToBytes(encoded));
    }
}
