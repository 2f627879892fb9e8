// Stand-in for com.a.a.c_2, the entry of an obfuscated image loader (Glide 4 as shipped, which no
// registry serves under these names): only the members the native ad calls.
package com.a.a;

import android.content.Context;
import android.net.Uri;

public class c_2 {
    private final Context context;

    private c_2(Context context) {
        this.context = context;
    }

    /**
     * The loader for the given context.
     */
    public static c_2 b(Context context) {
        return new c_2(context.getApplicationContext());
    }

    /**
     * A request for the image at the URI.
     */
    public i_2 a(Uri uri) {
        return new i_2(context, uri);
    }
}
