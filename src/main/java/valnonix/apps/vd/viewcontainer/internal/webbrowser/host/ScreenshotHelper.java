/*
 * Renders a WebView into a scaled-down bitmap for tab thumbnails, and builds a placeholder view of
 * the same size through the empty-view factory. Both paths first pick the container that is
 * visible and derive the thumbnail size from its dimensions and the screen orientation.
 * captureScreenshot turns off both scroll bars while drawing and turns them on again afterwards,
 * even if drawing throws. When any computed dimension is zero, no bitmap or view is made and null
 * is returned instead.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.host;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import valnonix.apps.libcommon.logging.Logger;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.emptyview.EmptyViewFactory;

public class ScreenshotHelper {

    private static final String TAG = "ScreenshotHelper";

    private ViewGroup primaryContainer;
    private ViewGroup secondaryContainer;
    private EmptyViewFactory viewFactory;
    /**
     * The first constructor argument lists paint flags to clear and the second flags to set, so
     * every capture draws with anti-aliasing off and bitmap filtering on.
     */
    private DrawFilter drawFilter = new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG, Paint.FILTER_BITMAP_FLAG);

    /**
     * width and height describe the page area being captured and are only checked for zero;
     * thumbWidth and thumbHeight are the bitmap size, and scale maps page pixels to bitmap pixels.
     */
    private static class ScreenshotSize {
        public int width;
        public int height;
        public int thumbWidth;
        public int thumbHeight;
        public float scale;

        public ScreenshotSize(int width, int height, int thumbWidth, int thumbHeight, float scale) {
            this.width = width;
            this.height = height;
            this.thumbWidth = thumbWidth;
            this.thumbHeight = thumbHeight;
            this.scale = scale;
        }
    }

    public ScreenshotHelper(ViewGroup primaryContainer, ViewGroup secondaryContainer,
                            EmptyViewFactory emptyViewFactory) {

        this.primaryContainer = primaryContainer;
        this.secondaryContainer = secondaryContainer;
        this.viewFactory = emptyViewFactory;
    }

    public View createThumbnailView() {
        ScreenshotSize size = computeSize();
        // Returns null when the visible container has not been laid out yet, so callers must
        // handle a missing view.
        return size != null ? viewFactory.createView(size.thumbWidth, size.thumbHeight, size.scale) : null;
    }

    public Bitmap captureScreenshot(WebView webView) {
        try {
            // Scroll bars are hidden so they do not show in the thumbnail; the finally block sets
            // them enabled again even if they were disabled before this call.
            disableScrollBars(webView);

            return captureWebView(webView);
        } finally {
            restoreScrollBars(webView);
        }
    }

    private Bitmap captureWebView(WebView webView) {
        ScreenshotSize size = computeSize();
        return size != null ? drawWebView(webView, size) : null;
    }

    private Bitmap drawWebView(WebView webView, ScreenshotSize size) {
        Bitmap bitmap = Bitmap.createBitmap(size.thumbWidth, size.thumbHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.setDrawFilter(drawFilter);
        // The offset is applied before scaling, so it is in bitmap pixels and the scroll position
        // is multiplied by the scale: scrollY 800 at scale 0.25 shifts by -200, putting the
        // visible viewport rather than the page top at the bitmap origin.
        canvas.translate(-webView.getScrollX() * size.scale, -webView.getScrollY() * size.scale);
        canvas.scale(size.scale, size.scale);
        webView.draw(canvas);

        return bitmap;
    }

    private ScreenshotSize computeSize() {
        ViewGroup container = getVisibleContainer();

        int width, height, thumbWidth, thumbHeight;
        float scale;

        // Portrait keeps the container's aspect ratio: a 1080x1920 container gives a 270x480
        // bitmap at scale 0.25.
        if (container.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            width = container.getWidth();
            height = container.getHeight();
            thumbWidth = (int)(width * 0.25f);
            thumbHeight = (int)(height * 0.25f);
            scale = 0.25f;
        } else { // landscape
            width = container.getWidth();
            int size = Math.min(width, (int)(container.getHeight() * 0.5f));
            height = width;
            thumbWidth = size;
            thumbHeight = size;
            scale = 0.5f;
        }

        // Any zero, for example from a container not yet measured, makes both callers return null
        // instead of creating an empty bitmap.
        if (width != 0 && height != 0 && thumbWidth != 0 && thumbHeight != 0) {
            return new ScreenshotSize(width, height, thumbWidth, thumbHeight, scale);
        } else {
            Logger.error(TAG, "Screenshot size is 0. This shouldn't happen");
            return null;
        }
    }

    private void restoreScrollBars(WebView webView) {
        webView.setHorizontalScrollBarEnabled(true);
        webView.setVerticalScrollBarEnabled(true);
    }

    private void disableScrollBars(WebView webView) {
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
    }

    /**
     * Prefers the primary container, then the secondary one, and falls back to the primary when
     * neither is visible.
     */
    private ViewGroup getVisibleContainer() {
        if (primaryContainer.getVisibility() == View.VISIBLE) {
            return primaryContainer;
        } else if (secondaryContainer.getVisibility() == View.VISIBLE) {
            return secondaryContainer;
        } else {
            return primaryContainer;
        }
    }
}
