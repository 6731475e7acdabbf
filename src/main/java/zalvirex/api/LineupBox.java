/*
 * Builds one lineup row for a player: name, info line, an optional rounded photo, and either a
 * 1-to-10 rating picker or the player's stored average as a progress bar, chosen by the voted
 * argument. Tapping a picker button restyles all ten so only that one is filled, records the value
 * and reports it with the entry's playerId to the ValueSelectedListener, if one is set. Touches
 * also start a circular ripple that grows from the touch point: onTouchEvent starts it,
 * animateSweep drives the radius through the sweepAngle property, and onDraw paints it only while
 * pressed and showingAverage are both true.
 */
package zalvirex.api;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;

public class LineupBox extends LinearLayout {
	
	TextView playerName, playerInfo, avgView;
	ImageView faceView;
	HorizontalScrollView scrollView;
	ProgressBar progressBar;
	Button valueButton1, valueButton2, valueButton3, valueButton4, valueButton5, valueButton6, valueButton7;
	Button valueButton8, valueButton9, valueButton10;
	/**
	 * Stays -1 until a picker button is tapped, then holds 1 to 10.
	 */
	int selectedValue = -1;
	ValueSelectedListener listener;
	LinearLayout progressLayout;
	boolean showingAverage = false;
	/**
	 * Replaced in the constructor by the subtabfade6 color resource; resetButtons uses it for
	 * unselected button text.
	 */
	int defaultTextColor = 0xFFafafaf;
	/**
	 * 0 until the first pick, then 1 for good; passed to the listener as hasValue.
	 */
	int hasSelection = 0;
    

    public LineupBox(Context context, LineupEntry lineupEntry, String gameShowFace, String voted) {
   	  this(context, null, lineupEntry, gameShowFace, voted);
    }
 
 
    /**
     * voted and gameShowFace are compared with equals, so both must be non-null; lineupEntry is
     * final because the click handlers read its playerId later.
     */
    public LineupBox(Context context, AttributeSet attrs, final LineupEntry lineupEntry, String gameShowFace, String voted) {
			super(context, attrs);
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.lineupbox, this, true);
			// A LinearLayout skips onDraw unless this is cleared, so without it the ripple would
			// never appear.
			setWillNotDraw(false);
			defaultTextColor = ContextCompat.getColor(context, R.color.subtabfade6);
			
	    	playerName = findViewById(R.id.lineup_player);
	    	playerInfo = findViewById(R.id.lineup_playerinfo);
	    	avgView = findViewById(R.id.lineup_avg);
	    	faceView = findViewById(R.id.lineup_playerface);
	    	scrollView = findViewById(R.id.lineup_horview);
	    	progressBar = findViewById(R.id.lineup_progress);
	    	progressLayout = findViewById(R.id.lineup_progresslayout);
	    	
	    	// "0" shows the 1..10 picker. Any other value shows the stored average as a bar and
	    	// sets showingAverage, the only state in which the ripple is drawn.
	    	if (voted.equals("0")) {
	    		showingAverage = false;
	    		scrollView.setVisibility(View.VISIBLE);
	    		progressBar.setVisibility(View.GONE);
	    		progressLayout.setVisibility(View.GONE);
	    	} else {
	    		showingAverage = true;
	    		scrollView.setVisibility(View.GONE);
	    		progressBar.setVisibility(View.VISIBLE);
	    		progressLayout.setVisibility(View.VISIBLE);
	    		progressBar.setBackgroundColor(Color.TRANSPARENT);
	    		progressBar.setBackgroundResource(R.drawable.panelborder);
	    		avgView.setText(lineupEntry.average);
	    		// The average is truncated before scaling: "7.8" parses to 7.8, casts to 7 and
	    		// becomes 70 out of a max of 100, so the bar moves in steps of 10. Text that is
	    		// not a number makes parseDouble throw.
	    		int prog = (int) Double.parseDouble(lineupEntry.average);
	    		prog = prog * 10;
	    		progressBar.setMax(100);
	    		progressBar.setProgress(prog);
	    	}
	    	playerName.setText(lineupEntry.name);
	    	playerInfo.setText(lineupEntry.info);
	    	// The photo is shown only when the game's and the player's showFace are both "1". An
	    	// empty photo name skips loading and leaves faceView as inflated.
	    	if (gameShowFace.equals("1") && lineupEntry.showFace.equals("1")) {
	    		faceView.setVisibility(View.VISIBLE);
		    	if (!lineupEntry.photo.equals("")) {
		    		// Built as baseUrl + "/players/" + teamCode + "/" + photo.
		    		String playerImgUrl = AppConfig.baseUrl + "/players/" + AppConfig.teamCode + "/" + lineupEntry.photo;
		    		// Glide loads the image into faceView through RoundedCornersTransform and
		    		// shows the nophoto drawable until the download arrives.
		    		Glide.with(context)
	     	    	.load(playerImgUrl)
	     	    	.transform(new com.bumptech.glide.load.resource.bitmap.BitmapTransformation[]{
	     	    			new RoundedCornersTransform(context, 36, 0)
	     	    	})
	     	    	.placeholder(R.drawable.nophoto)
	     	    	.into(faceView);
		    	}
	    	} else {
	    		 faceView.setVisibility(View.GONE);
	    	}
	    	valueButton1 = findViewById(R.id.val1);
	    	valueButton2 = findViewById(R.id.val2);
	    	valueButton3 = findViewById(R.id.val3);
	    	valueButton4 = findViewById(R.id.val4);
	    	valueButton5 = findViewById(R.id.val5);
	    	valueButton6 = findViewById(R.id.val6);
	    	valueButton7 = findViewById(R.id.val7);
	    	valueButton8 = findViewById(R.id.val8);
	    	valueButton9 = findViewById(R.id.val9);
	    	valueButton10 = findViewById(R.id.val10);
	    	// The ten handlers differ only in the button and value; each resets every button,
	    	// fills the tapped one with white text, then reports the value. The listener is read
	    	// at click time, so one set after construction still receives later picks.
	    	if (valueButton1 != null) {
	    		valueButton1.setOnClickListener(new LinearLayout.OnClickListener() {
					@Override
					public void onClick(View v) {
						resetButtons();
						v.setBackgroundResource(R.drawable.button_bg_round_fill);
						valueButton1.setTextColor(Color.WHITE);
						selectedValue = 1;
						hasSelection = 1;
						if (listener != null) {
			         		listener.onValueSelected(hasSelection, lineupEntry.playerId, selectedValue);
						}
					}
	    		});
	    	}
	    	if (valueButton2 !=  null) {
	    		valueButton2.setOnClickListener(new LinearLayout.OnClickListener() {
					@Override
					public void onClick(View v) {
						resetButtons();
						v.setBackgroundResource(R.drawable.button_bg_round_fill);
						valueButton2.setTextColor(Color.WHITE);
						selectedValue = 2;
						hasSelection = 1;
						if (listener != null) {
			         		listener.onValueSelected(hasSelection, lineupEntry.playerId, selectedValue);
						}
					}
				});
	    	}
	    	if (valueButton3 !=  null) {
	    		valueButton3.setOnClickListener(new LinearLayout.OnClickListener() {
					@Override
					public void onClick(View v) {
						resetButtons();
						v.setBackgroundResource(R.drawable.button_bg_round_fill);
						valueButton3.setTextColor(Color.WHITE);
						selectedValue = 3;
						hasSelection = 1;
						if (listener != null) {
			         		listener.onValueSelected(hasSelection, lineupEntry.playerId, selectedValue);
						}
					}
				});
	    	}
	    	if (valueButton4 !=  null) {
	    		valueButton4.setOnClickListener(new LinearLayout.OnClickListener() {
					@Override
					public void onClick(View v) {
						resetButtons();
						v.setBackgroundResource(R.drawable.button_bg_round_fill);
						valueButton4.setTextColor(Color.WHITE);
						selectedValue = 4;
						hasSelection = 1;
						if (listener != null) {
			         		listener.onValueSelected(hasSelection, lineupEntry.playerId, selectedValue);
						}
					}
				});
	    	}
	    	if (valueButton5 !=  null) {
	    		valueButton5.setOnClickListener(new LinearLayout.OnClickListener() {
					@Override
					public void onClick(View v) {
						resetButtons();
						v.setBackgroundResource(R.drawable.button_bg_round_fill);
						valueButton5.setTextColor(Color.WHITE);
						selectedValue = 5;
						hasSelection = 1;
						if (listener != null) {
			         		listener.onValueSelected(hasSelection, lineupEntry.playerId, selectedValue);
						}
					}
				});
	    	}
	    	if (valueButton6 !=  null) {
	    		valueButton6.setOnClickListener(new LinearLayout.OnClickListener() {
					@Override
					public void onClick(View v) {
						resetButtons();
						v.setBackgroundResource(R.drawable.button_bg_round_fill);
						valueButton6.setTextColor(Color.WHITE);
						selectedValue = 6;
						hasSelection = 1;
						if (listener != null) {
			         		listener.onValueSelected(hasSelection, lineupEntry.playerId, selectedValue);
						}
					}
				});
	    	}
	    	if (valueButton7 !=  null) {
	    		valueButton7.setOnClickListener(new LinearLayout.OnClickListener() {
					@Override
					public void onClick(View v) {
						resetButtons();
						v.setBackgroundResource(R.drawable.button_bg_round_fill);
						valueButton7.setTextColor(Color.WHITE);
						selectedValue = 7;
						hasSelection = 1;
						if (listener != null) {
			         		listener.onValueSelected(hasSelection, lineupEntry.playerId, selectedValue);
						}
					}
				});
	    	}
	    	if (valueButton8 !=  null) {
	    		valueButton8.setOnClickListener(new LinearLayout.OnClickListener() {
					@Override
					public void onClick(View v) {
						resetButtons();
						v.setBackgroundResource(R.drawable.button_bg_round_fill);
						valueButton8.setTextColor(Color.WHITE);
						selectedValue = 8;
						hasSelection = 1;
						if (listener != null) {
			         		listener.onValueSelected(hasSelection, lineupEntry.playerId, selectedValue);
						}
					}
				});
	    	}
	    	if (valueButton9 !=  null) {
	    		valueButton9.setOnClickListener(new LinearLayout.OnClickListener() {
					@Override
					public void onClick(View v) {
						resetButtons();
						v.setBackgroundResource(R.drawable.button_bg_round_fill);
						valueButton9.setTextColor(Color.WHITE);
						selectedValue = 9;
						hasSelection = 1;
						if (listener != null) {
			         		listener.onValueSelected(hasSelection, lineupEntry.playerId, selectedValue);
						}
					}
				});
	    	}
	    	if (valueButton10 !=  null) {
	    		valueButton10.setOnClickListener(new LinearLayout.OnClickListener() {
					@Override
					public void onClick(View v) {
						resetButtons();
						v.setBackgroundResource(R.drawable.button_bg_round_fill);
						valueButton10.setTextColor(Color.WHITE);
						selectedValue = 10;
						hasSelection = 1;
						if (listener != null) {
			         		listener.onValueSelected(hasSelection, lineupEntry.playerId, selectedValue);
						}
					}
				});
	    	}
   }	
    
    /**
     * Restores the stroke background and default text color on all ten buttons, so after a click
     * only the tapped button stays filled. There are no null checks here, so each val id must be
     * present in the layout.
     */
    void resetButtons() {
    	valueButton1.setBackgroundResource(R.drawable.button_bg_round_stroke);
    	valueButton2.setBackgroundResource(R.drawable.button_bg_round_stroke);
    	valueButton3.setBackgroundResource(R.drawable.button_bg_round_stroke);
    	valueButton4.setBackgroundResource(R.drawable.button_bg_round_stroke);
    	valueButton5.setBackgroundResource(R.drawable.button_bg_round_stroke);
    	valueButton6.setBackgroundResource(R.drawable.button_bg_round_stroke);
    	valueButton7.setBackgroundResource(R.drawable.button_bg_round_stroke);
    	valueButton8.setBackgroundResource(R.drawable.button_bg_round_stroke);
    	valueButton9.setBackgroundResource(R.drawable.button_bg_round_stroke);
    	valueButton10.setBackgroundResource(R.drawable.button_bg_round_stroke);
    	valueButton1.setTextColor(defaultTextColor);
    	valueButton2.setTextColor(defaultTextColor);
    	valueButton3.setTextColor(defaultTextColor);
    	valueButton4.setTextColor(defaultTextColor);
    	valueButton5.setTextColor(defaultTextColor);
    	valueButton6.setTextColor(defaultTextColor);
    	valueButton7.setTextColor(defaultTextColor);
    	valueButton8.setTextColor(defaultTextColor);
    	valueButton9.setTextColor(defaultTextColor);
    	valueButton10.setTextColor(defaultTextColor);
    }
    
    /**
     * Replaces any earlier listener; passing null stops notifications because every handler checks
     * for null.
     */
    public void setCustomEventListener(ValueSelectedListener eventListener) {
		this.listener = eventListener;
	}
    	
    public interface ValueSelectedListener {
    	/**
    	 * playerId receives the entry's playerId.
    	 */
    	public void onValueSelected(int hasValue, String playerId, int selectedValue);
    }
    
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Fill opacity factor for the ripple; withAlpha multiplies the alpha of colorPrimary by it.
     */
    float rippleAlpha = 0.1f;
    /**
     * Current ripple radius in pixels, drawn by onDraw; the public getter and setter let
     * ObjectAnimator drive it.
     */
    public float sweepAngle = 0.0f;
    boolean pressed;
    float touchX;
	float touchY;
	float startOffset = 0.0f;
	
	
	 @Override
	      protected void onDraw(Canvas canvas) {
	       // The circle is drawn before super.onDraw; a ViewGroup draws its children later in
	       // dispatchDraw, so the ripple sits over the background and under the row's content.
	       if(pressed && showingAverage) {
	          paint.setColor(withAlpha(AppConfig.colorPrimary, rippleAlpha));
	          paint.setStyle(Paint.Style.FILL);
	          canvas.drawCircle(touchX, touchY, sweepAngle, paint);
	       }
	       super.onDraw(canvas);
	      }
	 
	 /**
	  * ObjectAnimator finds getSweepAngle and setSweepAngle by reflection from the "sweepAngle"
	  * property name, so renaming either breaks the animation.
	  */
	 public float getSweepAngle() {
	       return sweepAngle;
	 }
	  
	 public void setSweepAngle(float sweepAngle) {
	        this.sweepAngle = sweepAngle;
	 }
	  
	 // Animates the ripple radius through the "sweepAngle" property
	 public void animateSweep(float start, float end, long speed) {
	        // Below API 11 only these two lines run, so the radius stays at start and no animation
	        // follows.
	        this.sweepAngle = start;
	        invalidate();
	     if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	         ObjectAnimator animator = ObjectAnimator.ofFloat(LineupBox.this, "sweepAngle", start, end);
	         animator.setDuration(speed);
	         animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
	        	 @Override
	             public void onAnimationUpdate(ValueAnimator animation) {
	        		   // Each frame redraws with the new radius; the animator only sets
	        		   // sweepAngle, and nothing else triggers a redraw.
	        		   invalidate();
	             }
	         });
	         animator.addListener(new AnimatorListenerAdapter() {
	             @Override
	              public void onAnimationEnd(Animator animation) {
	        	      // Clearing pressed hides the ripple at the next draw once it reaches full
	        	      // size.
	        	      pressed = false;
	        	      invalidate();
	              }
	          });
	          animator.start();
	      }
	 }
	  
	  @Override
	  public boolean onTouchEvent(MotionEvent event) {
	        if(event.getAction() == MotionEvent.ACTION_DOWN) {
	             touchX = event.getX();
	             touchY = event.getY();
	             pressed = true;
	             startOffset = 0.0f;
	            // The radius grows from 0 to half the width in 200 ms; the width uses integer
	            // division, so 721 px gives 360. Returning super's result keeps normal click
	            // handling.
	            animateSweep(0.0f, getWidth()/2, 200);
	        }
	        return super.onTouchEvent(event);
	      }
	  
	  /**
	   * Keeps the RGB channels and scales only alpha, with rounding: an opaque color with 0.1 gets
	   * alpha round(255 * 0.1) = 26.
	   */
	  public int withAlpha(int color, float alpha) {
		  return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
	  }
}
