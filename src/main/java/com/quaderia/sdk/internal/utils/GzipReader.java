/*
 * Reads a whole gzip-compressed file into memory and returns its decompressed contents as a
 * String.
 */
package com.quaderia.sdk.internal.utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public final class GzipReader
{
	public static String readGzipFile(File file) throws IOException
{
		// The raw file stream is closed in the finally block. It is released even when the
		// GZIPInputStream constructor rejects a file without a valid gzip header.
		FileInputStream in = new FileInputStream(file);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			GZIPInputStream gzip = new GZIPInputStream(in);
			BufferedInputStream bis = new BufferedInputStream(gzip);

			byte[] buf = new byte[8192];
			int readed;
			while ((readed = bis.read(buf, 0, 8192)) != -1) {
				bytes.write(buf, 0, readed);
			}
			bis.close();
		} finally {
			in.close();
		}

		bytes.close();

		// Decodes with the platform default charset, not an explicit one.
		return new String(bytes.toByteArray());
	}
}
