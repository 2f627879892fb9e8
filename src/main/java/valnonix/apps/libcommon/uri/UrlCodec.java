/*
 * Encodes and decodes URL components as UTF-8 form encoding, where a space becomes "+" and back.
 * decodeQuietly logs a warning and returns its input unchanged when decoding throws, e.g. on a bad
 * escape such as "%zz".
 */
package valnonix.apps.libcommon.uri;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import valnonix.apps.libcommon.logging.Logger;

public class UrlCodec {
    private static final String TAG = "UrlCodec";

    private UrlCodec() {}

    public static String encode(String url) throws UnsupportedEncodingException {
        return URLEncoder.encode(url, "UTF-8");
    }

    public static String decode(String url) throws UnsupportedEncodingException {
        return URLDecoder.decode(url, "UTF-8");
    }

    public static String decodeQuietly(String url) {
        try {
            return decode(url);
        } catch (Exception e) {
            Logger.warn(TAG, "Url decode exception: " + url, e);
        }

        return url;
    }
}
