/*
 * Adds, detects and strips the tel: prefix with plain case-sensitive string checks, and turns a
 * number or tel url into an sms url, e.g. "tel:123" gives "sms:123".
 */
package valnonix.apps.libcommon.uri;

public class TelUtil {
    public static boolean isTel(String url) {
        return url.startsWith("tel:");
    }

    public static String toTel(String url) {
        return isTel(url) ? url : "tel:" + url;
    }

    public static String getNumber(String url) {
        return isTel(url) ? url.substring(4) : "";
    }

    public static String toSmsUri(String url) {
        String phone = isTel(url) ? getNumber(url) : url;
        return "sms:" + phone;
    }
}
