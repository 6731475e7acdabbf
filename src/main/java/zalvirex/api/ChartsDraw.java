/*
 * Parses one chart's comma-separated strings into a kind, a point count, padded labels, float
 * series and colours, then measures and paints them with one shared Paint. Every setter funnels
 * into set, which replaces all state and asks for both a layout and a redraw, so onMeasure
 * recomputes the scrollable size before onDraw repaints. onDraw draws the legend and unit, then
 * hands off either to drawPlot with a rounded-up axis maximum or to drawAverages with the raw
 * maximum. labels and every series always hold exactly count entries, and colors one per kept
 * series, which the drawing loops index without checks.
 */
package zalvirex.api;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The chart inside a ChartsLayout. Each setter takes one chart of the stats answer: length (the
 * number of points), up to three series (plots1..3, comma-separated numbers), the x labels
 * (comma-separated), extra (the unit, shown above the y axis), names and colors (one per series,
 * comma-separated, colours as #rrggbb). It draws the numbers scaled to its size: an area or line
 * chart and bar charts as wide as their points need (the layout scrolls), averages as one
 * horizontal bar per series and label. A bad number counts as 0; an empty series is left out.
 */
public class ChartsDraw extends View {

    /**
     * Chart kinds. 0, the field's default, means no setter has run yet, and onDraw then paints
     * nothing.
     */
    private static final int AREA = 1, LINE = 2, BARS = 3, AVERAGES = 4;
    /**
     * Opaque fallback colours by series index, used when colors has no entry for a series or
     * Color.parseColor rejects it.
     */
    private static final int[] PALETTE = {0xff1b5e20, 0xffc62828, 0xff1565c0};

    private int kind;
    /**
     * Number of points. labels and every array in series have exactly this length.
     */
    private int count;
    private String[] labels = new String[0];
    private final List<float[]> series = new ArrayList<>();
    private String[] names = new String[0];
    private int[] colors = new int[0];
    private String unit = "";
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dp;

    public ChartsDraw(Context context) {
        super(context);
        dp = getResources().getDisplayMetrics().density;
        paint.setTextSize(11 * getResources().getDisplayMetrics().scaledDensity);
    }

    /** "1areachart": one series as a filled area. */
    public void setAreaChart(String length, String plots1, String labels, String extra, String names, String colors) {
        set(AREA, length, labels, extra, names, colors, plots1);
    }

    /** "2linechart": two series as lines. */
    public void setLineChart(String length, String plots1, String plots2, String labels, String extra, String names, String colors) {
        set(LINE, length, labels, extra, names, colors, plots1, plots2);
    }

    /** "2barchart": two series as bars side by side. */
    public void setBarChart(String length, String plots1, String plots2, String labels, String extra, String names, String colors) {
        set(BARS, length, labels, extra, names, colors, plots1, plots2);
    }

    /** "3barchart": three series as bars side by side. */
    public void setBarChart(String length, String plots1, String plots2, String plots3, String labels, String extra, String names, String colors) {
        set(BARS, length, labels, extra, names, colors, plots1, plots2, plots3);
    }

    /** "2averageschart" (plots3 is empty) and "3averageschart": the averages of each series. */
    public void setAveragesChart(String length, String plots1, String plots2, String plots3, String labels, String extra, String names, String colors) {
        set(AVERAGES, length, labels, extra, names, colors, plots1, plots2, plots3);
    }

    private void set(int kind, String length, String labels, String extra, String names, String colors, String... plots) {
        this.kind = kind;
        String[] labelList = split(labels);
        try {
            // A negative length becomes 0. A missing or non-numeric one (null included, since trim
            // throws) falls back to the number of labels, so "a,b,c" gives 3.
            count = Math.max(0, Integer.parseInt(length.trim()));
        } catch (Exception e) {
            count = labelList.length;
        }
        this.labels = new String[count];
        // Labels are padded with "" or cut to count, so the drawing code can read labels[i] for
        // every point.
        for (int i = 0; i < count; i++) this.labels[i] = i < labelList.length ? labelList[i] : "";
        series.clear();
        for (String plot : plots) {
            // Blank series are dropped rather than drawn as zeros, so series.size() and the colour
            // indexes count only real series. The averages chart with an empty plots3 relies on
            // this.
            if (plot == null || plot.trim().isEmpty()) continue;
            String[] parts = split(plot);
            float[] values = new float[count];
            // Numbers past count are ignored, and points with no number stay 0 from the new array:
            // "5,x" with count 3 gives 5, 0, 0.
            for (int i = 0; i < count && i < parts.length; i++) {
                try {
                    values[i] = Float.parseFloat(parts[i].trim());
                } catch (Exception e) {
                    values[i] = 0;
                }
            }
            series.add(values);
        }
        this.names = split(names);
        String[] colorList = split(colors);
        // Colours are sized to the kept series, not to the colors string, so colour s belongs to
        // the s-th non-empty series.
        this.colors = new int[series.size()];
        for (int s = 0; s < series.size(); s++) {
            this.colors[s] = PALETTE[s % PALETTE.length];
            try {
                if (s < colorList.length) this.colors[s] = Color.parseColor(colorList[s].trim());
            } catch (Exception e) {
            }
        }
        unit = extra == null ? "" : extra;
        // The measured size depends on kind and count, so a layout pass is needed as well as a
        // redraw.
        requestLayout();
        invalidate();
    }

    /**
     * String.split drops trailing empty parts, so "a,b," gives two parts, while ",a" keeps a
     * leading empty one.
     */
    private static String[] split(String text) {
        return text == null || text.isEmpty() ? new String[0] : text.split(",");
    }

    private float slot() {
        // Width per point. Bar charts need room for a 14 dp bar per series plus margin, so three
        // series give 68 dp; area and line charts use 44 dp.
        return kind == BARS ? (series.size() * 16 + 20) * dp : 44 * dp;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The layout gives a fixed 250x200 px, and the scroll view measures the width unbounded:
        // the chart takes the width its points need (at least the viewport it is stretched to)
        // and a height in dp.
        int width = kind == AVERAGES ? (int) (240 * dp) : (int) (48 * dp + count * slot());
        // With an exact width the chart still grows past it when its points need more room, so
        // points are never squeezed together.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
            width = Math.max(width, MeasureSpec.getSize(widthMeasureSpec));
        }
        // Averages grow downwards: 32 dp, plus per label 18 dp for each series and 14 dp of
        // spacing, matching drawAverages. Two labels of three series give 32 + 2 * 68 = 168 dp.
        int height = kind == AVERAGES ? (int) ((32 + count * (series.size() * 18 + 14)) * dp) : (int) (200 * dp);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (kind == 0) return;
        float textHeight = paint.getTextSize();
        // Legend: a colour square and the name of each series, the unit on the right.
        float x = 36 * dp;
        paint.setStyle(Paint.Style.FILL);
        for (int s = 0; s < series.size(); s++) {
            paint.setColor(colors[s]);
            canvas.drawRect(x, 6 * dp, x + textHeight, 6 * dp + textHeight, paint);
            paint.setColor(Color.DKGRAY);
            String name = s < names.length ? names[s] : "";
            canvas.drawText(name, x + textHeight + 4 * dp, 5 * dp + textHeight, paint);
            // Each entry advances by its square, its name and a 16 dp gap, so the names run left
            // to right without overlapping.
            x += textHeight + paint.measureText(name) + 16 * dp;
        }
        paint.setColor(Color.GRAY);
        canvas.drawText(unit, getWidth() - paint.measureText(unit) - 8 * dp, 5 * dp + textHeight, paint);
        // The legend and unit are drawn first, so they show even when the chart is empty.
        if (count == 0 || series.isEmpty()) {
            canvas.drawText("No games", 36 * dp, 40 * dp, paint);
            return;
        }
        float max = 0;
        // The maximum starts at 0, so an all-zero or all-negative chart gives 0. niceMax turns
        // that into 4 and the averages branch into 1, so no division by zero follows.
        for (float[] values : series) for (float v : values) max = Math.max(max, v);
        if (kind == AVERAGES) {
            drawAverages(canvas, max <= 0 ? 1 : max, textHeight);
        } else {
            drawPlot(canvas, niceMax(max), textHeight);
        }
    }

    /**
     * Rounds the axis top up to 4 times 1, 2, 2.5, 5 or 10 times a power of ten, so the four grid
     * steps get round values. For example, 37 gives step 1 and a top of 40, and 130 gives step 10
     * and a top of 200.
     */
    private static float niceMax(float max) {
        if (max <= 4) return 4;
        float step = (float) Math.pow(10, Math.floor(Math.log10(max / 4)));
        for (float m : new float[]{1, 2, 2.5f, 5, 10}) {
            if (4 * m * step >= max) return 4 * m * step;
        }
        return max;
    }

    /**
     * Whole numbers print without decimals ("3"), and others print with two decimals and a dot
     * whatever the locale ("2.50").
     */
    private static String number(float v) {
        return v == Math.round(v) ? String.valueOf(Math.round(v)) : String.format(Locale.ROOT, "%.2f", v);
    }

    /** Area, line and bar charts: a y axis from 0 to max with four grid lines, labels below. */
    private void drawPlot(Canvas canvas, float max, float textHeight) {
        float left = 36 * dp, top = 28 * dp, right = getWidth() - 12 * dp, bottom = getHeight() - 24 * dp;
        // Few points are spread over the whole width instead of bunching at the left. count is
        // above 0 here, because onDraw returns early on 0.
        float slot = Math.max(slot(), (right - left) / count);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1);
        for (int g = 0; g <= 4; g++) {
            // g = 0 is the baseline and g = 4 the top, so with max 40 the ticks read 0, 10, 20, 30
            // and 40.
            float y = bottom - (bottom - top) * g / 4;
            paint.setColor(0xffe0e0e0);
            canvas.drawLine(left, y, right, y, paint);
            paint.setColor(Color.GRAY);
            String tick = number(max * g / 4);
            canvas.drawText(tick, left - paint.measureText(tick) - 4 * dp, y + textHeight / 3, paint);
        }
        for (int i = 0; i < count; i++) {
            float centre = left + slot * (i + 0.5f);
            canvas.drawText(labels[i], centre - paint.measureText(labels[i]) / 2, bottom + textHeight + 6 * dp, paint);
        }
        for (int s = 0; s < series.size(); s++) {
            float[] values = series.get(s);
            paint.setColor(colors[s]);
            if (kind == BARS) {
                // The bars of one point are centred in its slot: with three series and a 68 dp
                // slot, start is (68 - 42) / 2 = 13 dp.
                float bar = 14 * dp, start = (slot - bar * series.size()) / 2;
                for (int i = 0; i < count; i++) {
                    float x = left + slot * i + start + bar * s;
                    // Height is proportional to value / max, so a value of 10 with max 40 rises a
                    // quarter of the plot height.
                    float y = bottom - (bottom - top) * values[i] / max;
                    paint.setStyle(Paint.Style.FILL);
                    // The 1 px inset on each side leaves a gap between neighbouring bars.
                    canvas.drawRect(x + 1, y, x + bar - 1, bottom, paint);
                    String value = number(values[i]);
                    canvas.drawText(value, x + (bar - paint.measureText(value)) / 2, y - 3 * dp, paint);
                }
                continue;
            }
            Path line = new Path();
            for (int i = 0; i < count; i++) {
                float px = left + slot * (i + 0.5f), py = bottom - (bottom - top) * values[i] / max;
                if (i == 0) line.moveTo(px, py); else line.lineTo(px, py);
            }
            if (kind == AREA) {
                Path area = new Path(line);
                // Closes the area down to the baseline under the last point and then the first.
                area.lineTo(left + slot * (count - 0.5f), bottom);
                area.lineTo(left + slot * 0.5f, bottom);
                area.close();
                paint.setStyle(Paint.Style.FILL);
                // setAlpha after setColor makes the fill translucent. It is reset to 255 so the
                // outline and dots stay opaque.
                paint.setAlpha(70);
                canvas.drawPath(area, paint);
                paint.setAlpha(255);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2 * dp);
            canvas.drawPath(line, paint);
            paint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < count; i++) {
                canvas.drawCircle(left + slot * (i + 0.5f), bottom - (bottom - top) * values[i] / max, 3 * dp, paint);
            }
            // Back to 1 px, so the next series starts from the same stroke width as the grid.
            paint.setStrokeWidth(1);
        }
    }

    /** Averages: for each label a group of horizontal bars, one per series, with its value. */
    private void drawAverages(Canvas canvas, float max, float textHeight) {
        // A 56 dp column on the left holds the label, and 48 dp on the right are kept for the
        // value text.
        float labelWidth = 56 * dp, left = 8 * dp + labelWidth, right = getWidth() - 48 * dp;
        float y = 28 * dp;
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < count; i++) {
            paint.setColor(Color.DKGRAY);
            canvas.drawText(labels[i], 8 * dp, y + textHeight, paint);
            for (int s = 0; s < series.size(); s++) {
                float value = series.get(s)[i];
                // Bar length is value / max of the full track, so the largest value fills it.
                float end = left + (right - left) * value / max;
                paint.setColor(colors[s]);
                // At least 1 px, so a zero value still shows as a sliver.
                canvas.drawRect(left, y, Math.max(end, left + 1), y + 14 * dp, paint);
                paint.setColor(Color.DKGRAY);
                canvas.drawText(number(value), end + 4 * dp, y + textHeight, paint);
                y += 18 * dp;
            }
            // Extra space between label groups. These steps must stay in line with the height
            // onMeasure computes.
            y += 14 * dp;
        }
    }
}
