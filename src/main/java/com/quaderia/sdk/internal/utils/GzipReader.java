package com.quaderia.sdk.internal.utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public final class GzipReader
{
	/**
	 * Reads the whole decompressed file into memory, then decodes it with the platform default
	 * charset, which is UTF-8 on Android.
	 */
	public static String readGzipFile(File file) throws IOException
{
		GZIPInputStream gzip = new GZIPInputStream(new FileInputStream(file));
		BufferedInputStream bis = new BufferedInputStream(gzip);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		byte[] buf = new byte[8192];
		int readed;
		while ((readed = bis.read(buf, 0, 8192)) != -1) {
			bytes.write(buf, 0, readed);
		}
		bis.close();

		bytes.close();

		return new String(bytes.toByteArray());
	}
}
