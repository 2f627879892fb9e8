/*
 * Draws square icons into new ARGB bitmaps. Bookmark placeholders show one white letter on a
 * filled rounded square whose colour is chosen from that letter. Toolbar tab counters show the
 * count inside a rounded frame, or a cached drawable when incognito. Both non-incognito paths go
 * through drawIconLayers, which paints a rounded rectangle, optionally clears its inside to leave
 * a border, then centres the text.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.dialogs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.DimenRes;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.content.res.AppCompatResources;

import valnonix.apps.libcommon.display.DisplayUtil;
import valnonix.apps.libcommon.uri.DomainUtil;
import valnonix.apps.vd.R;
import valnonix.apps.vd.application.MyApplication;

public class IconGenerator {

    /**
     * Resolved once when the class is first loaded, so MyApplication.getInstance() must already
     * return a context by then.
     */
    @ColorInt
    private static final int[] iconColors = new int[] {
            getColor(R.color.bookmarkIconDefaultColor1),
            getColor(R.color.bookmarkIconDefaultColor2),
            getColor(R.color.bookmarkIconDefaultColor3),
            getColor(R.color.bookmarkIconDefaultColor4),
    };

    /**
     * Padding and border are both 0, so the rounded square is filled completely.
     */
    public static Bitmap createBookmarkIcon(String title, String url) {
        char letter = getIconLetter(title, url);
        int textSize = getDimensionPixels(R.dimen.textSize);
        return drawIcon(getDimensionPixels(R.dimen.browserBookmarkIconSize),
                getDimensionPixels(R.dimen.browserBookmarkDefaultIconCornerRadius),
                0, 0, getIconColor(letter), String.valueOf(letter), textSize, Color.WHITE);
    }

    public static Bitmap createToolbarIcon(int count, boolean incognito) {
        if (incognito) {
            return createIncognitoIcon();
        }

        // Counts above 99 show one fixed symbol instead of digits: 7 gives "7" and 100 gives the
        // symbol.
        String label = count <= 99 ? String.valueOf(count) : "\u221E";
        int size = getDimensionPixels(R.dimen.toolbarIconSize);
        int cornerRadius = DisplayUtil.dpToPx(2);
        int borderWidth = DisplayUtil.dpToPx(2);
        int padding = getDimensionPixels(R.dimen.toolbarIconPadding);
        // For example, a size of 48 px with 8 px padding gives a text size of 24 - 4 = 20 px.
        int textSize = size / 2 - padding / 2;
        int textColor = getColor(R.color.toolbarIconColorTint);

        // textColor is also passed as the background, so the frame and the number share one colour
        // over a cleared inside.
        return drawIcon(size, cornerRadius, padding, borderWidth, textColor,
                label, textSize, textColor);
    }

    private static Bitmap drawIcon(int size, int cornerRadius, int padding, int borderWidth,
            int backgroundColor, String text, int textSize, int textColor) {
        return drawIconLayers(size, size, cornerRadius, padding, borderWidth, backgroundColor, text, textSize, textColor);
    }

    private static Bitmap drawIconLayers(int width, int height, int cornerRadius, int padding, int borderWidth,
            int backgroundColor, String text, int textSize, int textColor) {
        Bitmap icon = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(icon);
        Paint paint = new Paint();

        paint.setColor(backgroundColor);
        paint.setAntiAlias(true);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);

        RectF rect = new RectF(padding, padding, canvas.getWidth() - padding, canvas.getHeight() - padding);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);

        // Cuts out the inner area so that only a frame of borderWidth remains
        if (borderWidth > 0) {
            int borderPadding = padding + borderWidth;
            rect = new RectF(borderPadding, borderPadding, canvas.getWidth() - borderPadding, canvas.getHeight() - borderPadding);
            // CLEAR makes the inner pixels transparent instead of painting over them, so the gap
            // between the two rectangles becomes the border.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
        }

        int x = canvas.getWidth() / 2;
        // Centres the text vertically. Because ascent is negative, the baseline moves down: with
        // height 48, ascent -18 and descent 5, y is 24 + 6.5, truncated to 30.
        int y = (int) ((canvas.getHeight() / 2) - ((paint.descent() + paint.ascent()) / 2));
        // The paint may still carry CLEAR from the border step, and without this reset the text
        // would erase pixels instead of drawing them.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        // The text is drawn in textColor, whatever the background is.
        paint.setColor(textColor);
        canvas.drawText(text, x, y, paint);

        return icon;
    }

    /**
     * Uses the title's first character, or else the first character of the url's base domain, or
     * else a space. A null title throws.
     */
    private static char getIconLetter(String title, String url) {
        if (title.length() > 0) {
            return title.charAt(0);
        }
        String host = DomainUtil.getBaseDomain(url);
        if (host.length() > 0) {
            return host.charAt(0);
        }
        return ' ';
    }
    
    /**
     * Built once and then shared by every incognito call, at the toolbar size read on first
     * creation.
     */
    private static Bitmap incognitoIcon = null;
    private static Bitmap createIncognitoIcon() {
        if (incognitoIcon == null) {
            int size = getDimensionPixels(R.dimen.toolbarIconSize);
            incognitoIcon = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Drawable d = getDrawable(R.drawable.ic_menu_toolbar_browser_tab_incognito);
            d.setBounds(0, 0, size, size);
            Canvas c = new Canvas(incognitoIcon);
            d.draw(c);
        }
        return incognitoIcon;
    }

    @ColorInt
    private static int getIconColor(char iconLetter) {
        // Digits give 0 to 9 and Latin letters give 10 to 35: 'b' gives 11, which picks colour 3.
        // Values of 0 or below, such as '0' or a space, fall back to colour 0.
        int iconLetterNumOrdinal = Character.getNumericValue(iconLetter);
        if (iconLetterNumOrdinal > 0) {
            return iconColors[iconLetterNumOrdinal % iconColors.length];
        }
        return iconColors[0];
    }

    @ColorInt
    private static int getColor(@ColorRes int resId) {
        return ContextCompat.getColor(MyApplication.getInstance(), resId);
    }

    private static int getDimensionPixels(@DimenRes int dimen) {
        return (int) MyApplication.getInstance().getResources().getDimension(dimen);
    }

    private static Drawable getDrawable(@DrawableRes int drawableResId) {
        return AppCompatResources.getDrawable(MyApplication.getInstance(), drawableResId);
    }
}
