/*
 * Writes a byte array and flushes, or reads a stream to its end as bytes or a string. The streams
 * are never closed here.
 */
package valnonix.apps.libcommon.stream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils
{
	public static void write(OutputStream os, byte[] bytes) throws IOException
	{
		os.write(bytes);
		os.flush();
	}
	public static String readString(InputStream is, int bufSize) throws IOException
	{
		// Decodes with the platform default charset.
		return new String(readBytes(is, bufSize));
	}

	public static byte[] readBytes(InputStream is, int bufSize) throws IOException
	{
		// bufSize is only the initial capacity of the output buffer. Reads always use 8192-byte
		// chunks until read returns -1.
		ByteArrayOutputStream bos = new ByteArrayOutputStream(bufSize);
		byte[] buffer = new byte[8192];
		int bytesRead;
		while ((bytesRead = is.read(buffer)) != -1) {
			bos.write(buffer, 0, bytesRead);
		}
		return bos.toByteArray();
	}
}
