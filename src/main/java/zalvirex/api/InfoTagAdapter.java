/*
 * Binds each InfoTag to a row_infotag view: the text fields are set directly, and Glide loads the
 * icon, showing the nophoto drawable until the image arrives. getItem lets the tap handler map an
 * adapter position back to its tag. The list is kept by reference, so whoever changes it must
 * notify the adapter.
 */
package zalvirex.api;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

/**
 * The rows of the info tags list: icon, title, hashtag, date and popularity. Taps are handled by
 * the list's touch listener in InfoTagsFragment.
 */
public class InfoTagAdapter extends RecyclerView.Adapter<InfoTagAdapter.TagViewHolder> {

    private final ArrayList<InfoTag> tags;

    public InfoTagAdapter(ArrayList<InfoTag> tags) {
        this.tags = tags;
    }

    public InfoTag getItem(int position) {
        return tags.get(position);
    }

    @Override
    public int getItemCount() {
        return tags.size();
    }

    @Override
    public TagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TagViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_infotag, parent, false));
    }

    @Override
    public void onBindViewHolder(TagViewHolder holder, int position) {
        InfoTag tag = tags.get(position);
        holder.title.setText(tag.title);
        holder.hashtag.setText(tag.hashtag);
        holder.date.setText(tag.date);
        holder.popularity.setText(tag.popularity);
        // An icon name is an image of the info tags' photo page, as the tag pages' images of type "1".
        String iconUrl = tag.icon;
        // Any value starting with "http", including "https", is used as it is. Anything else is
        // wrapped into the photo page URL with key, image name and team code; for example "a.jpg"
        // becomes baseUrl + "mobile_json_infotags_getphoto.aspx?key=…&img=a.jpg&tc=…".
        if (!iconUrl.startsWith("http")) iconUrl = AppConfig.baseUrl + "mobile_json_infotags_getphoto.aspx?key=" + AppConfig.apiKey + "&img=" + tag.icon + "&tc=" + AppConfig.teamCode;
        // Loading into a recycled holder's ImageView replaces the request started for its earlier
        // tag, so a late image cannot land on the wrong row.
        Glide.with(holder.icon.getContext())
                .load(iconUrl)
                .placeholder(R.drawable.nophoto)
                .into(holder.icon);
    }

    static class TagViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title, hashtag, date, popularity;

        TagViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.infotagicon);
            title = view.findViewById(R.id.infotagtitle);
            hashtag = view.findViewById(R.id.infotaghashtag);
            date = view.findViewById(R.id.infotagdate);
            popularity = view.findViewById(R.id.infotagpop);
        }
    }
}
