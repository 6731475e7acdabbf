/*
 * Draws a timeline decoration behind a TextView's text, so list rows can be chained into a
 * vertical timeline. When timelineStyle is 1, onDraw paints a vertical line down the horizontal
 * centre and a connector from the centre to the right edge at mid-height. When mode is also 0, it
 * adds a node: a grey disc shifted slightly down, covered by a white disc, so the grey shows as a
 * shadow under the white. The text is drawn last, on top of the decoration.
 */
package zalvirex.api;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewTimeline extends TextView{
	int spacing =22, itemHeight=18, gapSize=2;
	int circleInset=10;int circleOffsetY = 3;
	
	public int mode=0; //0 draws the node circle
	public int timelineStyle = 1;//1 draws the vertical line with its connector
		

	int primaryColor  = 0xffe1e1e1, lineColor=0xffd2d2d2, accentColor = 0xffcacaca;
	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	float density;
	
	public TextViewTimeline(Context context) {
        this(context, null);
    }
	public TextViewTimeline(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
       
    }
	public TextViewTimeline(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // ViewGroups and some views skip onDraw unless this flag is cleared, so the decoration
        // would never be painted without it.
        setWillNotDraw(false);
        density = getResources().getDisplayMetrics().density;
        // The inset is turned into pixels once, and node radius is (width - inset) / 2; for
        // example density 2 gives an inset of 20, and a 60 px wide view gets a radius of 20.
        circleInset = (int)(circleInset*density);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        
    }
	@Override
	protected void onDraw(Canvas canvas) {
		
		if(timelineStyle==1){
			paint.setColor(lineColor);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2);
			
			//Draw line
			canvas.drawLine(getWidth()/2, 0, getWidth()/2, getHeight(), paint);
			
			
			//Draw connector
			canvas.drawLine(getWidth()/2, getHeight()/2, getWidth(), getHeight()/2, paint);
			 
			if(mode==0){
				paint.setColor(lineColor);
				paint.setStrokeWidth(2);
				paint.setStyle(Paint.Style.FILL);
				// circleOffsetY is not scaled by density, so this grey disc sits 3 raw pixels
				// below the white one drawn next and shows as a thin shadow edge.
				canvas.drawCircle(getWidth()/2, getHeight()/2+circleOffsetY, (getWidth()-circleInset)/2, paint);
				
				paint.setColor(Color.WHITE);
				paint.setStrokeWidth(2);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawCircle(getWidth()/2, getHeight()/2, (getWidth()-circleInset)/2, paint);
			
			}
			
		}
		
		// Calling the superclass last paints the text over the line and node instead of under
		// them.
		super.onDraw(canvas);
		
	}	
	

}
