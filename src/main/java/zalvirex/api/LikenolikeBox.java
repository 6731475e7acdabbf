/*
 * Inflates the row layout into itself and wires both buttons to vote(). vote() checks connectivity
 * and then starts a VoteTask with postId and the vote code. VoteTask shows a blocking
 * ProgressDialog and POSTs the vote form. On success it applies the counts and the user's vote
 * through setLikes, setNoLikes and setMyLike; otherwise it shows the server's message. An
 * IOException cancels the task, so onCancelled shows a network error instead. The public setters
 * also let the caller fill in the starting counts and vote.
 */
package zalvirex.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.Gravity;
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
import java.net.URL;

/**
 * The like/dislike row of a wall post or reply: the two buttons with their counts. A tap posts the
 * vote for postId to wallLikesUrl; the server's answer "post_ok|id|likes|dislikes|myvote" updates
 * the counts and tints the user's choice, any other answer is shown as it is.
 */
public class LikenolikeBox extends LinearLayout {
	Context context;
	String postId;
	private String response;
	TextView likesView, noLikesView;
	ImageButton likeButton, noLikeButton;

	/**
	 * offset is the row's left indent in pixels (4 for a post, 34 for a reply); flag is 1 for the
	 * parent post on the reply screen, 0 elsewhere.
	 */
	public LikenolikeBox(Context context, float offset, String postId, int flag) {
		super(context);
		this.context = context;
		this.postId = postId;
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		// The indent becomes left padding, truncated to whole pixels.
		setPadding((int) offset, 0, 0, 0);
		LayoutInflater.from(context).inflate(R.layout.likenolikeboxwall, this, true);
		likesView = findViewById(R.id.likeviews);
		noLikesView = findViewById(R.id.nolikeviews);
		likeButton = findViewById(R.id.ilikebutton);
		noLikeButton = findViewById(R.id.inolikebutton);
		likeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				vote("1");
			}
		});
		noLikeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				vote("2");
			}
		});
		// Both buttons start untinted until the caller or a vote reply sets the real state.
		setMyLike("0");
	}

	void vote(String likenolike) {
		// When offline, neither the dialog nor the request starts; only the message is shown.
		if (AppUtils.isOnline(context)) {
			new VoteTask(context).execute(postId, likenolike);
		} else {
			AppUtils.showMessage("Please go online to like or dislike", context);
		}
	}

	public void setLikes(String count) {
		likesView.setText(count);
	}

	public void setNoLikes(String count) {
		noLikesView.setText(count);
	}

	// "0" = no vote, "1" = liked, "2" = disliked
	public void setMyLike(String myLike) {
		likeButton.setColorFilter(myLike.equals("1") ? AppConfig.colorSecondary : AppConfig.colorLight);
		noLikeButton.setColorFilter(myLike.equals("2") ? AppConfig.colorSecondary : AppConfig.colorLight);
	}

	private class VoteTask extends AsyncTask<String, Void, String> {
		ProgressDialog progressDialog;
		private Context context;

		VoteTask(Context context) {
			this.context = context;
			progressDialog = new ProgressDialog(context);
		}

		@Override
		protected void onPreExecute() {
			progressDialog.setMessage("Processing...");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			HttpURLConnection urlConnection = null;
			try {
				// The form body carries pid, uid, likenolike, key, os and deviceid. params[0] is
				// the post id and params[1] the vote code, matching the execute call in vote().
				String content = new Uri.Builder()
						.appendQueryParameter("pid", params[0])
						.appendQueryParameter("uid", AppConfig.userId)
						.appendQueryParameter("likenolike", params[1])
						.appendQueryParameter("key", AppConfig.apiKey)
						.appendQueryParameter("os", "android")
						.appendQueryParameter("deviceid", AppConfig.deviceId)
						.build().getEncodedQuery();
				urlConnection = (HttpURLConnection) new URL(AppConfig.wallLikesUrl).openConnection();
				// The connection may take up to 14 s and each read up to 10 s. A timeout is an
				// IOException, so it ends in cancel(true).
				urlConnection.setConnectTimeout(14000);
				urlConnection.setReadTimeout(10000);
				urlConnection.setDoOutput(true);
				urlConnection.setRequestMethod("POST");
				urlConnection.setRequestProperty("Team-Selector", AppConfig.teamCode);
				// Fixed-length streaming needs the declared length to equal the bytes written.
				// Both use content.getBytes(), and the encoded query is ASCII, so the length is
				// its character count.
				urlConnection.setFixedLengthStreamingMode(content.getBytes().length);
				urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
				out.write(content.getBytes());
				out.close();
				InputStream in = new BufferedInputStream(urlConnection.getInputStream());
				response = StreamUtils.readStream(in);
			} catch (IOException e) {
				// A cancelled AsyncTask calls onCancelled instead of onPostExecute.
				cancel(true);
			} finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// For example, "post_ok|55|12|3|1" sets 12 likes and 3 dislikes and tints the like
			// button; parts[1], the id, is not used. "error|Please log in" shows "Please log in",
			// and a reply without a pipe is shown whole.
			String[] parts = response.split("[|]");
			if (parts[0].equals("post_ok") && parts.length > 4) {
				setLikes(parts[2]);
				setNoLikes(parts[3]);
				setMyLike(parts[4]);
			} else {
				AppUtils.showMessage(parts.length > 1 ? parts[1] : response, context);
			}
		}

		@Override
		protected void onCancelled() {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			AppUtils.showMessage("Network error, please try again.", context);
		}
	}
}
