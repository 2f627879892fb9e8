/*
 * Produces 96-pixel bitmaps for image and video files, either by asking the MediaStore for its
 * micro thumbnail or by decoding the file itself. Images are decoded in two passes, bounds first
 * and then a subsampled decode. On API 27 and later, videos use a scaled frame from
 * MediaMetadataRetriever; older versions use ThumbnailUtils' micro video thumbnail. Decoded images
 * and extracted frames are center-cropped to 96x96 by ThumbnailUtils.
 */
package valnonix.apps.libcommon.thumbnails;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Video;
import android.provider.MediaStore.Video.VideoColumns;

import java.io.File;

import valnonix.apps.libcommon.device.permission.StoragePermissionChecker;
import valnonix.apps.libcommon.logging.Logger;

public class ThumbnailExtractor {

    private final static String TAG = "ThumbnailExtractor";

    private final static int THUMBNAIL_SIZE = 96;
    /**
     * Requested edge for the extracted video frame; getScaledFrameAtTime fits the frame inside a
     * square of this size and keeps its aspect ratio.
     */
    private final static int FRAME_SIZE = 384;

    private final static Uri imagesUri = Images.Media.EXTERNAL_CONTENT_URI;
    private final static Uri videosUri = Video.Media.EXTERNAL_CONTENT_URI;

    private StoragePermissionChecker permissions;

    public ThumbnailExtractor(Context context) {
        this.permissions = new StoragePermissionChecker(context);
    }

    public Bitmap getImageThumbnail(File file) {
        // The bounds pass must run first because decodeScaled computes the sample size from
        // outWidth and outHeight.
        return cropThumbnail(decodeScaled(file, readBounds(file)));
    }

    public Bitmap getVideoThumbnail(File file) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 ?
                getVideoThumbnailApi27(file) :
                ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), Video.Thumbnails.MICRO_KIND);
    }

    public Bitmap getMediaStoreImageThumbnail(ContentResolver resolver, File file) {
        int id = queryMediaStoreId(resolver, file, imagesUri, ImageColumns._ID, ImageColumns.DATA);
        // -1 is the not-found marker from queryMediaStoreId and covers both missing permission and
        // no matching row.
        return id != -1 ? Images.Thumbnails.getThumbnail(resolver, id, Images.Thumbnails.MICRO_KIND, null) : null;
    }

    public Bitmap getMediaStoreVideoThumbnail(ContentResolver resolver, File file) {
        int id = queryMediaStoreId(resolver, file, videosUri, VideoColumns._ID, VideoColumns.DATA);
        return id != -1 ? Video.Thumbnails.getThumbnail(resolver, id, Video.Thumbnails.MICRO_KIND, null) : null;
    }

    private Bitmap decodeScaled(File file, Options options) {
        // Uses the smaller ratio so that neither side drops below 96 before cropping. A 1000x800
        // image gives min(10, 8) = 8 and decodes to 125x100. Images under 96 pixels give 0, which
        // BitmapFactory treats as 1.
        options.inSampleSize = Math.min(options.outWidth / THUMBNAIL_SIZE, options.outHeight / THUMBNAIL_SIZE);
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    private Options readBounds(File file) {
        Options options = new Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        // Reset so the same Options object decodes pixels in decodeScaled; left true, the second
        // decode would return only bounds and a null bitmap.
        options.inJustDecodeBounds = false;
        return options;
    }

    @TargetApi(Build.VERSION_CODES.O_MR1)
    private Bitmap getVideoThumbnailApi27(File file) {
        Bitmap frame = extractFrame(file, FRAME_SIZE);
        if (frame == null) {
            return null;
        }

        // A very wide or tall video can come back with one side under 96 from the 384 bounding
        // square. A second frame is then requested with the bound scaled up until the short side
        // reaches about 96. Example: a 384x64 frame gives round(384 * 96 / 64) = 576. The retry
        // may also return null, which then reaches cropThumbnail.
        if (frame.getWidth() < THUMBNAIL_SIZE || frame.getHeight() < THUMBNAIL_SIZE) {
            int proportionalFrameSize = Math.round(FRAME_SIZE * (THUMBNAIL_SIZE / (float) Math.min(frame.getWidth(), frame.getHeight())));
            frame = extractFrame(file, proportionalFrameSize);
        }

        return cropThumbnail(frame);
    }

    @TargetApi(Build.VERSION_CODES.O_MR1)
    private Bitmap extractFrame(File file, int size) {
        MediaMetadataRetriever metadata = new MediaMetadataRetriever();
        try {
            metadata.setDataSource(file.getAbsolutePath());
            // Time -1 with OPTION_CLOSEST_SYNC lets the retriever pick a representative sync frame
            // instead of one at a fixed position.
            return metadata.getScaledFrameAtTime(-1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, size, size);
        } catch (Exception e) {
            Logger.warn(TAG, "Can't extract frame from: " + file);
            return null;
        } finally {
            try {
                // Releasing in finally frees the retriever after success or failure; errors from
                // release itself are swallowed so they cannot replace the returned frame.
                metadata.release();
            } catch (Exception e) {
                // Ignore
            }
        }
    }

    private Bitmap cropThumbnail(Bitmap bitmap) {
        // OPTIONS_RECYCLE_INPUT recycles the source bitmap once the crop is made, so the bitmap
        // passed in must not be used afterwards. A null input yields null.
        return ThumbnailUtils.extractThumbnail(bitmap, THUMBNAIL_SIZE, THUMBNAIL_SIZE, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    private int queryMediaStoreId(ContentResolver resolver, File file, Uri uri, String idColumn, String dataColumn) {
        // Both MediaStore lookups stop here without storage write permission, logging an error and
        // returning the -1 marker.
        if (!permissions.hasWritePermission()) {
            Logger.error(TAG, "Can't get thumbnail from MediaStore without Storage permissions");
            return -1;
        }

        int id = queryMediaStoreIdOrFail(resolver, file, uri, idColumn, dataColumn);
        if (id == -1) {
            Logger.warn(TAG, "Can't find MediaStore thumbnail for: " + file);
            return -1;
        }
        return id;
    }

    private int queryMediaStoreIdOrFail(ContentResolver resolver, File file, Uri uri, String idColumn, String dataColumn) {
        Cursor cursor = null;
        try {
            // Matches the row whose file path column equals the absolute path exactly. The path is
            // passed as a selection argument, not concatenated into the selection.
            String selection = dataColumn + "=?";
            String[] args = new String[] {file.getAbsolutePath()};

            cursor = resolver.query(uri, new String[] {idColumn}, selection, args, null);
            if (cursor == null || cursor.getCount() == 0) {
                return -1;
            }

            // Only the id column is projected, so column 0 holds it; when several rows match, the
            // first one wins.
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
