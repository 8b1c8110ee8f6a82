package com.evvera.http.util;

import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.CharArrayBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public final class EntityUtils  {
    /**
     * Ensures that the entity content is fully consumed and the content stream, if exists,
     * is closed.
     *
     * @param entity the entity to consume.
     * @throws IOException if an error occurs reading the input stream
     */
    public static void consumeContent(final HttpEntity entity) {
        if (entity == null) {
            return;
        }
        // Only streaming entities hold a stream that needs closing; other entities are left as
        // they are.
        if (entity.isStreaming()) {
            final InputStream instream;
			try {
				instream = entity.getContent();
	            if (instream != null) {
	                instream.close();
	            }
			} catch (Throwable e) {
				// re-throw original exception
				throw rethrow(e);
			}
        }
    }

    /**
     * T is inferred as an unchecked type at the call site, so checked exceptions escape without a
     * throws clause on the caller.
     */
    @SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        throw (T) e;
    }
    
    /**
     * Read the contents of an entity and return it as a byte array.
     *
     * @param entity the entity to read from
     * @return byte array containing the entity content. May be null if
     *   {@link HttpEntity#getContent()} returns null.
     * @throws IOException if an error occurs reading the input stream
     * @throws IllegalArgumentException if entity is null or if content length > Integer.MAX_VALUE
     */
    public static byte[] toByteArray(final HttpEntity entity) throws IOException {
        if (entity == null) {
            throw new IllegalArgumentException("HTTP entity may not be null");
        }
        final InputStream instream = entity.getContent();
        if (instream == null) {
            return null;
        }
        try {
            // Lengths above the int range are rejected before the cast below, which would
            // otherwise truncate them.
            if (entity.getContentLength() > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("HTTP entity too large to be buffered in memory");
            }
            int i = (int)entity.getContentLength();
            // A negative length means unknown; 4096 is then used as the initial capacity.
            if (i < 0) {
                i = 4096;
            }
            final ByteArrayBuffer buffer = new ByteArrayBuffer(i);
            byte[] tmp = new byte[4096];
            int l;
            while((l = instream.read(tmp)) != -1) {
                buffer.append(tmp, 0, l);
            }
            return buffer.toByteArray();
        } finally {
            instream.close();
        }
    }

    /**
     * Obtains character set of the entity, if known.
     *
     * @param entity must not be null
     * @return the character set, or null if not found
     * @throws IllegalArgumentException if entity is null
     */
    public static String getContentCharset(final HttpEntity entity) {
        if (entity == null) {
            throw new IllegalArgumentException("HTTP entity may not be null");
        }
        String charset = null;
        if (entity.getContentType() != null) {
            // Only the first element's charset parameter is used, e.g. "text/html; charset=UTF-8"
            // gives "UTF-8".
            final HeaderElement values[] = entity.getContentType().getElements();
            if (values.length > 0) {
                NameValuePair param = values[0].getParameterByName("charset");
                if (param != null) {
                    charset = param.getValue();
                }
            }
        }
        return charset;
    }

    /**
     * Return the entity content as a String, using the provided default character set
     * if none is found in the entity.
     * If defaultCharset is null, the default "ISO-8859-1" is used.
     *
     * @param entity must not be null
     * @param defaultCharset character set to be applied if none found in the entity
     * @return the entity content as a String. May be null if
     *   {@link HttpEntity#getContent()} is null.
     * @throws IOException if an error occurs reading the input stream
     * @throws IllegalArgumentException if entity is null or if content length > Integer.MAX_VALUE
     */
    public static String readString(final HttpEntity entity, String defaultCharset)
            throws IOException {
        if (entity == null) {
            throw new IllegalArgumentException("HTTP entity may not be null");
        }
        final InputStream instream = entity.getContent();
        if (instream == null) {
            return null;
        }
        try {
            if (entity.getContentLength() > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("HTTP entity too large to be buffered in memory");
            }
            int i = (int)entity.getContentLength();
            if (i < 0) {
                i = 4096;
            }
            // Charset precedence is the entity's own, then the caller's default, then ISO-8859-1.
            String charset = getContentCharset(entity);
            if (charset == null) {
                charset = defaultCharset;
            }
            if (charset == null) {
                charset = "ISO-8859-1";
            }
            // An unknown charset name fails here with an IOException, and the stream is still
            // closed by the finally block.
            final Reader reader = new InputStreamReader(instream, charset);
            final CharArrayBuffer buffer = new CharArrayBuffer(i);
            final char[] tmp = new char[1024];
            int l;
            while((l = reader.read(tmp)) != -1) {
                buffer.append(tmp, 0, l);
            }
            return buffer.toString();
        } finally {
            instream.close();
        }
    }

    /**
     * Read the contents of an entity and return it as a String.
     * The content is converted using the character set from the entity (if any),
     * failing that, {@code ISO-8859-1} is used.
     *
     * @param entity must not be null
     * @return String containing the content.
     * @throws IOException if an error occurs reading the input stream
     * @throws IllegalArgumentException if entity is null or if content length > Integer.MAX_VALUE
     */
    public static String readStringDefault(final HttpEntity entity) throws IOException {
        return readString(entity, null);
    }

}
