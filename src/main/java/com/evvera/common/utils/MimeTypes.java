/*
 * Answers MIME and extension questions by asking the audio, video and image tables in that order
 * and taking the first non-null or positive answer, with subtitle text/srt handled last as a
 * special case. Because order decides, a value known to two tables gets the earlier table's
 * result. getMimeTypeForPath and expandMimeTypes build on these single-value lookups.
 */
package com.evvera.common.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MimeTypes
{
    public static String getExtension(String mimeType) {
        String extension;

        if ((extension = AudioFormats.getExtensionForMime(mimeType)) != null)
            return extension;
        if ((extension = VideoMimeTypes.getExtensionForMimeType(mimeType)) != null)
            return extension;
        if ((extension = ImageMimeTypes.getExtension(mimeType)) != null)
            return extension;
        if (mimeType.equals("text/srt"))
            return "srt";
        return null;
    }
    
    /**
     * Image types have no format name, so their label is the upper-cased extension, e.g. "PNG";
     * anything unknown reads "Unknown".
     */
    public static String getDisplayName(String mimeType) {
        if (AudioFormats.isKnownMime(mimeType))
            return AudioFormats.getFormat(mimeType);
        
        if (VideoMimeTypes.isVideoMimeType(mimeType))
            return VideoMimeTypes.getFormatForMimeType(mimeType);
        
        if (ImageMimeTypes.containsMime(mimeType))
            return ImageMimeTypes.getExtensionLabel(mimeType);
        
        return "Unknown";
    }
    
    /**
     * Image types and unknown types both report false.
     */
    public static boolean isLossless(String mimeType) {
        if (AudioFormats.isKnownMime(mimeType))
            return AudioFormats.isLosslessMime(mimeType);

        if (VideoMimeTypes.isVideoMimeType(mimeType))
            return VideoMimeTypes.isLossless(mimeType);
        
        return false;
    }

    public static String getMimeType(String fileExtension) {
        if (fileExtension == null)
            return null;
        
        // case insensitive!!
        fileExtension = fileExtension.toLowerCase();
        
        String mimeType;

        // After lower-casing, "JPG" becomes "jpg" and, unless the audio or video table claims it,
        // maps to image/jpeg.
        if ((mimeType = AudioFormats.getMimeTypeForExtension(fileExtension)) != null)
            return mimeType;
        if ((mimeType = VideoMimeTypes.getMimeTypeForExtension(fileExtension)) != null)
            return mimeType;
        if ((mimeType = ImageMimeTypes.getMimeForExtension(fileExtension)) != null)
            return mimeType;

        if ("srt".equals(fileExtension))
            return "text/srt";

        return null;
    }

    public static List<String> getMimeAliases(String mimeType) {
        List<String> aliases;

        aliases = AudioFormats.getAliases(mimeType);
        if (aliases != null)
            return aliases;
        aliases = VideoMimeTypes.getEquivalentMimeTypes(mimeType);
        if (aliases != null)
            return aliases;

        aliases = ImageMimeTypes.getMimeAliases(mimeType);
        if (aliases != null)
            return aliases;
        
        // Unknown types still yield a one-element list holding the type itself, and that list
        // cannot be modified.
        return Collections.singletonList(mimeType);
    }

    public static String getMimeTypeForPath(String path) {
        return MimeTypes.getMimeType(NetworkUtils.getFileExtension(path));
    }

    /**
     * Keeps first-seen order and drops repeats: ["image/jpg", "image/jpeg"] expands to [image/jpg,
     * image/jpeg] rather than four entries. The contains check scans the list, so cost grows with
     * the square of the result size.
     */
    public static List<String> expandMimeTypes(List<String> mimeTypes) {
        List<String> expandedMimeTypes = new ArrayList<String>();

        for (String mimeType : mimeTypes) {
            List<String> aliases = MimeTypes.getMimeAliases(mimeType);
            for (String alias: aliases) {
                if (!expandedMimeTypes.contains(alias))
                    expandedMimeTypes.add(alias);
            }
        }
        return expandedMimeTypes;
    }
}
