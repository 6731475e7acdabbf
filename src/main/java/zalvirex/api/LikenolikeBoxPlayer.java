/*
 * Shows like and no-like counts for one player with two vote buttons, and posts a vote to the
 * server when either button is tapped. The like button sends vote "1" and the no-like button sends
 * "2", each through a new VoteTask that carries the pid stored by setPid, so setPid must be called
 * before a tap. VoteTask writes the server reply into the shared response field on the background
 * thread and reads it back on the UI thread to refresh the counts and tints. setLikes, setNoLikes
 * and setMyLike fill the same views directly.
 */
package zalvirex.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

public class LikenolikeBoxPlayer extends LinearLayout  {
	Context context;
	String pid;
	/**
	 * Raw reply from the last postVote, or "post_error" after a network failure; VoteTask writes
	 * it in the background and showResult reads it.
	 */
	private String response;
	TextView likesView, noLikesView;
	ImageButton likeButton, noLikeButton;
	LikeListener likeListener;
	NoLikeListener noLikeListener;
	
    public LikenolikeBoxPlayer(Context context) {
        this(context, null);
    }
 
    public LikenolikeBoxPlayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
 
	public LikenolikeBoxPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
			super(context, attrs, defStyleAttr);
			this.context = context;
	
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.likenolikebox, this, true);
			likesView = findViewById(R.id.likeviews);
			noLikesView = findViewById(R.id.nolikeviews);
			likeButton = findViewById(R.id.ilikebutton);
			likeButton.setFocusable(false);
			if (likeButton !=  null) {
				// Each tap starts a new task that posts the current pid with vote "1"; pid is
				// whatever setPid last stored.
				likeButton.setOnClickListener(new LinearLayout.OnClickListener() {
					@Override
					public void onClick(View v) {
						new VoteTask(LikenolikeBoxPlayer.this.context).execute( new String[] {
							   pid, "1"	
						});
						
					}
				});
			}
			noLikeButton = findViewById(R.id.inolikebutton);
			noLikeButton.setFocusable(false);
			if (noLikeButton !=  null) {
				noLikeButton.setOnClickListener(new LinearLayout.OnClickListener() {
					@Override
					public void onClick(View v) {
						new VoteTask(LikenolikeBoxPlayer.this.context).execute( new String[] {
							   pid, "2"	
						});
					}
				});
			}
	}
	
	public void setPid(String playerId) {
		pid = playerId;
	}
	public void setLikes(String likes) {
		likesView.setText(likes);
	}
	public void setNoLikes(String noLikes) {
		noLikesView.setText(noLikes);
	}
	// "0" = no vote, "1" = liked, "2" = not liked
	public void setMyLike(String myLike) {
		// Values other than "0", "1" and "2" match none of the branches and leave both tints
		// unchanged.
		if (myLike.equals("0")) {
			noLikeButton.setColorFilter(AppConfig.colorLight);
			likeButton.setColorFilter(AppConfig.colorLight);
		}
		if (myLike.equals("1")) {
			likeButton.setColorFilter(AppConfig.colorSecondary);
			noLikeButton.setColorFilter(AppConfig.colorLight);
		}
		if (myLike.equals("2")) {
			noLikeButton.setColorFilter(AppConfig.colorSecondary);
			likeButton.setColorFilter(AppConfig.colorLight);
		}
		
	}

	public void setCustomButtonLikeListener(LikeListener listener) {
		this.likeListener = listener;
	}
	
	public void setCustomButtonNoLikeListener(NoLikeListener listener) {
		this.noLikeListener = listener;
	}
	
	public interface LikeListener {
	}
	public interface NoLikeListener {
	}

	/**
	 * Runs one vote request: onPreExecute shows a non-cancelable "Processing..." dialog,
	 * doInBackground posts the vote, then onPostExecute or, after a network error, onCancelled
	 * dismisses the dialog.
	 */
	private class VoteTask extends AsyncTask<String, Integer, String> {
		ProgressDialog progressDialog;
		private Context context;
	
		
		 public VoteTask(Context context) {
		        this.context = context;
		        progressDialog = new ProgressDialog(context);
	    }
		
		@Override
		protected String doInBackground(String... params) {
			return doRequest(params);
		}
		
		protected String doRequest(String... params) {
			postVote(params[0], params[1]);
			// The task result is always null; the reply travels through the outer response field
			// instead.
			return null;
		}
			   
		@Override
	    protected void onPreExecute() {
	        progressDialog.setMessage("Processing...");
	        progressDialog.setCancelable(false);
	        progressDialog.show();
	        super.onPreExecute();
	    }
		   
		@Override
	    protected void onProgressUpdate(Integer... values) {
		   updateProgress(values);
	    }
		
		
		@Override
	    protected void onPostExecute(String result) {
		    showResult(result);
	    }
		
		protected void updateProgress(Integer... values) {
		
		}
		
		protected void showResult(String result) {
	       if (progressDialog != null && progressDialog.isShowing()) {
	            progressDialog.dismiss();
	        }
	      	// Splits the reply on the literal pipe character. A success reply such as
	      	// "post_ok|x|12|3|1" sets the like count to "12" and the no-like count to "3", and
	      	// tints the like button with colorSecondary; the second field is not read. Any other
	      	// first field shows the whole reply as a message.
	      	String parts [] = response.split("[|]");
	       	if (! parts[0].equals("post_ok")) {
	       		AppUtils.showMessage(response, context);
	       	} else {
	       		likesView.setText(parts[2]);
	       		noLikesView.setText(parts[3]);
	       		// Same tint rule as setMyLike, applied to the vote state the server returns in the
	       		// fifth field.
	       		if (parts[4].equals("0")) {
					noLikeButton.setColorFilter(AppConfig.colorLight);
					likeButton.setColorFilter(AppConfig.colorLight);
				}
				if (parts[4].equals("1")) {
					likeButton.setColorFilter(AppConfig.colorSecondary);
					noLikeButton.setColorFilter(AppConfig.colorLight);
				}
				if (parts[4].equals("2")) {
					noLikeButton.setColorFilter(AppConfig.colorSecondary);
					likeButton.setColorFilter(AppConfig.colorLight);
				}
	       	}	
	   }
		
		@Override
	    protected void onCancelled() {
	        if (progressDialog != null && progressDialog.isShowing()) {
	            progressDialog.dismiss();
	        }
	        AppUtils.showMessage("Network error, please try again.", context);
	    }
		
		public void postVote(String pid, String vote) {
	    	URL url;
	        HttpURLConnection urlConnection = null;
	        OutputStream out;
	        try {
	        	// Form body fields are pid, uid from AppConfig.userId, likenolike holding the
	        	// vote, key, os fixed to "android" and deviceid; getEncodedQuery yields them
	        	// URL-encoded and joined with "&".
	        	Uri.Builder builder = new Uri.Builder()
	        		.appendQueryParameter("pid", pid)
	        		.appendQueryParameter("uid", AppConfig.userId)
	        		.appendQueryParameter("likenolike", vote)
	        		.appendQueryParameter("key", AppConfig.apiKey)
	        		.appendQueryParameter("os", "android")
	        		.appendQueryParameter("deviceid", AppConfig.deviceId );
	        	String content = builder.build().getEncodedQuery();
	
	        	url = new URL(AppConfig.playerStatsLikesUrl);
	        	urlConnection = (HttpURLConnection) url.openConnection();
	        	urlConnection.setConnectTimeout(14000);
	        	urlConnection.setReadTimeout(10000);
	        	urlConnection.setDoOutput(true);
	        	urlConnection.setRequestMethod("POST");
	        	urlConnection.setRequestProperty ("Team-Selector", AppConfig.teamCode);
	        	// The fixed length must equal the bytes written below; both use content.getBytes()
	        	// with the same default charset, so changing one without the other breaks the
	        	// request.
	        	urlConnection.setFixedLengthStreamingMode(content.getBytes().length);
	        	urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	        	out = new BufferedOutputStream(urlConnection.getOutputStream());
	        	out.write(content.getBytes());
	        	out.flush();
	        	out.close();
	        		
	        	InputStream in = new BufferedInputStream(urlConnection.getInputStream());
	        	response =  StreamUtils.readStream(in);
	            
	        } catch (MalformedURLException e) {
	        	response = "post_error";
	        	// Every failure path sets "post_error" and cancels the task; the finally block
	        	// disconnects in all cases.
	        	this.cancel(true);
	        } catch (SocketTimeoutException e) {
	        	response = "post_error";
	        	this.cancel(true);
	        } catch (IOException e) {
	        	response = "post_error";
	        	this.cancel(true);
	        } finally {
	        	if (urlConnection != null) {
	        		urlConnection.disconnect();
	        	}
	        }
	    }
	}
}
