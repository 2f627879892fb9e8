/*
 * Describes one native ad unit. Subclasses must give the layout and ad unit id, and may override
 * the image transform, the call-to-action text transform and whether a missing image hides its
 * view. The defaults leave images and text unchanged and hide views for missing images.
 */
package valnonix.apps.libcommon.ads.config;

public abstract class AdUnitConfig {
    public enum ImageTransform {
        NO_TRANSFORMATION,
        CIRCLE_CROP
    }

    public interface TextTransform {
        String apply(String input);
    }

    public abstract int getLayoutId();

    public abstract String getAdUnitId();

    public ImageTransform getImageTransform(){ return ImageTransform.NO_TRANSFORMATION; }

    public TextTransform getTextTransform(){ return new IdentityTextTransform(); }

    public boolean isHideIfMissing(){ return true; }

    private static class IdentityTextTransform implements TextTransform {
        @Override
        public String apply(String input) {
            return input;
        }
    }
}
