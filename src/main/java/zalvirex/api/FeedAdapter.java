/*
 * Turns a list of WallPost items into RecyclerView rows of three kinds: link rows, ad rows
 * described by a JSON object, and native ad rows loaded through the Avocarrot SDK. getItemViewType
 * returns each item's kind, onCreateViewHolder uses it to inflate a layout and build the matching
 * holder, and onBindViewHolder fills link and JSON ad rows from the item at the bound position.
 * Native ad rows are not filled by onBindViewHolder; each one requests its ad in its holder's
 * constructor and fills itself when the SDK callback fires. The layout style is held in a static
 * field that every constructor overwrites and that the holder constructors read, so all adapters
 * share the style of the one built last. markRead, replaceItem and removeItem change the list in
 * place and then notify the RecyclerView.
 */
package zalvirex.api;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.avocarrot.sdk.Avocarrot;
import com.avocarrot.sdk.mediation.ResponseStatus;
import com.avocarrot.sdk.nativeassets.NativeAssetsAd;
import com.avocarrot.sdk.nativeassets.NativeAssetsAdPool;
import com.avocarrot.sdk.nativeassets.NativeAssetsConfig;
import com.avocarrot.sdk.nativeassets.listeners.NativeAssetsAdCallback;
import com.avocarrot.sdk.nativeassets.model.AdChoice;
import com.avocarrot.sdk.nativeassets.model.Image;
import com.avocarrot.sdk.nativeassets.model.NativeAssets;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Item kinds 1, 2 and 20 are the only view types handled; onCreateViewHolder leaves the holder
 * null for any other kind.
 */
public class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Stored by reference and never copied, so the caller's list and this adapter see the same
     * changes, including those made by replaceItem and removeItem.
     */
    List<WallPost> items;
    /**
     * Static, so it is shared by every adapter instance and by the static holder classes, which
     * read it in their constructors. onCreateViewHolder gives any value other than "1" or "2" the
     * layouts of style "0", but the bind code compares against exact strings, so an unknown style
     * gets the "0" layout without the "0"-only binding steps.
     */
    static String layoutStyle = "0";
    /**
     * An empty id makes AvoadViewHolder skip the ad request, so its views stay hidden.
     */
    String adPlacementId = "";
    /**
     * Read only when binding link rows; ad rows show their image whenever their JSON gives one.
     */
    boolean showImages = true;

    public FeedAdapter(List<WallPost> items, String style, boolean showImage, String adPlacement) {
        this.items = items;
        // Writes the static field, so this call changes the style for every existing adapter and
        // for every holder created from now on.
        layoutStyle = style;
        showImages = showImage;
        adPlacementId = adPlacement;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        RecyclerView.ViewHolder holder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // viewType is whatever getItemViewType returned, which is the item's kind field.
        switch (viewType) {

            // Avocarrot native ad
            case 20:
                // The native holder starts its ad request in its constructor, so a request is made
                // once for each holder created, when the placement id is non-empty, and not on
                // each bind.
                itemView = inflater.inflate(R.layout.avoad, parent, false);
                holder = new AvoadViewHolder(itemView, adPlacementId);
                break;

            // link item
            case 1:
                // The style picks one of three layouts. The holder is built after the static style
                // has been set, and it uses that style to decide whether to look up the card view.
                switch (layoutStyle) {
                    case "0":
                        itemView = inflater.inflate(R.layout.linkitem, parent, false);
                        holder = new LinkViewHolder(itemView);
                        break;
                    case "1":
                        itemView = inflater.inflate(R.layout.linkitemcard, parent, false);
                        holder = new LinkViewHolder(itemView);
                        break;
                    case "2":
                        itemView = inflater.inflate(R.layout.linkitemtimeline, parent, false);
                        holder = new LinkViewHolder(itemView);
                        break;
                    default:
                        itemView = inflater.inflate(R.layout.linkitem, parent, false);
                        holder = new LinkViewHolder(itemView);
                }
                break;

            // JSON-described ad
            case 2:
                // Same style choice as for link rows, using the ad layouts.
                switch (layoutStyle) {
                    case "0":
                        itemView = inflater.inflate(R.layout.linkitemad, parent, false);
                        holder = new AdViewHolder(itemView);
                        break;
                    case "1":
                        itemView = inflater.inflate(R.layout.linkitemcardad, parent, false);
                        holder = new AdViewHolder(itemView);
                        break;
                    case "2":
                        itemView = inflater.inflate(R.layout.linkitemtimelinead, parent, false);
                        holder = new AdViewHolder(itemView);
                        break;
                    default:
                        itemView = inflater.inflate(R.layout.linkitemad, parent, false);
                        holder = new AdViewHolder(itemView);
                }
                break;
        }
        // Stays null when viewType is not 1, 2 or 20.
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The holder's view type is the kind of the item it was created for, so each cast below
        // matches the holder class built in onCreateViewHolder.
        switch (viewHolder.getItemViewType()) {

            case 1:
                final LinkViewHolder linkHolder = (LinkViewHolder) viewHolder;
                // An exception anywhere in this block is logged under the tag "jh" and the rest of
                // the bind is skipped, leaving any views not yet set as the recycled holder had
                // them.
                try {
                    // imageUrl is the image to load, and logoResId holds a drawable resource id for
                    // the source icon, with 0 meaning no icon. Each branch sets visibility both
                    // ways because holders are recycled and would otherwise keep the last row's
                    // state.
                    if (showImages) {
                        if (!items.get(position).imageUrl.equals("")) {
                            // Style "0" rounds the image with RoundedCornersTransform; the other
                            // styles load it with a cross-fade and no transform.
                            if (layoutStyle.equals("0")) {
                                Glide.with(linkHolder.context)
                                        .load(items.get(position).imageUrl)
                                        .transform(new RoundedCornersTransform(linkHolder.context, 16, 0))
                                        .placeholder(R.drawable.nophoto)
                                        .into(linkHolder.image);
                            } else {
                                Glide.with(linkHolder.context)
                                        .load(items.get(position).imageUrl)
                                        .placeholder(R.drawable.nophoto)
                                        .crossFade()
                                        .into(linkHolder.image);
                            }
                            // With an image shown, the source icon still appears when a logo
                            // resource is set.
                            if (items.get(position).logoResId == 0) {
                                linkHolder.sourceIcon.setVisibility(View.GONE);
                            } else {
                                linkHolder.sourceIcon.setImageResource(items.get(position).logoResId);
                                linkHolder.sourceIcon.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // With no image URL the main image is hidden in both cases; only the
                            // source icon depends on logoResId.
                            if (items.get(position).logoResId == 0) {
                                linkHolder.image.setVisibility(View.GONE);
                                linkHolder.sourceIcon.setVisibility(View.GONE);
                            } else {
                                linkHolder.image.setVisibility(View.GONE);
                                linkHolder.sourceIcon.setImageResource(items.get(position).logoResId);
                                linkHolder.sourceIcon.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    // The main image is made visible here, not in the branch above, and only when
                    // images are enabled and a URL exists.
                    if (showImages && !items.get(position).imageUrl.equals("")) {
                        linkHolder.image.setVisibility(View.VISIBLE);
                    }
                    // Turning images off hides only the main image; the source icon is managed
                    // only in the showImages branch above.
                    if (!showImages) {
                        linkHolder.image.setVisibility(View.GONE);
                    }
                    // While AppConfig.blackTextLinks is set, titles use dark gray in place of the
                    // item's color.
                    if (!AppConfig.blackTextLinks) {
                        linkHolder.title.setTextColor(items.get(position).textColor);
                    } else {
                        linkHolder.title.setTextColor(Color.DKGRAY);
                    }
                    // The source line always takes the item's secondary color, whatever
                    // blackTextLinks says.
                    linkHolder.source.setTextColor(items.get(position).secondaryTextColor);
                    linkHolder.title.setText(items.get(position).title);
                    linkHolder.source.setText(items.get(position).source);
                    // This visibility can be overridden below, because every linkType branch sets
                    // the source view's visibility itself.
                    if (items.get(position).source.equals("")) {
                        linkHolder.source.setVisibility(View.GONE);
                    } else {
                        linkHolder.source.setVisibility(View.VISIBLE);
                    }
                    // A linkType of "0" makes the row a section header: only headTitle shows the
                    // title, on a transparent background. A linkType of "-1" clears title and date
                    // and shows source at size 13. Any other value is a normal item with source at
                    // size 9.
                    if (items.get(position).linkType.equals("0")) {
                        // The card view is only looked up outside style "0", so it is null there
                        // and the null check skips it.
                        if (!layoutStyle.equals("") && linkHolder.card != null) {
                            linkHolder.card.setVisibility(View.GONE);
                        }
                        // The header's transparent background stays on a recycled holder until a
                        // normal row in style "0" sets the ripple drawable again.
                        linkHolder.itemView.setBackgroundColor(Color.TRANSPARENT);
                        linkHolder.headTitle.setText(items.get(position).title);
                        linkHolder.headTitle.setVisibility(View.VISIBLE);
                        linkHolder.headTitle.setTextColor(items.get(position).secondaryTextColor);
                        linkHolder.title.setVisibility(View.GONE);
                        linkHolder.source.setVisibility(View.GONE);
                        linkHolder.date.setVisibility(View.GONE);
                        // Header rows and "-1" rows set prettyDate.mode to 1; normal rows set it
                        // to 0.
                        linkHolder.prettyDate.mode = 1;
                        // In style "2" the prettyDate view stays visible with empty text; every
                        // other style hides it.
                        if (layoutStyle.equals("2")) {
                            linkHolder.prettyDate.setVisibility(View.VISIBLE);
                            linkHolder.prettyDate.setText("");
                        } else {
                            linkHolder.prettyDate.setVisibility(View.GONE);
                        }
                    } else if (items.get(position).linkType.equals("-1")) {
                        linkHolder.headTitle.setVisibility(View.GONE);
                        linkHolder.title.setText("");
                        linkHolder.date.setText("");
                        linkHolder.title.setVisibility(View.VISIBLE);
                        // setTextSize(float) takes scaled pixels, so 13 here and 9 for normal rows
                        // are sp values.
                        linkHolder.source.setTextSize(13);
                        linkHolder.source.setVisibility(View.VISIBLE);
                        linkHolder.prettyDate.mode = 1;
                        if (layoutStyle.equals("2")) {
                            linkHolder.prettyDate.setVisibility(View.VISIBLE);
                            linkHolder.prettyDate.setText("");
                        } else {
                            linkHolder.prettyDate.setVisibility(View.GONE);
                        }
                        // A header row may have hidden the card on this recycled holder, so it is
                        // shown again here.
                        if (!layoutStyle.equals("0") && linkHolder.card != null) {
                            linkHolder.card.setVisibility(View.VISIBLE);
                        }
                    } else {
                        linkHolder.source.setTextSize(9);
                        linkHolder.headTitle.setVisibility(View.GONE);
                        linkHolder.title.setVisibility(View.VISIBLE);
                        linkHolder.source.setVisibility(View.VISIBLE);
                        linkHolder.date.setVisibility(View.VISIBLE);
                        linkHolder.date.setText(items.get(position).date);
                        linkHolder.prettyDate.mode = 0;
                        if (layoutStyle.equals("2")) {
                            // timelineStyle is 1 only for style "2" and 0 for every other style.
                            linkHolder.prettyDate.timelineStyle = 1;
                        } else {
                            linkHolder.prettyDate.timelineStyle = 0;
                        }
                        linkHolder.prettyDate.setVisibility(View.VISIBLE);
                        // format: "text|highlight", highlight "1" uses the item's text color
                        if (!items.get(position).prettyDate.equals("")) {
                            // split takes a regex, so the pipe is escaped to match literally. For
                            // "5 min|1" the array is ["5 min", "1"]: the text becomes "5 min" in
                            // the item's text color. A value with no pipe gives one element, so
                            // reading index 1 throws and the outer catch ends the bind.
                            String[] prettyArr = items.get(position).prettyDate.split("\\|");
                            linkHolder.prettyDate.setText(prettyArr[0]);
                            // The ad button gets the same text and color, but normal rows hide it
                            // a few lines below.
                            linkHolder.adButton.setText(prettyArr[0]);
                            if (prettyArr[1].equals("1")) {
                                linkHolder.prettyDate.setTextColor(items.get(position).textColor);
                                linkHolder.adButton.setTextColor(items.get(position).textColor);
                            } else {
                                linkHolder.prettyDate.setTextColor(linkHolder.altTextColor);
                                linkHolder.adButton.setTextColor(Color.DKGRAY);
                            }
                        }
                        if (!layoutStyle.equals("0") && linkHolder.card != null) {
                            linkHolder.card.setVisibility(View.VISIBLE);
                        }
                        // Only style "0" restores the ripple background, which a header row may
                        // have set to transparent.
                        if (layoutStyle.equals("0")) {
                            linkHolder.itemView.setBackgroundResource(R.drawable.ripple);
                        }
                        // Link rows reuse layouts that hold ad widgets, so the ad label and ad
                        // button are hidden on every normal row.
                        linkHolder.adLabelSmall.setVisibility(View.GONE);
                        linkHolder.adButton.setVisibility(View.GONE);
                        linkHolder.prettyDate.setVisibility(View.VISIBLE);
                    }
                    // A recycled holder may carry the dimming of a read row, so each bind starts
                    // from the unread look.
                    linkHolder.date.setTextColor(linkHolder.dateTextColor);
                    // ImageView.setImageAlpha exists from API 16 (Jelly Bean). Older devices use
                    // setAlpha(int), and both take 0 to 255.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        linkHolder.image.setImageAlpha(255);
                        linkHolder.sourceIcon.setImageAlpha(255);
                    } else {
                        linkHolder.image.setAlpha(255);
                        linkHolder.sourceIcon.setAlpha(255);
                    }
                    // Read dimming applies only to items whose status is "1". A readFlag of 1 marks
                    // the item as read, which is what markRead sets. An alpha of 100 out of 255
                    // shows images at about 39% opacity.
                    if (items.get(position).status.equals("1")) {
                        // Any readFlag other than 1 keeps the unread colors set above.
                        if (items.get(position).readFlag == 1) {
                            linkHolder.title.setTextColor(linkHolder.readTextColor);
                            linkHolder.source.setTextColor(linkHolder.readTextColor);
                            linkHolder.prettyDate.setTextColor(linkHolder.readTextColor);
                            linkHolder.date.setTextColor(linkHolder.readTextColor);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                linkHolder.image.setImageAlpha(100);
                                // The source icon is dimmed only when it is showing, so a hidden
                                // icon keeps the alpha it was reset to.
                                if (linkHolder.sourceIcon.getVisibility() == View.VISIBLE) {
                                    linkHolder.sourceIcon.setImageAlpha(100);
                                }
                            } else {
                                linkHolder.image.setAlpha(100);
                                if (linkHolder.sourceIcon.getVisibility() == View.VISIBLE) {
                                    linkHolder.sourceIcon.setAlpha(100);
                                }
                            }
                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                linkHolder.image.setImageAlpha(255);
                            } else {
                                linkHolder.image.setAlpha(255);
                            }
                        }
                    }
                    // On success this break leaves the switch. The break after the catch runs only
                    // when an exception was caught.
                    break;
                } catch (Exception ex) {
                    Log.d("jh", ex.toString());
                }
                break;


            case 2:
                final AdViewHolder adHolder = (AdViewHolder) viewHolder;
                try {
                    // A null json skips all binding for the row.
                    final JSONObject jsonObject = items.get(position).json;
                    if (jsonObject != null) {
                        // JSONObject.getString throws JSONException when a key is missing, and
                        // that lands in the outer empty catch. Every key read here must therefore
                        // be present for any part of the row to bind.
                        String img = jsonObject.getString("img");
                        String label = jsonObject.getString("label");
                        String labelsmall = jsonObject.getString("labelsmall");
                        String title = jsonObject.getString("title");
                        String text = jsonObject.getString("text");
                        String action = jsonObject.getString("action");
                        String actiontbold = jsonObject.getString("actiontbold");
                        String actionbcolor = jsonObject.getString("actionbcolor");
                        String actiontcolor = jsonObject.getString("actiontcolor");
                        String lbltcolor = jsonObject.getString("lbltcolor");
                        String lblbcolor = jsonObject.getString("lblbcolor");
                        String lblsmalltcolor = jsonObject.getString("lblsmalltcolor");
                        String lblsmallbcolor = jsonObject.getString("lblsmallbcolor");
                        String titlecolor = jsonObject.getString("titlecolor");
                        String textcolor = jsonObject.getString("textcolor");
                        String background = jsonObject.getString("background");
                        final String url1 = jsonObject.getString("url1"); // impression link
                        final String url2 = jsonObject.getString("url2"); // click link
                        String adsby = jsonObject.getString("adsby");
                        String adsbytcolor = jsonObject.getString("adsbytcolor");
                        String adsbybcolor = jsonObject.getString("adsbybcolor");
                        final String adsbyurl = jsonObject.getString("adsbyurl");
                        // Colors are parsed in their own try, so a bad color string ends only the
                        // color step while text, image, impression and click binding below still
                        // run. Color.parseColor throws IllegalArgumentException on a string it
                        // cannot read.
                        try {
                            if (layoutStyle.equals("0")) {
                                // The row background is used only in style "0". The match with
                                // "#ffffff" is exact and case-sensitive, so "#FFFFFF" gets a flat
                                // white color in place of the ripple drawable.
                                if (background.equals("#ffffff")) {
                                    adHolder.itemView.setBackgroundResource(R.drawable.ripple);
                                } else {
                                    adHolder.itemView.setBackgroundColor(Color.parseColor(background));
                                }
                            }
                            // Both background colors are parsed first so the same ints can be used
                            // for either the rounded drawables or the flat colors.
                            int actionBackground = Color.parseColor(actionbcolor);
                            adHolder.adButton.setTextColor(Color.parseColor(actiontcolor));
                            adHolder.date.setTextColor(Color.parseColor(lbltcolor));
                            adHolder.date.setBackgroundColor(Color.parseColor(lblbcolor));
                            adHolder.adLabelSmall.setTextColor(Color.parseColor(lblsmalltcolor));
                            int smallLabelBackground = Color.parseColor(lblsmallbcolor);
                            // View.setBackground was added in API 16, so older devices get flat
                            // colors without the 8-pixel rounded corners of PaintDrawable.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                PaintDrawable smallLabelDrawable = new PaintDrawable(smallLabelBackground);
                                smallLabelDrawable.setCornerRadius(8);
                                adHolder.adLabelSmall.setBackground(smallLabelDrawable);
                                PaintDrawable actionDrawable = new PaintDrawable(actionBackground);
                                actionDrawable.setCornerRadius(8);
                                adHolder.adButton.setBackground(actionDrawable);
                            } else {
                                adHolder.adLabelSmall.setBackgroundColor(smallLabelBackground);
                                adHolder.adButton.setBackgroundColor(actionBackground);
                            }
                            if (!AppConfig.blackTextLinks) {
                                adHolder.title.setTextColor(Color.parseColor(titlecolor));
                                adHolder.source.setTextColor(Color.parseColor(textcolor));
                            } else {
                                adHolder.title.setTextColor(Color.DKGRAY);
                                // With blackTextLinks set, the ad text takes the item's secondary
                                // color and the JSON text color is ignored.
                                adHolder.source.setTextColor(items.get(position).secondaryTextColor);
                            }
                            // The color filter tints the button's icon, and the background color
                            // is set apart from the tint.
                            adHolder.sourceButton.setColorFilter(Color.parseColor(adsbytcolor));
                            adHolder.sourceButton.setBackgroundColor(Color.parseColor(adsbybcolor));
                        } catch (Exception ex) {
                            // default colors
                        }
                        // Each part is made visible only when its value is non-empty, and hidden
                        // otherwise, so a recycled holder shows nothing of the previous ad.
                        if (title.length() > 0) {
                            adHolder.title.setText(title);
                            adHolder.title.setVisibility(View.VISIBLE);
                        } else {
                            adHolder.title.setVisibility(View.GONE);
                        }
                        if (text.length() > 0) {
                            adHolder.source.setText(text);
                            adHolder.source.setVisibility(View.VISIBLE);
                        } else {
                            adHolder.source.setVisibility(View.GONE);
                        }
                        if (label.length() > 0) {
                            adHolder.date.setText(label);
                            adHolder.date.setVisibility(View.VISIBLE);
                        } else {
                            adHolder.date.setVisibility(View.GONE);
                        }
                        // Only whether adsby is empty matters; its text is never shown.
                        if (adsby.length() > 0) {
                            adHolder.sourceButton.setVisibility(View.VISIBLE);
                            if (adsbyurl.length() > 0) {
                                if (adHolder.sourceButton != null) {
                                    adHolder.sourceButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (adsbyurl.length() > 0) {
                                                Uri webpage = Uri.parse(adsbyurl);
                                                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                                                // resolveActivity returns null when no installed app
                                                // handles the view intent, so startActivity runs
                                                // only when a target exists.
                                                if (intent.resolveActivity(v.getContext().getPackageManager()) != null) {
                                                    v.getContext().startActivity(intent);
                                                }
                                            }
                                        }
                                    });
                                }
                            } else {
                                // Clears a listener that a previous ad may have left on this
                                // recycled button.
                                adHolder.sourceButton.setOnClickListener(null);
                            }
                        } else {
                            adHolder.sourceButton.setVisibility(View.GONE);
                        }
                        if (action.length() > 0) {
                            adHolder.adButton.setText(action);
                            adHolder.adButton.setVisibility(View.VISIBLE);
                            // Only the exact string "0" gives the regular typeface; any other
                            // value, including an empty string, makes the action bold.
                            if (actiontbold.equals("0")) {
                                adHolder.adButton.setTypeface(Typeface.DEFAULT);
                            } else {
                                adHolder.adButton.setTypeface(Typeface.DEFAULT_BOLD);
                            }
                        } else {
                            adHolder.adButton.setVisibility(View.GONE);
                        }
                        // The timeline style shows a fixed "Ad" marker in prettyDate and never the
                        // small label; the other styles show labelsmall when it is non-empty.
                        if (layoutStyle.equals("2")) {
                            adHolder.prettyDate.setVisibility(View.VISIBLE);
                            adHolder.prettyDate.setText("Ad");
                            adHolder.adLabelSmall.setVisibility(View.GONE);
                        } else {
                            adHolder.prettyDate.setVisibility(View.GONE);
                            adHolder.prettyDate.setText("");
                            if (labelsmall.length() > 0) {
                                adHolder.adLabelSmall.setText(labelsmall);
                                adHolder.adLabelSmall.setVisibility(View.VISIBLE);
                            } else {
                                adHolder.adLabelSmall.setVisibility(View.GONE);
                            }
                        }
                        // DiskCacheStrategy.SOURCE has Glide keep the downloaded source data on
                        // disk. Link rows do not set a strategy.
                        if (img.length() > 0) {
                            if (layoutStyle.equals("0")) {
                                Glide.with(adHolder.context).load(img)
                                        .transform(new RoundedCornersTransform(adHolder.context, 16, 0))
                                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                        .placeholder(R.drawable.nophoto)
                                        .into(adHolder.image);
                            } else {
                                Glide.with(adHolder.context).load(img)
                                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                        .placeholder(R.drawable.nophoto)
                                        .crossFade()
                                        .into(adHolder.image);
                            }
                            adHolder.image.setVisibility(View.VISIBLE);
                        } else {
                            adHolder.image.setVisibility(View.GONE);
                        }
                        // The impression URL is sent once per item: impressionSent 0 means not yet sent, and
                        // setting it to 1 on the WallPost keeps the request from firing again when
                        // the row is rebound after scrolling. Because the flag lives on the item
                        // and not the holder, recycling cannot reset it. Items added later by
                        // replaceItem start with their own impressionSent value.
                        if (url1.length() > 0) {
                            if (items.get(position).impressionSent == 0) {
                                // Parameters are appended with '&', so url1 must already carry a
                                // query string. For example, a url1 ending in "?id=5" becomes
                                // "?id=5&imp=yes&os=android&tc=" followed by AppConfig.teamCode,
                                // then "&advid=" followed by AppConfig.advId.
                                String impurl = url1 + "&imp=yes&os=android&tc=" + AppConfig.teamCode + "&advid=" + AppConfig.advId;
                                new StreamUtils.ImpressionTask(adHolder.context).execute(impurl, AppConfig.teamCode);
                                // The flag is set as soon as the task is started, whatever the
                                // request's outcome.
                                items.get(position).impressionSent = 1;
                            }
                        }
                        // The click URL is bound to the image, button, title, text and whole row,
                        // and also to the card outside style "0". Each opens only when
                        // AppUtils.isOnline returns true for the view's context.
                        if (url2.length() > 0) {
                            // Every listener captures url2, and each bind replaces the listeners,
                            // so a recycled holder opens the link of the ad now shown.
                            adHolder.image.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (AppUtils.isOnline(v.getContext())) {
                                        Uri webpage = Uri.parse(url2);
                                        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                                        if (intent.resolveActivity(v.getContext().getPackageManager()) != null) {
                                            v.getContext().startActivity(intent);
                                        }
                                    }
                                }
                            });
                            adHolder.adButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (AppUtils.isOnline(v.getContext())) {
                                        Uri webpage = Uri.parse(url2);
                                        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                                        if (intent.resolveActivity(v.getContext().getPackageManager()) != null) {
                                            v.getContext().startActivity(intent);
                                        }
                                    }
                                }
                            });
                            adHolder.title.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (AppUtils.isOnline(v.getContext())) {
                                        Uri webpage = Uri.parse(url2);
                                        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                                        if (intent.resolveActivity(v.getContext().getPackageManager()) != null) {
                                            v.getContext().startActivity(intent);
                                        }
                                    }
                                }
                            });
                            adHolder.source.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (AppUtils.isOnline(v.getContext())) {
                                        Uri webpage = Uri.parse(url2);
                                        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                                        if (intent.resolveActivity(v.getContext().getPackageManager()) != null) {
                                            v.getContext().startActivity(intent);
                                        }
                                    }
                                }
                            });
                            if (adHolder.itemView != null) {
                                adHolder.itemView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (AppUtils.isOnline(v.getContext())) {
                                            Uri webpage = Uri.parse(url2);
                                            Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                                            if (intent.resolveActivity(v.getContext().getPackageManager()) != null) {
                                                v.getContext().startActivity(intent);
                                            }
                                        }
                                    }
                                });
                            }
                            // Outside style "0" the card is its own view and gets the listener
                            // too; in style "0" the card field is null.
                            if (!layoutStyle.equals("0")) {
                                if (adHolder.card != null) {
                                    adHolder.card.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (AppUtils.isOnline(v.getContext())) {
                                                Uri webpage = Uri.parse(url2);
                                                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                                                if (intent.resolveActivity(v.getContext().getPackageManager()) != null) {
                                                    v.getContext().startActivity(intent);
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        } else {
                            // With no click URL, listeners from a previous ad on this recycled
                            // holder are removed, so taps do nothing.
                            adHolder.image.setOnClickListener(null);
                            adHolder.adButton.setOnClickListener(null);
                            adHolder.title.setOnClickListener(null);
                            adHolder.source.setOnClickListener(null);
                            adHolder.itemView.setOnClickListener(null);
                            if (adHolder.card != null) {
                                adHolder.card.setOnClickListener(null);
                            }
                        }
                    }
                } catch (Exception ex) {
                }
                break;


            // Native ad rows bind nothing here; their content comes from the SDK callback set up
            // when the holder was created.
            case 20:
                break;

        }
    }

    @Override
    public int getItemViewType(int position) {
        // The kind is the view type, so it must be 1, 2 or 20 to get a holder.
        return items.get(position).kind;
    }

    /**
     * A readFlag of 1 only changes the look when the item's status is "1". The size check covers an
     * empty list. A position out of range throws, and the catch swallows it without notifying.
     */
    public void markRead(int position) {
        try {
            if (items.size() > 0) {
                items.get(position).readFlag = 1;
                notifyItemChanged(position);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * The item at position is removed and the new posts are added at the end of the list, not at
     * position. For example [A, B, C] with posts [D, E] at position 1 becomes [A, C, D, E].
     * Because positions shift, the whole list is notified, and an empty posts list just removes
     * the item.
     */
    public void replaceItem(List<WallPost> posts, int position) {
        items.remove(position);
        items.addAll(posts);
        notifyDataSetChanged();
    }

    /**
     * Unlike markRead, this has no catch, so a position out of range throws to the caller before
     * any notify happens.
     */
    public void removeItem(int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Returns the adapter's own list, so changes made through it are not notified to the
     * RecyclerView.
     */
    public List<WallPost> getItems() {
        return items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the list.
     */
    public WallPost getItem(int position) {
        return items.get(position);
    }

    /**
     * Looks up all link row views once, at construction. It reads the static style then, so card
     * is null when the style was "0" at that time.
     */
    public static class LinkViewHolder extends RecyclerView.ViewHolder {
        Context context;
        ImageView image, sourceIcon;
        TextView title, source, date, headTitle, adLabelSmall, adButton;
        TextViewTimeline prettyDate;
        CardView card;
        /**
         * These LTGRAY defaults are always replaced in the constructor.
         */
        int readTextColor = Color.LTGRAY, altTextColor = Color.LTGRAY, dateTextColor = Color.LTGRAY;

        LinkViewHolder(View view) {
            super(view);
            context = view.getContext();
            image = view.findViewById(R.id.linkimg);
            sourceIcon = view.findViewById(R.id.linkimgsource);
            // The card is only looked up outside style "0", which is why the bind code checks card
            // for null.
            if (!layoutStyle.equals("0")) {
                card = view.findViewById(R.id.card_view);
            }
            title = view.findViewById(R.id.linktitle);
            source = view.findViewById(R.id.linksource);
            date = view.findViewById(R.id.linkdate);
            prettyDate = view.findViewById(R.id.linkprettydate);
            headTitle = view.findViewById(R.id.headtitle);
            adLabelSmall = view.findViewById(R.id.ladindi);
            adButton = view.findViewById(R.id.linkadbutton);
            readTextColor = Color.parseColor("#a1a1a1");
            altTextColor = Color.parseColor("#808080");
            // Records the layout's own date color before any bind changes it, so every bind can
            // restore it for unread rows.
            dateTextColor = date.getCurrentTextColor();
        }
    }

    /**
     * Uses the same view ids as the link holder except for the small label, and here the source
     * view is an ImageButton so it can take a click listener and a color filter.
     */
    public static class AdViewHolder extends RecyclerView.ViewHolder {
        Context context;
        ImageView image;
        ImageButton sourceButton;
        TextView title, source, date, headTitle, adLabelSmall, adButton;
        TextViewTimeline prettyDate;
        CardView card;
        int readTextColor = Color.LTGRAY, altTextColor = Color.LTGRAY;

        AdViewHolder(View view) {
            super(view);
            context = view.getContext();
            image = view.findViewById(R.id.linkimg);
            sourceButton = view.findViewById(R.id.linkimgsource);
            if (!layoutStyle.equals("0")) {
                card = view.findViewById(R.id.card_view);
            }
            title = view.findViewById(R.id.linktitle);
            source = view.findViewById(R.id.linksource);
            date = view.findViewById(R.id.linkdate);
            prettyDate = view.findViewById(R.id.linkprettydate);
            headTitle = view.findViewById(R.id.headtitle);
            adLabelSmall = view.findViewById(R.id.adlabelsmall);
            adButton = view.findViewById(R.id.linkadbutton);
            readTextColor = Color.parseColor("#a1a1a1");
            altTextColor = Color.parseColor("#808080");
        }
    }

    /**
     * Each instance requests one native ad when it is constructed and fills its own views from the
     * load callback. Nothing in onBindViewHolder changes it afterwards.
     */
    public static class AvoadViewHolder extends RecyclerView.ViewHolder {

        ImageView adImage, adChoicesIcon;
        TextView adTitle, adDesc, sponsoredLabel;
        Button adButton;

        public AvoadViewHolder(View itemView, String placementId) {
            super(itemView);
            adImage = itemView.findViewById(R.id.avadimg);
            adChoicesIcon = itemView.findViewById(R.id.avoadChoices);
            adTitle = itemView.findViewById(R.id.avadtitle);
            adDesc = itemView.findViewById(R.id.avaddesc);
            sponsoredLabel = itemView.findViewById(R.id.avadsponsored);
            adButton = itemView.findViewById(R.id.avadbutton);
            // Every view starts hidden and is shown only when an ad loads, so a failed or skipped
            // load leaves the row empty.
            adImage.setVisibility(View.GONE);
            adTitle.setVisibility(View.GONE);
            adDesc.setVisibility(View.GONE);
            sponsoredLabel.setVisibility(View.GONE);
            adButton.setVisibility(View.GONE);
            adChoicesIcon.setVisibility(View.GONE);
            try {
                Context context = itemView.getContext();
                // Test mode and consent are SDK-wide settings, and they are set again each time a
                // holder is built.
                Avocarrot.setTestMode(false);
                // Consent is reported as given only when AppConfig.adConsent is 0.
                if (AppConfig.adConsent == 0) {
                    Avocarrot.hasConsent(true);
                } else {
                    Avocarrot.hasConsent(false);
                }
                final NativeAssetsConfig.Builder config = new NativeAssetsConfig.Builder()
                        .prefetchIcon(true)
                        .prefetchImage(true)
                        .prefetchAdChoiceIcon(true);
                // The callback writes into this holder's views, so the loaded ad appears in
                // whichever row the holder is bound to when it arrives.
                final NativeAssetsAdCallback callback = new NativeAssetsAdCallback() {
                    @Override
                    public void onAdLoaded(NativeAssetsAd ad, NativeAssets assets) {
                        if (assets.getTitle() != null) {
                            adTitle.setText(assets.getTitle());
                        }
                        if (!AppConfig.blackTextLinks) {
                            adTitle.setTextColor(AppConfig.colorPrimary);
                        } else {
                            adTitle.setTextColor(Color.DKGRAY);
                        }
                        if (assets.getText() != null) {
                            String desc = assets.getText();
                            // Long text is cut to 170 characters. For example, 200 characters
                            // become the first 167 plus "..." for 3 more, and text of exactly 170
                            // characters is kept whole.
                            if (desc != null && desc.length() > 170) {
                                desc = desc.substring(0, 167) + "...";
                            }
                            adDesc.setText(desc);
                        }
                        if (assets.getCallToAction() != null) {
                            // A trailing space is added to the call-to-action text.
                            adButton.setText(assets.getCallToAction() + " ");
                        }
                        // The ad's icon, not its main image, goes into adImage; a null icon clears
                        // the view and hides it.
                        setAdImage(adImage, assets.getIcon());
                        AdChoice adChoice = assets.getAdChoice();
                        if (adChoice != null) {
                            adChoicesIcon.setImageDrawable(adChoice.getIcon().getDrawable());
                            ad.registerAdChoiceViewForClick(adChoicesIcon);
                            if (adChoice.getIconCaption() != null && adChoice.getIconCaption().length() > 0) {
                                sponsoredLabel.setText(adChoice.getIconCaption());
                            } else {
                                // When the ad choice has no caption, "Sponsored" is shown. When
                                // there is no ad choice, the label keeps its layout text.
                                sponsoredLabel.setText("Sponsored");
                            }
                        }
                        // Clicks are registered on the title, image, description and button, and
                        // the impression on the whole row view.
                        ad.registerViewsForClick(Arrays.asList(new View[]{adTitle, adImage, adDesc, adButton}));
                        ad.registerViewForImpression(itemView);

                        adImage.setVisibility(View.VISIBLE);
                        adTitle.setVisibility(View.VISIBLE);
                        adDesc.setVisibility(View.VISIBLE);
                        sponsoredLabel.setVisibility(View.VISIBLE);
                        adButton.setVisibility(View.VISIBLE);
                        adChoicesIcon.setVisibility(View.VISIBLE);
                        // Only style "0" gets the ripple background once an ad is shown.
                        if (layoutStyle.equals("0")) {
                            itemView.setBackgroundResource(R.drawable.ripple);
                        }
                    }

                    @Override
                    public void onAdOpened(NativeAssetsAd ad) {
                    }

                    @Override
                    public void onAdClicked(NativeAssetsAd ad) {
                    }

                    @Override
                    public void onAdFailed(NativeAssetsAd ad, ResponseStatus status) {
                        // A failed load is only logged under "avoads", and every view stays
                        // hidden.
                        Log.d("avoads", status.toString());
                    }

                    // adjustViewBounds with max width and height keeps the view no bigger than the
                    // image's reported size. A width or height of zero or less skips that cap and
                    // leaves the layout's limits.
                    private void setAdImage(ImageView adImageView, Image image) {
                        if (image != null) {
                            adImageView.setVisibility(View.VISIBLE);
                            adImageView.setAdjustViewBounds(true);
                            int width = image.getWidth();
                            int height = image.getHeight();
                            if (width > 0 && height > 0) {
                                adImageView.setMaxWidth(width);
                                adImageView.setMaxHeight(height);
                            }
                            adImageView.setImageDrawable(image.getDrawable());
                        } else {
                            adImageView.setImageDrawable(null);
                            adImageView.setVisibility(View.GONE);
                        }
                    }
                };
                // An empty placement id makes no request, so the row stays hidden.
                if (!placementId.equals("")) {
                    NativeAssetsAdPool.load(context, placementId, config, callback);
                }
            } catch (Exception ex) {
                // Any exception while setting up the request is logged under "tagfdg", and an
                // OutOfMemoryError is dropped; in both cases the row stays hidden.
                Log.d("tagfdg", ex.toString());
            } catch (OutOfMemoryError error) {
            }
        }
    }

}
