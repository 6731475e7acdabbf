/*
 * Custom view that draws a row of five circles to show a reputation score in half steps from 0 to
 * 5. setReputation stores the score and a size offset, recomputes the radius, the spacing and the
 * first centre from the screen density, and enables drawing. onDraw strokes the five outlines,
 * rewinds the x cursor, then fills whole circles plus, for a .5 score, the left half of the next
 * circle. Every circle position comes from the one cursorX field, which onDraw moves as it draws.
 */
package zalvirex.api;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class WallReputation extends View {
    
    private int inactiveColor = 0xff939393;
    private int activeColor = 0xff007107;
    
    
    /**
     * Each instance has its own radius, set by init and by its setReputation calls.
     */
    private float radius = 3;
    private float strokeWidth = 1;
    
    /**
     * This is the display density read in init; radius, spacing, cursorX and strokeWidth are all
     * multiplied by it.
     */
    float density;
    /**
     * spacing is the distance between circle centres, cursorX is the x of the centre being drawn,
     * and offset is added to the base sizes before scaling.
     */
    float spacing = 3;
    float cursorX = 5;
    float offset = 0;
    
    /**
     * onDraw matches this by exact float equality, so only 0.5, 1, 1.5 and so on up to 5 produce a
     * fill. Any other positive value, such as 2.3 or 6, gets primary-coloured outlines and no
     * fill.
     */
    float reputation = 0;
    
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    RectF bounds = new RectF();
    
    /**
     * This stays 0 until setReputation sets it to 1. While it is 0, onDraw paints nothing at all,
     * not even the white background.
     */
    int hasValue = 0;
    
    public WallReputation(Context context) {
        super(context);
        init();
    }

    public WallReputation(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WallReputation(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setWillNotDraw(false);
        density = getResources().getDisplayMetrics().density;
        // For example, density 2 and offset 0 give radius 4, spacing 12 and a first centre at 6,
        // so the five centres fall at 6, 18, 30, 42 and 54.
        radius = density*(offset+2);
        spacing = density*(offset+6);
        cursorX = density*(offset+3);
        
        // The cast truncates the width, so density 1.5 gives 0, which Android Paint draws as a
        // hairline.
        strokeWidth = (int)(density*.5);
        
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(inactiveColor);
        
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        if(hasValue == 0){
            return;
        }
        canvas.drawColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        if(reputation>0){
            paint.setColor(AppConfig.colorPrimary);
        }else{
            paint.setColor(inactiveColor);
        }
        // The integer division centres each circle vertically, rounding down for an odd height.
        canvas.drawCircle(cursorX,canvas.getHeight()/2,radius, paint);
        cursorX+=spacing;
        canvas.drawCircle(cursorX,canvas.getHeight()/2, radius, paint);
        cursorX+=spacing;
        canvas.drawCircle(cursorX,canvas.getHeight()/2, radius, paint);
        cursorX+=spacing;
        canvas.drawCircle(cursorX,canvas.getHeight()/2, radius, paint);
        cursorX+=spacing;
        canvas.drawCircle(cursorX,canvas.getHeight()/2, radius, paint);
        
        // The outline pass left cursorX four spacings to the right, so it is reset here to start
        // the fills at the first circle.
        cursorX = density*(3+offset);
        if(reputation>0){
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setColor(AppConfig.colorPrimary);
            
            if(reputation == 0.5f){
                bounds.set(cursorX-radius, (canvas.getHeight()/2)-radius, cursorX+radius, (canvas.getHeight()/2)+radius);
                // Android angles run clockwise from 3 o'clock, so starting at 90 and sweeping 180
                // with useCenter true fills the left half-disc.
                canvas.drawArc(bounds, 90, 180, true, paint);
            }
            if(reputation == 1){
                canvas.drawCircle(cursorX,canvas.getHeight()/2,radius, paint);
            }
            if(reputation == 1.5f){
                canvas.drawCircle(cursorX,canvas.getHeight()/2,radius, paint);
                cursorX+=spacing;
                bounds.set(cursorX-radius, (canvas.getHeight()/2)-radius, cursorX+radius, (canvas.getHeight()/2)+radius);
                canvas.drawArc(bounds, 90, 180, true, paint);
            }if(reputation == 2){
                canvas.drawCircle(cursorX,canvas.getHeight()/2,radius, paint);
                cursorX+=spacing;
                canvas.drawCircle(cursorX,canvas.getHeight()/2,radius, paint);
            }if(reputation == 2.5f){
                canvas.drawCircle(cursorX,canvas.getHeight()/2,radius, paint);
                cursorX+=spacing;
                canvas.drawCircle(cursorX,canvas.getHeight()/2,radius, paint);
                cursorX+=spacing;
                bounds.set(cursorX-radius, (canvas.getHeight()/2)-radius, cursorX+radius, (canvas.getHeight()/2)+radius);
                canvas.drawArc(bounds, 90, 180, true, paint);
            }if(reputation == 3){
                canvas.drawCircle(cursorX,canvas.getHeight()/2,radius, paint);
                cursorX+=spacing;
                canvas.drawCircle(cursorX,canvas.getHeight()/2,radius, paint);
                cursorX+=spacing;
                canvas.drawCircle(cursorX,canvas.getHeight()/2,radius, paint);
            }if(reputation == 3.5f){
                canvas.drawCircle(cursorX,canvas.getHeight()/2,radius, paint);
                cursorX+=spacing;
                canvas.drawCircle(cursorX,canvas.getHeight()/2,radius, paint);
                cursorX+=spacing;
                canvas.drawCircle(cursorX,canvas.getHeight()/2,radius, paint);
                cursorX+=spacing;
                bounds.set(cursorX-radius, (canvas.getHeight()/2)-radius, cursorX+radius, (canvas.getHeight()/2)+radius);
                canvas.drawArc(bounds, 90, 180, true, paint);
            }if(reputation == 4){
                canvas.drawCircle(cursorX,canvas.getHeight()/2,radius, paint);
                cursorX+=spacing;
                canvas.drawCircle(cursorX,canvas.getHeight()/2,radius, paint);
                cursorX+=spacing;
                canvas.drawCircle(cursorX,canvas.getHeight()/2,radius, paint);
                cursorX+=spacing;
                canvas.drawCircle(cursorX,canvas.getHeight()/2,radius, paint);
            }if(reputation == 4.5f){
                canvas.drawCircle(cursorX,canvas.getHeight()/2,radius, paint);
                cursorX+=spacing;
                canvas.drawCircle(cursorX,canvas.getHeight()/2,radius, paint);
                cursorX+=spacing;
                canvas.drawCircle(cursorX,canvas.getHeight()/2,radius, paint);
                cursorX+=spacing;
                canvas.drawCircle(cursorX,canvas.getHeight()/2,radius, paint);
                cursorX+=spacing;
                bounds.set(cursorX-radius, (canvas.getHeight()/2)-radius, cursorX+radius, (canvas.getHeight()/2)+radius);
                canvas.drawArc(bounds, 90, 180, true, paint);
            }if(reputation == 5){
                canvas.drawCircle(cursorX,canvas.getHeight()/2,radius, paint);
                cursorX+=spacing;
                canvas.drawCircle(cursorX,canvas.getHeight()/2,radius, paint);
                cursorX+=spacing;
                canvas.drawCircle(cursorX,canvas.getHeight()/2,radius, paint);
                cursorX+=spacing;
                canvas.drawCircle(cursorX,canvas.getHeight()/2,radius, paint);
                cursorX+=spacing;
                canvas.drawCircle(cursorX,canvas.getHeight()/2,radius, paint);
            }
        }
    }
    public void setReputation(float reputation,float offset){
        this.reputation = reputation;
        this.offset = offset;
        
        radius = density*(2+offset);
        // Adding offset twice keeps the gap between circles fixed at 2 × density as they grow. For
        // example, density 2 and offset 1 give radius 6, spacing 16 and a first centre at 8, which
        // leaves a 4-pixel gap, the same as with offset 0.
        spacing = density*(6+offset+offset);
        cursorX = density*(3+offset);
        hasValue = 1;
        // invalidate schedules onDraw, which now draws because hasValue is 1.
        invalidate();
        Log.d("repu","" + reputation);
    }
    
}
