/*
 * Custom view that paints a white background, then starCount filled five-pointed stars from left
 * to right, each as tall as the view and 2 pixels apart. When showNumber is set, every star is
 * labelled with the same count in white text. setStar sets the count, colour and label flag and
 * asks for a redraw.
 */
package zalvirex.api;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class WallStars extends View {
    
    int starColor = 0xFFCCCCCC;  
    int starCount;
    
    private float strokeWidth = 1;
    
    private Paint paint;
    
    float density;
    float scaledDensity;
    
    private int starSize = 18;
    private int starInset = 1*2;
    
    boolean showNumber = false;
    
    public WallStars(Context context) {
        super(context);
        init();
    }

    public WallStars(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public WallStars(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    public void setStar(int starCount,int starColor, boolean showNumber){
        this.starColor = starColor;
        this.starCount = starCount;
        this.showNumber = showNumber;
        invalidate();
    }
    
    private void init() {
        setWillNotDraw(false);
        density = getResources().getDisplayMetrics().density;
        scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        strokeWidth = (int)(density*.5);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        starSize = (int)(density*24);starInset = (int)(density*2);
        
        invalidate();
    }
    
    

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.WHITE);
        // This replaces the density-based size from init, so the stars follow the view height. For
        // example, height 30 and starCount 3 put the stars at left 0, 32 and 64, while a count of
        // 0 or less draws only the background.
        starSize =  getHeight();
        int left = 0;
        for(int starCursor=0;starCursor<starCount;starCursor++ ){
            drawStar(left,0,starSize,canvas,starColor);
            left += starSize + 2;
        }
        
    }
    public void drawStar(float l, float t, int size,android.graphics.Canvas canvas,int color) {
        float r = l+size;
        float b = t+size;
        
        float starCenter = Math.min(getWidth(),getHeight())/2;
        float centerHorizontal = getHeight()/2;
        
        paint.setStyle(Paint.Style.FILL);
        Path path = new Path();
        
        // The path joins the five points in pentagram order, with t always 0 from onDraw. With
        // height 30 and density 2 (starInset 4) the points are (15,0), (26,28), (0,10), (30,10)
        // and (4,28). Path's default winding fill also fills the inner pentagon, so the star is
        // solid.
        path.moveTo(l+size/2 , t);  
        // Above 40 pixels of height, the two lower points move 4 pixels up instead of 2, and 2
        // pixels further in.
        if(getHeight()>40){
            path.lineTo(r-starInset-2, t+size-4);
        }
        else{
            path.lineTo(r-starInset, t+size-2);
        }
        path.lineTo(l, size/3);  
        path.lineTo(r, size/3);  
        if(getHeight()>40){
            path.lineTo(l+starInset+2, t+size-4);
        }
        else{
            path.lineTo(l+starInset, t+size-2);
        }
        path.lineTo(l+size/2 , t);  
        path.close();  
        
        paint.setColor(color);
        canvas.drawPath(path, paint);
        
        if(showNumber){
            String number = ""+starCount;
            
            
            paint.setTextSize(scaledDensity*7);
            Rect bounds = new Rect();
            paint.getTextBounds(number, 0, number.length(), bounds);
            float measure = paint.measureText(number);
            int height = bounds.height();
            
            paint.setColor(Color.WHITE);
            // The text is centred horizontally with measureText, and its baseline is set half the
            // text height below the star's middle so the glyphs sit roughly centred.
            canvas.drawText(number, l+size/2-measure/2, t-1+size/2+(height/2.0f), paint);
        }
    }
    
}
