/*
 * Writes files or streams into one zip archive on the caller's output stream, pairing each input
 * with the name at the same index. Entries appear in list order. Each input is closed after its
 * entry is written, and closing the zip stream also closes the caller's stream.
 */
package com.evvera.common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

public class ZipUtils
{
	private static final Logger logger = Logger.getLogger(ZipUtils.class.getName());

	/**
	 * All files are opened before any entry is written.
	 */
	public static void zipFiles(OutputStream outputStream, List<File> files, List<String> fileNames) throws IOException
	{
		List<InputStream> inputStreams = new ArrayList<>();
		for (File file : files)
		{
			inputStreams.add(new FileInputStream(file));
		}
		zipStreams(outputStream, inputStreams, fileNames);
	}

	/**
	 * names needs at least as many elements as inputStreams.
	 */
	public static void zipStreams(OutputStream outputStream, List<InputStream> inputStreams, List<String> names) throws IOException
	{
    	ZipOutputStream zipOutputStream = new ZipOutputStream(outputStream);

    	for (int i = 0; i < inputStreams.size(); i++)
		{
			addZipEntry(names.get(i), zipOutputStream, inputStreams.get(i));
		}

		zipOutputStream.close();
	}

	protected static void addZipEntry(String name, ZipOutputStream zipOutputStream, InputStream inputStream) throws IOException
	{
		byte[] buffer = new byte[1024];
		ZipEntry zipEntry = new ZipEntry(name);

		zipOutputStream.putNextEntry(zipEntry);

		int i = 0;
		// Copies in 1024-byte chunks until read returns zero or less.
		while ((i = inputStream.read(buffer)) > 0)
		{
			zipOutputStream.write(buffer, 0, i);
		}

		zipOutputStream.closeEntry();

		IOUtils.closeQuietly(inputStream);

		logger.info("added to zip: " + name);
	}
}
