/*
 * Holds an image's MIME type and the pixel size of its first image, either given directly or found
 * by ImageIO from a stream. The stream constructor fails with IOException when ImageIO cannot wrap
 * the stream or no reader recognises the format.
 */
package com.evvera.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Mime type and pixel size of an image, read from its header without decoding the pixels.
 */
public class ImageInfo {
    private final String mimeType;
    private final int width;
    private final int height;

    public ImageInfo(String mimeType, int width, int height) {
        this.mimeType = mimeType;
        this.width = width;
        this.height = height;
    }

    public ImageInfo(InputStream is) throws IOException {
        ImageInputStream iis = ImageIO.createImageInputStream(is);
        if (iis == null) {
            throw new IOException("cannot read image stream");
        }
        try {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
            if (!readers.hasNext()) {
                throw new IOException("unknown image format");
            }
            // The first reader ImageIO offers decides the format, and the first MIME type its
            // provider lists becomes mimeType.
            ImageReader reader = readers.next();
            try {
                // Seeking forward only and ignoring metadata is enough, since only the size of
                // image 0 is asked for.
                reader.setInput(iis, true, true);
                mimeType = reader.getOriginatingProvider().getMIMETypes()[0];
                width = reader.getWidth(0);
                height = reader.getHeight(0);
            } finally {
                // Both the reader and the ImageInputStream are released even when reading the size
                // throws.
                reader.dispose();
            }
        } finally {
            iis.close();
        }
    }

    public String getMimeType() {
        return mimeType;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
