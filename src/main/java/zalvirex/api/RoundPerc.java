package zalvirex.api;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A percentage dial: a ring whose arc shows value against rest (e.g. 65 and 35), with the
 * percentage in its centre. Nothing but the grey ring shows while value and rest are both 0.
 */
public class RoundPerc extends View {
    private int value, rest, thickness = 1;
    private boolean showText;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public RoundPerc(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** thickness scales the ring's width (1 = 6 dp); showText writes "value%" in the centre. */
    public void setVals(int value, int rest, int thickness, boolean showText) {
        this.value = value;
        this.rest = rest;
        this.thickness = thickness;
        this.showText = showText;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float stroke = 6 * density * thickness;
        float size = Math.min(getWidth(), getHeight());
        oval.set(stroke / 2, stroke / 2, size - stroke / 2, size - stroke / 2);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(AppConfig.colorLight);
        canvas.drawArc(oval, 0, 360, false, paint);
        if (value + rest <= 0) return;
        paint.setColor(AppConfig.colorPrimary);
        canvas.drawArc(oval, -90, 360f * value / (value + rest), false, paint);
        if (showText) {
            String text = Math.round(100f * value / (value + rest)) + "%";
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.DKGRAY);
            paint.setTextSize(size / 4);
            canvas.drawText(text, (size - paint.measureText(text)) / 2, size / 2 + paint.getTextSize() / 3, paint);
        }
    }
}
