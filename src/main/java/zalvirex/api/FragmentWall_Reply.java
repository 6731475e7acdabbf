/*
 * Shows one wall post with its replies and lets the user write a reply to it, with an optional
 * photo, then uploads that reply. onCreate reads the parent id from the "pid" extra, wires the
 * text box, pickers and buttons, and starts LoadPostsTask. That task's onPostExecute builds the
 * post views, plus the reply preview row and photo container that the text watcher and photo
 * methods later write into. Photos arrive from the camera, gallery or crop screen through
 * onActivityResult, and photoPath holds the attached file, with empty meaning no photo. submitPost
 * validates the input and starts ReplyTask for text alone or MultipartReplyTask when a photo is
 * attached; both store the response in serverResponse and finish with RESULT_OK on "post_ok".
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
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Most state lives in fields shared by the UI callbacks and the AsyncTasks. submitPost sets
 * replyText and mentions just before starting an upload, and the task's doInBackground then reads
 * them together with parentPostId and photoPath. Because of this, those fields must not change
 * while a task is running.
 */
public class FragmentWall_Reply extends AppCompatActivity
{
    private Context activityContext;
    /**
     * Written by the upload tasks in doInBackground and read in onPostExecute. AsyncTask calls
     * onPostExecute on the UI thread only after doInBackground returns, so the finished value is
     * seen there.
     */
    String serverResponse="";
    /**
     * Starts as the bare single-post URL. onCreate appends the parent id and version only when a
     * parent id was given, and LoadPostsTask fetches whatever this field holds at that moment.
     */
    private String postsUrl= AppConfig.wallPostsSingleUrl;
    JSONArray wallPostsJson =null;
    /**
     * Refilled from scratch on every LoadPostsTask run, one entry per element of the "wallposts"
     * array in array order. onPostExecute then draws one block of views for each entry.
     */
    ArrayList<WallPost2> wallPosts =null;
    ArrayList<LinearLayout> postLayouts =null;
    /**
     * Set by LoadPostsTask: 0 means no error, which includes being offline because no fetch is
     * attempted then. 1 means the fetch threw an exception, and 2 means it returned null.
     * onPostExecute shows a different message for 1 and for 2.
     */
    private int loadError=0;
    LinearLayout originWallPostsLayout;
    Button postButton;
    SharedPreferences prefs;
    InputMethodManager imm;

    private EditText replyEditText;
    /**
     * Each upload task field is non-null only while a task of that kind is running, so submitPost
     * refuses to start a second one. The task's onPostExecute or onCancelled sets the field back
     * to null.
     */
    private ReplyTask replyTask = null;
    private MultipartReplyTask multipartReplyTask = null;

    /**
     * Base drawable for the verified badge. The rendering code replaces this field with a mutated
     * copy before each tint, so each badge keeps its own color.
     */
    Drawable verifiedIcon =null;

    /**
     * Both views stay null until LoadPostsTask.onPostExecute creates them, which is why the text
     * watcher checks for null. Each post drawn replaces them, so when several posts are drawn the
     * last post's preview row is the one in use.
     */
    LinearLayout replyInfoLayout;
    TextView previewText;

    private TextView replyTitle;
    private LinearLayout loadingPostsLayout;
    private TextView loadingPostsText;
    private ProgressBar loadingPostsBar;

    /**
     * showPostProgress cross-fades between these views: the form while editing, and the status
     * view with postStatusMessage while an upload runs.
     */
    private View postForm;
    private View postStatus;
    private TextView postStatusMessage;
    /**
     * Snapshots taken by submitPost for the upload tasks. mentions is the comma-joined mentionData
     * of every MentionSpan in the text, and it is empty when the text has no mentions.
     */
    private String replyText="";
    private String mentions="";
    ImageButton wallBotButton=null;
    ImageButton atUserButton=null;
    /**
     * "0" means no "pid" extra was given. In that case nothing is loaded and a click on the post
     * button does nothing.
     */
    String parentPostId="0";
    ScrollView postsScrollView;

    ImageButton addPhotoButton;
    View helpView;
    /**
     * Request codes passed to ActivityCompat.requestPermissions and matched in
     * onRequestPermissionsResult. They must stay distinct from each other for the switch there to
     * route correctly.
     */
    private final int galleryPermissionRequest = 125;
    private final int cameraPermissionRequest = 124;

    /**
     * Created for each post in LoadPostsTask.onPostExecute. While it is null, camera and gallery
     * results are dropped without attaching anything.
     */
    FrameLayout photoContainer;
    /**
     * Absolute path of the attached image file, or empty for no photo. Whether it is empty decides
     * between ReplyTask and MultipartReplyTask, whether empty text is allowed, and whether the
     * post button stays bright with no text.
     */
    String photoPath="";
    // The attached photo's path, kept while photoPath names a camera picture or gallery copy not
    // yet written, and put back when none comes.
    String previousPhotoPath="";
    private static int photoPickRequest = 2858;
    /**
     * Wires every control before the parent post loads. The post button starts at 0.3 alpha, and
     * LoadPostsTask also disables the text box and the button until the post views exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_wall_reply);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getSupportActionBar().setElevation(0f);

        activityContext = this;

        // Default preferences. Among other values they hold the "photo_terms_300" flag, which
        // keeps showing the photo terms dialog until it has been accepted once.
        prefs= PreferenceManager.getDefaultSharedPreferences(this);

        AppConfig.pollsEnabled=true;

        // Without a "pid" extra, parentPostId stays "0". No load starts and the click handler
        // below never calls submitPost.
        if(getIntent().hasExtra("pid"))
            parentPostId=getIntent().getStringExtra("pid");

        getSupportActionBar().setTitle(getResources().getText(R.string.app_name));

        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        originWallPostsLayout = findViewById(R.id.originwallposts);
        loadingPostsText= findViewById(R.id.loadingposts);
        replyTitle= findViewById(R.id.replytitle);
        loadingPostsLayout = findViewById(R.id.loadingpostslayout);
        loadingPostsBar= findViewById(R.id.loadingpostsbar);
        postsScrollView = findViewById(R.id.postsscrollview);

        replyTitle.setText("  Wall - Reply to post");

        replyEditText = findViewById(R.id.wallpostreplytext);
        // Copies the typed text into the preview under the loaded post and dims or brightens the
        // post button. Both the preview row and the preview text come from LoadPostsTask and may
        // not exist yet.
        replyEditText.addTextChangedListener(new TextWatcher()
        {
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Any text shows the reply header row and the preview. Empty text hides both with
                // GONE, so an empty reply takes no space under the post.
                if(s.length()>0)
                {
                    if(replyInfoLayout!=null)
                        replyInfoLayout.setVisibility(View.VISIBLE);
                    if(previewText!=null)
                    {
                        previewText.setVisibility(View.VISIBLE);
                        previewText.setText(s);
                    }
                }
                else
                {
                    if(replyInfoLayout!=null)
                        replyInfoLayout.setVisibility(View.GONE);
                    if(previewText!=null)
                        previewText.setVisibility(View.GONE);
                }

                // After every edit, scrolls so the preview text sits 20 pixels below the top of
                // the visible area.
                if(previewText!=null)
                    postsScrollView.scrollTo(0,previewText.getTop()-20);
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            public void afterTextChanged(Editable s)
            {
                // Alpha is only compared with the exact values this class sets, 0.3f and 1, so
                // these checks switch between those two looks. On levels below Honeycomb, where
                // setAlpha is unavailable, the button's look never changes.
                if(s.toString().length() > 0)
                {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    {
                        if(postButton.getAlpha()==0.3f)
                            postButton.setAlpha(1f);
                    }
                }
                else
                {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    {
                        // Dims only when no photo is attached, because a photo alone is enough to
                        // post a reply.
                        if((postButton.getAlpha()==1)&&(photoPath.equals("")))
                            postButton.setAlpha(0.3f);
                    }
                }
            }
        });
        postForm = findViewById(R.id.post_form);
        postStatus = findViewById(R.id.post_status);
        postStatusMessage = findViewById(R.id.post_status_message);

        // The text box starts unfocused with the keyboard hidden. Tapping helpView brings the
        // keyboard up.
        replyEditText.setTextColor(Color.BLACK);
        replyEditText.setHintTextColor(Color.LTGRAY);
        replyEditText.clearFocus();
        if(imm!=null)
            imm.hideSoftInputFromWindow(replyEditText.getWindowToken(), 0);

        postButton = findViewById(R.id.wallpostdo);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            // 0.3 alpha marks the button as having nothing to post. The button is still clickable,
            // and submitPost does the real validation.
            postButton.setAlpha(0.3f);
        }
        postButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // parentPostId never changes after onCreate, so this check gives the same answer
                // for the life of the activity.
                if(!parentPostId.equals("0")) //dont post if parent is not loaded
                        submitPost();
            }
        });
        // The single-post URL carries the parent id as "tid" and AppConfig.versionCode as "vcode".
        if(!parentPostId.equals("0")) //dont post if parent is not loaded
        {
            postsUrl=AppConfig.wallPostsSingleUrl + "&tid="+parentPostId+"&vcode="+AppConfig.versionCode;
            // Passes this activity as the Context that the task uses for the connectivity check
            // and for building views.
            new LoadPostsTask(this).execute();
        }
        addPhotoButton = findViewById(R.id.addphototoreply);
        addPhotoButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The terms dialog appears only while "photo_terms_300" is true, and that is also
                // the default when the key is absent. Agreeing stores false, so later taps go
                // straight to the chooser; Cancel leaves the flag alone, so the dialog appears
                // again next time.
                if(prefs.getBoolean("photo_terms_300", true))
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                    builder.setCancelable(false);
                    String yesButtonText="I Agree";
                    String noButtonText="Cancel";
                    // Only "en" and "gr" set a message. Any other language gets a dialog with the
                    // default button labels and no message text.
                    if(AppConfig.language.equals("en"))
                    {
                        builder.setMessage(getString(R.string.wallphototerms));
                        yesButtonText="I Agree";
                        noButtonText="Cancel";
                    }
                    if(AppConfig.language.equals("gr"))
                    {
                        builder.setMessage(getString(R.string.wallphototermsgr));
                        yesButtonText="Αποδέχομαι";
                        noButtonText="Άκυρο";
                    }

                    builder.setPositiveButton(yesButtonText, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            prefs.edit().putBoolean("photo_terms_300", false).apply();
                            showPhotoChooser();
                        }
                    });
                    builder.setNegativeButton(noButtonText, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();

                    // The message view exists only after show(), so the font is shrunk to 14sp
                    // here. Any failure, such as a missing view, leaves the default size in place.
                    try //set smaller font
                    {
                        TextView messageView=alertDialog.findViewById(android.R.id.message);
                        messageView.setTextSize(14f);
                    }
                    catch(Exception e){}
                }
                else
                    showPhotoChooser();
            }
        });

        wallBotButton=findViewById(R.id.wallbotbtn);
        wallBotButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                AppConfig.statsEnabled=false;
                Intent intent = new Intent(activityContext, WallBot.class);
                intent.putExtra("actiontype",2);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // Request code AppConfig.hashtagRequestCode routes this result to the "htag" branch
                // of onActivityResult.
                startActivityForResult(intent,AppConfig.hashtagRequestCode);
            }
        });
        atUserButton=findViewById(R.id.wallatuser);
        atUserButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                AppConfig.statsEnabled=false;
                Intent intent = new Intent(activityContext, Users.class);
                intent.putExtra("actiontype",2);
                intent.putExtra("pid",parentPostId);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // Request code AppConfig.mentionRequestCode routes this result to the "atuser"
                // branch. The parent id travels along as "pid".
                startActivityForResult(intent,AppConfig.mentionRequestCode);
            }
        });

        helpView=findViewById(R.id.helpview);
        helpView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if(imm!=null)
                    imm.showSoftInput(replyEditText, 0);
            }
        });

        // Loaded before any post is drawn, so the badge code in LoadPostsTask finds it set. That
        // code skips the badge when the drawable is null.
        verifiedIcon = ContextCompat.getDrawable(this, R.drawable.baseline_verified_user_black_24);
    }

    /**
     * Item 0 goes through the camera permission check before the camera opens. Item 1 goes through
     * the gallery permission check. Cancel only dismisses the dialog.
     */
    private void showPhotoChooser()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        CharSequence[] choices ={"From Camera","From Gallery"};

        builder.setTitle("Add photo").setItems(choices, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if(which==0)
                            checkCameraPermissions();
                        if(which==1)
                            pickFromGallery();
                    }
                });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
            }
        });
        builder.create().show();
    }
    /**
     * Creates the media folder if needed, points photoPath at a new file name and asks a camera
     * app to write the picture there. The picture comes back under request code 2857, and
     * onActivityResult restores previousPhotoPath if the capture is not OK.
     */
    public void openCamera()
    {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // checkCameraPermissions asks for WRITE_EXTERNAL_STORAGE before this runs, because the
        // target folder is created under external storage.
        String targetPath= Environment.getExternalStorageDirectory() + "/zalvirex_media";
        File targetDir = new File(targetPath);
        if(!targetDir.exists())
            targetDir.mkdir();
        final String timeStamp = new SimpleDateFormat("yyyyMMddhhmmss").format(new Date());
        // The file name has the shape "wallphoto_" + AppConfig.teamCode + "links_" + the
        // 14-character timestamp + ".jpg".
        final String fileName="wallphoto_"+ AppConfig.teamCode+ "links_"+
                timeStamp+ ".jpg";
        // The old path is kept so a cancelled or failed capture can put the earlier attachment
        // back.
        previousPhotoPath=photoPath;
        photoPath= targetDir.getPath()+ File.separator+ fileName;
        File photoFile=new File(photoPath);
        if(photoFile !=null)
        {
             if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
             {
                Uri photoURI = FileProvider.getUriForFile(this, this.getPackageName() + ".fileprovider", photoFile);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,photoURI);
                startActivityForResult(cameraIntent,2857);
             }
             else
             {
                 Uri photoURI = Uri.fromFile(photoFile);
                 cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,photoURI);
                 startActivityForResult(cameraIntent,2857);
             }
        }
    }
    /**
     * Five result sources share this method: hashtag picker (AppConfig.hashtagRequestCode), mention
     * picker (AppConfig.mentionRequestCode), gallery (photoPickRequest, 2858), camera (2857) and
     * crop (AppConfig.cropRequestCode). The hashtag and mention branches re-show the keyboard
     * whatever the result code.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==AppConfig.hashtagRequestCode)
        {
            if (resultCode == RESULT_OK && data!=null)
            {
                String htagText="";
                int spanStart;

                // spanStart is the caret position before the insert. It moves one to the right
                // when a leading space is inserted, so the colored span covers exactly the tag and
                // not the space.
                spanStart=replyEditText.getSelectionStart();
                htagText = data.getStringExtra("htag");
                if(replyEditText.getSelectionStart()>0)
                {
                    // Example: text "Go" with the caret at 2 and the tag "#x": the character
                    // before the caret is "o", so " #x " is inserted, spanStart becomes 3, and the
                    // color covers 3 to 5, which is "#x". With "Go " and the caret at 3 the space
                    // is already there, so "#x " goes in at 3. When a range is selected the
                    // compared substring is longer than one character, so a leading space is
                    // always added.
                    if(replyEditText.getText().toString().substring(replyEditText.getSelectionStart()-1,
                            replyEditText.getSelectionEnd()).equals(" "))
                        replyEditText.getText().insert(replyEditText.getSelectionStart(),htagText+" ");
                    else
                    {
                        replyEditText.getText().insert(replyEditText.getSelectionStart()," "+htagText+" ");
                        spanStart++;
                    }
                }
                else
                    replyEditText.getText().insert(replyEditText.getSelectionStart(),htagText+" ");

                if(htagText.length()>0)
                {
                    // SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed right at either edge of the tag
                    // from taking on the tag's color.
                    replyEditText.getText().setSpan(new ForegroundColorSpan(AppConfig.colorPrimary), spanStart, (spanStart + htagText.length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            if(imm!=null)
            {
                if(replyEditText.length()>0)
                {
                    // post defers the call until the view's message queue runs it, after this
                    // callback has returned. The keyboard is only requested when the text box
                    // already holds text.
                    replyEditText.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            imm.showSoftInput(replyEditText, 0);}
                    });
                }
            }
        }
        if(requestCode==AppConfig.mentionRequestCode)
        {
            if (resultCode == RESULT_OK && data!=null)
            {
                String atuserText="";
                int spanStart;

                spanStart=replyEditText.getSelectionStart();
                atuserText = data.getStringExtra("atuser");

                // Mentions are inserted with the same spacing rule as hashtags. The same example
                // applies with the mention text in place of the tag.
                if(replyEditText.getSelectionStart()>0)
                {
                    if(replyEditText.getText().toString().substring(replyEditText.getSelectionStart()-1,
                            replyEditText.getSelectionEnd()).equals(" "))
                        replyEditText.getText().insert(replyEditText.getSelectionStart(),atuserText+" ");
                    else
                    {
                        replyEditText.getText().insert(replyEditText.getSelectionStart()," "+atuserText+" ");
                        spanStart++;
                    }
                }
                else
                    replyEditText.getText().insert(replyEditText.getSelectionStart(),atuserText+" ");

                if(atuserText.length()>0)
                {
                    // The MentionSpan carries "atuserdata", and submitPost later collects these
                    // spans to build the mentions field. A mention returned with empty data is
                    // inserted as plain text and is not sent.
                    String atuserData = data.getStringExtra("atuserdata");
                    if(atuserData.length()>0)
                    {
                        MentionSpan mentionSpan = new MentionSpan(atuserData);
                        replyEditText.getText().setSpan(mentionSpan,spanStart,(spanStart+atuserText.length()),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
            if(imm!=null)
            {
                if(replyEditText.length()>0)
                {
                    replyEditText.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            imm.showSoftInput(replyEditText, 0);}
                    });
                }
            }
        }
        // The gallery result is checked first. The else branch sees every other request code, but
        // only 2857, the camera, causes any action there.
        if((requestCode==photoPickRequest)&&(resultCode==RESULT_OK)&&(data!=null))
        {
            try
            {
                Uri selectedImage = data.getData();
                // The picked item's content URI is turned into a file path through the MediaStore
                // DATA column. A null cursor or an unreadable column throws, and the exception is
                // only logged.
                String[] filePathColumn = { MediaStore.Images.Media.DATA };

                Cursor cursor = getContentResolver().query(
                        selectedImage, filePathColumn, null, null, null);
                cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String picturePath = cursor.getString(columnIndex);
                cursor.close();

                // Attaches only when the post views exist and a non-empty path came back from the
                // query.
                if(photoContainer!=null)
                    if((picturePath!=null)&&(picturePath.length()>0))
                        attachGalleryImage(picturePath);
            }
            catch(Exception e){Log.d("kkk",e.toString());}
            catch (OutOfMemoryError e)
            {
                AppUtils.showMessage("Image too big. Please use a smaller one",this);
            }
        }//gallery pick
        else
        {
            try
            {
                // On OK, the file the camera wrote at photoPath is resized and shown. Any other
                // camera result puts back the path that was attached before openCamera ran.
                if ((requestCode == 2857) && (resultCode == RESULT_OK)) //camera
                {
                    if((photoContainer!=null)&&(photoPath!=null))
                        if(photoPath.length()>0)
                            attachCameraImage();
                }
                else if (requestCode == 2857)
                    photoPath=previousPhotoPath;
            }
            catch(Exception e){Log.d("kkk",e.toString());}
            catch (OutOfMemoryError e)
            {
                AppUtils.showMessage("Image too big. Please use a smaller one",this);
            }
        }
        // On OK, the cropped file named in AppConfig.uploadPath becomes the attachment and both
        // hand-over fields are cleared. On cancel, photoPath is restored from
        // AppConfig.cropPath, where the crop button stored it.
        if((requestCode == AppConfig.cropRequestCode)&&((resultCode == RESULT_OK)))
        {
            photoPath=AppConfig.uploadPath;
            AppConfig.uploadPath="";AppConfig.cropPath="";
            showAttachedPhoto();
        }
        else if((requestCode == AppConfig.cropRequestCode)&&((resultCode == Activity.RESULT_CANCELED)))
            photoPath=AppConfig.cropPath;
    }

    /**
     * Copies the picked file into the app's media folder and shows it with remove and crop
     * buttons. photoPath is pointed at the copy before the copy runs. The copy is named
     * "wallphoto_" + teamCode + "_" + timestamp + "_" + the original file name.
     */
    private void attachGalleryImage(String picturePath)
    {
        try
        {
            String targetPath= Environment.getExternalStorageDirectory() + "/zalvirex_media";
            File targetDir = new File(targetPath);
            if(!targetDir.exists())
                targetDir.mkdir();
            final String timeStamp = new SimpleDateFormat("yyyyMMddhhmmss").format(new Date());
            File selectedFile = new File(picturePath);
            final String fileName="wallphoto_"+ AppConfig.teamCode+ "_"+
                    timeStamp+"_"+ selectedFile.getName();
            previousPhotoPath=photoPath;
            photoPath= targetDir.getPath()+ File.separator+ fileName;
            // get() waits for the copy to finish and returns its Boolean result. False restores
            // the old attachment path and shows the too-big message.
            AsyncTask task = new PhotoTasks.CopyTask(picturePath, photoPath).execute(new Integer[0]);
            Boolean taskResult = (Boolean) task.get();
            if (taskResult)
            {
                // The image view goes straight into the FrameLayout and the button column is added
                // after it. In a FrameLayout later children are drawn on top, so the remove and
                // crop buttons sit over the image.
                photoContainer.removeAllViews();
                LinearLayout photoLayout = new LinearLayout(this);
                photoLayout.setLayoutParams(new LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT));
                photoLayout.setOrientation(LinearLayout.VERTICAL);

                ImageView imgView = new ImageView(this);
                imgView.setLayoutParams(new LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT));
                imgView.setAdjustViewBounds(true);
                File file = new File(photoPath);

                Glide.with(this)
                        .load(file)
                        .centerCrop()
                        .placeholder(R.drawable.nophoto)
                        .into(imgView);
                photoContainer.addView(imgView);

                ImageButton removeImage = new ImageButton(this);
                LinearLayout.LayoutParams removeParams=new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                removeParams.gravity=Gravity.RIGHT;
                removeImage.setLayoutParams(removeParams);
                removeImage.setBackgroundResource(R.drawable.buttonnewwhitegray);
                removeImage.setImageResource(R.drawable.ic_clear_black_24dp);
                if (removeImage != null)
                {
                    removeImage.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            // Removing clears the attachment. The button dims only if the text box
                            // is also empty, which is the same rule the text watcher uses.
                            photoContainer.removeAllViews();
                            photoPath="";
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                            {
                                if((postButton.getAlpha()==1)&&(replyEditText.getText().toString().length()==0))
                                    postButton.setAlpha(0.3f);
                            }
                        }
                    });
                }
                photoLayout.addView(removeImage);

                ImageButton cropImage = new ImageButton(this);
                LinearLayout.LayoutParams cropParams=new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                cropParams.gravity=Gravity.RIGHT;
                cropImage.setLayoutParams(cropParams);
                cropImage.setBackgroundResource(R.drawable.buttonnewwhitegray);
                cropImage.setImageResource(R.drawable.ic_crop_black_24dp);
                if (cropImage != null)
                {
                    cropImage.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            // The crop activity reads the current file from
                            // AppConfig.cropPath. onActivityResult also restores photoPath
                            // from it if the crop is cancelled.
                            AppConfig.cropPath=photoPath;
                            startCrop(1);
                        }
                    });
                }
                photoLayout.addView(cropImage);

                photoContainer.addView(photoLayout);

                // A photo alone is enough to post, so the button is brightened whatever the text.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    postButton.setAlpha(1f);

                Handler handler = new Handler();
                // After a 500 ms delay, scrolls to 250 pixels above the preview text. previewText
                // is set whenever photoContainer is, because both are created in the same pass of
                // LoadPostsTask.onPostExecute.
                handler.postDelayed(new Runnable()
                {
                    public void run()
                    {
                        postsScrollView.scrollTo(0,previewText.getTop()-250);
                    }
                },500L);
            }
            else
            {
                // A false copy result puts back the attachment that was there before this pick.
                photoPath=previousPhotoPath;
                AppUtils.showMessage("Image too big. Please use a smaller one",this);
            }
        }
        catch(Exception e){photoPath=previousPhotoPath;Log.d("kkk",e.toString());}
        catch (OutOfMemoryError e)
        {
            AppUtils.showMessage("Image too big. Please use a smaller one",this);
        }
    }
    /**
     * Builds the same view tree as attachGalleryImage, but the file is already at photoPath
     * because the camera wrote it there. ResizeTask gets only that path, and get() waits for its
     * Boolean result.
     */
    private void attachCameraImage()
    {
        try
        {
            AsyncTask task = new PhotoTasks.ResizeTask(photoPath).execute(new Integer[0]);
            Boolean taskResult = (Boolean) task.get();
            if (taskResult)
            {
                photoContainer.removeAllViews();
                LinearLayout photoLayout = new LinearLayout(this);
                photoLayout.setLayoutParams(new LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT));
                photoLayout.setOrientation(LinearLayout.VERTICAL);

                ImageView imgView = new ImageView(this);
                imgView.setLayoutParams(new LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT));
                imgView.setAdjustViewBounds(true);
                File file = new File(photoPath);

                Glide.with(this)
                        .load(file)
                        .centerCrop()
                        .placeholder(R.drawable.nophoto)
                        .into(imgView);
                photoContainer.addView(imgView);

                ImageButton removeImage = new ImageButton(this);
                LinearLayout.LayoutParams removeParams=new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                removeParams.gravity=Gravity.RIGHT;
                removeImage.setLayoutParams(removeParams);
                removeImage.setBackgroundResource(R.drawable.buttonnewwhitegray);
                removeImage.setImageResource(R.drawable.ic_clear_black_24dp);
                if (removeImage != null)
                {
                    removeImage.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            photoContainer.removeAllViews();
                            photoPath="";
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                            {
                                if((postButton.getAlpha()==1)&&(replyEditText.getText().toString().length()==0))
                                    postButton.setAlpha(0.3f);
                            }
                        }
                    });
                }
                photoLayout.addView(removeImage);

                ImageButton cropImage = new ImageButton(this);
                LinearLayout.LayoutParams cropParams=new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                cropParams.gravity=Gravity.RIGHT;
                cropImage.setLayoutParams(cropParams);
                cropImage.setBackgroundResource(R.drawable.buttonnewwhitegray);
                cropImage.setImageResource(R.drawable.ic_crop_black_24dp);
                if (cropImage != null)
                {
                    cropImage.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            AppConfig.cropPath=photoPath;
                            startCrop(1);
                        }
                    });
                }
                photoLayout.addView(cropImage);

                photoContainer.addView(photoLayout);

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    postButton.setAlpha(1f);

                Handler handler = new Handler();
                handler.postDelayed(new Runnable()
                {
                    public void run()
                    {
                        postsScrollView.scrollTo(0,previewText.getTop()-250);
                    }
                },500L);
            }
            else
            {
                // A failed resize restores the attachment from before openCamera ran.
                photoPath=previousPhotoPath;
                AppUtils.showMessage("Image too big. Please use a smaller one",this);
            }
        }
        catch(Exception e){photoPath=previousPhotoPath;Log.d("kkk",e.toString());}
        catch (OutOfMemoryError e)
        {
            AppUtils.showMessage("Image too big. Please use a smaller one",this);
        }
    }

    /**
     * Shows the cropped file after a successful crop. Unlike the other two attach methods it adds
     * only a remove button, straight into the container, with no crop button.
     */
    private void showAttachedPhoto()
    {
        try
        {
            photoContainer.removeAllViews();

            ImageView imgView = new ImageView(this);
            imgView.setLayoutParams(new LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT));
            imgView.setAdjustViewBounds(true);
            File file = new File(photoPath);

            // The time-based signature gives Glide a new cache key on every call. So a file at a
            // path it has already cached is read from disk again instead of showing the old
            // bitmap.
            Glide.with(this)
                    .load(file)
                    .centerCrop()
                    .signature(new StringSignature(String.valueOf(System.currentTimeMillis())))
                    .placeholder(R.drawable.nophoto)
                    .into(imgView);
            photoContainer.addView(imgView);

            ImageButton removeImage = new ImageButton(this);
            LinearLayout.LayoutParams removeParams=new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            removeParams.gravity=Gravity.RIGHT;
            removeImage.setLayoutParams(removeParams);
            removeImage.setBackgroundResource(R.drawable.buttonnewwhitegray);
            removeImage.setImageResource(R.drawable.ic_clear_black_24dp);
            if (removeImage != null)
            {
                removeImage.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        photoContainer.removeAllViews();
                        photoPath="";
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        {
                            if((postButton.getAlpha()==1)&&(replyEditText.getText().toString().length()==0))
                                postButton.setAlpha(0.3f);
                        }
                    }
                });
            }
            // The remove button clears photoPath and dims the post button when the text box is
            // also empty.
            photoContainer.addView(removeImage);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                postButton.setAlpha(1f);
        }
        catch(Exception e){Log.d("kkk",e.toString());}
        catch (OutOfMemoryError e)
        {
            AppUtils.showMessage("Image too big. Please use a smaller one",this);
        }
    }

    /**
     * Below Android M there are no runtime permissions, so the picker opens directly. From M on, a
     * missing READ_EXTERNAL_STORAGE permission leads either to the rationale dialog or to a direct
     * request, and onRequestPermissionsResult opens the picker later.
     */
    private void pickFromGallery()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            List<String> missingPermissions = new ArrayList<>();
            List<String> permissionNames = new ArrayList<>();
            // addMissingPermission returns false only for a missing permission for which Android
            // would not show a rationale. Android reports that on the first request and after the
            // user chose not to be asked again, and those names make up the dialog text.
            if (!addMissingPermission(missingPermissions, Manifest.permission.READ_EXTERNAL_STORAGE))
                permissionNames.add("Read Storage for Gallery");

            // Example: on the first attempt the permission is missing and no rationale is flagged,
            // so both lists hold it and the dialog explains first, with OK sending the request.
            // After one plain denial the rationale flag is true, permissionNames stays empty, and
            // the request goes out without the dialog.
            if (missingPermissions.size() > 0)
            {
                if(permissionNames.size() > 0)
                {
                    String message = "You need to grant access to " + permissionNames.get(0);
                    for (int i = 1; i < permissionNames.size(); i++)
                        message = message + ", " + permissionNames.get(i);
                    message=message+"\n\nThis action is required to retrieve photos from the storage before they uploaded to the Wall";
                    showPermissionRationale(message, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            ActivityCompat.requestPermissions(FragmentWall_Reply.this, missingPermissions.toArray(new String[missingPermissions.size()]),galleryPermissionRequest);
                        }
                    });
                    return;
                }
                ActivityCompat.requestPermissions(this, missingPermissions.toArray(new String[missingPermissions.size()]), galleryPermissionRequest);
                return;
            }
        }
        Intent photoPickIntent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        photoPickIntent.setType("image/*");
        startActivityForResult(photoPickIntent, photoPickRequest);
    }
    /**
     * Follows the same flow as pickFromGallery, but for CAMERA and WRITE_EXTERNAL_STORAGE. The
     * request is sent only when at least one of them is missing; when both are granted, the camera
     * opens at once.
     */
    private void checkCameraPermissions()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            List<String> missingPermissions = new ArrayList<>();
            List<String> permissionNames = new ArrayList<>();
            if (!addMissingPermission(missingPermissions, Manifest.permission.CAMERA))
                permissionNames.add("Camera");
            if (!addMissingPermission(missingPermissions, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                permissionNames.add("Write Storage");

            if (missingPermissions.size() > 0)
            {
                if(permissionNames.size() > 0)
                {
                    // The names are joined in order. Example: both names listed gives "You need to
                    // grant access to Camera, Write Storage" followed by the explanation.
                    String message = "You need to grant access to " + permissionNames.get(0);
                    for (int i = 1; i < permissionNames.size(); i++)
                        message = message + ", " + permissionNames.get(i);
                    message=message+"\n\nThis action is required to capture and save photos to the storage before they are uploaded to the Wall";
                    showPermissionRationale(message, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            ActivityCompat.requestPermissions(FragmentWall_Reply.this,
                                    missingPermissions.toArray(new String[missingPermissions.size()]),cameraPermissionRequest);
                        }
                    });
                    return;
                }
                ActivityCompat.requestPermissions(this, missingPermissions.toArray(new String[missingPermissions.size()]), cameraPermissionRequest);
                return;
            }
        }
        openCamera();
    }
    /**
     * Appends permissionName to missingPermissions when it is not granted. Returns true when the
     * permission is granted, or when it is missing but a rationale is due; returns false only when
     * it is missing and no rationale is due.
     */
    private boolean addMissingPermission(List<String> missingPermissions, String permissionName)
    {
        if (ContextCompat.checkSelfPermission(this, permissionName) != PackageManager.PERMISSION_GRANTED)
        {
            missingPermissions.add(permissionName);
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissionName))
                return false;
        }
        return true;
    }
    /**
     * Cancel has no listener, so dismissing the dialog just drops the request. Nothing is asked
     * again until the user starts the action once more.
     */
    private void showPermissionRationale(String message, final DialogInterface.OnClickListener listener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", listener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    /**
     * Each expected permission is first set to granted, then overwritten with whatever the system
     * returned. So a permission that was not part of this request counts as granted. Example: only
     * CAMERA was requested and granted, WRITE_EXTERNAL_STORAGE keeps its default, and the camera
     * opens.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case cameraPermissionRequest:
                {
                    Map<String, Integer> perms = new HashMap<>();
                    perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
                    perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                    for (int i = 0; i < permissions.length; i++)
                        perms.put(permissions[i], grantResults[i]);
                    if ((perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)&&(perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED))
                        openCamera();
                    else
                    {
                        // A denial only shows a message pointing to the app's settings page, and
                        // no new request is made.
                        String message="Permission is denied. If you have permanently denied this permission please go to Device Settings > Apps > "+getResources().getText(R.string.app_name)+" to enable permissions for this app";
                        AppUtils.showMessage(message,this);
                    }
                }
                break;
            case galleryPermissionRequest:
            {
                Map<String, Integer> perms = new HashMap<>();
                perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);
                if (perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                {
                    Intent photoPickIntent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    photoPickIntent.setType("image/*");
                    startActivityForResult(photoPickIntent, photoPickRequest);
                }
                else
                {
                    String message="Permission for reading storage is denied. If you have permanently denied this permission please go to Device Settings > Apps > "+getResources().getText(R.string.app_name)+" to enable permissions for this app";
                    AppUtils.showMessage(message,this);
                }
            }
            break;
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    //POST SENT AS REPLY TO PARENT
    public void submitPost()
    {
        // The checks run in this order: a nickname in AppConfig.nickname, no upload of the same
        // kind already running, mentions collected, then the text rule. The text may be empty only
        // when a photo is attached.
        if(AppConfig.nickname.equals(""))
        {
            AppUtils.showMessage("Please enter your nickname",activityContext);
            return;
        }

        // The guard checks only the task that matches the current attachment. So a text-only
        // upload and a photo upload are tracked separately.
        if(photoPath.equals(""))
        {
            if (replyTask != null)
                return;
        }
        else
        {
            if (multipartReplyTask != null)
                return;
        }

        replyEditText.setError(null);

        // mentions is rebuilt from scratch on each submit. Any failure while reading spans sends
        // an empty list rather than blocking the post.
        mentions="";
        try
        {
            Spanned text = replyEditText.getText();
            //Get the list of spans attached to the text
            MentionSpan[] spans = text.getSpans(0, text.length(), MentionSpan.class);
            // Example: spans with data "12" and "34" give "12,34,", and the trailing comma is then
            // cut off to leave "12,34".
            for(MentionSpan span:spans)
                mentions+=span.mentionData+",";
            if(!mentions.equals(""))
                mentions = mentions.substring(0, mentions.length() - 1);
        }
        catch(Exception e){mentions="";}

        boolean validateForm = true;
        replyText=replyEditText.getText().toString();
        View focusView = null;
        if(photoPath.equals(""))
        {
            if (TextUtils.isEmpty(replyText))
            {
                replyEditText.setError(getString(R.string.error_field_required));
                focusView = replyEditText;
                validateForm = false;
            }
        }
        if (!validateForm)
        {
            focusView.requestFocus();
            return;
        }

        // The nickname "admin" must confirm before anything is sent. Cancel leaves the form as it
        // is and starts no task.
        if(AppConfig.nickname.equals("admin"))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);
            builder.setTitle("Post as Admin?");

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    // The task is chosen when OK is pressed, using photoPath as it is at that
                    // moment, not as it was when the dialog opened.
                    postStatusMessage.setText("Posting your thoughts...");
                    showPostProgress(true);
                    if(photoPath.equals(""))
                    {
                        replyTask = new ReplyTask();
                        replyTask.execute((Void) null);
                    }
                    else
                    {
                        multipartReplyTask = new MultipartReplyTask();
                        multipartReplyTask.execute((Void) null);
                    }

                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                }
            });
            builder.create().show();
        }
        else
        {
            // The status text is set before the fade starts, so it is already in place when the
            // status view appears.
            postStatusMessage.setText("Posting your thoughts...");
            showPostProgress(true);
            if(photoPath.equals(""))
            {
                replyTask = new ReplyTask();
                replyTask.execute((Void) null);
            }
            else
            {
                multipartReplyTask = new MultipartReplyTask();
                multipartReplyTask.execute((Void) null);
            }
        }
    }

    /**
     * Cross-fades the status view in and the form out when show is true, and the reverse when
     * false. Both views are made visible before animating so the fading one is still drawn, and
     * the end listener sets the final visibility.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showPostProgress(final boolean show)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
        {
            // Use the Honeycomb MR2 APIs to do a fancy in-place transition.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            postStatus.setVisibility(View.VISIBLE);
            postStatus.animate()
                    .setDuration(shortAnimTime)
                    .alpha(show ? 1 : 0)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            postStatus.setVisibility(show ? View.VISIBLE : View.GONE);
                        }
                    });

            postForm.setVisibility(View.VISIBLE);
            postForm.animate()
                    .setDuration(shortAnimTime)
                    .alpha(show ? 0 : 1)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            postForm.setVisibility(show ? View.GONE : View.VISIBLE);
                        }
                    });
        }
        else
        {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            postStatus.setVisibility(show ? View.VISIBLE : View.GONE);
            postForm.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }
    /**
     * Every menu item returns true, but only the Up button does anything, and it goes through the
     * same discard check as Back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            confirmDiscard();
        }
        return true;
    }
    @Override
    public void onBackPressed()
    {
        confirmDiscard();
    }
    /**
     * Hides the keyboard first, then asks before finishing when there is non-blank text or an
     * attached photo. With neither, it finishes at once; either way the result is RESULT_CANCELED.
     */
    void confirmDiscard()
    {
        if (replyEditText != null)
        {
            replyEditText.clearFocus();
            if (imm != null)
                imm.hideSoftInputFromWindow(replyEditText.getWindowToken(), 0);
        }

        // Text is trimmed before the check. Example: "   " with no photo counts as empty, so the
        // activity finishes without asking.
        if((!replyEditText.getText().toString().trim().equals("")) ||
                (photoPath==null) || (!photoPath.equals("")))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
            builder.setCancelable(false);

            builder.setMessage("Are you sure you want to discard your reply?");
            builder.setPositiveButton("Discard", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.cancel();
                }
            });
            builder.create().show();
        }
        else
        {
            setResult(RESULT_CANCELED);
            finish();
        }
    }


    /**
     * The result comes back under AppConfig.cropRequestCode, and actionMode travels as the "galorcam"
     * extra.
     */
    void startCrop(int actionMode)
    {
        Intent intent = new Intent(this, Crop.class);
        intent.putExtra("galorcam",actionMode);
        startActivityForResult(intent, AppConfig.cropRequestCode);
    }

    //PROMPT THREAD TO GENERATE LIST OF POSTS FROM PARENT POST
    private class LoadPostsTask extends AsyncTask<Void, Void, Void>
    {
        int itemLimit=20;
        private Context context;

        /**
         * Keeps the activity as the context for the connectivity check and for building views.
         * execute() runs onPreExecute and onPostExecute on the UI thread and doInBackground on a
         * worker thread.
         */
        public LoadPostsTask(Context context)
        {
            this.context=context;
        }
        /**
         * Clears views from any earlier run and disables the text box and post button.
         * onPostExecute enables them again once drawing finishes.
         */
        protected void onPreExecute()
        {
            if(originWallPostsLayout!=null)
                originWallPostsLayout.removeAllViews();

            if(replyEditText!=null)
                replyEditText.setEnabled(false);
            if(postButton!=null)
                postButton.setEnabled(false);

            itemLimit= AppUtils.dpToPx(5,context);
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            postLayouts =new ArrayList<>();
            wallPosts =new ArrayList<>();
            JsonFetcher jsonFetcher = new JsonFetcher();
            JSONObject jsonObject = null;
            try
            {
                loadError=0;

                // When offline, nothing is fetched: jsonObject stays null and loadError stays 0.
                // The task then ends without a message and the loading views are simply hidden.
                if(AppUtils.isOnline(context))
                {
                    // fetchJson receives the team code along with the URL. A null result marks
                    // loadError 2, while an exception lands in the catch below as 1.
                    jsonObject = jsonFetcher.fetchJson(postsUrl,AppConfig.teamCode);
                    if(jsonObject==null)
                        loadError=2;
                }

            } catch (Exception e)
            {
                e.printStackTrace();
                Log.i("---TAG", e.toString());
                loadError=1;
            }
            // Without JSON, wallPosts stays empty, so onPostExecute draws nothing and only hides
            // the loading views.
            if (jsonObject == null)
                return null;
            else
            {
                try
                {
                    // Each entry of "wallposts" becomes one WallPost2, and the "sub" array is
                    // passed through as raw JSON. getString and getJSONArray throw on a missing
                    // key, which ends the loop and keeps only the posts read before that point.
                    wallPostsJson = jsonObject.getJSONArray("wallposts");
                    WallPost2 thisPost;
                    String postId;
                    String text;
                    String nickname;
                    String mentions;
                    String date;
                    JSONArray subPosts;
                    String newFlag;
                    String bodyLocked;
                    String likes;
                    String noLikes;
                    String myLike;
                    String pinnedFlag;
                    String username,userId;
                    String isAlert;
                    String editFlag;
                    String myRep;
                    String myStar;
                    String myStarClr;
                    String verifiedUser;
                    String verifyColor;
                    String postUrl;
                    String extraPostInfo;

                    for(int i=0;i<wallPostsJson.length(); i++)
                    {
                        JSONObject subItem = wallPostsJson.getJSONObject(i);
                        postId = subItem.getString("id");
                        text = subItem.getString("t");
                        nickname = subItem.getString("c");
                        date = subItem.getString("date");
                        subPosts = subItem.getJSONArray("sub");
                        newFlag = subItem.getString("np");
                        bodyLocked = subItem.getString("bp");
                        likes = subItem.getString("likes");
                        noLikes = subItem.getString("nolikes");
                        myLike = subItem.getString("mylike");
                        pinnedFlag = subItem.getString("pop");
                        String postImage = subItem.getString("img");
                        postUrl = subItem.getString("url");
                        String urlTitle = subItem.getString("urlt");
                        String urlType = subItem.getString("urltype");
                        String photoStatus = subItem.getString("pa");
                        String postType = subItem.getString("type");
                        isAlert = subItem.getString("isalert");
                        username = subItem.getString("uname");
                        userId = subItem.getString("uid");
                        mentions = subItem.getString("mentions");
                        myRep = subItem.getString("myrep");
                        editFlag = subItem.getString("edited");
                        myStar = subItem.getString("mystar");
                        myStarClr = subItem.getString("mystarclr");
                        verifiedUser = subItem.getString("isver");
                        verifyColor = subItem.getString("vericlr");
                        extraPostInfo = subItem.getString("pstxt");

                        // Values go into the WallPost2 constructor by position, together with the
                        // fixed arguments 1, 0, null, "0" and "0". Any change to that
                        // constructor's parameter order must be matched here.
                        thisPost = new WallPost2(1, userId, username, mentions, text, nickname, postId, date, subPosts, newFlag, bodyLocked, likes, noLikes, myLike, pinnedFlag, postType, postImage, postUrl, urlTitle, urlType, photoStatus, 0, null, isAlert,myRep,"0","0",editFlag,myStar,myStarClr,verifiedUser,verifyColor,extraPostInfo);
                        wallPosts.add(thisPost);

                    }//end for load posts
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            return null;
        }

        /**
         * For each post, builds a header row, a footer row of badges, the post body and a like
         * box, then each sub-post indented by a 38 pixel margin, then the reply preview row, the
         * preview text and the photo container. All of this runs inside one try, so a value that
         * fails to parse stops the drawing at that point. The loading views are hidden after the
         * try in every case.
         */
        protected void onPostExecute(Void result)
        {
            LinearLayout subPostsLayout;
            LinearLayout headerLayout;
            LinearLayout footerLayout;
            TextView subPostTitle;
            TextView subPostDate;
            LikenolikeBox likeBox;
            WallPostObject wallPostObject;
            WallStars wallStars;

            try
            {
                // Looked up once and reused for every username label, including those in sub-posts
                // and the preview row.
                int darkGrayColor = ContextCompat.getColor(context, R.color.subtabfade);
                if(wallPosts!=null)
                    for(int p=0; p<wallPosts.size(); p++)
                    {
                        WallPost2 curPost=wallPosts.get(p);

                        //PROCESS OF PARENT POST BEGINS HERE
                        subPostsLayout = new LinearLayout(context);
                        subPostsLayout.setOrientation(LinearLayout.VERTICAL);
                        LinearLayout.LayoutParams postParams = new LinearLayout.LayoutParams(
                                MATCH_PARENT,
                                WRAP_CONTENT);
                        postParams.setMargins(4,4,4,4);
                        subPostsLayout.setPadding(4,2,4,4);
                        subPostsLayout.setLayoutParams(postParams);

                        //SET POST HEADER
                        headerLayout = new LinearLayout(context);
                        headerLayout.setOrientation(LinearLayout.HORIZONTAL);
                        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(
                                WRAP_CONTENT,
                                WRAP_CONTENT);
                        headerLayout.setLayoutParams(headerParams);

                        subPostTitle = new TextView(context);
                        subPostTitle.setTextSize(12);
                        subPostTitle.setText(curPost.displayName);
                        subPostTitle.setTextColor(AppConfig.colorPrimary);
                        // boldNickname "1" makes the poster's name bold here. Sub-post names are
                        // always bold.
                        if(AppConfig.boldNickname.equals("1"))
                            subPostTitle.setTypeface(Typeface.DEFAULT_BOLD);

                        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                                WRAP_CONTENT,
                                WRAP_CONTENT);
                        titleParams.setMargins(4,4,4,0);
                        subPostTitle.setPadding(10,4,2,2);
                        subPostTitle.setLayoutParams(titleParams);

                        headerLayout.addView(subPostTitle);

                        subPostDate=new TextView(context);
                        subPostDate.setTextSize(8);
                        subPostDate.setText(curPost.postDate);
                        subPostDate.setTextColor(Color.GRAY);

                        LinearLayout.LayoutParams dateParams = new LinearLayout.LayoutParams(
                                WRAP_CONTENT,
                                WRAP_CONTENT);
                        dateParams.setMargins(4,4,10,0);
                        subPostDate.setPadding(6,4,2,2);
                        subPostDate.setLayoutParams(dateParams);

                        headerLayout.addView(subPostDate);

                        // An edited flag of exactly "1" adds a 15dp pencil icon to the header row.
                        if(curPost.editedFlag.equals("1"))
                        {
                            ImageView editIcon = new ImageView(context);
                            LinearLayout.LayoutParams lpIcon = new LinearLayout.LayoutParams(WRAP_CONTENT, (int) AppUtils.dpToPx(15f, context));
                            lpIcon.setMargins(0, 11, 12, 0);
                            editIcon.setLayoutParams(lpIcon);
                            editIcon.setImageResource(R.drawable.ic_mode_edit_black_18dp28);
                            headerLayout.addView(editIcon);
                        }

                        // A non-empty new-post flag is shown as its own text inside a
                        // white-on-oval badge.
                        if(!curPost.newFlag.equals(""))
                        {
                            TextView newPost = new TextView(context);
                            newPost.setTextSize(8);
                            newPost.setText(curPost.newFlag);
                            newPost.setTextColor(Color.WHITE);
                            newPost.setBackgroundResource(R.drawable.oval_button);
                            newPost.setPadding(4,0,4,2);
                            headerLayout.addView(newPost);
                        }

                        subPostsLayout.addView(headerLayout);

                        footerLayout = new LinearLayout(context);
                        footerLayout.setOrientation(LinearLayout.HORIZONTAL);
                        footerLayout.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
                        footerLayout.setVerticalGravity(Gravity.CENTER_VERTICAL);

                        TextView subPostUsername;
                        // The username label and the stars appear only for posts that have a
                        // username. The admin shield appears only for a username of exactly
                        // "@admin".
                        if(curPost.username.length()>0)
                        {
                            subPostUsername = new TextView(context);
                            subPostUsername.setTextSize(9);
                            subPostUsername.setText(curPost.username);
                            subPostUsername.setTextColor(darkGrayColor);
                            LinearLayout.LayoutParams usernameParams = new LinearLayout.LayoutParams(
                                    WRAP_CONTENT,
                                    WRAP_CONTENT);
                            usernameParams.setMargins(4, 0, 8, 0);
                            subPostUsername.setPadding(10, 0, 2, 2);
                            subPostUsername.setLayoutParams(usernameParams);
                            footerLayout.addView(subPostUsername);

                            if(curPost.username.equals("@admin"))
                            {
                                ImageView adminBadge = new ImageView(context);
                                LinearLayout.LayoutParams lpAdmin = new LinearLayout.LayoutParams((int) AppUtils.dpToPx(9f, context), (int) AppUtils.dpToPx(9f, context));
                                adminBadge.setImageResource(R.drawable.admin_shield);
                                adminBadge.setLayoutParams(lpAdmin);
                                footerLayout.addView(adminBadge);
                            }
                        }

                        // The badge is drawn from a mutated copy of the drawable's constant state.
                        // Tinting that copy with this post's color therefore leaves badges already
                        // added unchanged, and the field is replaced by the copy each time.
                        if ((curPost.verifiedFlag.equals("1"))&&(verifiedIcon != null))
                        {
                            ImageView verifyImage = new ImageView(context);
                            LinearLayout.LayoutParams lpVerify = new LinearLayout.LayoutParams(AppUtils.dpToPx(10, context), AppUtils.dpToPx(10, context));
                            lpVerify.setMargins(0,0,(int)AppUtils.dpToPx(3f, context),0);
                            verifyImage.setLayoutParams(lpVerify);
                            verifiedIcon = verifiedIcon.getConstantState().newDrawable().mutate();
                            verifiedIcon.setColorFilter(Color.parseColor(curPost.verifiedColor), PorterDuff.Mode.SRC_ATOP);
                            verifyImage.setImageDrawable(verifiedIcon);
                            footerLayout.addView(verifyImage);
                        }

                        // A rating of "-1" means no badge. Otherwise the text is shown as is and
                        // its parsed value picks the style: below 3 is light gray, 3 up to but not
                        // including 4.5 is dark gray, and 4.5 or more is top. Example: "4.2" gets
                        // dark gray, and text that fails to parse counts as 0 and gets light gray.
                        if(!curPost.rating.equals("-1"))
                        {
                            TextView ratingView = new TextView(context);
                            ratingView.setTextSize(7f);
                            ratingView.setText(curPost.rating);
                            ratingView.setPadding(4, 0, 4, 0);
                            float ratingValue = 0;
                            try
                            {
                                ratingValue = Float.parseFloat(curPost.rating);
                            }
                            catch(Exception e){}
                            if (ratingValue < 3)
                            {
                                ratingView.setBackgroundResource(R.drawable.badge_ltgray);
                                ratingView.setTextColor(ContextCompat.getColor(context, R.color.badgeltgray));
                            }
                            if ((ratingValue >= 3)&&(ratingValue<4.5))
                            {
                                ratingView.setBackgroundResource(R.drawable.badge_dkgray);
                                ratingView.setTextColor(ContextCompat.getColor(context, R.color.bar50));
                            }
                            if (ratingValue >= 4.5)
                            {
                                ratingView.setBackgroundResource(R.drawable.badge_top);
                                ratingView.setTextColor(ContextCompat.getColor(context, R.color.bar));
                            }

                            footerLayout.addView(ratingView);
                        }

                        if(curPost.username.length()>0)
                        {
                            // The star count must be an integer string; Integer.parseInt throws
                            // otherwise, and that lands in the outer catch. A count of zero or
                            // less draws no stars.
                            int starCount = Integer.parseInt(curPost.starCount);
                            if(starCount>0)
                            {
                                wallStars = new WallStars(context);
                                LinearLayout.LayoutParams lpStars = new LinearLayout.LayoutParams((int) AppUtils.dpToPx(70f, context), (int) AppUtils.dpToPx(9f, context));
                                wallStars.setLayoutParams(lpStars);
                                wallStars.setStar(starCount, Color.parseColor(curPost.starColor), false);
                                footerLayout.addView(wallStars);
                           }
                        }

                        subPostsLayout.addView(footerLayout);

                        wallPostObject = new WallPostObject(context);
                        // bind takes the post's values by position. The fourth argument is the
                        // style string, and the eleventh is the date.
                        wallPostObject.bind(
                                curPost.postId,
                                curPost.displayName,
                                curPost.text,
                                curPost.style,//boolean as text
                                curPost.postType,
                                curPost.imageUrl,
                                curPost.linkUrl,
                                curPost.linkLabel,
                                curPost.linkType,
                                curPost.photoStatus,
                                curPost.postDate,//date
                                curPost.userId,
                                curPost.username,
                                curPost.mentions,//mentions
                                curPost.alertFlag,
                                curPost.extraPostInfo);
                        LinearLayout.LayoutParams postObjectParams = new LinearLayout.LayoutParams(
                                WRAP_CONTENT,
                                WRAP_CONTENT);
                        postObjectParams.setMargins(4, 0, 4, 0);
                        wallPostObject.setPadding(10, 4, 2, 2);
                        wallPostObject.setLayoutParams(postObjectParams);
                        subPostsLayout.addView(wallPostObject);

                        // Only style "0" posts get a like box here. The parent box passes 1 as the
                        // last argument, where sub-posts pass 0.
                        if(curPost.style.equals("0"))
                        {
                            likeBox = new LikenolikeBox(context, 4f, curPost.postId, 1);
                            likeBox.setLikes(curPost.likes);
                            likeBox.setNoLikes(curPost.noLikes);
                            likeBox.setMyLike(curPost.myLike);
                            subPostsLayout.addView(likeBox);
                        }

                        //RENDER SUB POSTS
                        JSONObject subPost;
                        // Sub-posts are read straight from the JSON by key rather than through
                        // WallPost2. They repeat the parent's layout, with 38 pixel left margins
                        // that indent them under it.
                        for(int sp=0; sp<curPost.subPosts.length(); sp++)
                        {
                            subPost=  curPost.subPosts.getJSONObject(sp);
                            //PROCESS OF SUB-POST BEGINS HERE
                            headerLayout = new LinearLayout(context);
                            headerLayout.setOrientation(LinearLayout.HORIZONTAL);
                            LinearLayout.LayoutParams subHeaderParams = new LinearLayout.LayoutParams(
                                    WRAP_CONTENT,
                                    WRAP_CONTENT);
                            headerLayout.setLayoutParams(subHeaderParams);

                            subPostTitle = new TextView(context);
                            subPostTitle.setTextSize(12);
                            subPostTitle.setText(subPost.getString("c"));
                            subPostTitle.setTextColor(AppConfig.colorPrimary);
                            subPostTitle.setTypeface(Typeface.DEFAULT_BOLD);
                            titleParams = new LinearLayout.LayoutParams(
                                    WRAP_CONTENT,
                                    WRAP_CONTENT);
                            titleParams.setMargins(38, 4, 4, 0);
                            subPostTitle.setPadding(10, 4, 2, 2);
                            subPostTitle.setLayoutParams(titleParams);
                            headerLayout.addView(subPostTitle);

                            subPostDate = new TextView(context);
                            subPostDate.setTextSize(8);
                            subPostDate.setText(subPost.getString("date"));
                            subPostDate.setTextColor(Color.GRAY);

                            dateParams = new LinearLayout.LayoutParams(
                                    WRAP_CONTENT,
                                    WRAP_CONTENT);
                            dateParams.setMargins(4,4,10,0);
                            subPostDate.setPadding(4,0,2,2);
                            subPostDate.setLayoutParams(dateParams);

                            headerLayout.addView(subPostDate);

                            if(subPost.getString("edited").equals("1"))
                            {
                                ImageView editIcon = new ImageView(context);
                                LinearLayout.LayoutParams lpIcon = new LinearLayout.LayoutParams(WRAP_CONTENT, (int) AppUtils.dpToPx(15f, context));
                                lpIcon.setMargins(0, 11, 12, 0);
                                editIcon.setLayoutParams(lpIcon);
                                editIcon.setImageResource(R.drawable.ic_mode_edit_black_18dp28);
                                headerLayout.addView(editIcon);
                            }

                            if(!subPost.getString("np").equals(""))
                            {
                                TextView newPost = new TextView(context);
                                newPost.setTextSize(8);
                                newPost.setText(subPost.getString("np"));
                                newPost.setTextColor(Color.WHITE);
                                newPost.setBackgroundResource(R.drawable.oval_button);
                                newPost.setPadding(4,0,4,2);
                                headerLayout.addView(newPost);
                            }

                            subPostsLayout.addView(headerLayout);

                            footerLayout = new LinearLayout(context);
                            footerLayout.setOrientation(LinearLayout.HORIZONTAL);
                            LinearLayout.LayoutParams subFooterParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
                            subFooterParams.setMargins(38, 0, 0, 2);
                            footerLayout.setLayoutParams(subFooterParams);
                            footerLayout.setVerticalGravity(Gravity.CENTER_VERTICAL);

                            // The username, the shield and the stars follow the same rules as for
                            // the parent, read from "uname", "mystar" and "mystarclr".
                            if(subPost.getString("uname").length()>0)
                            {
                                subPostUsername = new TextView(context);
                                subPostUsername.setTextSize(9);
                                subPostUsername.setText(subPost.getString("uname"));
                                subPostUsername.setTextColor(darkGrayColor);
                                LinearLayout.LayoutParams subUsernameParams = new LinearLayout.LayoutParams(
                                        WRAP_CONTENT,
                                        WRAP_CONTENT);

                                {
                                    subUsernameParams.setMargins(0, 0, 8, 0);
                                    subPostUsername.setPadding(10, 0, 2, 2);
                                }
                                subPostUsername.setLayoutParams(subUsernameParams);
                                footerLayout.addView(subPostUsername);

                                if(subPost.getString("uname").equals("@admin"))
                                {
                                    ImageView adminBadge = new ImageView(context);
                                    LinearLayout.LayoutParams lpAdmin = new LinearLayout.LayoutParams((int) AppUtils.dpToPx(9f, context), (int) AppUtils.dpToPx(9f, context));
                                    adminBadge.setImageResource(R.drawable.admin_shield);
                                    adminBadge.setLayoutParams(lpAdmin);
                                    footerLayout.addView(adminBadge);
                                }
                            }

                            if((subPost.getString("isver").equals("1"))&&(verifiedIcon!=null))
                            {
                                ImageView verifyImage = new ImageView(context);
                                LinearLayout.LayoutParams lpVerify = new LinearLayout.LayoutParams(AppUtils.dpToPx(10, context), AppUtils.dpToPx(10, context));
                                lpVerify.setMargins(0,0,(int)AppUtils.dpToPx(3f, context),0);
                                verifyImage.setLayoutParams(lpVerify);
                                verifiedIcon = verifiedIcon.getConstantState().newDrawable().mutate();
                                verifiedIcon.setColorFilter(Color.parseColor(subPost.getString("vericlr")), PorterDuff.Mode.SRC_ATOP);
                                verifyImage.setImageDrawable(verifiedIcon);
                                footerLayout.addView(verifyImage);
                            }

                            // Uses the same rating thresholds as the parent, but the value comes
                            // from "myrep".
                            if(!subPost.getString("myrep").equals("-1"))
                            {
                                TextView ratingView = new TextView(context);
                                ratingView.setTextSize(7f);
                                ratingView.setText(subPost.getString("myrep"));
                                ratingView.setPadding(4, 0, 4, 0);
                                float ratingValue = 0;
                                try
                                {
                                    ratingValue = Float.parseFloat(subPost.getString("myrep"));
                                }
                                catch(Exception e){}
                                if (ratingValue < 3)
                                {
                                    ratingView.setBackgroundResource(R.drawable.badge_ltgray);
                                    ratingView.setTextColor(ContextCompat.getColor(context, R.color.badgeltgray));
                                }
                                if ((ratingValue >= 3)&&(ratingValue<4.5))
                                {
                                    ratingView.setBackgroundResource(R.drawable.badge_dkgray);
                                    ratingView.setTextColor(ContextCompat.getColor(context, R.color.bar50));
                                }
                                if (ratingValue >= 4.5)
                                {
                                    ratingView.setBackgroundResource(R.drawable.badge_top);
                                    ratingView.setTextColor(ContextCompat.getColor(context, R.color.bar));
                                }

                                footerLayout.addView(ratingView);
                            }

                            if(subPost.getString("uname").length()>0)
                            {
                                int starCount = Integer.parseInt(subPost.getString("mystar"));
                                if(starCount>0)
                                {
                                    wallStars = new WallStars(context);
                                    LinearLayout.LayoutParams lpStars = new LinearLayout.LayoutParams((int) AppUtils.dpToPx(70f, context), (int) AppUtils.dpToPx(9f, context));
                                    wallStars.setLayoutParams(lpStars);
                                    wallStars.setStar(starCount, Color.parseColor(subPost.getString("mystarclr")), false);
                                    footerLayout.addView(wallStars);
                                }
                            }

                            subPostsLayout.addView(footerLayout);
                            wallPostObject = new WallPostObject(context);
                            // Here "bp" fills the slot where the parent passes its style, and the
                            // same value decides below whether a like box is drawn.
                            wallPostObject.bind(
                                    subPost.getString("subid"),
                                    subPost.getString("c"),
                                    subPost.getString("t"),
                                    subPost.getString("bp"),
                                    subPost.getString("type"),
                                    subPost.getString("img"),
                                    subPost.getString("url"),
                                    subPost.getString("urlt"),
                                    subPost.getString("urltype"),
                                    subPost.getString("pa"),
                                    subPost.getString("date"),
                                    subPost.getString("uid"),
                                    subPost.getString("uname"),
                                    subPost.getString("mentions"),subPost.getString("isalert"),subPost.getString("pstxt"));
                            LinearLayout.LayoutParams subPostObjectParams = new LinearLayout.LayoutParams(
                                    WRAP_CONTENT,
                                    WRAP_CONTENT);
                            subPostObjectParams.setMargins(38, 0, 4, 4);
                            wallPostObject.setPadding(10, 4, 2, 2);
                            wallPostObject.setLayoutParams(subPostObjectParams);
                            subPostsLayout.addView(wallPostObject);

                            // A sub-post gets a like box unless "bp" is exactly "1".
                            if(!subPost.getString("bp").equals("1"))
                            {
                                likeBox = new LikenolikeBox(context, 34, subPost.getString("subid"), 0);
                                likeBox.setLikes(subPost.getString("likes"));
                                likeBox.setNoLikes(subPost.getString("nolikes"));
                                likeBox.setMyLike(subPost.getString("mylike"));
                                subPostsLayout.addView(likeBox);
                            }
                        }

                        // The preview row is added after the sub-posts and starts hidden. So once
                        // the text watcher shows it, the reply being typed appears below the
                        // existing replies, in their layout.
                        LinearLayout.LayoutParams replyInfoParams = new LinearLayout.LayoutParams(
                                WRAP_CONTENT,
                                WRAP_CONTENT);
                        replyInfoLayout = new LinearLayout(context);
                        replyInfoLayout.setOrientation(LinearLayout.HORIZONTAL);
                        replyInfoLayout.setLayoutParams(replyInfoParams);

                        TextView nickText = new TextView(context);
                        nickText.setTextSize(11);
                        // The preview row shows the user's own nickname, "@" + userName when set,
                        // and "Now", laid out as the reply will appear once posted.
                        nickText.setText(AppConfig.nickname);
                        nickText.setTextColor(Color.GRAY);
                        if(AppConfig.boldNickname.equals("1"))
                            nickText.setTypeface(Typeface.DEFAULT_BOLD);

                        LinearLayout.LayoutParams nickTextParams = new LinearLayout.LayoutParams(
                                WRAP_CONTENT,
                                WRAP_CONTENT);
                        nickTextParams.setMargins(38, 4, 4, 0);
                        nickText.setPadding(10, 4, 2, 2);
                        nickText.setLayoutParams(nickTextParams);
                        replyInfoLayout.addView(nickText);

                        // The "@" handle appears only when AppConfig.userName is non-empty, which
                        // matches how usernames are shown on posts.
                        if((AppConfig.userName.length()>0))
                        {
                            TextView userNameText = new TextView(context);
                            userNameText.setTextSize(9);
                            userNameText.setText("@"+AppConfig.userName);
                            userNameText.setTextColor(darkGrayColor);

                            LinearLayout.LayoutParams userNameParams = new LinearLayout.LayoutParams(
                                    WRAP_CONTENT,
                                    WRAP_CONTENT);
                            userNameParams.setMargins(4, 4, 10, 0);
                            userNameText.setPadding(4, 0, 2, 2);
                            userNameText.setLayoutParams(userNameParams);
                            replyInfoLayout.addView(userNameText);
                        }

                        TextView nowText = new TextView(context);
                        nowText.setTextSize(8);
                        nowText.setText("Now");
                        nowText.setTextColor(Color.GRAY);

                        LinearLayout.LayoutParams nowParams = new LinearLayout.LayoutParams(
                                WRAP_CONTENT,
                                WRAP_CONTENT);
                        nowParams.setMargins(6, 4, 4, 0);
                        nowText.setPadding(4, 4, 2, 2);
                        nowText.setLayoutParams(nowParams);
                        replyInfoLayout.addView(nowText);
                        replyInfoLayout.setVisibility(View.GONE);
                        subPostsLayout.addView(replyInfoLayout);

                        // previewText starts empty. The text watcher fills it and shows or hides
                        // it with each edit.
                        previewText = new TextView(context);
                        previewText.setTextSize(12);
                        previewText.setTextColor(Color.GRAY);
                        LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                        previewParams.setMargins(38, 0, 4, 8);
                        previewText.setPadding(10,4,2,12);
                        previewText.setLayoutParams(previewParams);
                        subPostsLayout.addView(previewText);

                        // photoContainer is created after previewText. So whenever the container
                        // exists, previewText exists too, which the delayed scroll in the attach
                        // methods relies on.
                        photoContainer= new FrameLayout(context);
                        FrameLayout.LayoutParams photoParams = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
                        photoParams.setMargins(0,18,0,0);
                        photoContainer.setLayoutParams(photoParams);
                        subPostsLayout.addView(photoContainer);

                        originWallPostsLayout.addView(subPostsLayout);
                    }//end for p
                // Input is enabled again only after every post has been drawn without an
                // exception.
                if(replyEditText!=null)
                {
                    replyEditText.setEnabled(true);
                    replyEditText.clearFocus();
                    if(imm!=null)
                        imm.hideSoftInputFromWindow(replyEditText.getWindowToken(), 0);
                }
                if(postButton!=null)
                    postButton.setEnabled(true);

            }
            catch(Exception e){Log.d("ddd",e.toString());}

            // The loading views are hidden whether or not drawing succeeded. The message shown
            // depends on loadError, and 0 shows none.
            loadingPostsText.setVisibility(View.GONE);
            loadingPostsLayout.setVisibility(View.GONE);
            loadingPostsBar.setVisibility(View.GONE);
            if(loadError==1)
                AppUtils.showMessage("Error retrieving data. Click refresh to try again", context);
            if(loadError==2)
                AppUtils.showMessage("Error retrieving wall posts. Check your internet connection and click refresh to try again", context);
        }
    }

    //UPLOAD IN SEPARATE THREAD TO AVOID BLOCKING THE UI
    public class MultipartReplyTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Sends the reply as a multipart form, with the photo as the "rphoto" file part. Any
         * IOException, including a bad URL or a timeout, cancels the task, so onCancelled shows
         * the network message and onPostExecute does not run.
         */
        @Override
        protected Boolean doInBackground(Void... empty)
        {
            try
            {
                MultipartRequest multipart = new MultipartRequest(AppConfig.wallNewPostUrl, "UTF-8",AppConfig.teamCode);
                multipart.addFormField("nickname", AppConfig.nickname);
                multipart.addFormField("uid", AppConfig.userId);
                multipart.addFormField("uname", AppConfig.userName);
                multipart.addFormField("utoken", AppConfig.userToken);
                // Empty reply text is sent as the literal string "null", because a photo-only
                // reply reaches this task with no text.
                if(replyText.equals(""))
                    multipart.addFormField("rtext", "null");
                else
                    multipart.addFormField("rtext", replyText);
                multipart.addFormField("mentions", mentions);
                multipart.addFormField("parentid", parentPostId);
                multipart.addFormField("key", AppConfig.apiKey);
                multipart.addFormField("os", "android");
                multipart.addFormField("deviceid", AppConfig.deviceId);
                multipart.addFormField("empty", "0");

                if(!photoPath.equals(""))
                    multipart.addFilePart("rphoto",new File(photoPath));
                // finish returns the reply as lines, and the loop leaves serverResponse holding
                // the last line, so "post_ok" must be on the final line. With no lines at all,
                // serverResponse keeps its earlier value.
                List<String> replyLines = multipart.finish();
                System.out.println("SERVER REPLIED:");
                for (String line : replyLines)
                {
                    serverResponse = line;
                    System.out.println(line);
                }
            }
            catch (MalformedURLException ex)
            {
                cancel(true);
            } catch (SocketTimeoutException ex)
            {
                cancel(true);
            }
            catch (IOException ex)
            {
                cancel(true);
            }
            return true;
        }
        /**
         * Counts as success only when the response is exactly "post_ok"; then the keyboard is
         * hidden, RESULT_OK is set and the activity finishes. Otherwise the form comes back and
         * the response text is shown, with a special alert for responses containing "bad_words".
         */
        @Override
        protected void onPostExecute(final Boolean success)
        {
            multipartReplyTask = null;
            showPostProgress(false);

            if(serverResponse.equals("post_ok"))
            {
                if(AppConfig.showUserNames.equals("1"))
                    AppUtils.showMessage("Thank you for sharing your thoughts!", activityContext);
                if(replyEditText!=null)
                {
                    replyEditText.clearFocus();
                    if(imm!=null)
                        imm.hideSoftInputFromWindow(replyEditText.getWindowToken(), 0);
                }
                mentions="";
                setResult(Activity.RESULT_OK);
                finish();
            }
            else
            {
                // Example: "bad_words|spam" splits on the literal bar into two parts, and the
                // alert names "spam". "bad_words|" splits into one part, because split drops
                // trailing empty strings, so it gets the plain English text.
                if(serverResponse.contains("bad_words"))
                {
                    if(serverResponse.contains("|"))
                    {
                        String[] splitResponse=serverResponse.split("[|]");
                        if(splitResponse.length>1)
                            AppUtils.showAlert(getString(R.string.bad_wallwords_en)+" Prohibited words found: "+splitResponse[1], activityContext,false);
                        else
                            AppUtils.showAlert(getString(R.string.bad_wallwords_en), activityContext,false);
                    }
                    else
                    {
                        // Without a bar, the _gr text is used for any language other than "en".
                        // The bar branch always uses the English text.
                        if(AppConfig.language.equals("en"))
                            AppUtils.showAlert(getString(R.string.bad_wallwords_en), activityContext,false);
                        else
                            AppUtils.showAlert(getString(R.string.bad_wallwords_gr), activityContext,false);
                    }
                }
                else
                    AppUtils.showMessage(serverResponse, activityContext);
            }
        }
        /**
         * Clears the running marker so submitPost can start another upload, and shows the message
         * with the application context.
         */
        @Override
        protected void onCancelled()
        {
            multipartReplyTask = null;
            showPostProgress(false);
            AppUtils.showMessage("Network error, please try again.", getApplicationContext());
        }
    }

    //UPLOAD IN SEPARATE THREAD TO AVOID BLOCKING THE UI
    public class ReplyTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Posts the same fields as the multipart task, except "empty" and the photo, as a
         * URL-encoded form body. The connect timeout is 16 seconds and the read timeout is 12
         * seconds.
         */
        @Override
        protected Boolean doInBackground(Void... empty)
        {
            HttpURLConnection urlConnection = null;
            try
            {
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("nickname", AppConfig.nickname)
                        .appendQueryParameter("uid", AppConfig.userId)
                        .appendQueryParameter("uname", AppConfig.userName)
                        .appendQueryParameter("utoken", AppConfig.userToken)
                        .appendQueryParameter("rtext", replyText)
                        .appendQueryParameter("mentions", mentions)
                        .appendQueryParameter("parentid", parentPostId)
                        .appendQueryParameter("key", AppConfig.apiKey)
                        .appendQueryParameter("os", "android")
                        .appendQueryParameter("deviceid", AppConfig.deviceId);
                // getEncodedQuery gives the percent-encoded "a=b&c=d" string without a leading
                // "?", which is used as the form body unchanged.
                String query = builder.build().getEncodedQuery();
                URL url = new URL(AppConfig.wallNewPostUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(16000);
                urlConnection.setReadTimeout(12000);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");

                urlConnection.setRequestProperty("Team-Selector", AppConfig.teamCode);

                // Fixed-length streaming needs the exact byte count before writing. The same
                // getBytes() call, with no charset, is used for both the length and the write, so
                // the two always agree.
                urlConnection.setFixedLengthStreamingMode(query.getBytes().length);
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
                out.write(query.getBytes());
                out.flush();
                out.close();

                // The whole body becomes serverResponse, so for this task "post_ok" must be the
                // entire response. The multipart task compares only its last line.
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                serverResponse = StreamUtils.readStream(in);
            } catch (MalformedURLException ex)
            {
                cancel(true);
            } catch (SocketTimeoutException ex)
            {
                cancel(true);
            }
            catch (IOException ex)
            {
                cancel(true);
            } finally
            {
                // Runs after success or any caught exception, so the connection is released on
                // every path that reaches it.
                if (urlConnection != null)
                {
                    urlConnection.disconnect();
                }
            }
            return true;
        }
        /**
         * Handles the response exactly as MultipartReplyTask.onPostExecute does, including the
         * "bad_words" split and the language choice.
         */
        @Override
        protected void onPostExecute(final Boolean success)
        {
            replyTask = null;
            showPostProgress(false);

            if(serverResponse.equals("post_ok"))
            {
                if(AppConfig.showUserNames.equals("1"))
                    AppUtils.showMessage("Thank you for sharing your thoughts!", activityContext);
                if(replyEditText!=null)
                {
                    replyEditText.clearFocus();
                    if(imm!=null)
                        imm.hideSoftInputFromWindow(replyEditText.getWindowToken(), 0);
                }
                mentions="";
                setResult(Activity.RESULT_OK);
                finish();
            }
            else
            {
                if(serverResponse.contains("bad_words"))
                {
                    if(serverResponse.contains("|"))
                    {
                        String[] splitResponse=serverResponse.split("[|]");
                        if(splitResponse.length>1)
                            AppUtils.showAlert(getString(R.string.bad_wallwords_en)+" Prohibited words found: "+splitResponse[1], activityContext,false);
                        else
                            AppUtils.showAlert(getString(R.string.bad_wallwords_en), activityContext,false);
                    }
                    else
                    {
                        if(AppConfig.language.equals("en"))
                            AppUtils.showAlert(getString(R.string.bad_wallwords_en), activityContext,false);
                        else
                            AppUtils.showAlert(getString(R.string.bad_wallwords_gr), activityContext,false);
                    }
                }
                else
                    AppUtils.showMessage(serverResponse, activityContext);
            }
        }
        /**
         * Clears replyTask so a new text-only upload can start, restores the form and shows the
         * network message.
         */
        @Override
        protected void onCancelled()
        {
            replyTask = null;
            showPostProgress(false);
            AppUtils.showMessage("Network error, please try again.", getApplicationContext());
        }
    }
}
