/*
 * Renders a list of WallPost2 items in a RecyclerView as one of four row kinds, picked by each
 * item's viewType: a post with its nested replies (1), an ad in two layouts that share one holder
 * (2 and 3), and a closable alert (4). onCreateViewHolder inflates the layout for the type and
 * stores the parent's context in the shared context field. onBindViewHolder then routes the holder
 * to bindPostHolder, bindAdHolder or bindAlertHolder, which read the item at the given position
 * and fill the views. Taps on the reply, edit, report and scroll buttons go to listeners the host
 * sets, while profile, likes, link and ad taps start activities directly. The items list is
 * changed in place by removeItem and by the ad impression flag, and closed alert ids are kept in
 * AppConfig.closedWallAlerts and saved to a file.
 */
package zalvirex.api;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Row kinds are the numbers 1 to 4 returned by getItemViewType. onCreateViewHolder and
 * onBindViewHolder must use the same numbering, so a new kind needs a case in both switches and a
 * holder class whose view ids exist in its layout.
 */
public class WallAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Set from the parent each time a holder is created, and reused by every bind method and click
     * handler to load images and start activities. It is null until the first onCreateViewHolder
     * call, which RecyclerView makes before binding the holder it creates.
     */
    Context context;
    /**
     * This is the caller's list itself, not a copy: removeItem and the impression flag change it
     * in place. Any change the caller makes must be followed by a notify call, so that positions
     * and getItemCount stay in agreement.
     */
    List<WallPost2> items;
    /**
     * The verified badge; each badge draws its own copy, tinted with its user's colour.
     */
    Drawable verifiedIcon;

    /**
     * The four listener fields start as null and are read only when a button is tapped. A listener
     * set after binding still receives later taps, and a tap while the field is null does nothing.
     */
    private ReplyListener replyListener;
    private EditListener editListener;
    private ReportListener reportListener;
    private ScrollToEndListener scrollToEndListener;

    /**
     * Receives the post id and the row position that was current when the row was bound, not when
     * the button is tapped.
     */
    public interface ReplyListener {
        void onReply(String postId, int position);
    }

    public void setReplyListener(ReplyListener listener) {
        this.replyListener = listener;
    }

    /**
     * Receives either a top-level post id or a reply's subid. In both cases position is the index
     * of the row that holds them, so the id is what tells the two apart.
     */
    public interface EditListener {
        void onEdit(String postId, int position);
    }

    public void setEditListener(EditListener listener) {
        this.editListener = listener;
    }

    /**
     * Gets only the post id. The report button sits on the top-level post, and a tap reaches the
     * listener only while the device is online.
     */
    public interface ReportListener {
        void onReport(String postId);
    }

    public void setReportListener(ReportListener listener) {
        this.reportListener = listener;
    }

    /**
     * Called with the bound row position from the scroll button, which is shown only for posts
     * with more than five replies.
     */
    public interface ScrollToEndListener {
        void onScrollToEnd(int position);
    }

    public void setScrollToEndListener(ScrollToEndListener listener) {
        this.scrollToEndListener = listener;
    }

    /**
     * verifiedIcon is the template for every verified badge, so it must return a constant state:
     * each badge is made with getConstantState().newDrawable().
     */
    public WallAdapter(List<WallPost2> items, Drawable verifiedIcon) {
        this.items = items;
        this.verifiedIcon = verifiedIcon;
    }

    /**
     * Adds nothing to the base behaviour and only forwards to super.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Picks the layout from viewType and wraps it in the matching holder. A viewType outside 1 to
     * 4 matches no case, and null is returned.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // Each creation overwrites the shared context, so binds and handlers use the context of
        // the most recent parent.
        context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case 1:
                View postView = inflater.inflate(R.layout.wallposthead, parent, false);
                holder = new PostViewHolder(postView);
                break;
            // Types 2 and 3 differ only in their layout file. Both are wrapped in AdViewHolder, so
            // both layouts need the same view ids.
            case 2:
                View adView = inflater.inflate(R.layout.wallpostad, parent, false);
                holder = new AdViewHolder(adView);
                break;
            case 3:
                View ad2View = inflater.inflate(R.layout.wallpostad2, parent, false);
                holder = new AdViewHolder(ad2View);
                break;
            case 4:
                View alertView = inflater.inflate(R.layout.wallpostalert, parent, false);
                holder = new AlertViewHolder(alertView);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Switches on the holder's own type, which onCreateViewHolder set from the same number, so
        // each cast matches the holder class built there. A type with no case is left unbound.
        switch (holder.getItemViewType()) {
            case 1:
                bindPostHolder((PostViewHolder) holder, position);
                break;
            case 2:
                bindAdHolder((AdViewHolder) holder, position);
                break;
            // Both ad types share one bind method. Inside it, viewType 2 shows the image unchanged
            // and viewType 3 rounds its corners.
            case 3:
                bindAdHolder((AdViewHolder) holder, position);
                break;
            case 4:
                bindAlertHolder((AlertViewHolder) holder, position);
                break;
        }
    }

    /**
     * Fills an ad row from the item's extras JSON. Every key is read with getString before any
     * view is touched. One missing key, for example no "adsbyurl", throws a JSONException that the
     * outer catch logs, and the reused row keeps whatever the previous item showed. Colour strings
     * are applied in their own try, text and images follow, and the impression url is sent last.
     */
    private void bindAdHolder(AdViewHolder holder, int position) {
        try {

            JSONObject ad = items.get(position).extras;
            // An item with no extras is skipped without error, leaving the row as it was.
            if (ad != null) {
                String border = ad.getString("border");
                String img = ad.getString("img");
                String label = ad.getString("label");
                String labelsmall = ad.getString("labelsmall");
                String title = ad.getString("title");
                String text = ad.getString("text");
                String action = ad.getString("action");
                String actiontbold = ad.getString("actiontbold");
                String actionbcolor = ad.getString("actionbcolor");
                String actiontcolor = ad.getString("actiontcolor");
                String lbltcolor = ad.getString("lbltcolor");
                String lblbcolor = ad.getString("lblbcolor");
                String lblsmalltcolor = ad.getString("lblsmalltcolor");
                String lblsmallbcolor = ad.getString("lblsmallbcolor");
                String titlecolor = ad.getString("titlecolor");
                String textcolor = ad.getString("textcolor");
                String background = ad.getString("background");
                final String url1 = ad.getString("url1");
                final String url2 = ad.getString("url2");
                String adsby = ad.getString("adsby");
                String adsbytcolor = ad.getString("adsbytcolor");
                String adsbybcolor = ad.getString("adsbybcolor");
                final String adsbyurl = ad.getString("adsbyurl");

                // Color.parseColor throws on a string it cannot read, and this inner catch ends
                // only the colour block. A bad lbltcolor, for example, leaves the sponsor
                // background and the indicator, title, text and by-line colours unset, while
                // titles, images and clicks below still bind. The order of the calls decides which
                // colours are still applied after a bad value.
                try {
                    int actionbc = Color.parseColor(actionbcolor);
                    holder.actionButton.setTextColor(Color.parseColor(actiontcolor));
                    holder.sponsorView.setTextColor(Color.parseColor(lbltcolor));
                    holder.sponsorView.setBackgroundColor(Color.parseColor(lblbcolor));
                    holder.indicatorView.setTextColor(Color.parseColor(lblsmalltcolor));

                    int lblsmallbc = Color.parseColor(lblsmallbcolor);
                    // View.setBackground exists from API 16 on. Older devices get a flat colour
                    // without the rounded corners.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        // setCornerRadius takes pixels, so the corners are 8 px on every screen
                        // density rather than a dp size.
                        int roundPx = 8;
                        PaintDrawable rounded = new PaintDrawable(lblsmallbc);
                        rounded.setCornerRadius(roundPx);
                        holder.indicatorView.setBackground(rounded);
                    } else {
                        holder.indicatorView.setBackgroundColor(lblsmallbc);
                    }

                    holder.titleView.setTextColor(Color.parseColor(titlecolor));
                    holder.textView.setTextColor(Color.parseColor(textcolor));
                    holder.byView.setTextColor(Color.parseColor(adsbytcolor));
                    holder.byView.setBackgroundColor(Color.parseColor(adsbybcolor));

                } catch (Exception e) {

                }

                // Only the exact string "1" selects the bordered panel and the white button. Any
                // other value, empty included, gives the colourless button.
                if (border.equals("1")) {
                    holder.layout.setBackgroundResource(R.drawable.panelborder);
                    holder.actionButton.setBackgroundResource(R.drawable.buttonnewwhite);
                } else {
                    holder.actionButton.setBackgroundResource(R.drawable.buttonnewnocolor);
                }

                // Empty text hides the view and also clears it, so a reused row does not keep the
                // previous ad's title.
                if (title.length() > 0) {
                    holder.titleView.setText(title);
                    holder.titleView.setVisibility(View.VISIBLE);
                } else {
                    holder.titleView.setText("");
                    holder.titleView.setVisibility(View.GONE);
                }

                // Tapping the title, text, action button or image opens url2 in whatever app
                // handles ACTION_VIEW, and only while online. When resolveActivity returns null,
                // no app can take the url; the tap then does nothing instead of letting
                // startActivity throw.
                if (url2.length() > 0) {
                    if (holder.titleView != null) {
                        holder.titleView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (url2.length() > 0) {

                                    if (AppUtils.isOnline(v.getContext())) {

                                        Uri webpage = Uri.parse(url2);
                                        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                                        // The activity is started with the adapter's context
                                        // field, not the tapped view's context.
                                        if (intent.resolveActivity(context.getPackageManager()) != null) {
                                            context.startActivity(intent);
                                        }

                                    } else {
                                        AppUtils.showMessage("Cannot perform this action in offline mode. Please go online", v.getContext());
                                    }

                                }
                            }
                        });
                    }
                }

                // setTextSize with a bare number uses sp units, so size 13 scales with the user's
                // font size setting.
                holder.textView.setTextSize(13);
                if (text.length() > 0) {
                    holder.textView.setText(text);
                    holder.textView.setVisibility(View.VISIBLE);
                } else {
                    holder.textView.setText("");
                    holder.textView.setVisibility(View.GONE);
                }

                if (url2.length() > 0) {
                    if (holder.textView != null) {
                        holder.textView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (url2.length() > 0) {

                                    if (AppUtils.isOnline(v.getContext())) {

                                        Uri webpage = Uri.parse(url2);
                                        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                                        if (intent.resolveActivity(context.getPackageManager()) != null) {
                                            context.startActivity(intent);
                                        }

                                    } else {
                                        AppUtils.showMessage("Cannot perform this action in offline mode. Please go online", v.getContext());
                                    }

                                }
                            }
                        });
                    }
                }

                // labelsmall fills the small rounded indicator and label fills the sponsor tag.
                // Each hides and clears itself when empty.
                if (labelsmall.length() > 0) {
                    holder.indicatorView.setText(labelsmall);
                    holder.indicatorView.setVisibility(View.VISIBLE);
                } else {
                    holder.indicatorView.setText("");
                    holder.indicatorView.setVisibility(View.GONE);
                }

                if (label.length() > 0) {
                    holder.sponsorView.setText(label);
                    holder.sponsorView.setVisibility(View.VISIBLE);
                } else {
                    holder.sponsorView.setText("");
                    holder.sponsorView.setVisibility(View.GONE);
                }

                if (adsby.length() > 0) {
                    holder.byView.setText(adsby);
                    holder.byView.setVisibility(View.VISIBLE);
                } else {
                    holder.byView.setText("");
                    holder.byView.setVisibility(View.GONE);
                }

                // The by-line opens adsbyurl without an online check. It gets a listener only when
                // both adsby and adsbyurl are non-empty.
                if (adsby.length() > 0) {
                    if (adsbyurl.length() > 0) {
                        if (holder.byView != null) {
                            holder.byView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (adsbyurl.length() > 0) {

                                        Uri webpage = Uri.parse(adsbyurl);
                                        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                                        if (intent.resolveActivity(context.getPackageManager()) != null) {
                                            context.startActivity(intent);
                                        }

                                    }
                                }
                            });
                        }
                    }
                }

                // The action button appears only when both url2 and action are set. actiontbold
                // "0" gives the normal typeface; any other value, empty included, gives bold.
                if (url2.length() > 0) {
                    if (action.length() > 0) {
                        holder.actionButton.setText(action);
                        holder.actionButton.setVisibility(View.VISIBLE);
                        if (actiontbold.equals("0")) {
                            holder.actionButton.setTypeface(Typeface.DEFAULT);
                        } else {
                            holder.actionButton.setTypeface(Typeface.DEFAULT_BOLD);
                        }

                    } else {
                        holder.actionButton.setText("");
                        holder.actionButton.setVisibility(View.GONE);
                    }
                } else {
                    holder.actionButton.setText("");
                    holder.actionButton.setVisibility(View.GONE);
                }

                if (url2.length() > 0) {
                    if (holder.actionButton != null) {
                        holder.actionButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (url2.length() > 0) {

                                    if (AppUtils.isOnline(v.getContext())) {

                                        Uri webpage = Uri.parse(url2);
                                        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                                        if (intent.resolveActivity(context.getPackageManager()) != null) {
                                            context.startActivity(intent);
                                        }

                                    } else {
                                        AppUtils.showMessage("Cannot perform this action in offline mode. Please go online", v.getContext());
                                    }

                                }
                            }
                        });
                    }
                }

                //download image if it's not in the cache and set it accordingly
                if (img.length() > 0) {

                    // viewType 2 loads the image unchanged, and viewType 3 passes it through
                    // RoundedCornersTransform with 16 and 0. DiskCacheStrategy.SOURCE keeps the
                    // downloaded original on disk, so later binds of the same url skip the
                    // network. nophoto shows until loading ends.
                    if (items.get(position).viewType == 2) {
                        Glide.with(context)
                                .load(img)
                                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                .placeholder(R.drawable.nophoto)
                                .into(holder.imageView);
                        holder.imageView.setVisibility(View.VISIBLE);
                    } else {

                        Glide.with(context)
                                .load(img)
                                .transform(new RoundedCornersTransform(holder.context, 16, 0))
                                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                .placeholder(R.drawable.nophoto)
                                .into(holder.imageView);
                        holder.imageView.setVisibility(View.VISIBLE);
                    }

                    if (holder.imageView != null) {
                        holder.imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The url2 check sits inside the handler, so with an empty url2
                                // the image still gets a listener, but a tap does nothing.
                                if (url2.length() > 0) {

                                    if (AppUtils.isOnline(v.getContext())) {

                                        Uri webpage = Uri.parse(url2);
                                        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                                        if (intent.resolveActivity(context.getPackageManager()) != null) {
                                            context.startActivity(intent);
                                        }

                                    } else {
                                        AppUtils.showMessage("Cannot perform this action in offline mode. Please go online", v.getContext());
                                    }

                                }
                            }
                        });
                    }

                } else {
                    holder.imageView.setVisibility(View.GONE);
                }

                if (url1.length() > 0) {
                    // report the impression only once per item
                    if (items.get(position).impressionState == 0) {

                        // The suffix starts with "&", so url1 is expected to carry a query string
                        // already. Example: url1 "…/imp?id=5" gives
                        // "…/imp?id=5&imp=yes&os=android&tc=" + teamCode + "&advid=" + advId.
                        // The values are appended as they are.
                        String impressionUrl = url1
                                + "&imp=yes&os=android&tc="
                                + AppConfig.teamCode
                                + "&advid=" + AppConfig.advId;

                        // impressionState is set to 1 as soon as the task starts, whatever the
                        // request's result. Rebinding the same item while scrolling therefore
                        // sends no further impression unless the flag is reset. The flag lives on
                        // the item, not the holder, so a reused row showing a different ad still
                        // reports that ad.
                        StreamUtils.ImpressionTask impressionTask = new StreamUtils.ImpressionTask(holder.context);
                        impressionTask.execute(impressionUrl, AppConfig.teamCode);
                        items.get(position).impressionState = 1;
                    }
                }
            }

        } catch (Exception e) {
            // Logs under the tag "wallad" and returns. Views set before the failure keep their new
            // values, and the rest keep the old row's.
            Log.d("wallad", e.toString());
        }
    }

    // hides the edit button once the edit time has passed
    private static class ButtonHider implements Runnable {
        /**
         * A weak reference lets the button and its context be collected after the row is rebuilt,
         * even while the delayed hider is still queued. run then finds null and does nothing.
         */
        WeakReference<Button> buttonRef;

        public ButtonHider(Button button) {
            buttonRef = new WeakReference<>(button);
        }

        @Override
        public void run() {
            Button button = buttonRef.get();
            if (button != null) {
                button.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Holds the views of the wallposthead layout, looked up once per holder and refilled on every
     * bind. findViewById gives null for an id the layout lacks, and the first bind that touches
     * that view then throws into bindPostHolder's catch.
     */
    public static class PostViewHolder extends RecyclerView.ViewHolder {
        /**
         * Replaced by a new Handler each time an edit button is scheduled, so it refers only to
         * the last one. Hiders posted through earlier handlers still run when due.
         */
        private Handler handler; //for edit options
        int normalColor = 0xFFCCCCCC, highlightColor = 0xFFCCCCCC;

        Context context;

        ImageView pinIcon, editedIcon;
        Button replyButton;
        ImageButton reportButton, scrollButton;
        TextView nicknameView, userView, dateView, newView, repView;
        WallPostObject postView;
        LinearLayout headerLayout, subPostsLayout, replyLayout, likesLayout;
        WallStars starsView;
        ImageView adminShield, verifiedView;

        PostViewHolder(View v) {
            super(v);

            // Kept so bind code can resolve colours and build child views from the holder's own
            // context.
            context = v.getContext();
            pinIcon = v.findViewById(R.id.postispop);
            editedIcon = v.findViewById(R.id.editedview);
            replyButton = v.findViewById(R.id.postreplybtn);
            reportButton = v.findViewById(R.id.postreportbtn);
            scrollButton = v.findViewById(R.id.scrolltoendofpost);
            nicknameView = v.findViewById(R.id.postnickname);
            userView = v.findViewById(R.id.wuser);
            dateView = v.findViewById(R.id.postdate);
            newView = v.findViewById(R.id.postisnew);
            repView = v.findViewById(R.id.wallrep);
            postView = v.findViewById(R.id.wpost);
            headerLayout = v.findViewById(R.id.postheader);
            subPostsLayout = v.findViewById(R.id.subpostslayout);
            replyLayout = v.findViewById(R.id.replylayout);
            likesLayout = v.findViewById(R.id.parentpostlikes);
            starsView = v.findViewById(R.id.mystar);
            adminShield = v.findViewById(R.id.adminshield);
            verifiedView = v.findViewById(R.id.veriuser);

        }
    }

    /**
     * Fills a post row. For an ordinary post it sets the header, badges, rating, stars and like or
     * edit row; then, for every post, the body, the nested replies and the reply, report and
     * scroll buttons. The header part and the body part each have their own try. A failure in the
     * header part logs and returns, so the body and replies are not bound. Example: starCount
     * "2.5" fails Integer.parseInt, and the body and replies keep the previous item's content.
     */
    private void bindPostHolder(PostViewHolder holder, int position) {
        // The tag stores the bound position as an Integer, so code holding only the item view can
        // find its row.
        holder.itemView.setTag(Integer.valueOf(position));
        try {

            // Alert-flagged posts show no header, reply bar or like box. They go straight to the
            // body binding below, which still receives the flag.
            if (items.get(position).alertFlag.equals("1")) {
                holder.headerLayout.setVisibility(View.GONE);
                holder.replyLayout.setVisibility(View.GONE);
                holder.likesLayout.removeAllViews();
            } else {

                // The index is captured at bind time. The listeners read items.get(position) when
                // clicked, so they see the item at that index at that moment.
                holder.nicknameView.setText(items.get(position).displayName);

                // The boldNickname setting applies here to the top-level nickname and, in the loop
                // below, to each reply nickname.
                if (AppConfig.boldNickname.equals("1")) {
                    holder.nicknameView.setTypeface(Typeface.DEFAULT_BOLD);
                }

                // Posts named "admin" get no profile tap or long-press menu, nor keep those of the
                // post that the reused row showed before.
                if (!items.get(position).displayName.equals("admin")) {

                    holder.nicknameView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // statsEnabled is cleared on every nickname tap, before the online
                            // check, so it is false even when the profile cannot open.
                            AppConfig.statsEnabled = false;

                            // The profile opens only while online. ViewUser receives uid, uname
                            // and nname from the item at this position.
                            if (AppUtils.isOnline(context)) {
                                Intent profileIntent = new Intent(context, ViewUser.class);
                                profileIntent.putExtra("uid", items.get(position).userId);
                                profileIntent.putExtra("uname", items.get(position).username);
                                profileIntent.putExtra("nname", items.get(position).displayName);
                                context.startActivity(profileIntent);
                            } else {
                                AppUtils.showMessage("Cannot view user in offline mode", context);
                            }

                        }
                    });

                    holder.nicknameView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {

                            AppConfig.statsEnabled = false;

                            final AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                            builder.setTitle("Post by " + items.get(position).displayName + " (" + items.get(position).username + ")");
                            // The four choices are handled by index: 0 opens the profile, 1 the
                            // likes list, 2 copies the post text and 3 closes the dialog. The
                            // array's order must match these indexes.
                            builder.setItems(R.array.walltextoptions_en, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // The 'which' argument contains the index position
                                    // of the selected item
                                    switch (which) {

                                        case 0:

                                            if (AppUtils.isOnline(context)) {
                                                Intent profileIntent = new Intent(context, ViewUser.class);
                                                profileIntent.putExtra("uid", items.get(position).userId);
                                                profileIntent.putExtra("uname", items.get(position).username);
                                                profileIntent.putExtra("nname", items.get(position).displayName);
                                                context.startActivity(profileIntent);
                                            } else {
                                                AppUtils.showMessage("Cannot view user in offline mode", context);
                                            }

                                            break;
                                        case 1:

                                            if (AppUtils.isOnline(context)) {
                                                Intent likesIntent = new Intent(context, ViewLikesNoLikes.class);
                                                likesIntent.putExtra("postid", items.get(position).postId);
                                                // ltype is 1 for both posts and replies. postid
                                                // carries the post id, or the subid for replies.
                                                likesIntent.putExtra("ltype", 1);
                                                likesIntent.putExtra("pdate", items.get(position).postDate);
                                                likesIntent.putExtra("puser", items.get(position).displayName);
                                                likesIntent.putExtra("puname", items.get(position).username);
                                                likesIntent.putExtra("ptext", items.get(position).text);
                                                context.startActivity(likesIntent);
                                            } else {
                                                AppUtils.showMessage("Cannot view likes/dislikes in offline mode", context);
                                            }

                                            break;
                                        case 2:

                                            // Copying runs only for non-empty text, and the
                                            // confirmation string is passed along to
                                            // copyToClipboard.
                                            if (items.get(position).text.length() > 0) {
                                                AppUtils.copyToClipboard(context, items.get(position).text, "Text copied to clipboard");
                                            }

                                            break;
                                        case 3:

                                            dialog.dismiss();

                                            break;
                                    }
                                }
                            });

                            // Get the AlertDialog from create()
                            AlertDialog dialog = builder.create();

                            dialog.show();
                            return true;
                        }
                    });

                } else {
                    holder.nicknameView.setOnClickListener(null);
                    holder.nicknameView.setOnLongClickListener(null);
                }

                // An empty username hides the user line and leaves the stars untouched. The
                // username "@admin", matched exactly, adds the shield.
                if (items.get(position).username.length() > 0) {
                    holder.userView.setText(items.get(position).username);
                    holder.userView.setVisibility(View.VISIBLE);
                    if (items.get(position).username.equals("@admin")) {
                        holder.adminShield.setImageResource(R.drawable.admin_shield);
                        holder.adminShield.setVisibility(View.VISIBLE);
                    } else {
                        holder.adminShield.setVisibility(View.GONE);
                        // Resource id 0 clears the image, so the reused view drops the shield
                        // drawable.
                        holder.adminShield.setImageResource(0);
                    }
                } else {
                    holder.userView.setVisibility(View.GONE);
                }

                if (items.get(position).verifiedFlag.equals("1")) {
                    // Calling mutate on the new copy gives it its own state, so the colour filter
                    // tints this badge only, not the shared icon or other rows. parseColor throws
                    // on an unreadable verifiedColor, which ends the whole bind in the outer
                    // catch.
                    Drawable badge = this.verifiedIcon.getConstantState().newDrawable().mutate();
                    badge.setColorFilter(Color.parseColor(items.get(position).verifiedColor), PorterDuff.Mode.SRC_ATOP);
                    holder.verifiedView.setImageDrawable(badge);
                    holder.verifiedView.setVisibility(View.VISIBLE);
                } else {
                    holder.verifiedView.setVisibility(View.GONE);
                    holder.verifiedView.setImageDrawable(null);
                }

                // A rating of "-1" hides the badge. Otherwise the value picks a colour band: light
                // gray below 3, dark gray from 3 up to but not including 4.5, and the top style at
                // 4.5 and above. Text that is not a number leaves repscore at 0, so "abc" is shown
                // as "abc" in light gray.
                if (items.get(position).rating.equals("-1")) {
                    holder.repView.setVisibility(View.GONE);
                } else {
                    try {
                        float repscore = 0;

                        try {
                            repscore = Float.parseFloat(items.get(position).rating);
                        } catch (Exception e) {

                        }

                        if (repscore < 3) {
                            holder.repView.setBackgroundResource(R.drawable.badge_ltgray);
                            holder.repView.setTextColor(ContextCompat.getColor(holder.context, R.color.badgeltgray));
                        }

                        if (repscore >= 3) {
                            if (repscore < 4.5) {
                                holder.repView.setBackgroundResource(R.drawable.badge_dkgray);
                                holder.repView.setTextColor(ContextCompat.getColor(holder.context, R.color.bar50));
                            }
                        }

                        if (repscore >= 4.5) {
                            holder.repView.setBackgroundResource(R.drawable.badge_top);
                            holder.repView.setTextColor(ContextCompat.getColor(holder.context, R.color.bar));
                        }

                        holder.repView.setText(items.get(position).rating);
                        holder.repView.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        Log.d("jh", e.toString());
                        // The return leaves bindPostHolder, so the body, replies and button
                        // listeners keep the previous item's values.
                        return;
                    }
                }

                try {

                    // starCount must be a plain integer. A value of 0 or less hides the stars,
                    // while a value such as "2.5" or "" throws NumberFormatException into the
                    // catch below, which returns before the body is bound. With an empty username
                    // the stars view is left as it was.
                    if (items.get(position).username.length() > 0) {
                        int starCount = Integer.parseInt(items.get(position).starCount);

                        if (starCount > 0) {
                            holder.starsView.setStar(starCount, Color.parseColor(items.get(position).starColor), false);
                            holder.starsView.setVisibility(View.VISIBLE);
                        } else {
                            holder.starsView.setVisibility(View.GONE);
                        }
                    }

                    holder.dateView.setText(items.get(position).postDate);

                    if (items.get(position).editedFlag.equals("1")) {
                        holder.editedIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.editedIcon.setVisibility(View.GONE);
                    }

                    // Shown again here because alert posts hide both, and this holder may last
                    // have shown an alert post.
                    holder.headerLayout.setVisibility(View.VISIBLE);
                    holder.replyLayout.setVisibility(View.VISIBLE);

                    // Any non-empty newFlag shows the badge; its text is not set here.
                    if (items.get(position).newFlag.equals("")) {
                        holder.newView.setVisibility(View.GONE);
                    } else {
                        holder.newView.setVisibility(View.VISIBLE);
                    }

                    if (items.get(position).pinnedFlag.equals("1")) {
                        holder.pinIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.pinIcon.setVisibility(View.GONE);
                    }

                    //set likes/dislike based on this method
                    holder.likesLayout.removeAllViews();
                    // Only style "0" posts get a like box. Other styles leave likesLayout empty
                    // after the clear above.
                    if (items.get(position).style.equals("0")) {
                        // The edit row is offered only while the post is editable and has no
                        // replies yet. Otherwise just the like box is added.
                        if (items.get(position).editable.equals("1") && items.get(position).subPosts.length() == 0) {

                            LinearLayout editRow = new LinearLayout(holder.context);
                            editRow.setOrientation(LinearLayout.HORIZONTAL);

                            // The like box is built with 4 here and 34 for replies, together with
                            // the post id and 0. Its counts and the user's own vote come from the
                            // item.
                            LikenolikeBox likeBox = new LikenolikeBox(context, 4, items.get(position).postId, 0);
                            likeBox.setLikes(items.get(position).likes);
                            likeBox.setNoLikes(items.get(position).noLikes);
                            likeBox.setMyLike(items.get(position).myLike);
                            editRow.addView(likeBox);

                            View spacer = new View(holder.context);
                            // Weight 1 lets the spacer take the free width, so the edit button
                            // sits at the right end.
                            spacer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
                            editRow.addView(spacer);

                            Button editButton = new Button(holder.context, null, R.style.Button2);
                            editButton.setBackgroundResource(R.drawable.button_selector2);
                            editButton.setText("Edit");
                            editButton.setTextSize(13);
                            editButton.setAllCaps(false);
                            editButton.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(holder.context, R.drawable.ic_mode_edit_black_18dp44), null, null, null);
                            LinearLayout.LayoutParams editButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            // setMargins takes pixels: the right margin is a raw 22 px, while the
                            // bottom is 14 dp converted with dpToPx.
                            editButtonParams.setMargins(0, 0, 22, AppUtils.dpToPx(14, holder.context));
                            editButton.setLayoutParams(editButtonParams);
                            editButton.setPadding(8, 8, 8, 8);

                            final String postId = items.get(position).postId;

                            editButton.setOnClickListener(new View.OnClickListener() {
                                @SuppressLint("NewApi")
                                @Override
                                public void onClick(View view) {

                                    // An edit starts only while online and only if an EditListener
                                    // is set. The post id was captured at bind time.
                                    if (AppUtils.isOnline(view.getContext())) {

                                        if (editListener != null) {
                                            editListener.onEdit(postId, position);
                                        }

                                    } else {
                                        AppUtils.showMessage("Please go online to edit your post", view.getContext());
                                    }

                                }
                            });

                            // editTimeout is in seconds and defaults to 120 when it is missing or
                            // not an integer. For example, "60" hides the button 60000 ms after
                            // this bind. The window starts at bind time, so each rebind schedules
                            // a fresh full window for a new button.
                            int editTime = 120;

                            try {
                                editTime = Integer.parseInt(items.get(position).editTimeout); //get value from array
                            } catch (Exception e) {

                            }

                            // new Handler() ties itself to the looper of the calling thread, the
                            // main thread during binding, so the hider runs where view changes are
                            // allowed.
                            holder.handler = new Handler();
                            holder.handler.postDelayed(new ButtonHider(editButton), editTime * 1000);

                            editRow.addView(editButton);
                            holder.likesLayout.addView(editRow);
                        } else {
                            LikenolikeBox likeBox = new LikenolikeBox(context, 4, items.get(position).postId, 0);
                            likeBox.setLikes(items.get(position).likes);
                            likeBox.setNoLikes(items.get(position).noLikes);
                            likeBox.setMyLike(items.get(position).myLike);
                            holder.likesLayout.addView(likeBox);
                        }
                    }

                } catch (Exception e) {
                    Log.d("jh", e.toString());
                    return;
                }
            }

            // Reached for alert and ordinary posts alike. The sixteen values go to
            // WallPostObject.bind in this fixed order, with style and alertFlag among them.
            try {
                holder.postView.bind(
                        items.get(position).postId,
                        items.get(position).displayName,
                        items.get(position).text,
                        items.get(position).style,
                        items.get(position).postType,
                        items.get(position).imageUrl,
                        items.get(position).linkUrl,
                        items.get(position).linkLabel,
                        items.get(position).linkType,
                        items.get(position).photoStatus,
                        items.get(position).postDate,
                        items.get(position).userId,
                        items.get(position).username,
                        items.get(position).mentions,
                        items.get(position).alertFlag,
                        items.get(position).extraPostInfo
                );

                // More than five replies shows the scroll button: six replies show it, five hide
                // it.
                if (items.get(position).subPosts.length() > 5) {
                    holder.scrollButton.setVisibility(View.VISIBLE);
                } else {
                    holder.scrollButton.setVisibility(View.GONE);
                }

                // Resolved once for the loop below rather than once per reply.
                int subtabfadecolor = ContextCompat.getColor(holder.context, R.color.subtabfade4);
                // Cleared first because the row may be reused; otherwise replies from the previous
                // item would stay above the new ones.
                holder.subPostsLayout.removeAllViews();
                // Each reply adds up to four children to subPostsLayout: a header line (nickname,
                // date, edited mark, new badge), a user line (username, admin shield, verified
                // badge, rating, stars), the body, and a like box or edit row. Every field is read
                // with getString, so a reply missing a key throws. The replies after it are then
                // not added, and the listeners below are not set.
                for (int i = 0; i < items.get(position).subPosts.length(); i++) {

                    JSONObject reply = items.get(position).subPosts.getJSONObject(i);

                    LinearLayout replyHeader = new LinearLayout(holder.context);
                    replyHeader.setOrientation(LinearLayout.HORIZONTAL);
                    // FILL_PARENT is the older name of MATCH_PARENT and has the same value.
                    LinearLayout.LayoutParams replyHeaderParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    replyHeaderParams.setMargins(0, 10, 0, 0);
                    replyHeader.setLayoutParams(replyHeaderParams);

                    TextView nickName = new TextView(holder.context);
                    nickName.setTextSize(12);
                    nickName.setText(reply.getString("c"));
                    nickName.setTextColor(AppConfig.colorPrimary);

                    if (AppConfig.boldNickname.equals("1")) {
                        nickName.setTypeface(Typeface.DEFAULT_BOLD);
                    }

                    LinearLayout.LayoutParams nickNameParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // The 38 px left margin, repeated for the user line and the body, indents
                    // replies under the parent post.
                    nickNameParams.setMargins(38, 4, 4, 0);
                    nickName.setPadding(0, 0, 2, 0);


                    // These finals are copied from the reply now, so its listeners keep this
                    // reply's values even if the list changes later.
                    final String uid = reply.getString("uid");
                    final String uname = reply.getString("uname");
                    final String nickname = reply.getString("c");
                    final String date = reply.getString("date");
                    final String subid = reply.getString("subid");
                    final String text = reply.getString("t");

                    // Reply nicknames equal to "admin" get no listeners. Each reply view is built
                    // new on every bind, so no old listener carries over.
                    if (!reply.getString("c").equals("admin")) {

                        nickName.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                AppConfig.statsEnabled = false;

                                if (AppUtils.isOnline(context)) {
                                    Intent profileIntent = new Intent(context, ViewUser.class);
                                    profileIntent.putExtra("uid", uid);
                                    profileIntent.putExtra("uname", uname);
                                    profileIntent.putExtra("nname", nickname);
                                    context.startActivity(profileIntent);
                                } else {
                                    AppUtils.showMessage("Cannot view user in offline mode", context);
                                }


                            }
                        });

                        nickName.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {

                                AppConfig.statsEnabled = false;

                                final AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                                builder.setTitle("Post by " + nickname + " (" + uname + ")");
                                builder.setItems(R.array.walltextoptions_en, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        // The 'which' argument contains the index position
                                        // of the selected item
                                        switch (which) {

                                            case 0:

                                                if (AppUtils.isOnline(context)) {
                                                    Intent profileIntent = new Intent(context, ViewUser.class);
                                                    profileIntent.putExtra("uid", uid);
                                                    profileIntent.putExtra("uname", uname);
                                                    profileIntent.putExtra("nname", nickname);
                                                    context.startActivity(profileIntent);
                                                } else {
                                                    AppUtils.showMessage("Cannot view user in offline mode", context);
                                                }

                                                break;
                                            case 1:

                                                if (AppUtils.isOnline(context)) {
                                                    Intent likesIntent = new Intent(context, ViewLikesNoLikes.class);
                                                    // The likes list for a reply is keyed by its subid
                                                    // and uses the reply's own date, names and text.
                                                    likesIntent.putExtra("postid", subid);
                                                    likesIntent.putExtra("ltype", 1);
                                                    likesIntent.putExtra("pdate", date);
                                                    likesIntent.putExtra("puser", nickname);
                                                    likesIntent.putExtra("puname", uname);
                                                    likesIntent.putExtra("ptext", text);
                                                    context.startActivity(likesIntent);
                                                } else {
                                                    AppUtils.showMessage("Cannot view likes/dislikes in offline mode", context);
                                                }

                                                break;
                                            case 2:
                                                if (text.length() > 0) {
                                                    AppUtils.copyToClipboard(context, text, "Text copied to clipboard");
                                                }
                                                break;
                                            case 3:

                                                dialog.dismiss();

                                                break;
                                        }
                                    }
                                });

                                // Get the AlertDialog from create()
                                AlertDialog dialog = builder.create();

                                dialog.show();
                                return true;
                            }
                        });
                    }

                    nickName.setLayoutParams(nickNameParams);
                    replyHeader.addView(nickName);
                    TextView replyDate = new TextView(holder.context);
                    replyDate.setTextSize(8);
                    replyDate.setText(reply.getString("date"));
                    LinearLayout.LayoutParams replyDateParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    replyDateParams.setMargins(4, 4, 10, 0);
                    replyDate.setPadding(4, 0, 2, 2);
                    replyDate.setLayoutParams(replyDateParams);
                    replyHeader.addView(replyDate);

                    // edited "1" adds a pencil icon, 15 dp high, after the date.
                    if (reply.getString("edited").equals("1")) {
                        ImageView editedIcon = new ImageView(holder.context);
                        LinearLayout.LayoutParams editedIconParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, AppUtils.dpToPx(15, holder.context));
                        editedIconParams.setMargins(0, 8, 12, 0);
                        editedIcon.setLayoutParams(editedIconParams);
                        editedIcon.setImageResource(R.drawable.ic_mode_edit_black_18dp28);
                        replyHeader.addView(editedIcon);
                    }

                    // A non-empty np value is shown as white text on the oval badge.
                    if (!reply.getString("np").equals("")) {
                        TextView newBadge = new TextView(holder.context);
                        newBadge.setTextSize(8);
                        newBadge.setText(reply.getString("np"));
                        newBadge.setTextColor(Color.WHITE);
                        newBadge.setBackgroundResource(R.drawable.oval_button);
                        newBadge.setPadding(4, 0, 4, 2);
                        replyHeader.addView(newBadge);
                    }

                    holder.subPostsLayout.addView(replyHeader);

                    LinearLayout nicknameLayout = new LinearLayout(holder.context);
                    nicknameLayout.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams nicknameLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    nicknameLayoutParams.setMargins(38, 0, 0, 2);
                    nicknameLayout.setLayoutParams(nicknameLayoutParams);
                    nicknameLayout.setVerticalGravity(Gravity.CENTER_VERTICAL);

                    if (reply.getString("uname").length() > 0) {
                        TextView userName = new TextView(holder.context);
                        userName.setTextSize(9);
                        userName.setText(reply.getString("uname"));
                        userName.setTextColor(subtabfadecolor);
                        LinearLayout.LayoutParams userNameParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        userNameParams.setMargins(0, 0, 8, 0);
                        userName.setPadding(0, 0, 2, 2);
                        userName.setLayoutParams(userNameParams);
                        nicknameLayout.addView(userName);

                        if (reply.getString("uname").equals("@admin")) {
                            ImageView adminShield = new ImageView(holder.context);
                            LinearLayout.LayoutParams shieldParams = new LinearLayout.LayoutParams(AppUtils.dpToPx(9, holder.context), AppUtils.dpToPx(9, holder.context));
                            adminShield.setImageResource(R.drawable.admin_shield);
                            adminShield.setLayoutParams(shieldParams);
                            nicknameLayout.addView(adminShield);
                        }
                    }

                    // The badge needs both isver "1" and a template icon. vericlr must be a colour
                    // that parseColor can read; otherwise the reply loop stops here.
                    if (reply.getString("isver").equals("1") && this.verifiedIcon != null) {

                        ImageView verifiedBadge = new ImageView(holder.context);
                        LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(AppUtils.dpToPx(10, holder.context),
                                AppUtils.dpToPx(10, holder.context));
                        badgeParams.setMargins(0, 0, AppUtils.dpToPx(3, holder.context), 0);
                        verifiedBadge.setLayoutParams(badgeParams);

                        Drawable badge = verifiedIcon.getConstantState().newDrawable().mutate();
                        badge.setColorFilter(Color.parseColor(reply.getString("vericlr")), PorterDuff.Mode.SRC_ATOP);
                        verifiedBadge.setImageDrawable(badge);
                        nicknameLayout.addView(verifiedBadge);

                    }

                    // Uses the same rating bands as the parent post: "-1" adds nothing, light gray
                    // below 3, dark gray from 3 to below 4.5, the top style at 4.5 and up, and an
                    // unreadable value counts as 0.
                    if (!reply.getString("myrep").equals("-1")) {
                        TextView replyRep = new TextView(holder.context);
                        replyRep.setTextSize(7);
                        replyRep.setText(reply.getString("myrep"));
                        replyRep.setPadding(4, 0, 4, 0);
                        float repscore = 0;

                        try {
                            repscore = Float.parseFloat(reply.getString("myrep"));
                        } catch (Exception e) {

                        }

                        if (repscore < 3) {
                            replyRep.setBackgroundResource(R.drawable.badge_ltgray);
                            replyRep.setTextColor(ContextCompat.getColor(holder.context, R.color.badgeltgray));
                        }

                        if (repscore >= 3) {
                            if (repscore < 4.5) {
                                replyRep.setBackgroundResource(R.drawable.badge_dkgray);
                                replyRep.setTextColor(ContextCompat.getColor(holder.context, R.color.bar50));
                            }
                        }

                        if (repscore >= 4.5) {
                            replyRep.setBackgroundResource(R.drawable.badge_top);
                            replyRep.setTextColor(ContextCompat.getColor(holder.context, R.color.bar));
                        }

                        nicknameLayout.addView(replyRep);

                    }

                    if (reply.getString("uname").length() > 0) {
                        // As for the parent, mystar must parse as an integer. Stars appear for
                        // counts above 0, in a 70 by 9 dp view tinted with mystarclr.
                        int starCount = Integer.parseInt(reply.getString("mystar"));
                        if (starCount > 0) {
                            WallStars stars = new WallStars(holder.context);
                            LinearLayout.LayoutParams starParams = new LinearLayout.LayoutParams(AppUtils.dpToPx(70, holder.context), AppUtils.dpToPx(9, holder.context));
                            stars.setLayoutParams(starParams);
                            stars.setStar(starCount, Color.parseColor(reply.getString("mystarclr")), false);
                            nicknameLayout.addView(stars);
                        }
                    }

                    holder.subPostsLayout.addView(nicknameLayout);

                    // Built with the adapter's context and bound with the same sixteen-field order
                    // as the parent body, taken from the reply's own keys.
                    WallPostObject replyView = new WallPostObject(context);
                    replyView.bind(
                            reply.getString("subid"),
                            reply.getString("c"),
                            reply.getString("t"),
                            reply.getString("bp"),
                            reply.getString("type"),
                            reply.getString("img"),
                            reply.getString("url"),
                            reply.getString("urlt"),
                            reply.getString("urltype"),
                            reply.getString("pa"),
                            reply.getString("date"),
                            reply.getString("uid"),
                            reply.getString("uname"),
                            reply.getString("mentions"),
                            reply.getString("isalert"),
                            reply.getString("pstxt")
                    );
                    LinearLayout.LayoutParams replyParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    replyParams.setMargins(38, 0, 4, 4);
                    replyView.setLayoutParams(replyParams);
                    holder.subPostsLayout.addView(replyView);

                    // Replies with bp "1" get no like box or edit row. bp is also passed to the
                    // body as its style.
                    if (!reply.getString("bp").equals("1")) {

                        // allowe "1" gives the edit row. For replies this flag alone decides, with
                        // no check on further replies.
                        if (reply.getString("allowe").equals("1")) {

                            LinearLayout editRow = new LinearLayout(holder.context);
                            editRow.setOrientation(LinearLayout.HORIZONTAL);

                            LikenolikeBox likeBox = new LikenolikeBox(holder.context, 34, reply.getString("subid"), 0);
                            likeBox.setLikes(reply.getString("likes"));
                            likeBox.setNoLikes(reply.getString("nolikes"));
                            likeBox.setMyLike(reply.getString("mylike"));
                            editRow.addView(likeBox);

                            View spacer = new View(holder.context);
                            spacer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
                            editRow.addView(spacer);

                            Button editButton = new Button(holder.context, null, R.style.Button2);
                            editButton.setBackgroundResource(R.drawable.button_selector2);
                            editButton.setText("Edit");
                            editButton.setTextSize(13);
                            editButton.setAllCaps(false);

                            editButton.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(holder.context, R.drawable.ic_mode_edit_black_18dp44), null, null, null);
                            LinearLayout.LayoutParams editButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            editButtonParams.setMargins(0, 0, 22, AppUtils.dpToPx(14, holder.context));
                            editButton.setLayoutParams(editButtonParams);
                            editButton.setPadding(8, 8, 8, 8);

                            // The edit listener receives this subid together with the parent row's
                            // position.
                            final String replyId = reply.getString("subid");

                            editButton.setOnClickListener(new View.OnClickListener() {
                                @SuppressLint("NewApi")
                                @Override
                                public void onClick(View view) {

                                    if (AppUtils.isOnline(view.getContext())) {

                                        if (editListener != null) {
                                            editListener.onEdit(replyId, position);
                                        }

                                    } else {
                                        AppUtils.showMessage("Please go online to edit your post", view.getContext());
                                    }

                                }
                            });

                            // allowetime, in seconds, works like the parent's editTimeout and has
                            // the same 120 default.
                            int editTime = 120;

                            try {
                                editTime = Integer.parseInt(reply.getString("allowetime"));
                            } catch (Exception e) {

                            }

                            // holder.handler now points at this handler. Hiders posted through
                            // earlier handlers still run when due.
                            holder.handler = new Handler();
                            holder.handler.postDelayed(new ButtonHider(editButton), editTime * 1000);

                            editRow.addView(editButton);

                            holder.subPostsLayout.addView(editRow);

                        } else {

                            LikenolikeBox likeBox = new LikenolikeBox(holder.context, 34, reply.getString("subid"), 0);
                            likeBox.setLikes(reply.getString("likes"));
                            likeBox.setNoLikes(reply.getString("nolikes"));
                            likeBox.setMyLike(reply.getString("mylike"));
                            holder.subPostsLayout.addView(likeBox);
                        }

                    }

                }

                // Only "en" and "gr" set the label; any other language keeps the layout's own
                // text.
                if (AppConfig.language.equals("en")) {
                    holder.replyButton.setText("reply");
                }
                if (AppConfig.language.equals("gr")) {
                    holder.replyButton.setText("απάντηση");
                }

                // Captured once and shared by the reply and report handlers below.
                final String postId = items.get(position).postId;

                holder.replyButton.setOnClickListener(new View.OnClickListener() {
                    @SuppressLint("NewApi")
                    @Override
                    public void onClick(View view) {

                        if (replyListener != null) {
                            replyListener.onReply(postId, position);
                        }

                    }
                });

                // A report goes through only while online and only to a set ReportListener, with
                // the post id captured above.
                holder.reportButton.setOnClickListener(new View.OnClickListener() {
                    @SuppressLint("NewApi")
                    @Override
                    public void onClick(View view) {

                        if (AppUtils.isOnline(view.getContext())) {

                            if (reportListener != null) {
                                reportListener.onReport(postId);
                            }

                        } else {
                            AppUtils.showMessage("Please go online to be able to report this post", view.getContext());
                        }

                    }
                });

                // The scroll request passes the bound position and is checked for connectivity in
                // the same way as report.
                holder.scrollButton.setOnClickListener(new View.OnClickListener() {
                    @SuppressLint("NewApi")
                    @Override
                    public void onClick(View view) {

                        if (AppUtils.isOnline(view.getContext())) {

                            if (scrollToEndListener != null) {
                                scrollToEndListener.onScrollToEnd(position);
                            }

                        } else {
                            AppUtils.showMessage("Please go online to be able to report this post", view.getContext());
                        }

                    }
                });

            } catch (Exception e) {
                Log.d("jh", e.toString());
            }

        } catch (Exception e) {
            Log.d("jh", e.toString());
        }
    }


    /**
     * Holds the views of the wallpostalert layout. The alert reuses WallPost2 fields for its
     * title, subtitle, date, colours, image and link.
     */
    public static class AlertViewHolder extends RecyclerView.ViewHolder {

        Context context;

        TextView titleView, subtitleView, textView, dateView;
        ImageView imageView;
        ImageButton closeButton;
        Button actionButton;
        LinearLayout layout;

        public AlertViewHolder(View v) {
            super(v);

            context = v.getContext();

            titleView = v.findViewById(R.id.wallalerttitle);
            subtitleView = v.findViewById(R.id.wallalertsubtitle);
            textView = v.findViewById(R.id.wallalerttext);
            dateView = v.findViewById(R.id.wallalertdate);
            imageView = v.findViewById(R.id.wallalertimage);
            closeButton = v.findViewById(R.id.wallalertclose);
            actionButton = v.findViewById(R.id.wallalertbutton);
            layout = v.findViewById(R.id.wallalertlayout);

        }
    }

    /**
     * position must be the item's current index in the list. Rows after it shift down by one.
     */
    public void removeItem(int position) {
        // position must lie within 0 to size-1, since List.remove throws otherwise.
        // notifyItemRemoved must follow the removal so RecyclerView shifts later rows and agrees
        // with getItemCount.
        items.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Fills an alert row from a WallPost2 whose fields take other roles: displayName is the title,
     * username the subtitle, newFlag the title colour, style the background colour and postId the
     * alert id. Each colour string goes through Color.parseColor. A newFlag of "new", for example,
     * throws and is logged under "wallalert", and the text, image, button and close listener keep
     * the row's last binding.
     */
    private void bindAlertHolder(AlertViewHolder holder, final int position) {

        try {

            holder.titleView.setText(items.get(position).displayName);

            if (!items.get(position).username.equals("")) {
                holder.subtitleView.setText(items.get(position).username);
                holder.subtitleView.setTextColor(Color.DKGRAY);
                holder.subtitleView.setVisibility(View.VISIBLE);
            } else {
                holder.subtitleView.setVisibility(View.GONE);
            }

            if (!items.get(position).postDate.equals("")) {
                holder.dateView.setText(items.get(position).postDate);
                holder.dateView.setVisibility(View.VISIBLE);
            } else {
                holder.dateView.setVisibility(View.GONE);
            }

            if (items.get(position).newFlag.equals("")) {
                holder.titleView.setTextColor(AppConfig.colorPrimary);
            } else {
                // A non-empty newFlag must be a colour string such as "#FF0000"; an empty one uses
                // the app's primary colour.
                holder.titleView.setTextColor(Color.parseColor(items.get(position).newFlag));
            }

            holder.textView.setTextColor(Color.DKGRAY);
            holder.textView.setText(items.get(position).text);

            if (!items.get(position).imageUrl.equals("")) {

                if (holder.imageView != null) {

                    // No disk cache strategy is set here, so Glide's default caching applies.
                    Glide.with(context)
                            .load(items.get(position).imageUrl)
                            .placeholder(R.drawable.nophoto)
                            .into(holder.imageView);
                    holder.imageView.setVisibility(View.VISIBLE);
                }

            } else {
                holder.imageView.setVisibility(View.GONE);
            }

            // linkType picks the button icon: "0" and "1" a link, "2" mail, "3" photo, "4" play,
            // "5" download, "6" place, "7" call. Any other value, or a failed load, leaves icon
            // null, and the setCompoundDrawablesWithIntrinsicBounds call below is skipped.
            if (items.get(position).linkUrl.length() > 0) {

                Drawable icon = null;
                if (items.get(position).linkType.equals("0")) {
                    try {
                        icon = ContextCompat.getDrawable(context, R.drawable.ic_link_black_18dp);
                    } catch (OutOfMemoryError ofm) {

                    } catch (Exception e) {

                    }
                }

                if (items.get(position).linkType.equals("1")) {
                    try {
                        icon = ContextCompat.getDrawable(context, R.drawable.ic_link_black_18dp);
                    } catch (OutOfMemoryError ofm) {

                    } catch (Exception e) {

                    }
                }

                if (items.get(position).linkType.equals("2")) {
                    try {
                        icon = ContextCompat.getDrawable(context, R.drawable.ic_mail_outline_black_18dp);
                    } catch (OutOfMemoryError ofm) {

                    } catch (Exception e) {

                    }
                }

                if (items.get(position).linkType.equals("3")) {
                    try {
                        icon = ContextCompat.getDrawable(context, R.drawable.ic_photo_fullblack_18dp);
                    } catch (OutOfMemoryError ofm) {

                    } catch (Exception e) {

                    }
                }

                if (items.get(position).linkType.equals("4")) {
                    try {
                        icon = ContextCompat.getDrawable(context, R.drawable.ic_play_arrow_black_18dp);
                    } catch (OutOfMemoryError ofm) {

                    } catch (Exception e) {

                    }
                }

                if (items.get(position).linkType.equals("5")) {
                    try {
                        icon = ContextCompat.getDrawable(context, R.drawable.ic_file_download_black_18dp);
                    } catch (OutOfMemoryError ofm) {

                    } catch (Exception e) {

                    }
                }

                if (items.get(position).linkType.equals("6")) {
                    try {
                        icon = ContextCompat.getDrawable(context, R.drawable.ic_place_black_18dp);
                    } catch (OutOfMemoryError ofm) {

                    } catch (Exception e) {

                    }
                }

                if (items.get(position).linkType.equals("7")) {
                    try {
                        icon = ContextCompat.getDrawable(context, R.drawable.ic_call_black_18dp);
                    } catch (OutOfMemoryError ofm) {

                    } catch (Exception e) {

                    }
                }

                final String linkUrl = items.get(position).linkUrl;

                holder.actionButton.setVisibility(View.VISIBLE);
                holder.actionButton.setText(items.get(position).linkLabel);
                if (icon != null) {
                    holder.actionButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                }

                holder.actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This opens linkUrl without an online check, unlike the ad links.
                        // resolveActivity still keeps startActivity from running when no app can
                        // handle the url.
                        if (linkUrl.length() > 0) {

                            Uri webpage = Uri.parse(linkUrl);

                            Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                            if (intent.resolveActivity(context.getPackageManager()) != null) {
                                context.startActivity(intent);
                            }

                        }
                    }
                });

            } else {
                holder.actionButton.setVisibility(View.GONE);
            }


            // Captured at bind time. The close handler marks this id rather than a row index, so
            // it stays correct after rows shift.
            final String alertId = items.get(position).postId;

            holder.closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The map is created on the first close if it has not been set yet.
                    if (AppConfig.closedWallAlerts == null) {
                        AppConfig.closedWallAlerts = new HashMap<String, String>();
                    }

                    // remember the closed alert so it is not shown again
                    if (!AppConfig.closedWallAlerts.containsKey(alertId)) {

                        // Only the key matters, and its value is null. saveMap writes the whole
                        // map to cacheWallAlertsFile on each close.
                        AppConfig.closedWallAlerts.put(alertId, null);
                        AppUtils.saveMap(AppConfig.closedWallAlerts, v.getContext(), AppConfig.cacheWallAlertsFile);

                        // getAdapterPosition gives the row's current index, which can differ from
                        // the bound position after earlier alerts were closed. A second tap on the
                        // same alert finds the key already present and does nothing.
                        removeItem(holder.getAdapterPosition());
                    }

                }
            });

            // An empty style gives a white background. Otherwise style must be a colour string; a
            // bad one is caught below, after everything else has been bound.
            if (items.get(position).style.equals("")) {
                holder.layout.setBackgroundColor(Color.WHITE);
            } else {
                holder.layout.setBackgroundColor(Color.parseColor(items.get(position).style));
            }

        } catch (Exception e) {
            Log.d("wallalert", e.toString());
        }

    }

    /**
     * Shared by both ad layouts, wallpostad and wallpostad2, so each must define these ids. A
     * missing view is null, and its first use in bindAdHolder throws into that method's catch.
     */
    public static class AdViewHolder extends RecyclerView.ViewHolder {

        Context context;

        ImageView imageView;
        TextView textView, titleView, indicatorView, sponsorView, byView;
        Button actionButton;
        RelativeLayout layout;

        public AdViewHolder(View v) {
            super(v);

            context = v.getContext();

            imageView = v.findViewById(R.id.adimg);
            titleView = v.findViewById(R.id.adtitle);
            textView = v.findViewById(R.id.adtext);
            indicatorView = v.findViewById(R.id.adindi);
            sponsorView = v.findViewById(R.id.adsponsor);
            byView = v.findViewById(R.id.adby);
            actionButton = v.findViewById(R.id.adbutton);
            layout = v.findViewById(R.id.cadlayout);

        }
    }

    /**
     * Returns the item's viewType unchanged, so each item must hold a value from 1 to 4 for
     * onCreateViewHolder to build a holder.
     */
    @Override
    public int getItemViewType(int position) {
        return this.items.get(position).viewType;
    }

    @Override
    public int getItemCount() {
        // Reads the list's live size, which removeItem keeps in step through its notifyItemRemoved
        // call.
        return this.items.size();
    }
}
