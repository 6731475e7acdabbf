/*
 * Lets the user write a wall post with text, an optional photo, hashtags and user mentions, and
 * sends it to AppConfig.wallNewPostUrl. onCreate wires the buttons. Photos come from the camera or
 * the gallery after permission checks, return through onActivityResult, are prepared by
 * PhotoTasks, and are then shown as a preview with delete and crop buttons. photoPath is the
 * shared state: empty means no attachment, and submitPost uses it to choose FormPostTask
 * (url-encoded form) or MultipartPostTask (multipart with the file). Both tasks leave the reply in
 * serverReply, and only post_ok closes the activity with RESULT_OK.
 */
package zalvirex.api;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;


import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs on the UI thread except for the two tasks' doInBackground methods. Fields those methods
 * read or write (postBody, mentions, photoPath, serverReply) are set before a task starts or read
 * back in onPostExecute.
 */
public class FragmentWall_Newpost extends AppCompatActivity {

    /**
     * Set to this in onCreate so that dialogs, messages and task callbacks inside anonymous
     * listeners and inner classes can reach the activity, where this would mean the listener.
     */
    private Context context;
    private View postForm;
    private View postStatus;
    TextView nicknameView;
    TextView usernameView;
    EditText textBox;
    /**
     * Snapshot of the text box taken in submitPost before a task starts. The background tasks read
     * this string instead of touching textBox off the UI thread.
     */
    private String postBody = "";
    /**
     * Comma-separated mentionData of the MentionSpans still in the text. It is rebuilt on each
     * submitPost and cleared after a post_ok reply.
     */
    private String mentions = "";

    /**
     * Non-null while a form post is running. submitPost returns early while it is set, and
     * onPostExecute and onCancelled set it back to null so a new attempt can start.
     */
    private FormPostTask formPostTask = null;
    private TextView postStatusMessage;
    ImageButton closeButton;
    SharedPreferences prefs;
    InputMethodManager inputMethodManager;
    Button postButton;
    FrameLayout photoContainer;

    /**
     * galleryRequestCode and cameraRequestCode are final with constant initializers, which lets
     * onRequestPermissionsResult use them as switch case labels. They tag permission requests
     * only, not activity results.
     */
    private final int galleryRequestCode = 125;
    private final int cameraRequestCode = 124;
    /**
     * Request code of the gallery pick intent, matched in onActivityResult together with RESULT_OK
     * and non-null data.
     */
    private static int pickRequestCode = 2858;
    ImageButton addPhotoButton;
    /**
     * Path of the file to upload. The empty string means no photo, and that choice drives the
     * upload task, the post button's dim state and whether confirmDiscard asks first.
     */
    String photoPath = "";
    // The attached photo's path, kept while photoPath names a camera picture or gallery copy not
    // yet written, and put back when none comes.
    String previousPhotoPath = "";
    /**
     * Non-null while a photo upload is running, with the same guard and reset rules as
     * formPostTask.
     */
    private MultipartPostTask multipartPostTask = null;
    /**
     * Written by the tasks' doInBackground and read in onPostExecute. The multipart task keeps
     * only the last response line here.
     */
    String serverReply = "";
    ImageButton wallBotButton = null;
    ImageButton atUserButton = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_wall_newpost);

        //setup size of window
        try{
            // Widens the window to 96 percent of the screen width, truncated to int. For example,
            // a 1080 px wide screen gives 1036 px. Any exception leaves the default window size.
            this.getWindow().setLayout((int)(this.getResources().getDisplayMetrics().widthPixels*0.96), WindowManager.LayoutParams.WRAP_CONTENT);
        }catch (Exception ignore){

        }

        // A touch outside the window does not close it, so a draft can only be dropped through
        // confirmDiscard.
        setFinishOnTouchOutside(false);


        // Keep a Local Context
        context = this;
        // Holds the photo_terms_300 flag that the add-photo button reads.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        inputMethodManager = (InputMethodManager)this.getSystemService(INPUT_METHOD_SERVICE);
        AppConfig.pollsEnabled = true;

        nicknameView = findViewById(R.id.mynickname);
        usernameView = findViewById(R.id.wuser);
        textBox = findViewById(R.id.walltextbox);
        // Holds the photo preview and its buttons. Each attach method empties it before adding new
        // views, so at most one attachment is shown.
        photoContainer = findViewById(R.id.layoutextras_image);
        postForm = findViewById(R.id.post_form);
        postStatus = findViewById(R.id.post_status);
        postStatusMessage = findViewById(R.id.post_status_message);


        // Only en and gr set a hint. Any other language leaves the hint unchanged.
        if (AppConfig.language.equals("en"))
            this.textBox.setHint(this.getString(R.string.thoughts_en));

        if (AppConfig.language.equals("gr"))
            this.textBox.setHint(this.getString(R.string.thoughts_gr));



        //Dim the post button while there is neither text nor photo
        textBox.addTextChangedListener(new TextWatcher() {
            // The button's alpha doubles as its state: 0.3f is dimmed and 1f is active. Any text
            // makes it active. Empty text dims it only while no photo is attached, so a photo-only
            // post stays active. The exact float compares work because this class only ever sets
            // these two values.
            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.toString().length() > 0) {
                    // setAlpha exists from Honeycomb on. On older versions the button is never
                    // dimmed.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                        if (postButton.getAlpha() == 0.3f) postButton.setAlpha(1f);
                    }
                }else{
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                        if (postButton.getAlpha() == 1f && photoPath.equals("")) postButton.setAlpha(0.3f);
                    }
                }
            }
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }
        });


        // Fill user info header
        if (!AppConfig.nickname.equals("")) this.nicknameView.setText(AppConfig.nickname);
        // Without a username the @ line is hidden rather than shown as a bare @.
        if (!AppConfig.userName.equals("")) {
            this.usernameView.setText("@"+AppConfig.userName);
            this.usernameView.setVisibility(View.VISIBLE);
        }else{
            this.usernameView.setVisibility(View.GONE);
        }

        //Hide keyboard
        if (inputMethodManager != null) inputMethodManager.hideSoftInputFromWindow(textBox.getWindowToken(), 0);


        //Post button
        postButton = findViewById(R.id.wallpostdo);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            // Starts dimmed because a new post has neither text nor photo.
            postButton.setAlpha(0.3f);
        }

        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitPost();
            }
        });

        // Close New Post Activity
        closeButton = findViewById(R.id.newpostclose);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                confirmDiscard();
            }
        });


        //setup terms on photo
        addPhotoButton = findViewById(R.id.addphototopost);
        addPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // photo_terms_300 defaults to true, so the terms dialog shows until the user
                // agrees once. Cancel leaves the flag true, and the dialog returns on the next
                // tap.
                if(prefs.getBoolean("photo_terms_300", true)){

                    AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                    builder.setCancelable(false);
                    // The English labels are the fallback for languages other than en and gr. For
                    // those languages no message is set on the dialog.
                    String positive = "I Agree";
                    String negative = "Cancel";
                    if (AppConfig.language.equals("en")){
                        builder.setMessage(getString(R.string.wallphototerms));
                        positive = "I Agree";
                        negative = "Cancel";
                    }
                    if (AppConfig.language.equals("gr")){
                        builder.setMessage(getString(R.string.wallphototermsgr));
                        positive = "Αποδέχομαι";
                        negative = "Άκυρο";
                    }
                    builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // apply writes to disk in the background, but the in-memory value is
                            // updated at once, so the next tap already reads false.
                            prefs.edit().putBoolean("photo_terms_300", false).apply();
                            showPhotoSourceDialog();
                        }
                    });
                    builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }

                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                    // The message view exists only after show(). If it is missing, the exception
                    // is swallowed and the default text size stays.
                    try {
                        TextView messageView = alertDialog.findViewById(android.R.id.message);
                        messageView.setTextSize(14);
                    }catch (Exception ignored){
                    }
                }else{
                    showPhotoSourceDialog();
                }
            }
        });


        // Wall bot button
        wallBotButton = findViewById(R.id.wallbotbtn);
        wallBotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppConfig.statsEnabled = false;

                Intent intent = new Intent(context, WallBot.class);
                intent.putExtra("actiontype", 2);

                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                // The result arrives in the hashtagRequestCode branch of onActivityResult, which
                // inserts the returned htag at the cursor.
                startActivityForResult(intent, AppConfig.hashtagRequestCode);

            }
        });



        // AtUser button
        atUserButton = findViewById(R.id.wallatuser);
        atUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppConfig.statsEnabled = false;

                Intent intent = new Intent(context, Users.class);
                intent.putExtra("actiontype", 2);
                intent.putExtra("pid", "0");

                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                // The result arrives in the mentionRequestCode branch, which inserts atuser and
                // attaches atuserdata as a mention.
                startActivityForResult(intent, AppConfig.mentionRequestCode);

            }
        });

    }


    /**
     * Choice 0 goes through the camera permission path and choice 1 through the gallery permission
     * path. Cancel only closes the dialog.
     */
    private void showPhotoSourceDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final CharSequence[] options = new CharSequence[]{"From Camera", "From Gallery"};
        builder.setTitle("Add photo").setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int sourcePicker) {
                if (sourcePicker == 0) requestCameraPermissions();
                if (sourcePicker == 1) pickFromGallery();

            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.create().show();
    }


    /**
     * Validates the form and starts the matching upload: FormPostTask without a photo,
     * MultipartPostTask with one. It stops while AppConfig.nickname, which is sent as the
     * nickname, is empty.
     */
    public void submitPost() {
        //Check Nickname
        if (AppConfig.nickname.equals("")) {
            AppUtils.showMessage("Please enter your nickname", this);
            return;
        }




        // Only the task this attempt would start is checked. With no photo, a running form task
        // ends the call. With a photo, a running multipart task does. Extra taps while uploading
        // are thus ignored without a message.
        if (photoPath.equals("")){
            if (formPostTask  != null){
                return;
            }
        } else {
            if (multipartPostTask  != null){
                return;
            }
        }



        // Clears an error left on the text box by an earlier empty attempt.
        textBox.setError(null);
        mentions = "";

        try {
            Editable text = textBox.getText();
            // Every MentionSpan still in the text adds its mentionData, and the trailing comma is
            // then cut. Example: spans holding "12" and "40" give "12,40"; no spans give an empty
            // string.
            MentionSpan[] spans = text.getSpans(0, text.length(), MentionSpan.class);
            for (MentionSpan span : spans) mentions += span.mentionData + ",";
            if (!mentions.equals("")) mentions = mentions.substring (0, mentions.length() - 1);
        }catch(Exception ignored){
            mentions = "";
        }

        // Store values at the time of the post attempt.
        postBody = textBox.getText().toString();

        boolean cancel = false;
        View focusView = null;


        // A post needs text or a photo. Empty text with a photo passes, and MultipartPostTask then
        // sends rtext as the literal string null.
        if (photoPath.equals("") && TextUtils.isEmpty(postBody)) {
            textBox.setError(getString(R.string.error_field_required));
            focusView = textBox;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt posting and focus the
            // form field with an error.
            focusView.requestFocus();
        } else {

            // A nickname of exactly admin must confirm in a dialog first. Cancel leaves the form
            // as it was and starts no task.
            if (AppConfig.nickname.equals("admin")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setTitle("Post as Admin?");
                builder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // Same start sequence as the branch for other nicknames below:
                                // show the progress view, then choose the task by photoPath.
                                postStatusMessage.setText("Posting your thoughts...");
                                showProgress(true);

                                if (photoPath.equals("")){
                                    formPostTask = new FormPostTask();
                                    formPostTask.execute((Void) null);
                                }else{
                                    multipartPostTask = new MultipartPostTask();
                                    multipartPostTask.execute((Void) null);
                                }



                            }
                        });

                builder.setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                                int which) {

                            }
                        });


                builder.create().show();

            } else {

                postStatusMessage.setText("Posting your thoughts...");
                showProgress(true);

                if (photoPath.equals("")){
                    formPostTask = new FormPostTask();
                    formPostTask.execute((Void) null);
                }else{
                    multipartPostTask = new MultipartPostTask();
                    multipartPostTask.execute((Void) null);
                }



            }



        }
    }

    /**
     * Cross-fades the form and the status view over the platform's short animation time. show true
     * fades the form out and the status in, and false does the reverse. Both views are made
     * visible before animating so the fade can be seen, and each end listener sets the final GONE
     * or VISIBLE.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            postStatus.setVisibility(View.VISIBLE);
            postStatus.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    postStatus.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });

            postForm.setVisibility(View.VISIBLE);
            postForm.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    postForm.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            postStatus.setVisibility(show ? View.VISIBLE : View.GONE);
            postForm.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }


    /**
     * Back goes through the same discard check as the close button instead of finishing at once.
     */
    @Override
    public void onBackPressed() {
        confirmDiscard();
    }

    /**
     * Text that is empty after trimming, with no photo, counts as an empty draft and finishes with
     * RESULT_CANCELED without asking. Otherwise a dialog that cannot be dismissed by tapping
     * outside asks, and Discard finishes with the same result. The keyboard is hidden first so it
     * does not cover the dialog.
     */
    void confirmDiscard() {
        if (textBox != null) {
            textBox.clearFocus();
            if (inputMethodManager != null) inputMethodManager.hideSoftInputFromWindow(textBox.getWindowToken(), 0);
        }
        if (textBox.getText().toString().trim().equals("") && photoPath != null && photoPath.equals("")){
            setResult(RESULT_CANCELED);
            finish();
        }else{
            AlertDialog.Builder builder = new AlertDialog.Builder(FragmentWall_Newpost.this);
            builder.setCancelable(false);
            builder.setMessage("Are you sure you want to discard your post?");
            builder.setPositiveButton("Discard",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    });
            builder.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

            builder.create().show();
        }
    }




    /**
     * Posts a wall entry without a photo as a url-encoded form.
     */
    public class FormPostTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Builds percent-encoded key=value pairs joined by &. For example, a body of a b is sent
         * as rtext=a%20b. It returns true in every case. Failures call cancel(true) instead, after
         * which AsyncTask runs onCancelled in place of onPostExecute.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            // Encode our query and make sure that the symbols are encoded properly
            Uri.Builder builder = new Uri.Builder();
            String query = builder
                    .appendQueryParameter("nickname", AppConfig.nickname)
                    .appendQueryParameter("uid", AppConfig.userId)
                    .appendQueryParameter("uname", AppConfig.userName)
                    .appendQueryParameter("utoken", AppConfig.userToken)

                    .appendQueryParameter("rtext", postBody)
                    .appendQueryParameter("mentions", mentions)

                    .appendQueryParameter("key", AppConfig.apiKey)
                    .appendQueryParameter("os", "android")
                    .appendQueryParameter("deviceid", AppConfig.deviceId)
                    .build().getEncodedQuery();

            HttpURLConnection httpCon = null;

            try {

                // Connect timeout is 16 s and read timeout 12 s. A timeout surfaces as
                // SocketTimeoutException, which is caught before the broader IOException.
                httpCon = (HttpURLConnection) new URL(AppConfig.wallNewPostUrl).openConnection();
                httpCon.setConnectTimeout(16000);
                httpCon.setReadTimeout(12000);
                httpCon.setDoOutput(true);
                httpCon.setRequestMethod("POST");
                httpCon.setRequestProperty("User-Agent", "SampleStudio");
                httpCon.setRequestProperty("Team-Selector", AppConfig.teamCode);
                // Fixed-length streaming needs the exact body size in bytes. Both this length and
                // the written body come from query.getBytes() with the same default charset, so
                // they match.
                httpCon.setFixedLengthStreamingMode(query.getBytes().length);
                httpCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = new BufferedOutputStream(httpCon.getOutputStream());
                out.write(query.getBytes());
                out.flush();
                out.close();
                BufferedInputStream in = new BufferedInputStream(httpCon.getInputStream());
                serverReply = StreamUtils.readStream(in);


            }

            catch (MalformedURLException me){
                // URL is invalid
                cancel(true);
            }
            catch (SocketTimeoutException se){
                // data retrieval or connection timed out
                cancel(true);
            }

            catch (IOException e) {
                // could not read response body
                // (could not create input stream)
                cancel(true);
            }

            finally {
                // disconnect runs after success and after each caught failure.
                if (httpCon != null) {
                    httpCon.disconnect();
                }
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Clearing the task lets submitPost start a new one after any reply, including a
            // rejected one.
            formPostTask = null;
            showProgress(false);


            // Only the exact reply post_ok counts as success. Any other text leaves the activity
            // open with the draft intact.
            if (serverReply.equals("post_ok")){

                if (AppConfig.showUserNames.equals("1")) AppUtils.showMessage("Thank you for sharing your thoughts!", context);
                if (textBox != null) {
                    textBox.clearFocus();
                    if (inputMethodManager != null) inputMethodManager.hideSoftInputFromWindow(textBox.getWindowToken(), 0);
                }

                mentions = "";
                setResult(RESULT_OK);
                finish();

            }else{
                // A reply such as bad_words|foo is split on the literal bar into bad_words and
                // foo, and foo is shown after the English message. bad_words| alone splits to one
                // part because split drops trailing empty strings, so the plain English message is
                // shown. Only a reply without a bar picks the en or gr message by language.
                if (serverReply.contains("bad_words")){
                    if (serverReply.contains("|")){
                        String parts[] = serverReply.split("[|]");
                        if (parts.length > 1) {
                            AppUtils.showAlert(getString(R.string.bad_wallwords_en) + " Prohibited words found: " + parts[1], context, false);
                        }else{
                            AppUtils.showAlert(getString(R.string.bad_wallwords_en), context, false);
                        }
                    }else{
                        if (AppConfig.language.equals("en"))
                            AppUtils.showAlert(getString(R.string.bad_wallwords_en), context, false);
                        else
                            AppUtils.showAlert(getString(R.string.bad_wallwords_gr), context, false);
                    }

                }else{
                    // Any other reply text is shown to the user as it is.
                    AppUtils.showMessage(serverReply, context);
                }

            }




        }

        @Override
        protected void onCancelled() {
            // Reached after cancel(true) in doInBackground. The form comes back so the user can
            // try posting again.
            formPostTask = null;
            showProgress(false);
            AppUtils.showMessage("Network error, please try again.", getApplicationContext());
        }
    }



    /**
     * From Android 6, a missing READ_EXTERNAL_STORAGE is requested first, and the picker is then
     * opened from onRequestPermissionsResult. With the permission already granted, or below
     * Android 6, the picker opens at once.
     */
    private void pickFromGallery() {
        //Requires Read Storage Permission
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            List<String> permissionsNeeded = new ArrayList<>();
            final List<String> permissionsList = new ArrayList<>();
            // hasPermission adds the permission to permissionsList whenever it is not granted. It
            // returns false only when the permission is not granted and no rationale is due, and
            // that false adds the label to permissionsNeeded.
            if (!hasPermission(permissionsList, Manifest.permission.READ_EXTERNAL_STORAGE))
                permissionsNeeded.add("Read Storage for Gallery");

            if (permissionsList.size() > 0) {
                // With a label in permissionsNeeded, the request waits for OK in the message
                // dialog, and Cancel drops it. Otherwise the request goes out directly.
                if (permissionsNeeded.size() > 0) {
                    // Need Rationale
                    String message = "You need to grant access to " + permissionsNeeded.get(0);
                    // Labels after the first are joined with commas. For example, Camera and Write
                    // Storage give Camera, Write Storage.
                    for (int i = 1; i < permissionsNeeded.size(); i++)
                        message = message + ", " + permissionsNeeded.get(i);
                    message = message + "\n\n" + "This action is required to retrieve photos from the storage before they uploaded to the Wall";
                    showPermissionRationale(message, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(FragmentWall_Newpost.this, permissionsList.toArray(new String[permissionsList.size()]), galleryRequestCode);
                        }
                    });
                    return;
                }
                ActivityCompat.requestPermissions(this, permissionsList.toArray(new String[permissionsList.size()]), galleryRequestCode);
                return;
            }
        }
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(intent, pickRequestCode);
    }

    /**
     * Checks both CAMERA and WRITE_EXTERNAL_STORAGE, because the capture is saved to a file under
     * external storage. Only missing permissions are requested, under cameraRequestCode, and
     * launchCamera runs at once when none are missing.
     */
    private void requestCameraPermissions() {
        //Requires Camera Permission
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            List<String> permissionsNeeded = new ArrayList<>();
            final List<String> permissionsList = new ArrayList<>();
            if (!hasPermission(permissionsList, Manifest.permission.CAMERA)) permissionsNeeded.add("Camera");
            if (!hasPermission(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE)) permissionsNeeded.add("Write Storage");

            if (permissionsList.size() > 0) {
                if (permissionsNeeded.size() > 0) {
                    // Need Rationale
                    String message = "You need to grant access to " + permissionsNeeded.get(0);
                    for (int i = 1; i < permissionsNeeded.size(); i++)
                        message = message + ", " + permissionsNeeded.get(i);
                    message = message + "\n\n" + "This action is required to capture and save photos to the storage before they are uploaded to the Wall";
                    showPermissionRationale(message, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(FragmentWall_Newpost.this, permissionsList.toArray(new String[permissionsList.size()]), cameraRequestCode);
                        }
                    });
                    return;
                }
                ActivityCompat.requestPermissions(this, permissionsList.toArray(new String[permissionsList.size()]), cameraRequestCode);
                return;
            }
        }
        launchCamera();
    }

    /**
     * Returns true when the permission is granted. Otherwise it appends the permission to
     * permissionsList and returns shouldShowRequestPermissionRationale for it.
     */
    private boolean hasPermission(List<String> permissionsList, String permission) {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            // Check for Rationale Option
            return ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
        }else return true;
    }

    /**
     * The Cancel button has no listener, so choosing it requests nothing.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener onClickListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", onClickListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    /**
     * Each expected permission starts as granted and is then overwritten by the reported results.
     * A permission that was already granted, and so left out of the request, still passes. For
     * example, if only CAMERA was asked for and granted, both entries read granted and the camera
     * opens.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case cameraRequestCode: {
                Map<String, Integer> perms = new HashMap<>();
                perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                // Fill with results
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);
                // Check for CAMERA and WRITE_EXTERNAL_STORAGE
                if (perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                        perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    // All Permissions Granted
                    launchCamera();
                } else {
                    AppUtils.showMessage("Permission is denied. If you have permanently denied this permission please go to Device Settings > Apps > " +
                            getResources().getText(R.string.app_name) + " to enable permissions for this app", this);
                }
                break;
            }
            case galleryRequestCode: {
                Map<String, Integer> perms = new HashMap<>();
                perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                // Fill with results
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);
                // Check for READ_EXTERNAL_STORAGE
                if (perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    startActivityForResult(intent, pickRequestCode); } else {
                    AppUtils.showMessage("Permission for reading storage is denied. If you have permanently denied this permission please go to Device Settings > Apps > " +
                            getResources().getText(R.string.app_name) + " to enable permissions for this app", this);
                }
                break;
            }
            // Request codes other than the two permission codes go to the superclass.
            default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Creates the samplestudio_media folder under external storage if it is missing. The capture
     * is named wallphoto_ plus teamCode, links_ and a yyyyMMddhhmmss timestamp. The current path
     * is saved in previousPhotoPath first, so a cancelled capture can restore it.
     */
    public void launchCamera() {
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);


        File mediaStorageDir = new File(Environment.getExternalStorageDirectory() + "/samplestudio_media");
        if (!mediaStorageDir.exists()) mediaStorageDir.mkdir();
        String timeStamp = new SimpleDateFormat("yyyyMMddhhmmss").format(new Date());
        previousPhotoPath = photoPath;
        photoPath = mediaStorageDir.getPath() + File.separator + "wallphoto_" +AppConfig.teamCode+"links_"+ timeStamp + ".jpg";
        File photo = new File(photoPath);
        if (photo != null) {
            // From Android 7 the camera app gets a content Uri from FileProvider, whose authority
            // is the package name plus .fileprovider and must match a declared provider. Older
            // versions get a plain file Uri.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri photoUri = FileProvider.getUriForFile(this,
                        getPackageName() + ".fileprovider", photo);
                capture.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                // 2857 is the request code that onActivityResult matches for the camera result.
                startActivityForResult(capture, 2857);
            }else{
                capture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
                startActivityForResult(capture, 2857);
            }
        }
    }


    /**
     * Branches by request code. Hashtag and mention results insert text. The gallery and camera
     * results attach a photo, and the crop result swaps photoPath. The hashtag and mention checks
     * are separate ifs that run before the photo chain.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == AppConfig.hashtagRequestCode) {
            //Result from WallBot
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // start marks where the tag begins: the cursor, or one further when a space is
                    // put in front of the tag.
                    int start = textBox.getSelectionStart();
                    String text = data.getStringExtra("htag");
                    // Example: text hello with the cursor at 5 and htag #x. The character before
                    // the cursor is o, not a space, so " #x " is inserted at 5 and start becomes
                    // 6, and the span covers 6 to 8. With text "hello " and the cursor at 6, "#x "
                    // is inserted and the span again covers 6 to 8.
                    if (textBox.getSelectionStart() > 0) {
                        //there is content before cursor
                        if (textBox.getText().toString().substring(textBox.getSelectionStart() - 1, textBox.getSelectionEnd()).equals(" ")) {
                            textBox.getText().insert(textBox.getSelectionStart(), text + " ");

                        }else{
                            //there is content but no space before
                            textBox.getText().insert(textBox.getSelectionStart(), " " + text + " ");
                            start ++;
                        }
                    }else {
                        //empty
                        textBox.getText().insert(textBox.getSelectionStart(), text + " ");
                    }



                    // The tag is coloured with AppConfig.colorPrimary. EXCLUSIVE_EXCLUSIVE keeps
                    // text typed at either edge outside the colour.
                    if (text.length() > 0) {
                        textBox.getText().setSpan(new ForegroundColorSpan(AppConfig.colorPrimary), start, start + text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
                    }
                }
            }

            // The keyboard request is posted to the text box's queue rather than run inside
            // onActivityResult. It runs for every result of this request, including a cancel.
            if (inputMethodManager != null) {
                textBox.post(new Runnable() {
                    @Override
                    public void run() {
                        inputMethodManager.showSoftInput(textBox, 0);
                    }
                });
            }

        }



        if (requestCode == AppConfig.mentionRequestCode) {
            //Result from Users AtUser
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // Same insertion and start offset rules as the hashtag branch above.
                    int start = textBox.getSelectionStart();
                    String text = data.getStringExtra("atuser");
                    if (textBox.getSelectionStart() > 0) {
                        //there is content before cursor
                        if (textBox.getText().toString().substring(textBox.getSelectionStart() - 1, textBox.getSelectionEnd()).equals(" ")) {
                            textBox.getText().insert(textBox.getSelectionStart(), text + " ");

                        }else{
                            //there is content but no space before
                            textBox.getText().insert(textBox.getSelectionStart(), " " + text + " ");
                            start ++;
                        }
                    }else {
                        //empty
                        textBox.getText().insert(textBox.getSelectionStart(), text + " ");
                    }



                    // A MentionSpan is added only when both the name and atuserdata are non-empty.
                    // A name without data stays plain text and is not sent in mentions.
                    if (text.length() > 0) {
                        String atuserdata = data.getStringExtra("atuserdata");
                        if (atuserdata.length() > 0) {
                            textBox.getText().setSpan(new MentionSpan(atuserdata), start, start + text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
                        }
                    }
                }
            }

            if (inputMethodManager != null) {
                textBox.post(new Runnable() {
                    @Override
                    public void run() {
                        inputMethodManager.showSoftInput(textBox, 0);
                    }
                });
            }

        }





        // Gets a file path for the picked image from the MediaStore DATA column. A null cursor or
        // an empty row throws, is only logged, and leaves photoPath unchanged.
        if (requestCode == pickRequestCode && resultCode == Activity.RESULT_OK && null != data) {
            try{
                    AppConfig.pollsEnabled = true;
                    Uri selectedImage = data.getData();
                    String[] filePathColumn = { MediaStore.Images.Media.DATA };
                    Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                    cursor.moveToFirst();
                    String originalPhoto = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
                    cursor.close();
                    if (photoContainer != null && originalPhoto != null && originalPhoto.length() > 0){
                        attachGalleryPhoto(originalPhoto);
                    }


            }catch(Exception e){
                Log.d("kkk", e.toString());
            }catch(OutOfMemoryError ome){
                AppUtils.showMessage("Image too big. Please use a smaller one", this);
            }
        }else if (requestCode == 2857 && resultCode == Activity.RESULT_OK){


            // photoPath already names the capture file that launchCamera chose before starting the
            // camera.
            try{
                AppConfig.pollsEnabled = true;

                if (photoContainer != null && photoPath != null && photoPath.length() > 0){
                    attachCameraPhoto();
                }






            }catch(Exception e){
                Log.d("kkk", e.toString());
            }catch(OutOfMemoryError ome){
                AppUtils.showMessage("Image too big. Please use a smaller one", this);
            }





        }else if (requestCode == 2857){
            // Any other camera result, such as a cancel, restores the path from before
            // launchCamera, so an earlier attachment remains the one that is uploaded.
            photoPath = previousPhotoPath;
        }


        // Result from Crop
        if (requestCode == AppConfig.cropRequestCode) {
            // The crop screen gets the current file through AppConfig.cropPath and returns the
            // new one in AppConfig.uploadPath. On OK, both are cleared after reading. On cancel,
            // photoPath is restored from cropPath, which still holds the path set by the crop
            // button.
            if (resultCode == Activity.RESULT_OK) {
                photoPath = AppConfig.uploadPath;
                AppConfig.uploadPath = "";
                AppConfig.cropPath = "";
                attachCroppedPhoto();
            }else if (resultCode == Activity.RESULT_CANCELED) {
                photoPath = AppConfig.cropPath;
            }
        }





    }

    /**
     * Copies the picked file into samplestudio_media. When the copy reports success, the preview
     * area is replaced with the image, a delete button and a crop button. A false result or an
     * exception restores previousPhotoPath. An OutOfMemoryError only shows a message.
     */
    private void attachGalleryPhoto(String originalPath){
        try{
            File mediaStorageDir = new File(Environment.getExternalStorageDirectory() + "/samplestudio_media");
            if (!mediaStorageDir.exists()) mediaStorageDir.mkdir();
            String timeStamp = new SimpleDateFormat("yyyyMMddhhmmss").format(new Date());
            File originalFile = new File(originalPath);

            // The upload uses a copy named wallphoto_ plus teamCode, the timestamp and the
            // original name. The picked gallery file is only read.
            previousPhotoPath = photoPath;
            photoPath = mediaStorageDir.getPath() + File.separator + "wallphoto_" +AppConfig.teamCode+"_"+timeStamp+"_"+ originalFile.getName();

            // get() blocks the UI thread until CopyTask finishes, and its result decides
            // whether the preview is built.
            boolean scaledOK = new PhotoTasks.CopyTask(originalPath, photoPath).execute().get();

            if (scaledOK){
                // Earlier previews and buttons are removed so only this attachment is shown.
                photoContainer.removeAllViews();

                LinearLayout linearLayout = new LinearLayout(this);
                linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                linearLayout.setOrientation(LinearLayout.VERTICAL);

                ImageView ivPreview = new ImageView(this);
                ivPreview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
                ivPreview.setAdjustViewBounds(true);

                File photo = new File(photoPath);
                // Glide loads the image off the UI thread, shows the nophoto drawable until it is
                // ready, and center-crops it.
                Glide.with(this).load(photo).centerCrop().placeholder(R.drawable.nophoto).into(ivPreview);
                photoContainer.addView(ivPreview);

                //Setup remove button
                ImageButton deleteAttachmentButton = new ImageButton(this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.RIGHT;
                deleteAttachmentButton.setLayoutParams(params);
                deleteAttachmentButton.setBackgroundResource(R.drawable.buttonnewwhitegray);
                deleteAttachmentButton.setImageResource(R.drawable.ic_clear_black_24dp);
                if (deleteAttachmentButton != null) {
                    deleteAttachmentButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            photoContainer.removeAllViews();
                            // An empty photoPath makes the next submitPost use FormPostTask. The
                            // button is dimmed only if the text is empty too.
                            photoPath = "";

                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB && postButton.getAlpha() == 1f && textBox.getText().toString().length() == 0) postButton.setAlpha(0.3f);
                        }
                    });
                }

                linearLayout.addView(deleteAttachmentButton);


                //Setup cropping button
                ImageButton cropAttachmentButton = new ImageButton(this);

                LinearLayout.LayoutParams cropParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                cropParams.gravity = Gravity.RIGHT;
                cropAttachmentButton.setLayoutParams(cropParams);
                cropAttachmentButton.setBackgroundResource(R.drawable.buttonnewwhitegray);
                cropAttachmentButton.setImageResource(R.drawable.ic_crop_black_24dp);
                if (cropAttachmentButton != null) {
                    cropAttachmentButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The current path goes to the crop screen through
                            // AppConfig.cropPath, and onActivityResult restores it from there
                            // if cropping is cancelled.
                            AppConfig.cropPath = photoPath;
                            startCropActivity(1);
                        }
                    });
                }
                linearLayout.addView(cropAttachmentButton);



                photoContainer.addView(linearLayout);
                // A photo alone is enough to post, so the button becomes active.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) postButton.setAlpha(1f);
            }else{
                // The copy failed, so the path from before this pick is kept.
                photoPath = previousPhotoPath;
                AppUtils.showMessage("Image too big. Please use a smaller one", this);
            }



        }catch(Exception e){
            photoPath = previousPhotoPath;
            Log.d("kkk", e.toString());
        }catch(OutOfMemoryError ome){
            AppUtils.showMessage("Image too big. Please use a smaller one", this);
        }
    }

    /**
     * Builds the same preview as attachGalleryPhoto, but the captured file at photoPath is handed
     * to PhotoTasks.ResizeTask without a copy. get() blocks the UI thread until the task ends, and
     * its boolean decides between the preview and restoring previousPhotoPath.
     */
    private void attachCameraPhoto(){
        try {

            boolean scaledOK = new PhotoTasks.ResizeTask(photoPath).execute().get();

            if (scaledOK){
                photoContainer.removeAllViews();

                LinearLayout linearLayout = new LinearLayout(this);
                linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                linearLayout.setOrientation(LinearLayout.VERTICAL);

                ImageView ivPreview = new ImageView(this);
                ivPreview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
                ivPreview.setAdjustViewBounds(true);

                File photo = new File(photoPath);
                Glide.with(this).load(photo).centerCrop().placeholder(R.drawable.nophoto).into(ivPreview);
                photoContainer.addView(ivPreview);

                //Setup remove button
                ImageButton deleteAttachmentButton = new ImageButton(this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.RIGHT;
                deleteAttachmentButton.setLayoutParams(params);
                deleteAttachmentButton.setBackgroundResource(R.drawable.buttonnewwhitegray);
                deleteAttachmentButton.setImageResource(R.drawable.ic_clear_black_24dp);
                if (deleteAttachmentButton != null) {
                    deleteAttachmentButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            photoContainer.removeAllViews();
                            photoPath = "";

                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB && postButton.getAlpha() == 1f && textBox.getText().toString().length() == 0) postButton.setAlpha(0.3f);
                        }
                    });
                }

                linearLayout.addView(deleteAttachmentButton);



                //Setup cropping button
                ImageButton cropAttachmentButton = new ImageButton(this);
                LinearLayout.LayoutParams cropParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                cropParams.gravity = Gravity.RIGHT;
                cropAttachmentButton.setLayoutParams(cropParams);
                cropAttachmentButton.setBackgroundResource(R.drawable.buttonnewwhitegray);
                cropAttachmentButton.setImageResource(R.drawable.ic_crop_black_24dp);
                if (cropAttachmentButton != null) {
                    cropAttachmentButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Same crop hand-off as in the gallery preview: the path goes out
                            // through AppConfig.cropPath.
                            AppConfig.cropPath = photoPath;
                            startCropActivity(1);
                        }
                    });
                }
                linearLayout.addView(cropAttachmentButton);




                photoContainer.addView(linearLayout);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) postButton.setAlpha(1f);
            }else{
                photoPath = previousPhotoPath;
                AppUtils.showMessage("Image too big. Please use a smaller one", this);
            }


        }catch(Exception e){
            photoPath = previousPhotoPath;
            Log.d("kkk", e.toString());
        }catch(OutOfMemoryError ome){
            AppUtils.showMessage("Image too big. Please use a smaller one", this);
        }
    }

    /**
     * Shows the file at photoPath with a delete button added straight to photoContainer. No crop
     * button is added here. The time-based signature changes on every call, so each crop reloads
     * from disk. A failure is only logged and does not restore any earlier path.
     */
    private void attachCroppedPhoto() {
        try {
            photoContainer.removeAllViews();

            ImageView ivPreview = new ImageView(this);
            ivPreview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
            ivPreview.setAdjustViewBounds(true);

            File photo = new File(photoPath);
            // The time-based signature makes the preview skip the cached, uncropped image
            Glide.with(this).load(photo).centerCrop().signature(new com.bumptech.glide.signature.StringSignature(String.valueOf(System.currentTimeMillis()))).placeholder(R.drawable.nophoto).into(ivPreview);
            photoContainer.addView(ivPreview);

            //Setup remove button
            ImageButton deleteAttachmentButton = new ImageButton(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.RIGHT;
            deleteAttachmentButton.setLayoutParams(params);
            deleteAttachmentButton.setBackgroundResource(R.drawable.buttonnewwhitegray);
            deleteAttachmentButton.setImageResource(R.drawable.ic_clear_black_24dp);
            if (deleteAttachmentButton != null) {
                deleteAttachmentButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        photoContainer.removeAllViews();
                        photoPath = "";

                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB && postButton.getAlpha() == 1f && textBox.getText().toString().length() == 0) postButton.setAlpha(0.3f);
                    }
                });
                photoContainer.addView(deleteAttachmentButton);
            }

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) postButton.setAlpha(1f);


        }catch(Exception e){
            Log.d("kkk", e.toString());
        }catch(OutOfMemoryError ome){
            AppUtils.showMessage("Image too big. Please use a smaller one", this);
        }
    }


    /**
     * The creator value goes to Crop as the galorcam extra, and both callers here pass 1. The
     * result returns under AppConfig.cropRequestCode.
     */
    void startCropActivity(int creator){
        Intent cropImage = new Intent(this, Crop.class);
        cropImage.putExtra("galorcam", creator);
        startActivityForResult(cropImage, AppConfig.cropRequestCode);
    }






    /**
     * Sends the same account and text fields as FormPostTask through MultipartRequest, plus empty
     * set to 0 and the file at photoPath as rphoto. Failures cancel the task, so onCancelled runs
     * in place of onPostExecute.
     */
    public class MultipartPostTask extends AsyncTask<Void, Void, Boolean>{

        @Override
        protected Boolean doInBackground(Void... params) {

            try{

                MultipartRequest request = new MultipartRequest(AppConfig.wallNewPostUrl, "UTF-8", AppConfig.teamCode);
                request.addFormField("nickname", AppConfig.nickname);
                request.addFormField("uid", AppConfig.userId);
                request.addFormField("uname", AppConfig.userName);
                request.addFormField("utoken", AppConfig.userToken);

                // A photo-only post reaches here with no text, and it is sent as the literal
                // string null.
                if (postBody.equals("")){
                    request.addFormField("rtext", "null");
                }else{
                    request.addFormField("rtext", postBody);
                }
                request.addFormField("mentions", mentions);

                request.addFormField("key", AppConfig.apiKey);
                request.addFormField("os", "android");
                request.addFormField("deviceid", AppConfig.deviceId);
                request.addFormField("empty", "0");

                // photoPath is read on the background thread. submitPost starts this task only
                // when the path is non-empty.
                if (!photoPath.equals("")) request.addFilePart("rphoto", new File(photoPath));

                // Each response line overwrites serverReply, so only the last one counts. For
                // example, lines blank then post_ok leave post_ok. An empty response leaves
                // serverReply as it was.
                List<String> response = request.finish();
                System.out.println("SERVER REPLIED:");
                for (String line : response){
                    serverReply = line;
                    System.out.println(line);
                }

            } catch (MalformedURLException ex) {
                // Each failure cancels the task, so AsyncTask ignores the true returned below and
                // calls onCancelled.
                cancel(true);
            } catch (SocketTimeoutException e) {
                cancel(true);
            } catch (IOException ex) {
                cancel(true);
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Clearing the task lets submitPost start another upload after any reply.
            multipartPostTask = null;
            showProgress(false);


            if (serverReply.equals("post_ok")){

                if (AppConfig.showUserNames.equals("1")) AppUtils.showMessage("Thank you for sharing your thoughts!", context);
                if (textBox != null) {
                    textBox.clearFocus();
                    if (inputMethodManager != null) inputMethodManager.hideSoftInputFromWindow(textBox.getWindowToken(), 0);
                }

                mentions = "";
                setResult(RESULT_OK);
                finish();

            }else{
                // Same reply handling as FormPostTask: a bar-separated word list is shown with the
                // English message, and other rejections are chosen by language.
                if (serverReply.contains("bad_words")){
                    if (serverReply.contains("|")){
                        String parts[] = serverReply.split("[|]");
                        if (parts.length > 1) {
                            AppUtils.showAlert(getString(R.string.bad_wallwords_en) + " Prohibited words found: " + parts[1], context, false);
                        }else{
                            AppUtils.showAlert(getString(R.string.bad_wallwords_en), context, false);
                        }
                    }else{
                        if (AppConfig.language.equals("en"))
                            AppUtils.showAlert(getString(R.string.bad_wallwords_en), context, false);
                        else
                            AppUtils.showAlert(getString(R.string.bad_wallwords_gr), context, false);
                    }

                }else{
                    AppUtils.showMessage(serverReply, context);
                }

            }




        }

        @Override
        protected void onCancelled() {
            // Reached after cancel(true). The form returns with the photo still attached, so
            // posting can be tried again.
            multipartPostTask = null;
            showProgress(false);
            AppUtils.showMessage("Network error, please try again.", getApplicationContext());
        }
    }




}
