/*
 * Reports M3U8 playlist load failures by logging them as warnings and showing a long toast with
 * the matching message. It also maps each PlaylistError to a numeric error code.
 */
package valnonix.apps.vd.helper;

import android.content.Context;
import android.widget.Toast;

import valnonix.apps.libcommon.logging.Logger;
import valnonix.apps.vd.R;
import valnonix.apps.vd.m3u8.PlaylistLoader.PlaylistError;

public class M3u8ErrorHandler {

    public static void logParseError(String loggerTag, String fileUrl, PlaylistError errorCode) {
        Logger.warn(loggerTag, "Error while parsing M3U8 file at: " + fileUrl + ", errorCode: " + errorCode);
    }

    public static void showParseError(Context context, String loggerTag, String fileUrl, PlaylistError errorCode) {
        logParseError(loggerTag, fileUrl, errorCode);

        Toast.makeText(context, getErrorMessageRes(errorCode), Toast.LENGTH_LONG).show();
    }

    /**
     * Any error not listed here maps to 2007, the same code as BAD_M3U8_FORMAT, so that code does
     * not tell a format error apart from other unlisted errors.
     */
    public static int getErrorCode(PlaylistError playlistError) {
        switch (playlistError) {
            case BAD_M3U8_FORMAT:
                return 2007;
            case FILE_NOT_FOUND:
                return 2002;
            case CANT_CONNECT:
                return 2004;
            default:
                return 2007;
        }
    }

    /**
     * The default reuses the corrupted-file message, matching the code mapping above.
     */
    private static int getErrorMessageRes(PlaylistError errorCode) {
        switch (errorCode) {
            case BAD_M3U8_FORMAT:
                return R.string.m3u8FileCorrupted;
            case FILE_NOT_FOUND:
                return R.string.m3u8FileNotFound;
            case CANT_CONNECT:
                return R.string.m3u8ConnectionLost;
            default:
                return R.string.m3u8FileCorrupted;
        }
    }
}
