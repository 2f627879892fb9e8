/*
 * Derives file names and media-type checks from URLs. Names come from the last segment of the
 * decoded URL's path. Data URLs instead get a generic type-based name, made unique inside the
 * download directory root. A path with no usable name falls back to an encoded form of the whole
 * URL. Every type check goes through getExtension, and any exception is logged and turned into
 * false.
 */
package valnonix.apps.vd.helper;

import java.io.UnsupportedEncodingException;

import valnonix.apps.libcommon.file.FileUtils;
import valnonix.apps.libcommon.file.MimeTypes;
import valnonix.apps.libcommon.logging.Logger;
import valnonix.apps.libcommon.strings.StringUtil;
import valnonix.apps.libcommon.uri.DataUrl;
import valnonix.apps.libcommon.uri.UrlCodec;
import valnonix.apps.libcommon.uri.UrlUtil;
import valnonix.apps.vd.config.AppSettings;

public class UrlFileUtils {
    private static final String TAG = "UrlFileUtils";

    private UrlFileUtils() {
    }

    /**
     * Any exception, including one from decoding, is logged, and then the raw URL itself is
     * returned as the name.
     */
    public static String resolveFileName(String url) {
        try {
            if (isDataUrl(url)) {
                return resolveDataUrlName(url);
            }

            String fileName = UrlUtil.getPath(UrlCodec.decode(url));
            fileName = FileUtils.getName(fileName);
            // Characters before the position StringUtil.findContentStart reports are cut off, so a
            // name made only of such characters becomes empty and takes the encoded fallback.
            fileName = trimToContentStart(fileName);
            return fileName.length() > 0 ? fileName : encodeFileNameForUrl(url);
        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage(), ex);
        }

        return url;
    }

    /**
     * Returns the extension of the decoded URL's path; returns "" on failure, so the type checks
     * below then see an empty extension.
     */
    public static String getExtension(String url) {
        try {
            return FileUtils.getExtension(UrlUtil.getPath(UrlCodec.decode(url)));
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage(), e);
        }

        return "";
    }

    public static boolean isDataUrl(String url) {
        return UrlUtil.isData(url);
    }

    public static boolean isBlobUrl(String url) {
        return UrlUtil.isBlob(url);
    }

    public static boolean isVideoFile(String url) {
        try {
            return MimeTypes.isVideo(getExtension(url));
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage(), e);
        }

        return false;
    }

    public static boolean isAudioFile(String url) {
        try {
            return MimeTypes.isAudio(getExtension(url));
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage(), e);
        }

        return false;
    }

    public static boolean isM3u8File(String url) {
        try {
            return MimeTypes.isM3u8(getExtension(url));
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage(), e);
        }

        return false;
    }

    public static boolean isVideoOrAudioFile(String url) {
        try {
            return MimeTypes.isMedia(getExtension(url));
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage(), e);
        }

        return false;
    }

    public static boolean isSegmentFile(String url) {
        try {
            String extension = getExtension(url);
            return MimeTypes.isTs(extension) ||
                    MimeTypes.isM4s(extension);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage(), e);
        }

        return false;
    }

    private static String resolveDataUrlName(String url) {
        String name = buildFileName(url);
        try {
            // If a unique file cannot be generated, the plain type-based name is kept, so it may
            // match an existing file.
            name = FileUtils.generateUniqueFile(AppSettings.getDownloadDirectoryRoot(), name).getName();
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage(), e);
        }

        return name;
    }

    private static String buildFileName(String url) {
        // A data URL without a format yields the bare name file. Otherwise the prefix is picked by
        // the image, then video, then audio checks; for example, a format accepted by isImage,
        // such as png, gives image.png.
        String dataFormat = DataUrl.getExtension(url);
        if (dataFormat == null) {
            return "file";
        }

        if (MimeTypes.isImage(dataFormat)) {
            return "image." + dataFormat;
        }

        if (MimeTypes.isVideo(dataFormat)) {
            return "video." + dataFormat;
        }

        if (MimeTypes.isAudio(dataFormat)) {
            return "audio." + dataFormat;
        }

        return "file." + dataFormat;
    }

    private static String trimToContentStart(String url) {
        // The string is trimmed before findContentStart is called, so the index it returns fits
        // the trimmed string that substring then cuts.
        url = url.trim();
        return url.substring(StringUtil.findContentStart(url.trim()));
    }

    private static String encodeFileNameForUrl(String url) throws UnsupportedEncodingException {
        // Dots are encoded as well after URL encoding, so the fallback name holds no literal dot
        // that could read as an extension separator.
        return FileUtils.toFileName(UrlCodec.encode(url).replace(".", "%2E"));
    }
}
