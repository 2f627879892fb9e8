/*
 * Sends app logging through one shared LogPrinter to android.util.Log, adding a settable prefix to
 * every tag. WebView console messages are forwarded at a matching level. The static methods only
 * delegate, so each message passes from Logger to the printer to Log. The prefix is read at print
 * time, so changing it affects every later message.
 */
package valnonix.apps.libcommon.logging;

import android.util.Log;
import android.webkit.ConsoleMessage;

public class Logger
{
    /**
     * Shared by every print call; this default applies until setTagPrefix is called.
     */
    private static String tagPrefix = "MD_";
    /**
     * The single printer behind all the static methods.
     */
    private static LogPrinter printer = new LogPrinter();

    /**
     * prefixTag reads the field on each call, so the new prefix applies to all later messages at
     * once.
     */
    public static void setTagPrefix(String prefix)
    {
        tagPrefix = prefix;
    }

    public static void verbose(String tag, String message)
    {
        printer.verbose(tag, message);
    }

    public static void debug(String tag, String message)
    {
        printer.debug(tag, message);
    }

    public static void info(String tag, String message)
    {
        printer.info(tag, message);
    }

    public static void info(String tag, String message, Throwable error)
    {
        printer.info(tag, message, error);
    }

    public static void warn(String tag, String message)
    {
        printer.warn(tag, message);
    }

    public static void warn(String tag, String message, Throwable error)
    {
        printer.warn(tag, message, error);
    }

    public static void error(String tag, String message)
    {
        printer.error(tag, message);
    }

    public static void error(String tag, String message, Throwable error)
    {
        printer.error(tag, message, error);
    }

    public static void logConsoleMessage(String source, ConsoleMessage consoleMessage)
    {
        printer.logConsoleMessage(source, consoleMessage);
    }

    public static class LogPrinter
    {
        public void verbose(String tag, String message)
        {
            Log.v(prefixTag(tag), message);
        }

        public void debug(String tag, String message)
        {
            Log.d(prefixTag(tag), message);
        }

        public void info(String tag, String message)
        {
            Log.i(prefixTag(tag), message);
        }

        public void info(String tag, String message, Throwable error)
        {
            Log.i(prefixTag(tag), message, error);
        }

        public void warn(String tag, String message)
        {
            Log.w(prefixTag(tag), message);
        }

        public void warn(String tag, String message, Throwable error)
        {
            Log.w(prefixTag(tag), message, error);
        }

        public void error(String tag, String message)
        {
            Log.e(prefixTag(tag), message);
        }

        public void error(String tag, String message, Throwable error)
        {
            Log.e(prefixTag(tag), message, error);
        }

        /**
         * ERROR and WARNING keep their levels and every other level goes to debug. Tags stack both
         * prefixes: source "web" is logged under "MD_JS_web" with the default prefix.
         */
        public void logConsoleMessage(String source, ConsoleMessage consoleMessage)
        {
            switch (consoleMessage.messageLevel())
            {
                case ERROR:
                    error(jsTag(source), formatConsoleMessage(consoleMessage));
                    break;
                case WARNING:
                    warn(jsTag(source), formatConsoleMessage(consoleMessage));
                    break;
                default: // DEBUG, LOG, TIP
                    debug(jsTag(source), formatConsoleMessage(consoleMessage));
            }
        }

        /**
         * A null or empty sourceId gives "injected script - msg"; otherwise the result looks like
         * "page.js:12 - msg", using the reported line number.
         */
        private String formatConsoleMessage(ConsoleMessage consoleMessage)
        {
            if (consoleMessage.sourceId() == null || consoleMessage.sourceId().isEmpty())
                return "injected script - " + consoleMessage.message();

            return consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + " - " + consoleMessage.message();
        }

        private String prefixTag(String tag)
        {
            return tagPrefix + tag;
        }

        private String jsTag(String tag)
        {
            return "JS_" + tag;
        }
    }
}
