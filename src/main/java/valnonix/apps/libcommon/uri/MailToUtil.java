/*
 * Reads parts of mailto URLs through Android's MailTo parser and builds mailto strings. Each
 * getter parses the url anew and turns a missing field or any parse exception into an empty
 * string, or an empty array for cc and bcc, so no getter returns null.
 */
package valnonix.apps.libcommon.uri;

import android.net.MailTo;

public class MailToUtil {
    public static boolean isMailTo(String url) {
        return MailTo.isMailTo(url);
    }

    public static String toMailTo(String to) {
        return  isMailTo(to) ? to : "mailto:" + to;
    }

    public static String getTo(String url) {
        try {
            MailTo mailTo = MailTo.parse(url);
            String to = mailTo.getTo();

            return to == null ? "" : to;
        } catch (Exception e) {
        }

        return "";
    }

    public static String getSubject(String url) {
        try {
            MailTo mailTo = MailTo.parse(url);
            String subject = mailTo.getSubject();

            return subject == null ? "" : subject;
        } catch (Exception e) {
        }

        return "";
    }

    public static String getBody(String url) {
        try {
            MailTo mailTo = MailTo.parse(url);
            String body = mailTo.getBody();

            return body == null ? "" : body;
        } catch (Exception e) {
        }

        return "";
    }

    public static String[] getCc(String url) {
        return getHeaderValues(url, "cc");
    }

    public static String[] getBcc(String url) {
        return getHeaderValues(url, "bcc");
    }

    private static String[] getHeaderValues(String url, String header) {
        try {
            MailTo mailTo = MailTo.parse(url);
            String headerValue = mailTo.getHeaders().get(header);

            // Multiple cc or bcc addresses are separated by commas, as the mailto standard has it,
            // or by semicolons.
            return headerValue == null ? new String[0] : headerValue.split("[,;]");
        } catch (Exception e) {
            // A malformed url gives the same empty array as a missing header.
            return new String[0];
        }
    }

    /**
     * The prefix includes its colon, the same text toMailTo adds.
     */
    public static String getScheme() {
        return "mailto:";
    }
}
