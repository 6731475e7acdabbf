/*
 * Horizontally scrolling container whose single child is a ChartsDraw canvas, and the public chart
 * setters pass their string arguments straight through to that child. It hides the scrollbar,
 * stretches the child to at least the viewport width, and takes every touch for itself. Its touch
 * handler compares the scroll position with the scroll range and, at either end, alternates
 * between consuming and declining touch events.
 */
package zalvirex.api;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class ChartsLayout extends HorizontalScrollView {
    @SuppressWarnings("FieldCanBeLocal")
    private final ChartsDraw chartsDraw;

    public ChartsLayout(Context context) {
        this(context, null);
    }

    public ChartsLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChartsLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Disable scrollbars

        setHorizontalScrollBarEnabled(false);
        // Fill viewport
        setFillViewport(true);
        // Create our "canvas"...
        chartsDraw = new ChartsDraw(context);
        // ... and add it to layout
        addView(chartsDraw, 250, 200);
    }

    Boolean touchLocked = false;
    Boolean scrollHandled = false;

    public void setAreaChart(String length,String plots1,String labels,String extra,String names,String colors) {
        chartsDraw.setAreaChart(length,plots1,labels,extra,names,colors);
    }

    public void setLineChart(String length,String plots1,String plots2,String labels,String extra,String names,String colors) {
        chartsDraw.setLineChart(length,plots1,plots2,labels,extra,names,colors);
    }

    public void setBarChart(String length,String plots1,String plots2,String labels,String extra,String names,String colors) {
        chartsDraw.setBarChart(length,plots1,plots2,labels,extra,names,colors);
    }

    public void setBarChart(String length,String plots1,String plots2,String plots3,String labels,String extra,String names,String colors) {
        chartsDraw.setBarChart(length,plots1,plots2,plots3,labels,extra,names,colors);
    }

    public void setAveragesChart(String length,String plots1,String plots2,String plots3,String labels,String extra,String names,String colors) {
        chartsDraw.setAveragesChart(length,plots1,plots2,plots3,labels,extra,names,colors);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }

    /**
     * Changes between "endleft" and "endright" only while the view sits at an end of its scroll
     * range; the values are compared with equals.
     */
    String scrollState = "endleft";
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Trace with a range of 100: at scroll 0 in "endleft", the state becomes "endright" and
        // the event scrolls, and the next event at 0 flips the state back and returns false. At
        // 100 the same pair runs the other way, so each end alternates between consumed and
        // declined events. A negative range, meaning the child is narrower than the view, declines
        // every event.
        int maxScroll = (getChildAt(0).getMeasuredWidth() - getWidth());
        if (maxScroll<0) return false;
        if (scrollState.equals("endleft") && getScrollX()>=maxScroll) {
            scrollState = "endright";
            return false;
        }

        if (scrollState.equals("endright") && getScrollX()>=maxScroll) {
            scrollState = "endleft";
        }

        if (scrollState.equals("endright") && getScrollX()==0) {
            scrollState = "endleft";
            return false;
        }

        if (scrollState.equals("endleft") && getScrollX()==0) {
            scrollState = "endright";
        }

        return super.onTouchEvent(ev);
    }

    public int getScrollRange() {
        return getChildAt(0).getMeasuredWidth() - getWidth();
    }

    /**
     * Returning true for every event routes all touches, starting with the first down, to this
     * view's onTouchEvent, so the ChartsDraw child never receives them.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }
}
