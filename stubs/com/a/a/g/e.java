// Stand-in for com.a.a.g.e, the request options of an obfuscated image loader (Glide 4 as shipped,
// which no registry serves under these names): only the circle crop the native ad asks for.
package com.a.a.g;

public class e {
    private boolean circleCrop;

    /**
     * Asks for the image to be cropped to a circle.
     */
    public e g() {
        circleCrop = true;
        return this;
    }

    public boolean isCircleCrop() {
        return circleCrop;
    }
}
