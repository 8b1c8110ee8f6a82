/*
 * Maps image MIME types to file extensions and back. The forward map is a static table in which
 * both image/jpg and image/jpeg give jpg. The reverse direction is a fixed chain of checks that
 * turns jpg or jpeg into image/jpeg, so image/jpg round-trips to image/jpeg. All lookups are exact
 * and case-sensitive.
 */
package com.evvera.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageMimeTypes
{
    static Map<String, String> extensionsByMime = new HashMap<String, String>();
    
    static {
        extensionsByMime.put("image/gif", "gif");
        extensionsByMime.put("image/png", "png");
        extensionsByMime.put("image/bmp", "bmp");
        extensionsByMime.put("image/jpg", "jpg");
        extensionsByMime.put("image/jpeg", "jpg");
        extensionsByMime.put("image/mpo", "mpo");
    }

    public static String getExtension(String mimeType)
    {
        return extensionsByMime.get(mimeType);
    }

    public static boolean containsMime(String mimeType)
    {
        return extensionsByMime.containsKey(mimeType);
    }

    /**
     * Unknown types give "Unknown"; known ones give the upper-cased extension, e.g. image/jpeg
     * gives "JPG".
     */
    public static String getExtensionLabel(String mimeType)
    {
        String extension = getExtension(mimeType);
        if (extension == null)
            return "Unknown";
        
        return extension.toUpperCase();
    }

    /**
     * The extension must be non-null and lower case; "PNG" falls through to null.
     */
    public static String getMimeForExtension(String extension)
    {
        if (extension.equals("png"))
            return "image/png";
        if (extension.equals("jpg") || extension.equals("jpeg"))
            return "image/jpeg";
        if (extension.equals("bmp"))
            return "image/bmp";
        if (extension.equals("gif"))
            return "image/gif";
        if (extension.equals("mpo"))
            return "image/mpo";
        
        return null;
    }

    /**
     * Returns null for unknown types; otherwise the given type comes first, followed by its
     * jpg/jpeg twin when there is one.
     */
    public static List<String> getMimeAliases(String mimeType) {
        if (!containsMime(mimeType))
            return null;
        
        List<String> aliases = new ArrayList<String>();
        aliases.add(mimeType);
        if (mimeType.equals("image/jpg"))
            aliases.add("image/jpeg");
        if (mimeType.equals("image/jpeg"))
            aliases.add("image/jpg");
        return aliases;
    }

}
