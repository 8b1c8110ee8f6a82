/*
 * Turns URLs into 32-character MD5 hex keys and back, keeping the hash-to-URL map in memory and
 * persisting it as a serialized `HashMap` in `file`. The constructor loads the file, then
 * schedules a save every five minutes on one background thread. `save` writes only when `dirty` is
 * set. `reset` stops the schedule and does a final save. Every method that touches the map is
 * synchronized on the instance, so the timer thread and callers never use it at the same time.
 */
package com.evvera.bubbleupnpserver.server;

import com.evvera.common.utils.LRULinkedHashMap;
import com.evvera.common.utils.UrlResolver;
import com.twmacinta.util.MD5;
import com.twmacinta.util.MD5InputStream;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class UrlHashCache extends UrlResolver {
	private static final Logger log = Logger.getLogger(UrlHashCache.class.getName());
	
    /**
     * Maps a hash to its URL. `load` replaces this object when it reads the file.
     */
    Map<String, String> urlsByHash = new HashMap<String, String>();
    File file;
    /**
     * Set by `encodeUrl` and by the conversion in `load`. Cleared only after a successful write.
     */
    boolean dirty = false;
    ScheduledExecutorService saveExecutor;
    
    public UrlHashCache(File file) {
        this.file = file;
        saveExecutor = Executors.newSingleThreadScheduledExecutor();
        // Loading happens before the timer starts, so later saves write the loaded entries
        // together with any new ones.
        load();

		// The first save runs five minutes after construction, and each later one five minutes
		// after the previous run finishes.
		saveExecutor.scheduleWithFixedDelay(new Runnable() {
			public void run() {				
				save();
			}			
		}, 5, 5, TimeUnit.MINUTES);		
    }
    
    @Override
    public void reset() {
    	// Shutting down first prevents further timed saves. The final save then flushes pending
    	// entries on the caller's thread.
    	saveExecutor.shutdown();
    	save();
    }

    synchronized public void save() {
    	// A save is skipped unless encodeUrl has run since the last successful write.
    	if (!dirty)
    		return;
    	
    	try {
    		long startTime = System.currentTimeMillis();
    		// Each save rewrites the whole file from the current map.
    		ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file));
			oos.writeObject(urlsByHash);
			oos.close();
			log.info(String.format("saved %s, %d entries in %d ms",
					file.getAbsolutePath(), urlsByHash.size(), System.currentTimeMillis()-startTime));
			// On an `IOException` this line is not reached, so `dirty` stays true and the next
			// timed run tries again.
			dirty = false;
		} catch (IOException e) {
			log.info("could not save " + file.getAbsolutePath() + ": " + e);
		}
    }
    
    synchronized private void load() {
    	try {
        	long startTime = System.currentTimeMillis();
    		ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file));
    		urlsByHash = (HashMap<String, String>)ois.readObject();
    		// A map read as `LRULinkedHashMap` is copied into a plain `HashMap` and saved straight
    		// away in that form.
    		if (urlsByHash instanceof LRULinkedHashMap) {
    			log.info("converting cache...");
    			HashMap<String, String> hashMap = new HashMap<String, String>();
    			hashMap.putAll(urlsByHash);
    			urlsByHash = hashMap;
    			dirty = true;
    			save();
    		}
    		ois.close();
    		log.info(String.format("loaded %s, %d entries in %d ms",
    				file.getAbsolutePath(), urlsByHash.size(), System.currentTimeMillis() - startTime));
		} catch (FileNotFoundException e) {
			// ignore
		} catch (Exception e) {
			// Any other failure, such as an unreadable file or an unexpected class, leaves the map
			// as it was before the read, which is normally empty.
			log.info("could not load " + file.getAbsolutePath() + ": " + e);
		}
    }
    
    synchronized
    @Override
    public String encodeUrl(String url) throws IOException {
        
        // The buffer only drains the stream. The digest accumulates inside `MD5InputStream`.
        byte[] buffer = new byte[65536];
        
        // read the whole stream so the MD5 hash covers the full URL
        MD5InputStream md5IS = new MD5InputStream(new ByteArrayInputStream(url.getBytes("UTF-8")));
        while(md5IS.read(buffer) != -1) {
        	;
        }
        
        md5IS.close();

        // The key is always 32 hex characters. The same URL always gives the same key, so repeated
        // calls overwrite an equal entry but still mark the map dirty.
        String encodedUrl = MD5.asHex(md5IS.hash());
        urlsByHash.put(encodedUrl, url);

        dirty = true;

        return encodedUrl;   
    }    
    
    synchronized
    @Override
    public String decodeUrl(String encodedUrl) throws Exception {
        // Only URLs encoded since startup or loaded from the file can be decoded; any other hash
        // throws.
        String decodedUrl = urlsByHash.get(encodedUrl);

        if (decodedUrl == null)
            throw new Exception(String.format("unmanaged encoded URL: %s", encodedUrl));

        return decodedUrl;
    }	
}
