package valnonix.apps.vd.viewcontainer.internal.webbrowser.dialogs;

import android.graphics.Bitmap;

public class BitmapComparator {
    
    /**
     * Checks whether a bitmap needs to be replaced with another comparison bitmap.
     * @param bitmap1 Bitmap A
     * @param bitmap2 Bitmap B
     * @return true if bitmap1 is missing, narrower than bitmap2, or of the same width
     * but with different content; else false.
     */
    public static boolean needsReplacement(Bitmap bitmap1, Bitmap bitmap2) {
        if (bitmap1 == null) {
            return true;
        }
        if (bitmap2 == null) {
            return false;
        }
        // Only width is compared, so a wider but shorter bitmap still counts as larger.
        if (bitmap1.getWidth() < bitmap2.getWidth()) {
            return true;
        }
        if (bitmap1.getWidth() == bitmap2.getWidth()) {
            // With equal widths any difference in content, including a different height, leads to
            // replacement.
            return !bitmap1.sameAs(bitmap2);
        }
        // Reached only when bitmap1 is wider, so it is kept.
        return false;
    }
}
