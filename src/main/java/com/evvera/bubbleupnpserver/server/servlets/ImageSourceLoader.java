/*
 * Fetches a source image over HTTP to learn its type, size and byte length, and reads the EXIF
 * orientation of a JPEG stream as a list of imgscalr rotations. The servlet calls fetchImageSource
 * first, then passes the width and height from that ImageInfo to readExifRotations.
 * readExifRotations uses them to check that the EXIF data matches the decoded image. Each method
 * opens and releases its own stream or request, so the two share no state.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import org.apache.http.Header;
import com.evvera.common.utils.ImageInfo;
import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.imaging.jpeg.JpegProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.imgscalr.Scalr;

public class ImageSourceLoader {
	private static final Logger logger = Logger.getLogger(ImageSourceLoader.class.getName());

	/**
	 * Filled only by fetchImageSource; contentLength is -1 when the length is unknown, and the
	 * servlet may later replace info with a copy whose width and height are swapped.
	 */
	static class ImageSource {
		public URI uri;
		public ImageInfo info;
		public long contentLength;
	}
	
	/**
	 * Returns null for no orientation tag, orientation 1, an unlisted value, a size mismatch or
	 * any failure, so callers treat null as "draw as decoded"; the finally block closes
	 * inputStream on every path.
	 */
	public static List<Scalr.Rotation> readExifRotations(InputStream inputStream, int width, int height) {
		try {
			Metadata jpegMetadata = JpegMetadataReader.readMetadata(inputStream);
			Directory dir = jpegMetadata.getDirectory(ExifIFD0Directory.class);
			if (dir == null)
				return null;

			if (!dir.containsTag(ExifIFD0Directory.TAG_ORIENTATION))
				return null;

			int orientation = dir.getInt(ExifIFD0Directory.TAG_ORIENTATION);				
			List<Scalr.Rotation> rotations = null;

			// The list is applied in order, so orientation 5 rotates by 270 degrees and then flips
			// horizontally; value 1 and any value outside 2 to 8 leave rotations null.
			switch (orientation) {
			case 1:
				break;
			case 2:
				rotations = Collections.singletonList(Scalr.Rotation.FLIP_HORZ);
				break;
			case 3:
				rotations = Collections.singletonList(Scalr.Rotation.CW_180);
				break;
			case 4:
				rotations = Collections.singletonList(Scalr.Rotation.FLIP_VERT);
				break;
			case 5: // Rotate left + flip horizontally
				rotations = Arrays.asList(Scalr.Rotation.CW_270, Scalr.Rotation.FLIP_HORZ);
				break;
			case 6:
				rotations = Collections.singletonList(Scalr.Rotation.CW_90);
				break;
			case 7: // Rotate right + flip horizontally
				rotations = Arrays.asList(Scalr.Rotation.CW_90, Scalr.Rotation.FLIP_HORZ);
				break;				
			case 8:
				rotations = Collections.singletonList(Scalr.Rotation.CW_270);
				break;
			}	
			
			if (rotations != null) {
				// safety check
				Directory subIfdDir = jpegMetadata.getDirectory(ExifSubIFDDirectory.class);
				if (subIfdDir != null) {
					try {
						if (subIfdDir.containsTag(ExifSubIFDDirectory.TAG_EXIF_IMAGE_WIDTH) &&
								subIfdDir.containsTag(ExifSubIFDDirectory.TAG_EXIF_IMAGE_HEIGHT)	) {
							int exifWidth = subIfdDir.getInt(ExifSubIFDDirectory.TAG_EXIF_IMAGE_WIDTH);
							int exifHeight = subIfdDir.getInt(ExifSubIFDDirectory.TAG_EXIF_IMAGE_HEIGHT);
							if (exifWidth != width || exifHeight != height) {
								logger.warning(
										String.format("image has conflicting size, ignoring exif orientation (jpeg: %dx%d, exif: %dx%d)", 
												width, height, exifWidth, exifHeight));
								rotations = null;
							}								
						}
					}
					catch (MetadataException e)
					{

					}
				}						
			}
			
			return rotations;
		} catch (JpegProcessingException e) {
			// A stream that is not JPEG at all returns null without a log line; other parse errors
			// are logged and also yield null.
			if ("not a jpeg file".equals(e.getMessage()))
				return null;
			logger.warning("error reading JPEG metadata: " + e);
		} catch (MetadataException e) {			
			logger.warning("cannot get EXIF tag: " + e);			
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
		return null;
	}
	
	/**
	 * Requires status 200 and a body, then builds ImageInfo from the body stream; the finally
	 * abort releases the connection and drops any unread bytes, so later steps issue their own
	 * GET.
	 */
	public static ImageSource fetchImageSource(org.apache.http.client.HttpClient httpClient, URI sourceUri) {
		try {
			org.apache.http.client.methods.HttpGet getMethod = new org.apache.http.client.methods.HttpGet(sourceUri);
			try {
				org.apache.http.HttpResponse response = httpClient.execute(getMethod);
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode != 200)
					throw new IOException(String.format("got response error code: %d", statusCode));

				if (response.getEntity() == null)
					throw new IOException("response entity has no body");

				// Stays -1 when the header is absent or not a valid int; buildCacheKey includes it
				// and writeScaledImage skips its size comparison on -1.
				int contentLength = -1;
				Header contentLengthHeader = response.getFirstHeader("Content-Length");
				if (contentLengthHeader != null && contentLengthHeader.getValue() != null) {
					try {				
						contentLength = Integer.parseInt(contentLengthHeader.getValue());				
					}
					catch (NumberFormatException e) {
						logger.warning("invalid Content-Length: " + contentLengthHeader.getValue());
					}
				}				
				
				ImageSource result = new ImageSource();
				
				result.uri = sourceUri;
				result.contentLength = contentLength;
				result.info = new ImageInfo(response.getEntity().getContent());
				return result;
			} 
			finally {
				// Runs after ImageInfo has read the stream as well as on every error path.
				getMethod.abort();
			}
		} catch (IOException e) {
			// passed on unchecked so the signature stays free of a throws clause
			throw ServletUtils.<RuntimeException>rethrow(e);
		}
	}
	
}
