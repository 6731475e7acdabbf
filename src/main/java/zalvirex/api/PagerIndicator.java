package zalvirex.api;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Draws one short bar per page of the attached pager and highlights the current page.
 */
public class PagerIndicator  extends LinearLayout{
    /**
     * The {@link android.support.v4.view.ViewPager} that the indicator is showing.
     */
    private ViewPager viewPager;
    
    private int currentPageColor = 0xff7EB5D6;
    private int lineColor = 0xff7EB5D6;
   
    /**
     * The stroke thickness of the line
     */
    private final int strokeWidth;
 
    public PagerIndicator(Context context) {
        this(context, null);
    }
 
    /**
     * @param context The {@link android.content.Context} to use.
     * @param attrs   The attributes of the XML tag that is inflating the view.
     */
    public PagerIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
 
    /**
     * @param context  The {@link android.content.Context} to use.
     * @param attrs    The attributes of the XML tag that is inflating the view.
     * @param defStyle The default style to apply to this view.
     */
    public PagerIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
 
        setWillNotDraw(false);
        // 10 dp in pixels, for example 20 px at density 2.
        strokeWidth =  (int) (10 * getResources().getDisplayMetrics().density);
    }
 
    /**
     * Draws at once, then redraws through the registered page listener. A null pager just clears
     * the reference, and onDraw then draws nothing.
     */
    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        if (viewPager != null) 
        {
            invalidate();
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            	
                @Override
                public void onPageSelected(int position) {
                    // refresh the indicator
                    invalidate();
                }
                 
                @Override
                public void onPageScrollStateChanged(int position) {
                }
 
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }
            });
            
          
        }
        else invalidate();
    }
    
    public void setCurrentPageColor(int color) {
        currentPageColor = color;
        invalidate();
    }
    
    public void setLineColor(int color) {
    	lineColor = color;
        invalidate();
    }
 
    
 
    @Override
    protected void onDraw(Canvas canvas) {
        final int width = getWidth();
        int xShift = 50, yShift =0;
        
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(lineColor);
        paint.setStrokeWidth(strokeWidth);
        
        if (viewPager != null) {

	        // Bars are 40 px long on a 50 px pitch and centred. Width 300 with 3 pages gives
	        // startX 75 and bars at 75–115, 125–165 and 175–215. The adapter's page count is
	        // used, not the page views currently attached.
	        final int startX = (width - (viewPager.getAdapter().getCount() * 50)) / 2;
	        
	        for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
	        	// The current page uses currentPageColor, and every other page uses lineColor.
	        	if(viewPager.getCurrentItem() ==i)
	        		paint.setColor(currentPageColor);
	        	else
	        		paint.setColor(lineColor);
	        	
	        	int shiftX = i * xShift + startX;
	            int shiftY = yShift;
	            canvas.drawLine(shiftX, shiftY + 4, shiftX + 40, shiftY + 4, paint);

	        }
        
        }
        
    }
    
}
