/*
 * A Glide transformation that copies the source into a bitmap of the same size, painted only
 * inside a rounded rectangle, which leaves the margin and the cut corners transparent. The
 * requested output size is not used; the result keeps the source's dimensions.
 */
package zalvirex.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * A Glide transformation that rounds the image's corners by radius pixels, inset by margin pixels
 * on every side.
 */
public class RoundedCornersTransform extends BitmapTransformation {
    private final int radius;
    private final int margin;

    public RoundedCornersTransform(Context context, int radius, int margin) {
        super(context);
        this.radius = radius;
        this.margin = margin;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap source, int outWidth, int outHeight) {
        int width = source.getWidth();
        int height = source.getHeight();
        Bitmap.Config config = source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888;
        // A pooled bitmap can hold old pixels, so it is erased before drawing; a new one is
        // created when the pool has none.
        Bitmap result = pool.get(width, height, config);
        if (result == null) result = Bitmap.createBitmap(width, height, config);
        result.eraseColor(Color.TRANSPARENT);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // CLAMP maps the source at its own coordinates, so the rounded rectangle shows the
        // source's pixels in place rather than a scaled copy.
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(result).drawRoundRect(new RectF(margin, margin, width - margin, height - margin), radius, radius, paint);
        return result;
    }

    @Override
    public String getId() {
        // Glide uses this id in its cache key, so it must change with radius and margin.
        return "RoundedCornersTransform(radius=" + radius + ", margin=" + margin + ")";
    }
}
