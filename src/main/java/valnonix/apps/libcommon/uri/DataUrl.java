package valnonix.apps.libcommon.uri;

import android.util.Base64;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLDecoder;

import valnonix.apps.libcommon.logging.Logger;
import valnonix.apps.libcommon.mime.MimeTypes;

public class DataUrl {
    private static final String TAG = "DataUrl";

    private DataUrl() {}

    public static boolean isDataUrl(String url) {
        // Requires a comma after the "data:" scheme, since the payload starts after the first
        // comma.
        return  url.startsWith("data:") && url.indexOf(',', 5) != -1;
    }

    public static String getMimeType(String url) {
        // Accepts a bare media type without the "data:" scheme; an empty or unterminated type
        // falls back to text/plain.
        int mimeStart = url.startsWith("data:") ? 5 : 0;
        int mimeEnd = url.indexOf(';', mimeStart);
        int commaIndex = url.indexOf(',', mimeStart);

        // The type ends at the comma when no parameter comes before it, e.g. "data:text/plain,a;b".
        if (mimeEnd == -1 || (commaIndex != -1 && commaIndex < mimeEnd)) {
            mimeEnd = commaIndex;
        }

        if (mimeEnd == -1 || mimeStart == mimeEnd) {
            return "text/plain";
        }

        return url.substring(mimeStart, mimeEnd);
    }

    public static String getExtension(String url) {
        String mimeType = getMimeType(url);

        return MimeTypes.getExtension(mimeType);
    }

    public static boolean saveToFile(String url, String fileName) {
        try {
            if (!isDataUrl(url)) {
                return false;
            }

            int commaIndex = url.indexOf(',');
            String content = url.substring(commaIndex + 1);
            // Only a ";base64" marker ending before the first comma counts, so the same text
            // inside the payload is ignored.
            boolean base64 = isBase64At(url, commaIndex);

            // Non-base64 content is percent-decoded to bytes (RFC 2397): ISO-8859-1 maps bytes and
            // chars one to one, so each %XX gives its byte and other characters keep the default charset.
            byte[] bytes = base64 ? Base64.decode(content, Base64.DEFAULT)
                    : URLDecoder.decode(new String(content.getBytes(), "ISO-8859-1").replace("+", "%2B"), "ISO-8859-1").getBytes("ISO-8859-1");

            return writeBytesToFile(bytes, fileName);
        } catch (Exception e) {
            Logger.error(TAG, "Failed to decode and save data url to file: " + fileName);
        }

        return false;
    }

    private static boolean writeBytesToFile(byte[] bytes, String fileName) {
        RandomAccessFile file = null;
        try {
            // Mode "rw" writes from offset zero without truncating, so the length is cut to the
            // new content, or an existing longer file would keep its trailing bytes.
            file = new RandomAccessFile(fileName, "rw");
            file.write(bytes);
            file.setLength(bytes.length);
            return true;
        } catch (Exception e) {
            Logger.error(TAG, "Failed to save data to file: " + fileName);
        } finally {
            if (null != file) {
                try {
                    file.close();
                } catch (IOException e) {
                }
            }
        }
        return false;
    }

    private static boolean isBase64At(String url, int atIndex) {
        int b64Start = url.indexOf(";base64");

        if (b64Start == -1) {
            return false;
        }

        b64Start += 7;

        return b64Start <= atIndex;
    }
}
