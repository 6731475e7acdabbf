/*
 * Shows one info tag on screen. onCreate reads the item id, title and tag from the launching
 * intent, appends the id to the request URL and starts InfoTagLoader. The loader hides the share
 * button, clears contentLayout and shows a progress dialog. It then fetches and parses JSON on a
 * background thread, copying each "infotag" entry's fields into its own fields. Back on the UI
 * thread it appends views in a fixed order: main image and text, group image pagers, image list
 * pager, link buttons, main link button, notes, source and a spacer. The activity fields url,
 * scaleFactor and screenHeight feed the loader, and the loader writes shareLink and loadState for
 * the share button and the error messages to read.
 */
package zalvirex.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its fields hold the intent extras, the screen size and the request URL that the inner loader
 * reads, plus the values the loader hands back (shareLink, infoTagArray, loadState).
 */
public class WallBotView extends AppCompatActivity {
    /**
     * Shows the header "htag - title" built from the intent extras, not from the parsed JSON.
     */
    TextView titleView;
    LinearLayout contentLayout;
    ImageButton shareButton;
    /**
     * Bundle.getString returns null for a missing key, so these three can become null once extras
     * exist; they then print as "null" in the header and share text.
     */
    String itemId = "";
    String title = "";
    String htag = "";
    /**
     * Raw pixel sizes from DisplayMetrics; screenHeight drives the 80% fallback height of the
     * image pagers.
     */
    int screenWidth = 0;
    int screenHeight = 0;
    /**
     * Ratio of the longer screen side to the shorter, rounded to two decimals; it stays 1.0 if the
     * computation in onCreate throws.
     */
    float scaleFactor = 1.0f;
    /**
     * Default without "&bid="; onCreate replaces it when extras exist, and without extras no
     * request is made at all.
     */
    private String url = AppConfig.infoTagsViewUrl + "&lang=" + AppConfig.language + "&vcode=" + AppConfig.versionCode;

    /**
     * Written by the loader on its background thread and read by buildShareIntent when the share
     * button is tapped.
     */
    String shareLink = "";
    JSONArray infoTagArray = null;
    /**
     * 0 means no error recorded (including the offline case), 1 means the fetch threw, 2 means the
     * fetch returned null; onPostExecute picks the message from it.
     */
    private int loadState = 0;


    /**
     * Sets up the action bar, computes scaleFactor from the display, binds the layout views and,
     * only when the intent carries extras, loads the tag and wires the share button.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wall_bot_view);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Removes the action bar shadow so it sits flush with the content; the call is guarded to
        // API 21 and above.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) getSupportActionBar().setElevation(0);

        // Any exception here is ignored, leaving screenWidth, screenHeight or scaleFactor at
        // whatever was set before it.
        try {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            screenWidth = displayMetrics.widthPixels;
            screenHeight = displayMetrics.heightPixels;
            // Either branch divides the longer side by the shorter, so scaleFactor is at least 1.0
            // in both orientations. For example, 1080x1920 and 1920x1080 both give 1.7777 and
            // round to 1.78, and a square screen takes the else branch and gives 1.0.
            if (screenHeight > screenWidth) {
                float scale = (float) screenHeight / (float) screenWidth;
                // new BigDecimal of an infinite or NaN value, such as a zero width would produce,
                // throws NumberFormatException; the catch below absorbs it and scaleFactor stays
                // 1.0.
                scaleFactor = new BigDecimal(scale).setScale(2, RoundingMode.HALF_UP).floatValue();
            } else {
                float scale = (float) screenWidth / (float) screenHeight;
                scaleFactor = new BigDecimal(scale).setScale(2, RoundingMode.HALF_UP).floatValue();
            }
        } catch (Exception e) {
        }

        // contentLayout is the container that receives every view built in onPostExecute.
        titleView=findViewById(R.id.bottitle);
        contentLayout=findViewById(R.id.botscrollview);
        shareButton=findViewById(R.id.sharebtn);

        // Without extras the screen stays empty: nothing is fetched and the share button gets no
        // listener.
        Bundle extras = getIntent().getExtras();
        if(extras !=null)
        {
            itemId = extras.getString("item");
            title = extras.getString("title");
            htag  = extras.getString("htag");
            titleView.setText(htag+" - "+title);
            // Rebuilds the URL with the item id; the loader reads this field from its background
            // thread, so it must be set before loadInfoTags runs.
            url = AppConfig.infoTagsViewUrl + "&lang=" + AppConfig.language + "&vcode=" + AppConfig.versionCode + "&bid=" + itemId;
            // The loader starts before the share listener is attached; this is harmless because
            // onPreExecute hides the share button until a share link has been parsed.
            loadInfoTags();

            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Wraps the send intent in a chooser whose title repeats the header text.
                    startActivity(Intent.createChooser(buildShareIntent(),"Share "+htag+" - "+title));
                }
            });
        }

    }

    /**
     * Builds a fresh loader on every call, because an AsyncTask instance can be executed only
     * once; onPreExecute clears contentLayout, so a second call replaces the content instead of
     * appending to it.
     */
    void loadInfoTags() {
        new InfoTagLoader(this).execute();
    }

    /**
     * Plain-text share whose subject is the app name, " InfoTag: " and the header text, and whose
     * body is the parsed share link.
     */
    private Intent buildShareIntent() {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name) + " InfoTag: " + htag + " - " + title);
        // If the loader found no share link, this is the empty string it started with.
        share.putExtra(Intent.EXTRA_TEXT, shareLink);
        return share;
    }


    /**
     * The home arrow closes the activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) finish();
        // Returns true for every item, including ones it does not handle, so none reaches the
        // superclass.
        return true;
    }


    /**
     * Fetches and parses in doInBackground and builds every content view in onPostExecute. Its
     * string fields carry the parsed values from the background thread to the UI thread. It also
     * reads and writes the activity fields url, loadState, shareLink, infoTagArray, shareButton
     * and contentLayout directly.
     */
    private class InfoTagLoader extends AsyncTask<Void, Void, Void> {
        /**
         * The activity itself; it is used to create views, as Glide's context and to start view
         * intents.
         */
        private Context context;
        /**
         * Created in the constructor, which runs on the UI thread from loadInfoTags, and shown in
         * onPreExecute.
         */
        ProgressDialog progressDialog;
        /**
         * title and htag here shadow the activity fields of the same names. Inside the loader they
         * hold the parsed values, while the activity's copies keep the intent extras used for the
         * header and the share text.
         */
        String title="";
        String text="";
        String htag="";
        String image="";
        String imageType="";
        String imagePosition="";
        String linkUrl="";
        String linkText="";
        String linkType="";
        String imagesTitle = "";
        String source = "";
        String linksTitle = "";
        String notes = "";
        /**
         * images and links stay null until parsing reaches them; onPostExecute calls length() on
         * both.
         */
        JSONArray images = null;
        JSONArray links = null;
        /**
         * gimages arrives as a JSON string; when it is non-empty, doInBackground parses it into
         * groupImages.
         */
        String groupImagesJson = "";
        JSONArray groupImages = null;

        public InfoTagLoader(Context context) {
            this.context = context;
            progressDialog = new ProgressDialog(this.context);
        }

        /**
         * Runs on the UI thread before the background work; it resets the screen so a reload
         * starts from an empty container with the share button hidden.
         */
        @Override
        protected void onPreExecute() {
            shareButton.setVisibility(View.GONE);
            contentLayout.removeAllViews();
            progressDialog.setMessage("Loading InfoTag...");
            progressDialog.show();
        }


        /**
         * Runs off the UI thread. It only fetches and stores values, and leaves all view work to
         * onPostExecute.
         */
        @Override
        protected Void doInBackground(Void... params) {
            JsonFetcher fetcher = new JsonFetcher();
            JSONObject jsonObject =null;
            try {
                // Reset on every run so an error state from an earlier load does not carry over.
                loadState=0;


                // When offline no request is made, jsonObject stays null and loadState stays 0, so
                // onPostExecute shows no error message.
                if (AppUtils.isOnline(context)) {
                    jsonObject = fetcher.fetchJson(url, AppConfig.teamCode);
                    // A null result without an exception is recorded as state 2.
                    if (jsonObject==null) loadState=2;

                }

            } catch (Exception e) {
                e.printStackTrace();
                // Any exception from the online check or the fetch is recorded as state 1.
                loadState=1;
                Log.i("---TAG",e.toString());
            }

            // Without a response, every string field keeps its empty default and images and links
            // stay null.
            if (jsonObject==null) {
                return null;
            }

            try {

                // getJSONArray throws JSONException if "infotag" is missing; the catch below then
                // leaves every field at its default.
                infoTagArray = jsonObject.getJSONArray("infotag");

                // Each entry overwrites the same fields, so only the last entry's values reach
                // onPostExecute; an empty array sets nothing.
                for (int i=0;i<infoTagArray.length();i++) {
                    JSONObject topic=infoTagArray.getJSONObject(i);
                    // org.json's getString throws JSONException for a missing key. Parsing then
                    // stops at that key, so the fields read before it keep their new values and
                    // the fields after it keep their old ones.
                    title=topic.getString("t");
                    text=topic.getString("txt");
                    htag=topic.getString("htag");
                    imageType=topic.getString("imgtype");
                    image=topic.getString("img");
                    imagePosition=topic.getString("imgpos");
                    linkUrl=topic.getString("url");
                    linkText=topic.getString("urlt");
                    linkType=topic.getString("urltype");
                    imagesTitle = topic.getString("imagestitle");
                    linksTitle = topic.getString("linkstitle");
                    source = topic.getString("src");
                    images = topic.getJSONArray("images");
                    links = topic.getJSONArray("links");
                    groupImagesJson = topic.getString("gimages");
                    // Assigns the activity's shareLink directly; the share button reads it later.
                    shareLink = topic.getString("sharelink");
                    notes = topic.getString("onotes");
                    // These values are discarded, but a missing "date" or "pop" key still throws
                    // and ends parsing.
                    topic.getString("date");
                    topic.getString("pop");
                    // An empty gimages string leaves groupImages null; a non-empty one must be an
                    // object holding a "groupimages" array, or parsing stops here.
                    if (groupImagesJson.length()>0) {
                        groupImages= new JSONObject(groupImagesJson).getJSONArray("groupimages");
                    }
                }

            }
            catch (JSONException e) {
                // Parse errors are only printed and do not change loadState, so no message is
                // shown and onPostExecute renders whatever fields were already set.
                e.printStackTrace();
            }


            // The result is unused; onPostExecute reads the loader's fields instead.
            return null;
        }

        /**
         * Runs on the UI thread and appends views to contentLayout top to bottom, so the order of
         * the blocks below is the order on screen.
         */
        @Override
        protected void onPostExecute(Void result) {

            // One try covers all view building. An exception in any block, such as a missing JSON
            // key in a group or a non-numeric image size, skips every later block but still falls
            // through to dismissing the dialog.
            try {
                //Share link
                if (shareLink.length()>0) {
                    // The button stays hidden, as set in onPreExecute, when the entry has no share
                    // link.
                    shareButton.setVisibility(View.VISIBLE);
                }


                //----------IMAGE ----------------------------
                //Add first image if there is an image
                if (image.length()>0) {

                    // imgpos "1" puts the image above the text; any other value, including empty,
                    // puts the text first and the image below it.
                    if (imagePosition.equals("1")) {

                        //image pos1---------------------
                        ImageView imageView = new ImageView(context);
                        // Wrap-content size together with adjustViewBounds lets the image keep its
                        // aspect ratio.
                        LinearLayout.LayoutParams imageParms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        imageView.setLayoutParams(imageParms);
                        imageView.setAdjustViewBounds(true);
                        contentLayout.addView(imageView);
                        String imageUrl = image;

                        // For imgtype "1" the img value is a name passed to the photo endpoint
                        // with the API key and team code; for any other type it is used as a URL
                        // directly.
                        if (imageType.equals("1")) imageUrl = AppConfig.baseUrl + "mobile_json_infotags_getphoto.aspx?key=" + AppConfig.apiKey + "&img=" + image + "&tc=" + AppConfig.teamCode;

                        // Glide loads asynchronously and shows the nophoto drawable until the
                        // image arrives.
                        Glide.with(context)
                                .load(imageUrl)
                                .placeholder (R.drawable.nophoto)
                                .into(imageView);


                        //Click link to image
                        if (imageType.equals("2"))
                            imageView.setOnClickListener(new View.OnClickListener() {
                                // Only imgtype "2" images are clickable, and they open the img
                                // value itself; image is the loader's field, read at click time.
                                public void onClick(View v) {
                                    if (!image.equals("")) {
                                        Uri webpage = Uri.parse(image);
                                        Intent myIntent = new Intent(Intent.ACTION_VIEW, webpage);

                                        // Checking resolveActivity first avoids
                                        // ActivityNotFoundException when no installed app can view
                                        // the URI.
                                        if (myIntent.resolveActivity(context.getPackageManager()) != null) {
                                            context.startActivity(myIntent);
                                        }

                                    }
                                }
                            });

                        //Add Text
                        if (text.length() > 0) {
                            // The text is rendered as HTML through AppUtils.fromHtml.
                            TextView textView = new TextView(context);
                            textView.setTextColor(Color.BLACK);
                            textView.setText(AppUtils.fromHtml(text));
                            LinearLayout.LayoutParams textParms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            // Margins are in pixels; the 32 px top margin separates the text from
                            // the image above it.
                            textParms.setMargins(4, 32, 4, 24);
                            textView.setLayoutParams(textParms);
                            contentLayout.addView(textView);
                        }

                    } else {
                        //image at pos2

                        //Add Text
                        if (text.length() > 0) {
                            // Text-first layout; the 32 px bottom margin separates it from the
                            // image that follows.
                            TextView textView = new TextView(context);
                            textView.setTextColor(Color.BLACK);
                            textView.setText(AppUtils.fromHtml(text));
                            LinearLayout.LayoutParams textParms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            textParms.setMargins(4, 4, 4, 32);
                            textView.setLayoutParams(textParms);
                            contentLayout.addView(textView);
                        }

                        //image pos 2------------------------
                        ImageView imageView = new ImageView(context);
                        // Same image setup as the position-1 branch, added after the text.
                        LinearLayout.LayoutParams imageParms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        imageView.setLayoutParams(imageParms);
                        imageView.setAdjustViewBounds(true);
                        contentLayout.addView(imageView);
                        String imageUrl = image;

                        if (imageType.equals("1")) imageUrl = AppConfig.baseUrl + "mobile_json_infotags_getphoto.aspx?key=" + AppConfig.apiKey + "&img=" + image + "&tc=" + AppConfig.teamCode;

                        Glide.with(context)
                                .load(imageUrl)
                                .placeholder (R.drawable.nophoto)
                                .into(imageView);


                        //Click link to image
                        if (imageType.equals("2"))
                            imageView.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    if (!image.equals("")) {
                                        Uri webpage = Uri.parse(image);
                                        Intent myIntent = new Intent(Intent.ACTION_VIEW, webpage);

                                        if (myIntent.resolveActivity(context.getPackageManager()) != null) {
                                            context.startActivity(myIntent);
                                        }

                                    }
                                }
                            });

                    }
                } else {
                    //Add Text only if there is no image
                    if (text.length() > 0) {
                        // Without an image only the text is shown.
                        TextView textView = new TextView(context);
                        textView.setTextColor(Color.BLACK);
                        textView.setText(AppUtils.fromHtml(text));
                        LinearLayout.LayoutParams textParms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        textParms.setMargins(4, 4, 4, 24);
                        textView.setLayoutParams(textParms);
                        contentLayout.addView(textView);
                    }
                }
                //------ END IMAGE --------------------------------------


                //------GROUP IMAGES-------------------------------------
                //Add group images if there are group images
                if (groupImagesJson.length()>0 && groupImages!=null && groupImages.length()>0) {

                // The enclosing check requires a non-empty gimages string and a non-empty parsed
                // array; each group adds an optional bold title, an optional description and an
                // optional pager.
                for (int g = 0; g < groupImages.length(); g++) {
                // Every group object needs "title", "description" and "images" keys; a missing one
                // throws and ends all remaining view building.
                final JSONObject groupItem = groupImages.getJSONObject(g);
                String gTitle = groupItem.getString("title");
                String gDescription = groupItem.getString("description");
                String gImages = groupItem.getString("images");

                    if (gTitle.length()>0) {
                        TextView gTitleView = new TextView(context);
                        gTitleView.setTextColor(Color.BLACK);
                        gTitleView.setText(gTitle);
                        gTitleView.setTypeface(Typeface.DEFAULT_BOLD);
                        LinearLayout.LayoutParams gTitleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        gTitleParams.setMargins(4, 42, 4, 6);
                        gTitleView.setLayoutParams(gTitleParams);
                        contentLayout.addView(gTitleView);
                    }
                    if (gDescription.length()>0) {
                        TextView gDescriptionView = new TextView(context);
                        gDescriptionView.setTextColor(Color.DKGRAY);
                        gDescriptionView.setText(gDescription);
                        LinearLayout.LayoutParams gdescParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        gdescParams.setMargins(4, 4, 4, 4);
                        gDescriptionView.setLayoutParams(gdescParams);
                        contentLayout.addView(gDescriptionView);
                    }
                    // images is a comma-separated list of entries, and an empty string adds no
                    // pager for this group.
                    if (gImages.length()>0) {
                        String[] groupImageArray = gImages.split(",");
                        List<ImageView> gImageViews = new ArrayList<>();
                        // gPortrait starts true and is cleared by any entry taller than it is
                        // wide; gImageHeight and gImageWidth collect the largest height and width
                        // seen.
                        boolean gPortrait = true;
                        int gImageHeight = 0;
                        int gImageWidth = 0;
                        int gEntryHeight = 0;
                        for (int gi=0; gi < groupImageArray.length; gi++) {
                            //Each entry is url|type|size; the limit keeps an empty type or size
                            String[] groupImageInfo = groupImageArray[gi].split("[|]", -1);
                            // Each entry needs at least two '|' separators. With fewer, indexing
                            // throws ArrayIndexOutOfBoundsException, and the outer catch stops
                            // building here.
                            String groupImageUrl = groupImageInfo[0];
                            String gImageType = groupImageInfo[1];
                            String gImageSize = groupImageInfo[2];
                            // Entries with an empty URL add no page, so the pager holds only the
                            // entries that have a URL.
                            if (groupImageUrl.length()>0) {
                                ImageView groupImageView = new ImageView(context);
                                LinearLayout.LayoutParams groupImageParms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                groupImageView.setLayoutParams(groupImageParms);
                                groupImageView.setAdjustViewBounds(true);
                                String groupImgUrl=groupImageUrl;
                                // Type "1" entries are names resolved through the photo endpoint,
                                // the same as the main image.
                                if (gImageType.equals("1")) groupImgUrl = AppConfig.baseUrl + "mobile_json_infotags_getphoto.aspx?key=" + AppConfig.apiKey + "&img=" + groupImageUrl + "&tc=" + AppConfig.teamCode;
                                Glide.with(context)
                                        .load(groupImgUrl)
                                        .placeholder (R.drawable.nophoto)
                                        .into(groupImageView);
                                //Click link to image
                                if (gImageType.equals("2")) {
                                    // A final copy is needed for the anonymous listener; for type
                                    // "2" it is the raw URL, since only type "1" is rewritten.
                                    final String gLink = groupImgUrl;
                                    groupImageView.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            if (gLink.length()>0) {
                                                Uri webpage = Uri.parse(gLink);
                                                Intent myIntent = new Intent(Intent.ACTION_VIEW, webpage);

                                                if (myIntent.resolveActivity(context.getPackageManager()) != null) {
                                                    context.startActivity(myIntent);
                                                }

                                            }
                                        }
                                    });
                                }
                                // Every entry with a URL gets a page, whether or not it is
                                // clickable.
                                gImageViews.add(groupImageView);

                                //Get the max height and width of all the images (size is WIDTHxHEIGHT)
                                if (gImageSize.length()>0) {
                                    // The size is WIDTHxHEIGHT, so "640x480" gives width 640 and
                                    // height 480. Values without exactly one 'x' are skipped, and
                                    // non-numeric parts throw NumberFormatException.
                                    String[] gImageSizeArray = gImageSize.split("x");
                                    if (gImageSizeArray.length == 2) {
                                        gEntryHeight = Integer.parseInt(gImageSizeArray[1]);
                                        if (gEntryHeight > gImageHeight) gImageHeight = gEntryHeight;
                                        int gEntryWidth = Integer.parseInt(gImageSizeArray[0]);
                                        if (gEntryWidth > gImageWidth) gImageWidth = gEntryWidth;
                                        //an image taller than wide clears the flag
                                        if (gEntryHeight > gEntryWidth) gPortrait = false;
                                    }
                                }

                            }
                        }


                        //Set the pager height: the scaled max height if an image is taller than wide,
                        //else the max height; 80% of the screen height when no size is known
                        if (!gPortrait) {
                            // Example: sizes "800x600,600x900" give a maximum height of 900, and
                            // the second entry clears gPortrait, so with scaleFactor 1.78 the
                            // pager is (int)1602.0 = 1602 px tall. With only "800x600" it is 600
                            // px. With no usable sizes on a 1920 px screen it is 1536 px.
                            if (gImageHeight > 0) {
                                gImageHeight= (int) (gImageHeight * scaleFactor);
                            } else {
                                gImageHeight = (int) (screenHeight * .8);
                            }
                        } else {
                            if (gImageHeight <= 0) {
                                gImageHeight = (int) (screenHeight * .8);
                            }
                        }


                        //VIEW PAGER
                        ViewPager gImageViewPager = new ViewPager(context);
                        // Full width with the computed height in pixels; the pages inside are
                        // wrap-content image views.
                        LinearLayout.LayoutParams groupViewPagerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, gImageHeight);
                        groupViewPagerParams.setMargins(4, 20, 4, 24);
                        gImageViewPager.setLayoutParams(groupViewPagerParams);
                        // The image views built above become the pager's pages.
                        gImageViewPager.setAdapter(new ImagePagerAdapter(context,gImageViews));
                        // Keeps every page alive instead of recreating neighbours while swiping;
                        // ViewPager raises values below 1 to 1, which covers a group whose entries
                        // all lacked URLs.
                        gImageViewPager.setOffscreenPageLimit(gImageViews.size());
                        contentLayout.addView(gImageViewPager);
                        // A 40 px tall indicator placed below the pager and bound to it, with the
                        // current page drawn in the app's primary color.
                        PagerIndicator gImageIndicator = new PagerIndicator(context);
                        gImageIndicator.setCurrentPageColor(AppConfig.colorPrimary);
                        gImageIndicator.setLineColor( Color.LTGRAY);
                        gImageIndicator.setViewPager(gImageViewPager);
                        LinearLayout.LayoutParams gPagerparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 40);
                        gPagerparams.setMargins(4, 6, 4, 24);
                        gImageIndicator.setLayoutParams(gPagerparams);
                        contentLayout.addView(gImageIndicator);


                    }

                }

                }

                //------ IMAGE LIST --------------------------------------
                //Add bottom images if there are
                if (images.length()>0) {
                    //Add Images block title
                    if (imagesTitle.length()>0) {
                        TextView imagesTitleView = new TextView(context);
                        imagesTitleView.setTextColor(Color.BLACK);
                        imagesTitleView.setText(imagesTitle);
                        imagesTitleView.setTypeface(Typeface.DEFAULT_BOLD);
                        LinearLayout.LayoutParams imagesTitleParms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        imagesTitleParms.setMargins(4, 42, 4, 6);
                        imagesTitleView.setLayoutParams(imagesTitleParms);
                        contentLayout.addView(imagesTitleView);
                    }

                    // Same sizing rules as the group pagers, but each entry is a JSON object with
                    // "img", "imgtype" and "imgsize" keys; a missing key throws and stops view
                    // building.
                    boolean cPortrait = true;
                    int cImageHeight = 0;
                    int cImageWidth = 0;
                    int cEntryHeight = 0;
                    List<ImageView> cImageViews = new ArrayList<>();
                    for (int z = 0; z < images.length(); z++) {
                        // This local image shadows the loader's image field for the rest of the
                        // loop body.
                        JSONObject image = images.getJSONObject(z);
                        // Entries with an empty img add no page.
                        if (image.getString("img").length()>0) {
                            ImageView clickImageView = new ImageView(context);
                            LinearLayout.LayoutParams imageParms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            clickImageView.setLayoutParams(imageParms);
                            clickImageView.setAdjustViewBounds(true);
                            // Red shows wherever the image does not fill the view.
                            clickImageView.setBackgroundColor(Color.RED);
                            String clickImageUrl = image.getString("img");
                            // Type "1" images are fetched through the photo endpoint; other types
                            // load the img value as a URL.
                            if (image.getString("imgtype").equals("1")) clickImageUrl = AppConfig.baseUrl + "mobile_json_infotags_getphoto.aspx?key=" + AppConfig.apiKey + "&img=" + image.getString("img") + "&tc=" + AppConfig.teamCode;
                            Glide.with(context)
                                    .load(clickImageUrl)
                                    .placeholder (R.drawable.nophoto)
                                    .into(clickImageView);
                            //Click link to image
                            if (image.getString("imgtype").equals("2")) {
                                // The final copy lets the listener open the same URL that Glide
                                // loaded.
                                final String clickImgUrl=clickImageUrl;
                                clickImageView.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        if (clickImgUrl.length()>0) {
                                            Uri webpage = Uri.parse(clickImgUrl);
                                            Intent myIntent = new Intent(Intent.ACTION_VIEW, webpage);

                                            if (myIntent.resolveActivity(context.getPackageManager()) != null) {
                                                context.startActivity(myIntent);
                                            }

                                        }
                                    }
                                });
                            }
                            cImageViews.add(clickImageView);

                            //Get the max height and width of all the images (size is WIDTHxHEIGHT)
                            if (image.getString("imgsize").length()>0) {
                                // The imgsize format is the same as for the group entries; only
                                // values split into exactly two parts are counted.
                                String[] cImageSizeArray = image.getString("imgsize").split("x");
                                if (cImageSizeArray.length == 2) {
                                    cEntryHeight = Integer.parseInt(cImageSizeArray[1]);
                                    if (cEntryHeight > cImageHeight) cImageHeight = cEntryHeight;
                                    int cEntryWidth = Integer.parseInt(cImageSizeArray[0]);
                                    if (cEntryWidth > cImageWidth) cImageWidth = cEntryWidth;
                                    //an image taller than wide clears the flag
                                    if (cEntryHeight > cEntryWidth) cPortrait = false;
                                }
                            }

                        }

                    }

                    //Set the pager height: the scaled max height if an image is taller than wide,
                    //else the max height; 80% of the screen height when no size is known
                    if (!cPortrait) {
                        // For example, a single "600x900" image with scaleFactor 2.17 gives
                        // (int)1953.0 = 1953 px; without sizes the height is 80% of screenHeight.
                        if (cImageHeight > 0) {
                            cImageHeight= (int) (cImageHeight * scaleFactor);
                        } else {
                            cImageHeight = (int) (screenHeight * .8);
                        }
                    } else {
                        if (cImageHeight <= 0) {
                            cImageHeight = (int) (screenHeight * .8);
                        }
                    }

                    //VIEW PAGER
                    ViewPager imageViewPager = new ViewPager(context);
                    // The top margin here is 24 px, compared with 20 px for the group pagers.
                    LinearLayout.LayoutParams topicViewPagerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, cImageHeight);
                    topicViewPagerParams.setMargins(4, 24, 4, 24);
                    imageViewPager.setLayoutParams(topicViewPagerParams);
                    imageViewPager.setAdapter(new ImagePagerAdapter(context,cImageViews));
                    // Keeps all pages attached, as for the group pagers.
                    imageViewPager.setOffscreenPageLimit(cImageViews.size());
                    contentLayout.addView(imageViewPager);

                    // The indicator follows the pager's current page and sits directly below it.
                    PagerIndicator imageIndicator = new PagerIndicator(context);
                    imageIndicator.setCurrentPageColor(AppConfig.colorPrimary);
                    imageIndicator.setLineColor( Color.LTGRAY);
                    imageIndicator.setViewPager(imageViewPager);

                    LinearLayout.LayoutParams pagerparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 40);
                    pagerparams.setMargins(4, 24, 4, 24);
                    imageIndicator.setLayoutParams(pagerparams);
                    contentLayout.addView(imageIndicator);

                }
                //------ END IMAGE LIST ----------------------------------


                //------ LINKS LIST        ---------------------------------
                if (links.length()>0) {

                    //Add Links block title
                    if (linksTitle.length()>0) {
                        // Bold heading shown only when the links block has a title.
                        TextView linksTitleView = new TextView(context);
                        linksTitleView.setTextColor(Color.BLACK);
                        linksTitleView.setText(linksTitle);
                        linksTitleView.setTypeface(Typeface.DEFAULT_BOLD);
                        LinearLayout.LayoutParams linksTitleParms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        linksTitleParms.setMargins(4, 32, 4, 24);
                        linksTitleView.setLayoutParams(linksTitleParms);
                        contentLayout.addView(linksTitleView);
                    }


                    // Each link object needs "url", "urltype" and "urlt" keys; entries with an
                    // empty url are skipped.
                    for (int z = 0; z < links.length(); z++) {
                        JSONObject linkItem = links.getJSONObject(z);
                        if (linkItem.getString("url").length() > 0) {
                            //Icon by link type
                            Drawable icon = null;

                            // urltype picks the icon: "0" and "1" use ic_link_black_18dp, "2"
                            // through "7" use the mail, photo, play, download, place and call
                            // drawables, and any other value gives no icon.
                            if (linkItem.getString("urltype").equals("0")) {
                                try {
                                    // Catching OutOfMemoryError as well as exceptions means a
                                    // failed drawable load only leaves the button without an icon.
                                    icon = ContextCompat.getDrawable(context, R.drawable.ic_link_black_18dp);
                                } catch (OutOfMemoryError e) {
                                } catch (Exception e) {
                                }
                            }

                            if (linkItem.getString("urltype").equals("1")) {
                                try {
                                    icon = ContextCompat.getDrawable(context, R.drawable.ic_link_black_18dp);
                                } catch (OutOfMemoryError e) {
                                } catch (Exception e) {
                                }
                            }

                            if (linkItem.getString("urltype").equals("2")) {
                                try {
                                    icon = ContextCompat.getDrawable(context, R.drawable.ic_mail_outline_black_18dp);
                                } catch (OutOfMemoryError e) {
                                } catch (Exception e) {
                                }
                            }

                            if (linkItem.getString("urltype").equals("3")) {
                                try {
                                    icon = ContextCompat.getDrawable(context, R.drawable.ic_photo_fullblack_18dp);
                                } catch (OutOfMemoryError e) {
                                } catch (Exception e) {
                                }
                            }

                            if (linkItem.getString("urltype").equals("4")) {
                                try {
                                    icon = ContextCompat.getDrawable(context, R.drawable.ic_play_arrow_black_18dp);
                                } catch (OutOfMemoryError e) {
                                } catch (Exception e) {
                                }
                            }

                            if (linkItem.getString("urltype").equals("5")) {
                                try {
                                    icon = ContextCompat.getDrawable(context, R.drawable.ic_file_download_black_18dp);
                                } catch (OutOfMemoryError e) {
                                } catch (Exception e) {
                                }
                            }

                            if (linkItem.getString("urltype").equals("6")) {
                                try {
                                    icon = ContextCompat.getDrawable(context, R.drawable.ic_place_black_18dp);
                                } catch (OutOfMemoryError e) {
                                } catch (Exception e) {
                                }
                            }

                            if (linkItem.getString("urltype").equals("7")) {
                                try {
                                    icon = ContextCompat.getDrawable(context, R.drawable.ic_call_black_18dp);
                                } catch (OutOfMemoryError e) {
                                } catch (Exception e) {
                                }
                            }


                            // The final copy is captured by the click listener below.
                            final String link = linkItem.getString("url");
                            // Starts from the borderless button style, then replaces the
                            // background with buttonnewwhite.
                            Button linkButton = new Button(context, null, android.R.attr.borderlessButtonStyle);
                            linkButton.setBackgroundResource(R.drawable.buttonnewwhite);
                            linkButton.setText(linkItem.getString("urlt"));
                            // The icon goes left of the text with 16 px padding; without an icon
                            // the button shows text only.
                            if (icon!=null) {
                                linkButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                                linkButton.setCompoundDrawablePadding(16);
                            }

                            LinearLayout.LayoutParams linkParms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            linkParms.setMargins(4, 8, 4, 8);
                            linkButton.setLayoutParams(linkParms);
                            // Keeps the link text in its original case instead of the button
                            // default of all caps.
                            linkButton.setAllCaps(false);
                            linkButton.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    // Opens the link with ACTION_VIEW; Uri.parse accepts any
                                    // string, and resolveActivity decides whether anything is
                                    // started.
                                    if (link.length() > 0) {
                                        Uri webpage = Uri.parse(link);
                                        Intent myIntent = new Intent(Intent.ACTION_VIEW, webpage);

                                        if (myIntent.resolveActivity(context.getPackageManager()) != null) {
                                            context.startActivity(myIntent);
                                        }

                                    }
                                }
                            });
                            contentLayout.addView(linkButton);
                        }
                    }
                }

                //------ END LINKS LIST        -----------------------
                //----Add link button if there is a link
                if (linkUrl.length()>0) {

                    //Add icon
                    Drawable icon = null;
                    // The main link uses the same type-to-icon mapping as the link list above.
                    if (linkType.equals("0")) {
                        try {
                            icon = ContextCompat.getDrawable(context, R.drawable.ic_link_black_18dp);
                        } catch (OutOfMemoryError e) {
                        } catch (Exception e) {
                        }
                    }
                    if (linkType.equals("1")) {
                        try {
                            icon = ContextCompat.getDrawable(context, R.drawable.ic_link_black_18dp);
                        } catch (OutOfMemoryError e) {
                        } catch (Exception e) {
                        }
                    }

                    if (linkType.equals("2")) {
                        try {
                            icon = ContextCompat.getDrawable(context, R.drawable.ic_mail_outline_black_18dp);
                        } catch (OutOfMemoryError e) {
                        } catch (Exception e) {
                        }
                    }

                    if (linkType.equals("3")) {
                        try {
                            icon = ContextCompat.getDrawable(context, R.drawable.ic_photo_fullblack_18dp);
                        } catch (OutOfMemoryError e) {
                        } catch (Exception e) {
                        }
                    }

                    if (linkType.equals("4")) {
                        try {
                            icon = ContextCompat.getDrawable(context, R.drawable.ic_play_arrow_black_18dp);
                        } catch (OutOfMemoryError e) {
                        } catch (Exception e) {
                        }
                    }

                    if (linkType.equals("5")) {
                        try {
                            icon = ContextCompat.getDrawable(context, R.drawable.ic_file_download_black_18dp);
                        } catch (OutOfMemoryError e) {
                        } catch (Exception e) {
                        }
                    }

                    if (linkType.equals("6")) {
                        try {
                            icon = ContextCompat.getDrawable(context, R.drawable.ic_place_black_18dp);
                        } catch (OutOfMemoryError e) {
                        } catch (Exception e) {
                        }
                    }

                    if (linkType.equals("7")) {
                        try {
                            icon = ContextCompat.getDrawable(context, R.drawable.ic_call_black_18dp);
                        } catch (OutOfMemoryError e) {
                        } catch (Exception e) {
                        }
                    }

                    //add link button
                    final String link = linkUrl;
                    // Same button construction as the list links, but the 16 px vertical margins
                    // set it further apart.
                    Button linkButton = new Button(context, null, android.R.attr.borderlessButtonStyle);
                    linkButton.setBackgroundResource(R.drawable.buttonnewwhite);
                    // urlt is the button label; an empty label gives an icon-only or blank button.
                    linkButton.setText(linkText);
                    if (icon!=null) {
                        linkButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                        linkButton.setCompoundDrawablePadding(16);
                    }

                    LinearLayout.LayoutParams linkParms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    linkParms.setMargins(4, 16, 4, 16);
                    linkButton.setLayoutParams(linkParms);
                    linkButton.setAllCaps(false);
                    linkButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (link.length()>0) {
                                Uri webpage = Uri.parse(link);
                                Intent myIntent = new Intent(Intent.ACTION_VIEW, webpage);

                                if (myIntent.resolveActivity(context.getPackageManager()) != null) {
                                    context.startActivity(myIntent);
                                }

                            }
                        }
                    });
                    // Added after all list links, so the main link appears below them.
                    contentLayout.addView(linkButton);
                }
                //---END --- Add link button if there is a link


                //------ NOTES  --------------------------------------
                //Add notes if there are
                if (notes.length()>0) {
                    // Notes are plain text, gray and smaller than the body text.
                    TextView notesView = new TextView(context);
                    notesView.setTextColor(Color.GRAY);
                    notesView.setText(notes);
                    // setTextSize without a unit is in scaled pixels (sp).
                    notesView.setTextSize(12);
                    LinearLayout.LayoutParams notesParms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    notesParms.setMargins(4, 24, 4, 24);
                    notesView.setLayoutParams(notesParms);
                    contentLayout.addView(notesView);
                }
                //------ END notes--------------------------------------


                //------ Source  --------------------------------------
                //Add source if there are
                if (source.length()>0) {
                    // Source line in gray at 13 sp, shown last before the spacer.
                    TextView sourceView = new TextView(context);
                    sourceView.setTextColor(Color.GRAY);
                    sourceView.setText(source);
                    sourceView.setTextSize(13);
                    LinearLayout.LayoutParams sourceParms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    sourceParms.setMargins(4, 24, 4, 24);
                    sourceView.setLayoutParams(sourceParms);
                    contentLayout.addView(sourceView);
                }
                //------ END source--------------------------------------

                //Add an empty space
                View emptyView = new View(context);
                // A 30x30 px blank view with margins leaves space at the bottom of the scrolling
                // content.
                LinearLayout.LayoutParams emptyParms = new LinearLayout.LayoutParams(30, 30);
                emptyParms.setMargins(4, 24, 4, 24);
                emptyView.setLayoutParams(emptyParms);
                contentLayout.addView(emptyView);


            } catch (Exception ex) {}

            // Runs after the catch, so the dialog closes even when view building stopped early.
            progressDialog.dismiss();

            // State 1 means the fetch threw an exception.
            if (loadState==1) {
                AppUtils.showMessage("Error retrieving data. Click refresh to try again", context);
            }
            // State 2 means the fetch returned no JSON. State 0 shows nothing, which includes the
            // offline case and a response that failed to parse.
            if (loadState==2) {

                AppUtils.showMessage("Error retrieving bot data. Check your internet connection and click refresh to try again", context);

            }
        }

    }



}
