/*
 * Draws a ring whose coloured arc shows value's share of value plus rest. setVals clamps its
 * inputs, stores them and requests a redraw. onDraw sizes the ring to the view's smaller side,
 * draws the grey full circle, overlays the primary arc from the top and optionally prints the
 * rounded percentage.
 */
package zalvirex.api;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A percentage dial: a ring split into value (in the primary colour) and rest (in grey), with
 * "value%" in its middle.
 */
public class RoundPerc extends View {
    private int value;
    private int rest;
    private int widthFactor = 1;
    private boolean showText = true;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();

    public RoundPerc(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the two parts of the ring. widthFactor scales the ring's 4 dp width, and showText
     * draws the percentage in the middle. With value and rest both 0 the dial is an empty grey
     * ring.
     */
    public void setVals(int value, int rest, int widthFactor, boolean showText) {
        // Negatives become 0 and widthFactor at least 1, so the total below is never negative.
        this.value = Math.max(value, 0);
        this.rest = Math.max(rest, 0);
        this.widthFactor = Math.max(widthFactor, 1);
        this.showText = showText;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = 4 * getResources().getDisplayMetrics().density * widthFactor;
        float size = Math.min(getWidth(), getHeight());
        // The ring is inset by half the stroke on each side, so the stroke's outer edge stays
        // inside the centred square.
        ring.set((getWidth() - size) / 2f + stroke / 2f, (getHeight() - size) / 2f + stroke / 2f,
                (getWidth() + size) / 2f - stroke / 2f, (getHeight() + size) / 2f - stroke / 2f);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(AppConfig.colorGray);
        canvas.drawArc(ring, 0, 360, false, paint);
        int total = value + rest;
        if (total > 0) {
            paint.setColor(AppConfig.colorPrimary);
            // The arc starts at -90, the top, and sweeps clockwise; value 3 with rest 1 gives 270
            // degrees and the text "75%".
            canvas.drawArc(ring, -90, 360f * value / total, false, paint);
        }

        if (showText && total > 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            // The text height is a quarter of the ring's side.
            paint.setTextSize(size / 4f);
            canvas.drawText(Math.round(100f * value / total) + "%", getWidth() / 2f,
                    getHeight() / 2f - (paint.descent() + paint.ascent()) / 2f, paint);
        }
    }
}
