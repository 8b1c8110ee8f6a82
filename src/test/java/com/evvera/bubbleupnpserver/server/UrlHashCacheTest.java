/*
 * Checks that a path encoded by UrlHashCache and saved with reset decodes to the same URL in a new
 * cache that reads the same file, and that an unknown hash decodes to null.
 */
package com.evvera.bubbleupnpserver.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evvera.common.utils.UrlResolver;

public class UrlHashCacheTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void encodedPathSurvivesSaveAndReload() throws Exception {
        File file = new File(tmp.getRoot(), "urlcache.dat");
        UrlHashCache cache = new UrlHashCache(file);
        // reset runs before any new instance reads urlcache.dat; the successful decode below shows
        // that the entry was written to that file.
        String encoded = cache.encodePath("http://10.99.0.2:8200/MediaItems/1.flac", "audio/x-flac", true);
        cache.reset();

        UrlResolver.ProxyPath decoded = new UrlHashCache(file).decodePath(encoded, true);
        assertEquals("http://10.99.0.2:8200/MediaItems/1.flac", decoded.getPath());
        // An unknown 32-hex-character name gives null rather than an exception.
        assertNull(new UrlHashCache(file).decodePath("0123456789abcdef0123456789abcdef.mp3", true));
    }
}
