/*
 * Serves downscaled JPEG copies of remote images, generated once per cache key and kept in
 * cacheDir. doGet resolves the source URI from the path info, gets its metadata, hashes request
 * and metadata into a key, generates the file under one global lock if it is absent, then forwards
 * to /cache/<key>.jpg. A generation may GET the same source up to three more times: an optional
 * EXIF read, the decode and a fallback download of the original. The static httpClient is created
 * in init and shut down in destroy, and cacheDir holds both the cache files and ImageIO's temp
 * files.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import com.evvera.common.utils.HttpUtils;
import com.evvera.common.utils.ImageInfo;
import com.evvera.common.utils.NetworkUtils;
import com.evvera.common.utils.UrlResolver;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import javax.imageio.IIOException;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.io.EofException;
import org.imgscalr.Scalr;

public class ScaledImageServlet extends HttpServlet {
	private static final Logger logger = Logger.getLogger(ScaledImageServlet.class.getName());

	/**
	 * Static, so every instance shares the client last built in init; it is also passed to
	 * ImageSourceLoader and HttpUtils.
	 */
	static org.apache.http.client.HttpClient httpClient;

	private UrlResolver streamResolver;
	private File cacheDir;

	public ScaledImageServlet(UrlResolver streamResolver, File cacheDir) {
		super();
		this.streamResolver = streamResolver;
		this.cacheDir = cacheDir;
	}

	@Override
	public void init(ServletConfig config) {

        org.apache.http.params.BasicHttpParams params = new org.apache.http.params.BasicHttpParams();
        // 5 s to connect and 20 s of socket inactivity before a read fails.
        org.apache.http.params.HttpConnectionParams.setConnectionTimeout(params, 5000);
        org.apache.http.params.HttpConnectionParams.setSoTimeout(params, 20000);

        // A thread-safe manager is needed because concurrent doGet calls share this one client.
        org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager connectionManager = new org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager();
        httpClient = new org.apache.http.impl.client.DefaultHttpClient(connectionManager, params);

        // set temp dir for creating temp files
        ImageIO.setCacheDirectory(cacheDir);
        
        // delete stale temp files
        deleteStaleTempFiles();
	}

	/**
	 * Runs once from init and removes every *.tmp in cacheDir; a file that cannot be deleted is
	 * only logged.
	 */
	private void deleteStaleTempFiles() {
        File [] tempFiles = cacheDir.listFiles(new FilenameFilter() {			
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".tmp");
			}
		});
        
        for (File tempFile: tempFiles) {
        	if (!tempFile.delete())
        		logger.info("cannot delete stale temp file: " + tempFile.getAbsolutePath());
        }        
	}
	
	
	@Override
	public void destroy() {
		httpClient.getConnectionManager().shutdown();
	}

	/**
	 * One lock for all requests, so at most one image is decoded and scaled at a time.
	 */
	private static Integer lock = new Integer(0);

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Declared outside the try so the catch can log which source failed.
		URI sourceUri = null;

		try {
			if ((sourceUri = resolveSourceUri(req, resp)) == null)
				return;

			ImageSourceLoader.ImageSource imageSource = ImageSourceLoader.fetchImageSource(httpClient, sourceUri);
	
			// Zero or negative sizes mean ImageInfo could not read the image; they would also
			// break the later division by the source width.
			if (imageSource.info.getHeight() <= 0 || imageSource.info.getWidth() <= 0) {
				ServletUtils.sendServerError(resp, "innvalid source image width or height");
				return;
			}
	
			// Null means an error response has already been sent.
			String cacheName = buildCacheKey(req, resp, imageSource);
			if (cacheName == null)
				return;
			
			File cacheFile = new File(cacheDir, cacheName + ".jpg");

			// The outer check skips the lock for cached images; the inner one skips regeneration
			// when another thread wrote the file while this one waited.
			if (!cacheFile.exists()) {
				synchronized (lock) {
					if (!cacheFile.exists()) {
						try {
							writeScaledImage(req, resp, imageSource, cacheFile, true);
						} catch (OutOfMemoryError e) {
							logger.warning("OOM generating scaled image...retrying with alternate method");
							System.gc();
							writeScaledImage(req, resp, imageSource, cacheFile, false);
						}
					}
				}
				// Validation failures in writeScaledImage report through sendError, which commits
				// the response; nothing is then forwarded.
				if (resp.isCommitted())
					return;
			}
	
			RequestDispatcher requestDispatcher = req.getRequestDispatcher(String.format("/cache/%s.jpg", cacheName));
			if (requestDispatcher == null) {
				ServletUtils.sendServerError(resp, "Cannot get cache request dispatcher");
				return;
			}
	
			requestDispatcher.forward(req, resp);
		} catch (IOException e) {
			// Jetty's EofException, thrown when the client connection closes, is rethrown without
			// a log line.
			if (!(e instanceof EofException))
				logger.warning(String.format("I/O error serving transcoded image: %s: %s", sourceUri, e));
			throw e;
		}
		
	}

	private URI resolveSourceUri(HttpServletRequest req, HttpServletResponse resp) {
		// Path info must be "/<token>": "/abc" splits into ["", "abc"], length 2, while "/a/b"
		// gives 3 and is rejected.
		String [] tokens= req.getPathInfo().split("/");
		if (tokens.length != 2) {
			ServletUtils.sendServerError(resp, "Invalid number of tokens in path info");
			return null;
		}
		
		String streamToken = tokens[1];
		UrlResolver.ProxyPath path = streamResolver.decodePath(streamToken, false);
		if (path == null || path.getPath() == null) {
			ServletUtils.sendServerError(resp, "error decoding proxy stream path request: " + streamToken);
			return null;
		}

		URI uri = null;
		try {
			uri = new URI(path.getPath());
		} catch (URISyntaxException e) {
			ServletUtils.sendServerError(resp, "cannot create URI: " + e);
			return null;
		}
		
		return uri;
	}

	
	/**
	 * Each validation failure sends an error and returns before outputFile exists. The steps are:
	 * check w, copy the original if it is narrower than w, check q, optionally read EXIF, decode
	 * and scale, rotate, write the JPEG and compare sizes.
	 */
	private void writeScaledImage(HttpServletRequest req, HttpServletResponse resp, ImageSourceLoader.ImageSource source, File outputFile, boolean highQuality) throws IOException {
		long start = System.currentTimeMillis();

		String widthStr = req.getParameter("w");
		if (widthStr == null) {
			ServletUtils.sendServerError(resp, "missing w parameter in request");
			return;
		}
		
		int width = Integer.parseInt(widthStr);
		if (width <= 0) {
			ServletUtils.sendServerError(resp, "invalid w parameter in request: " + width);
			return;
		}

		// Images are never upscaled; the original bytes are stored under the cache name unchanged.
		if (source.info.getWidth() < width) {
			logger.warning(String.format("saved original image with width smaller than requested (%d < %d)",
					source.info.getWidth(), width));
			HttpUtils.download(httpClient, outputFile, source.uri);			
			return;
		}

		String qualityStr = req.getParameter("q");
		// Default 80; q=75 becomes JPEG compression quality 0.75 below.
		int quality = qualityStr == null ? 80 : Integer.parseInt(qualityStr);
		if (quality < 0 || quality > 100) {
			ServletUtils.sendServerError(resp, "invalid q parameter in request: " + quality);
			return;
		}

		List<Scalr.Rotation> exifRotations = null;
		
		// EXIF is read only for JPEG in the high-quality pass; BufferedHttpEntity loads the whole
		// body into memory before the metadata reader sees it.
		if (highQuality && "image/jpeg".equals(source.info.getMimeType())) {
			org.apache.http.client.methods.HttpGet getMethod = new org.apache.http.client.methods.HttpGet(source.uri);
			try {
				org.apache.http.HttpResponse response = httpClient.execute(getMethod);
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode != 200)
					throw new IOException(String.format("got response error code: %d", statusCode));

				if (response.getEntity() == null)
					throw new IOException("response entity has no body");

				exifRotations = ImageSourceLoader.readExifRotations((new org.apache.http.entity.BufferedHttpEntity(response.getEntity())).getContent(), source.info.getWidth(), source.info.getHeight());					
				// Example: a 4000x3000 photo with orientation 6 becomes 3000x4000, so w=300 gives
				// target height 400; decodeScaledImage sees decoded width 4000, resizes to
				// 400x300, and CW_90 below turns it into 300x400.
				if (exifRotations != null && (exifRotations.contains(Scalr.Rotation.CW_90) || exifRotations.contains(Scalr.Rotation.CW_270))) {
					// transpose image dimensions for later aspect ratio calculation 
					source.info = new ImageInfo(source.info.getMimeType(), source.info.getHeight(), source.info.getWidth());
				}
			} finally {
				getMethod.abort();
			}
		}			

		BufferedImage sizedImage = decodeScaledImage(resp, source, width, highQuality);
		if (sizedImage == null) 
			return;

		// Rotations run after scaling, on the smaller image.
		if (exifRotations != null) {
			for (Scalr.Rotation rotation: exifRotations) {				
				sizedImage = Scalr.rotate(sizedImage, rotation);
			}
		}
		
        Iterator<ImageWriter> iter = ImageIO.getImageWritersByFormatName("jpg");
        if (iter == null || !iter.hasNext()) {
            ServletUtils.sendServerError(resp, "no JPEG image writer found - image transcoding disabled");
            return;
        }

		// keep reference to first image writer to be disposed in finally block
        ImageWriter writer = iter.next();
        ImageOutputStream ios = null;
        FileOutputStream fos = null;
        
        IIOImage iioImage = new IIOImage(sizedImage, null, null);
		try {
			ios = ImageIO.createImageOutputStream(fos = new FileOutputStream(outputFile));			
            writer.setOutput(ios);
            // MODE_EXPLICIT must be set before setCompressionQuality, which otherwise throws
            // IllegalStateException.
            JPEGImageWriteParam param = new JPEGImageWriteParam(null);
            param.setCompressionMode(JPEGImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(quality/100.f);           
			
			writer.write(null, iioImage, param);

			// If the scaled JPEG is larger than the original, it is replaced by a plain download
			// of the original; an unknown length (-1) skips this comparison.
			if (source.contentLength != -1 && source.contentLength < outputFile.length()) {
				logger.warning(String.format("saved original image file with size smaller than resized (%d < %d)",
						source.contentLength, outputFile.length()));
				FileUtils.deleteQuietly(outputFile);
				HttpUtils.download(httpClient, outputFile, source.uri);
			} else				
				logger.info(String.format("saved image file, %dx%d, req w: %d, q:%d, %d bytes, %d ms", 
					sizedImage.getWidth(), sizedImage.getHeight(), width, quality, outputFile.length(), System.currentTimeMillis() - start));
			
		} finally {
            iioImage = null;

            // The writer is aborted and the image stream closed before its underlying file stream;
            // dispose comes last.
            writer.abort();
            if (ios != null) {
            	try {
            		ios.close();
                } catch (IOException e) {                
                }
            }        		
            IOUtils.closeQuietly(fos);
            writer.dispose();
		}
	}

	/**
	 * Makes its own GET and decodes with the first ImageIO reader for the MIME type. High quality
	 * decodes at full size and resizes with FIT_EXACT to the exact target; otherwise it subsamples
	 * during the read. Returns null after sending an error; other IOExceptions propagate.
	 */
	private BufferedImage decodeScaledImage(HttpServletResponse resp,
			ImageSourceLoader.ImageSource source, int width, boolean highQuality) throws IOException {

		BufferedImage sizedImage;
		
		String imageMimeType = source.info.getMimeType();
        Iterator<ImageReader> readerIter = ImageIO.getImageReadersByMIMEType(imageMimeType);

		if (readerIter == null || !readerIter.hasNext()) {
			ServletUtils.sendServerError(resp, "cannot find image reader for " + imageMimeType);
			return null;
		}

		ImageReader reader = readerIter.next();
		org.apache.http.client.methods.HttpGet getMethod = new org.apache.http.client.methods.HttpGet(source.uri);
		ImageInputStream iis = null;
		try {
			org.apache.http.HttpResponse response = httpClient.execute(getMethod);
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != 200)
				throw new IOException(String.format("got response error code: %d", statusCode));

			if (response.getEntity() == null)
				throw new IOException("response entity has no body");

			iis = ImageIO.createImageInputStream(response.getEntity().getContent());
			if (iis == null) {
				ServletUtils.sendServerError(resp, "failed to created image input stream");
				return null;
			}

			reader.setInput(iis);
			// Height keeps the aspect ratio and rounds up: 1000x667 with w=300 gives 667*300/1000
			// = 200.1, so 201.
			int targetHeight = (int) Math.ceil(((double) source.info.getHeight() * width) / source.info.getWidth());

			if (highQuality) {
				BufferedImage image = reader.read(0);
				// an EXIF-rotated source has its size transposed in source.info: scale it to the
				// size it has before its rotation
				boolean transposed = image.getWidth() != source.info.getWidth() && image.getWidth() == source.info.getHeight();
				sizedImage = Scalr.resize(image, Scalr.Method.ULTRA_QUALITY,
						Scalr.Mode.FIT_EXACT, transposed ? targetHeight : width, transposed ? width : targetHeight);
			}
			else {
	            ImageReadParam param = reader.getDefaultReadParam();

	            // Integer division: 1000 wide with w=300 gives scale 3, keeping every third pixel,
	            // about 334 wide, so the width only approximates w; Math.max keeps the step at
	            // least 1.
	            int scale = Math.max(1, source.info.getWidth() / width);
	            
	            param.setSourceSubsampling(scale, scale, 0, 0);
	            
	            sizedImage = reader.read(0, param);
			}
		} catch (IIOException e) {
			ServletUtils.sendServerError(resp, "cannot decode image" + e);
			return null;
		} catch (IllegalArgumentException e) {
			ServletUtils.sendServerError(resp, "failed to set image reader input: " + e);
			return null;
		} finally {
			// Abort releases the HTTP connection before the reader and stream are torn down, on
			// every path.
			getMethod.abort();
			reader.abort();

			if (iis != null) {
				try {
					iis.close();
				} catch (IOException e) {
				}
			}
			reader.dispose();
		}
		return sizedImage;
	}

	/**
	 * The key covers the request URI, the query string and the source's length, type and size, so
	 * a change to any of them yields a new cache file. Parameter order counts: "w=300&q=80" and
	 * "q=80&w=300" hash to different files.
	 */
	private String buildCacheKey(HttpServletRequest req, HttpServletResponse resp, ImageSourceLoader.ImageSource imageSource) {
		StringBuilder keyBuilder = new StringBuilder(req.getRequestURI());
		// fake separator
		keyBuilder.append("_");
			
		if (req.getQueryString() != null) {
			keyBuilder.append(req.getQueryString());
			keyBuilder.append("_");
		}
		keyBuilder.append(imageSource.contentLength);
		keyBuilder.append("_");
		keyBuilder.append(imageSource.info.getMimeType());
		keyBuilder.append("_");
		keyBuilder.append(imageSource.info.getWidth());
		keyBuilder.append("_");
		keyBuilder.append(imageSource.info.getHeight());
		
		// The md5 hex keeps the file name free of path characters from the URI.
		String key = NetworkUtils.md5(keyBuilder.toString());
		// A null key has already produced an error response, and doGet then returns.
		if (key == null)
			ServletUtils.sendServerError(resp, "failed to generate md5 from request");
		
		return key;
	}
	
	
}
