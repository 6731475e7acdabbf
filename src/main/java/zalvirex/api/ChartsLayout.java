package zalvirex.api;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * Horizontal scroll container around one ChartsDraw child; every setter passes its strings
 * straight through to that child.
 */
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

    public void setTitles(String headtext,String headtext2,String yaxistext,String yaxistext2,String xaxistext,String xaxistext2) {
        chartsDraw.setTitles(headtext,headtext2,yaxistext,yaxistext2,xaxistext,xaxistext2);
    }

    public void setValues(String redvalues,String bluevalues,String ticks,String ticksshow,String linewidth,String yaxisnumbers,String numbermarkers) {
        chartsDraw.setValues(redvalues,bluevalues,ticks,ticksshow,linewidth,yaxisnumbers,numbermarkers);
    }

    public void setColors(String colortext,String headcolor,String headcolor2,String grid1,String grid2,String border1,String border2) {
        chartsDraw.setColors(colortext,headcolor,headcolor2,grid1,grid2,border1,border2);
    }

    public void setSeries(String grid,String gridwidth,String markers,String markerssize,String bars,String highlightbars,String circles,String filled) {
        chartsDraw.setSeries(grid,gridwidth,markers,markerssize,bars,highlightbars,circles,filled);
    }

    public void setHighlights(String seriesA,String seriesB,String seriesat,String seriesabottom,String seriesbat,String seriesbbottom,String highlightcolor,String highlightcolor2) {
        chartsDraw.setHighlights(seriesA,seriesB,seriesat,seriesabottom,seriesbat,seriesbbottom,highlightcolor,highlightcolor2);
    }

    public void setBackgrounds(String startBackground,String startBackgroundGradient,String startBackground2,String startBackgroundGradient2,String endBackground,String endBackgroundGradient,String endBackground2,String endBackgroundGradient2) {
        chartsDraw.setBackgrounds(startBackground,startBackgroundGradient,startBackground2,startBackgroundGradient2,endBackground,endBackgroundGradient,endBackground2,endBackgroundGradient2);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }

    /**
     * Takes only "endleft" or "endright". At either end, touches alternate: one goes unconsumed
     * and flips the state, and the next is scrolled normally. Returning false lets an enclosing
     * view handle that touch.
     */
    String scrollState = "endleft";
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Example: child 1200 px wide in a 400 px view gives maxScroll 800, and scroll X 800 is
        // the right end. A negative value means the child fits, so no touch is consumed.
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

    /**
     * Negative when the child is narrower than this view; same formula as maxScroll in
     * onTouchEvent.
     */
    public int getScrollRange() {
        return getChildAt(0).getMeasuredWidth() - getWidth();
    }

    /**
     * Intercepting every event keeps the chart child from ever receiving touches; all gestures go
     * to onTouchEvent above.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }
}
