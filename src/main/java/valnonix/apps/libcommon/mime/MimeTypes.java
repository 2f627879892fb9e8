/*
 * Maps file extensions to MIME types through Android's MimeTypeMap, checking for m3u8 first. When
 * the map has no entry, it falls back to a broad wildcard type chosen from the extension's file
 * category.
 */
package valnonix.apps.libcommon.mime;

import android.webkit.MimeTypeMap;


public class MimeTypes
{
    public static String getMimeType(String extension)
    {
        if (valnonix.apps.libcommon.file.MimeTypes.isM3u8(extension))
            return "video/m3u8";

        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return mime != null ? mime : guessMimeType(extension);
    }

    public static String getExtension(String mimeType)
    {
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
    }

    private static String guessMimeType(String extension)
    {
        // Categories not listed here return null, so getMimeType can still return null.
        switch (valnonix.apps.libcommon.file.MimeTypes.getFileType(extension))
        {
            case AUDIO: return "audio/*";
            case VIDEO: return "video/*";
            case IMAGE: return "image/*";
            case ARCHIVE: return "application/*";
            case DOCUMENT: return "application/*";
            case APPLICATION: return "application/*";
            case TORRENT: return "application/x-bittorrent";
            default: return null;
        }
    }
}
