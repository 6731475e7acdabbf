/*
 * Draws a dark overlay for an app tour, with transparent holes around chosen points and labels and
 * swipe hints on top of it. setCircle stores the hole centres and label texts and requests a
 * redraw. Every onDraw paints the overlay colour, clears a circle at each point with a CLEAR-mode
 * paint, and draws a line from each circle down to its staggered label. It then draws the two
 * swipe hints, with the swipe icon when it loaded, and a black bottom bar with "OK". setCircle
 * must supply points and labels of equal length before the first draw, because onDraw iterates
 * both lists.
 */
package zalvirex.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.List;

public class TourTipLayout extends FrameLayout {
    /**
     * The field is static, so each instance's initialize writes 20 dp into the value that all
     * instances share.
     */
    private static float circleRadius = 100.0f;
    float density; 
    float scaledDensity; 
    private Paint clearPaint;
    private float touchX = -1;
    private float touchY = -1;
    private int overlayColor = Color.parseColor("#D20E0F02");
    
    Bitmap swipeIcon; 
    int iconWidth=32, iconHeight=32;
    
    Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    
    List<Point> circlePoints;
    List<String> circleLabels;
    int labelOffset=0;
   
    public TourTipLayout(Context context) {
        super(context);
        initialize();
    }
    public TourTipLayout(Context context, AttributeSet attrs) {
    	super(context, attrs);
        initialize();
    }
    public TourTipLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }
    
    private void initialize() {
        setWillNotDraw(false);
        // Drawing into a hardware layer lets the CLEAR paint erase the overlay pixels, so the
        // views underneath show through the holes.
        setLayerType(View.LAYER_TYPE_HARDWARE, null); 
        density = getResources().getDisplayMetrics().density;
        scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        circleRadius = density*20;
        clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        
        try{
         // If decoding runs out of memory, swipeIcon stays null and onDraw skips both icons while
         // still drawing the text.
         swipeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.swiperight);	
        }catch(OutOfMemoryError e){	
         swipeIcon = null; 	
        }
        // The 32 x 32 icon size is converted to pixels, for example 96 x 96 at density 3.
        iconWidth*=density;
        iconHeight*=density;
        textPaint.setFilterBitmap(true);
        textPaint.setDither(true);
    }
    
    /**
     * The lists are stored as references and used as-is on every later draw; invalidate schedules
     * that redraw.
     */
    public void setCircle(List<Point> points, List<String> labels,String code){
        circlePoints = points;
        circleLabels = labels;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(overlayColor);
        textPaint.setColor(Color.WHITE);
        textPaint.setStrokeWidth(2);
        
        //labels are staggered from the top on every draw
        labelOffset=0;
        for(int i=0;i<circlePoints.size();i++){
        	canvas.drawCircle(circlePoints.get(i).x, circlePoints.get(i).y, circleRadius, clearPaint);
            textPaint.setStyle(Paint.Style.STROKE);
            //draw line
            canvas.drawLine(circlePoints.get(i).x, circlePoints.get(i).y+circleRadius, circlePoints.get(i).x, circlePoints.get(i).y+circleRadius+50+labelOffset, textPaint);
            textPaint.setStyle(Paint.Style.FILL);
            //draw text
            textPaint.setTextSize(12*scaledDensity);
            float labelWidth = textPaint.measureText(circleLabels.get(i));
            // The label is centred horizontally on the hole, with its baseline 14 sp below the end
            // of the line.
            canvas.drawText(circleLabels.get(i), circlePoints.get(i).x-labelWidth/2, circlePoints.get(i).y+circleRadius+50+labelOffset+14*scaledDensity, textPaint);
            // The offset grows by 34, 68, 102 and so on, so the running totals are 0, 34, 102 and
            // 204 for the first four labels and neighbouring labels do not overlap.
            labelOffset+=(i+1)*34;
        }
       
        //Draw swipe message
        String message ="Swipe right to reveal Navigation Menu";
        textPaint.setTextSize(12*scaledDensity);
        // The text starts just right of the left-edge icon, which is iconWidth wide and placed at
        // x = 8.
        canvas.drawText(message, iconWidth+8, getHeight()/2-50*scaledDensity, textPaint);
	    float msgLength = textPaint.measureText("Swipe right to reveal news sources");
	    //Draw icon
	    if(swipeIcon!=null){
	      RectF iconRect = new RectF(8, 
	    		  getHeight()/2-54*scaledDensity-iconWidth/2,
	    		  8+iconWidth, 
	    		  getHeight()/2-54*scaledDensity-iconWidth/2+iconHeight);
	      canvas.drawBitmap(swipeIcon, null, iconRect, textPaint);
	      
	      //draw icon middle
	      RectF middleIconRect = new RectF((getWidth()-iconWidth)/2, 
	    		  getHeight()/2-iconWidth/2+8,
	    		  (getWidth()-iconWidth)/2+iconWidth, 
	    		  getHeight()/2-iconWidth/2+8+iconHeight);
	      canvas.drawBitmap(swipeIcon, null, middleIconRect, textPaint);
	    }
	    //Draw swipe middle message
        String middleMessage ="Swipe right from middle to reveal news sources";
        float middleMessageWidth = textPaint.measureText(middleMessage);
        canvas.drawText(middleMessage, (getWidth()-middleMessageWidth)/2, getHeight()/2+46*scaledDensity, textPaint);
        
        
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.BLACK);
        // The bottom bar is 150 raw pixels tall regardless of density, with "OK" drawn 60 px in
        // from the right and 60 px up from the bottom.
        canvas.drawRect(0, getHeight()-150, getWidth(), getHeight(), textPaint);
        textPaint.setColor(Color.WHITE);
        
        //Draw OK button
        textPaint.setTextSize(17*scaledDensity);
        float okWidth = textPaint.measureText("OK");
        canvas.drawText("OK", getWidth()-okWidth-60, getHeight()-60, textPaint);
       
    }

	
	
}
