// Stand-in for com.a.a.i_2, a request of an obfuscated image loader (Glide 4 as shipped, which no
// registry serves under these names): loads the image off the main thread into an ImageView,
// circle-cropped when its options ask for it.
package com.a.a;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import com.a.a.g.e;

public class i_2 {
    private final Context context;
    private final Uri uri;
    private boolean circleCrop;

    i_2(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    /**
     * Applies the request options.
     */
    public i_2 a(e options) {
        circleCrop = options.isCircleCrop();
        return this;
    }

    /**
     * Loads the image into the view; an image that cannot be read leaves the view as it is.
     */
    public void a(final ImageView view) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decode();
                if (bitmap == null) {
                    return;
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        view.setImageBitmap(circleCrop ? cropToCircle(bitmap) : bitmap);
                    }
                });
            }
        }).start();
    }

    private Bitmap decode() {
        try (InputStream in = open()) {
            return in != null ? BitmapFactory.decodeStream(in) : null;
        } catch (IOException e) {
            return null;
        }
    }

    private InputStream open() throws IOException {
        String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            return new URL(uri.toString()).openStream();
        }
        return context.getContentResolver().openInputStream(uri);
    }

    private static Bitmap cropToCircle(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        Canvas canvas = new Canvas(result);
        canvas.translate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
        float radius = size / 2f;
        canvas.drawCircle(source.getWidth() / 2f, source.getHeight() / 2f, radius, paint);
        return result;
    }
}
