/*
 * Draws a split bar from three prediction counts and their total, all received as text. setValues
 * parses the four strings, treating anything unparsable as 0, and requests a redraw. onDraw fills
 * a light grey background, then lays the win, draw and lose segments from left to right, each one
 * the width times its share of the total.
 */
package zalvirex.api;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

/**
 * A match's prediction totals as one horizontal bar: win, draw and lose segments in proportion to
 * their counts out of the total, each with its percentage.
 */
public class PredictionBar extends View {

    private final int[] counts = new int[3];
    private int total = 0;
    private final int[] colors;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PredictionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        colors = new int[] {ContextCompat.getColor(context, R.color.prediction_win),
                ContextCompat.getColor(context, R.color.prediction_draw),
                ContextCompat.getColor(context, R.color.prediction_lose)};
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(11 * getResources().getDisplayMetrics().scaledDensity);
    }

    /** The counts of win, draw and lose predictions and their total, as the feed sends them. */
    public void setValues(String win, String draw, String lose, String total) {
        counts[0] = toInt(win);
        counts[1] = toInt(draw);
        counts[2] = toInt(lose);
        this.total = toInt(total);
        invalidate();
    }

    private static int toInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        paint.setColor(0xFFE0E0E0);
        canvas.drawRect(0, 0, width, height, paint);
        // With a total of 0 or less, including unparsable input, only the grey bar shows and the
        // division below is never reached.
        if (total <= 0) {
            return;
        }
        float left = 0;
        for (int i = 0; i < 3; i++) {
            // Width 300 with counts 6, 3, 1 and total 10 gives segments of 180, 90 and 30 starting
            // at 0, 180 and 270; if the counts sum below the total, grey shows at the right end.
            float part = width * counts[i] / total;
            paint.setColor(colors[i]);
            canvas.drawRect(left, 0, left + part, height, paint);
            String percent = Math.round(100f * counts[i] / total) + "%";
            // A label is drawn only for a non-zero count whose text fits inside its segment.
            if (counts[i] > 0 && textPaint.measureText(percent) < part) {
                // ascent is negative, so subtracting ascent and descent before halving centres the
                // glyphs vertically.
                canvas.drawText(percent, left + part / 2, (height - textPaint.ascent() - textPaint.descent()) / 2, textPaint);
            }
            left += part;
        }
    }
}
