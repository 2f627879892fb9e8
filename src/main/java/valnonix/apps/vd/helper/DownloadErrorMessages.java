/*
 * Provides localized download error texts. Each message is looked up once from string resources
 * when the class is loaded and kept in a static field. getErrorMessage turns a numeric error code
 * into one of these texts, and four getters hand out particular messages directly.
 */
package valnonix.apps.vd.helper;

import valnonix.apps.vd.R;
import valnonix.apps.vd.application.MyApplication;

public class DownloadErrorMessages {
    /**
     * Every field calls getStringResource during static initialization.
     * MyApplication.getInstance() must therefore be usable before the class is first touched, and
     * the texts keep the locale that is active at that moment.
     */
    private static final String cannotResumeMsg = getStringResource(R.string.downloadCannotResumeErrorMsg);
    private static final String externalStorageNotFoundMsg = getStringResource(R.string.downloadExternalStorageNotFoundErrorMsg);
    private static final String otherFileErrorMsg = getStringResource(R.string.downloadOtherFileErrorMsg);
    private static final String httpDataErrorMsg = getStringResource(R.string.downloadHttpDataErrorMsg);
    private static final String insufficientSpaceMsg = getStringResource(R.string.downloadInsufficientSpaceErrorMsg);
    private static final String tooManyRedirectsMsg = getStringResource(R.string.downloadToManyRedirectsErrorMsg);
    private static final String unhandledHttpCodeMsg = getStringResource(R.string.downloadUnhandledHttpCodeErrorMsg);
    private static final String unknownErrorMsg = getStringResource(R.string.downloadUnknownErrorMsg);
    private static final String timeoutMsg = getStringResource(R.string.downloadTimeoutErrorMsg);
    private static final String localFileRemovedMsg = getStringResource(R.string.downloadLocalFileRemovedErrorMsg);
    private static final String remoteFileNotFoundMsg = getStringResource(R.string.downloadRemoteFileNotFoundErrorMsg);
    private static final String remoteFileModifiedMsg = getStringResource(R.string.downloadRemoteFileModifiedErrorMsg);
    private static final String connectionLostMsg = getStringResource(R.string.downloadConnectionLostErrorMsg);
    /**
     * No error code maps to this message; it is reachable only through
     * getWaitingForConnectionMessage.
     */
    private static final String waitingForConnectionMsg = getStringResource(R.string.downloadWaitingForConnectionErrorMsg);
    private static final String batteryLowMsg = getStringResource(R.string.downloadBatteryLowErrorMsg);
    private static final String noStorageAccessMsg = getStringResource(R.string.downloadNoStorageAccessErrorMsg);
    private static final String malformedM3u8Msg = getStringResource(R.string.downloadMalformedM3U8ErrorMsg);
    private static final String unsupportedM3u8FormatMsg = getStringResource(R.string.downloadUnsupportedM3U8FormatErrorMsg);
    private static final String m3u8MergeFailedMsg = getStringResource(R.string.downloadM3U8FileMergeFailedErrorMsg);
    private static final String malformedUrlMsg = getStringResource(R.string.downloadMalformedUrlErrorMsg);
    private static final String remoteFileEmptyMsg = getStringResource(R.string.downloadRemoteFileIsEmptyErrorMsg);

    // Maps a download error code to its user-facing message
    public static String getErrorMessage(int errorCode) {
        // Codes form two groups, 1001 to 1008 and 2000 to 2011. 1003 and any value outside these
        // groups, such as 0 or 3000, fall to the default unknown-error text. For example, 2004
        // returns the same string as getConnectionLostMessage.
        switch (errorCode) {
            case 1001:
                return otherFileErrorMsg;
            case 1002:
                return unhandledHttpCodeMsg;
            case 1004:
                return httpDataErrorMsg;
            case 1005:
                return tooManyRedirectsMsg;
            case 1006:
                return insufficientSpaceMsg;
            case 1007:
                return externalStorageNotFoundMsg;
            case 1008:
                return cannotResumeMsg;
            case 2000:
                return timeoutMsg;
            case 2001:
                return localFileRemovedMsg;
            case 2002:
                return remoteFileNotFoundMsg;
            case 2003:
                return remoteFileModifiedMsg;
            case 2004:
                return connectionLostMsg;
            case 2005:
                return batteryLowMsg;
            case 2006:
                return noStorageAccessMsg;
            case 2007:
                return malformedM3u8Msg;
            case 2008:
                return unsupportedM3u8FormatMsg;
            case 2009:
                return m3u8MergeFailedMsg;
            case 2010:
                return malformedUrlMsg;
            case 2011:
                return remoteFileEmptyMsg;
            default:
                return unknownErrorMsg;
        }
    }

    /**
     * Resolves a string resource id through the application context; the static field initializers
     * call it while the class loads.
     */
    private static String getStringResource(int id) {
        return MyApplication.getInstance().getString(id);
    }

    /**
     * Three of the four getters return texts that getErrorMessage also yields: connection lost is
     * code 2004, battery low is 2005 and no storage access is 2006.
     */
    public static String getConnectionLostMessage() {
        return connectionLostMsg;
    }

    public static String getWaitingForConnectionMessage() {
        return waitingForConnectionMsg;
    }

    public static String getBatteryLowMessage() {
        return batteryLowMsg;
    }

    public static String getNoStorageAccessMessage() {
        return noStorageAccessMsg;
    }

}
