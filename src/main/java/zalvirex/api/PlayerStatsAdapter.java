/*
 * Feeds a RecyclerView of squad entries, where each LineupEntry's itemType picks the row kind:
 * type 3 becomes a section label showing only its name, and every other type becomes a full player
 * row. Binding a player row fills the texts, hides an empty status and colours it from the entry's
 * colour string. It also loads the face through Glide when allowed and sets a tap that opens
 * PlayerInfoStats with the player's id and the adapter's season. The adapter reads the caller's
 * list directly.
 */
package zalvirex.api;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

/**
 * The squad's list: label rows (itemType 3) as section titles and player rows with face, name,
 * info, the season's numbers, status and rating. A tap on a player opens PlayerInfoStats for
 * that player and season. The filter headers stay above the list in the fragment; the listener
 * is where a header's change would go.
 */
public class PlayerStatsAdapter extends RecyclerView.Adapter<PlayerStatsAdapter.Holder> {

    public interface OnHeaderChangeListener {
        void onHeaderChanged(String value, String headerType, int position);
    }

    private final ArrayList<LineupEntry> items;
    private final String season;
    OnHeaderChangeListener headerChangeListener;

    public PlayerStatsAdapter(ArrayList<LineupEntry> items, String season, String position, String sortValue) {
        this.items = items;
        this.season = season;
    }

    public void setOnHeaderChangeListener(OnHeaderChangeListener listener) {
        headerChangeListener = listener;
    }

    /**
     * One holder type serves both layouts; label binding touches only label, so views a label
     * layout lacks are never used.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final TextView label, name, info, stats, status, avg;
        final ImageView face;

        Holder(View view) {
            super(view);
            label = view.findViewById(R.id.psrlabel);
            name = view.findViewById(R.id.psrname);
            info = view.findViewById(R.id.psrinfo);
            stats = view.findViewById(R.id.psrstats);
            status = view.findViewById(R.id.psrstatus);
            avg = view.findViewById(R.id.psravg);
            face = view.findViewById(R.id.psrface);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).itemType;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any type other than 3 gets the player row layout.
        int layout = viewType == 3 ? R.layout.playerstats_label : R.layout.playerstats_row;
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final LineupEntry entry = items.get(position);
        if (entry.itemType == 3) {
            holder.label.setText(entry.name);
            return;
        }
        final Context context = holder.itemView.getContext();
        holder.name.setText(entry.name);
        holder.info.setText(entry.info);
        // Counts 12, 900, 3, 2, 0 read "12 apps · 900 min · 3 goals · 2 yellow · 0 red".
        holder.stats.setText(entry.appearances + " apps · " + entry.minsplayed + " min · " + entry.goals + " goals · "
                + entry.ycards + " yellow · " + entry.rcards + " red");
        holder.avg.setText(entry.average);
        holder.status.setText(entry.pstatus);
        // Visibility is set both ways because holders are reused; a status shown in an earlier
        // binding would otherwise stay visible.
        holder.status.setVisibility(entry.pstatus.isEmpty() ? View.GONE : View.VISIBLE);
        try {
            // parseColor throws on an empty or malformed string, and black is used instead.
            holder.status.setTextColor(Color.parseColor(entry.pscolor));
        } catch (Exception e) {
            holder.status.setTextColor(Color.BLACK);
        }
        // Glide is used only when showFace is "1" and a photo name exists; otherwise, and while
        // loading, the nophoto drawable shows.
        if (entry.showFace.equals("1") && !entry.photo.isEmpty()) {
            Glide.with(context).load(AppConfig.baseUrl + "/players/" + AppConfig.teamCode + "/" + entry.photo)
                    .placeholder(R.drawable.nophoto).into(holder.face);
        } else {
            holder.face.setImageResource(R.drawable.nophoto);
        }
        // Replaced on every bind so that a reused row opens the player it now shows; entry and
        // context are captured as finals for this.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, PlayerInfoStats.class);
                intent.putExtra("pid", entry.playerId);
                intent.putExtra("season", season);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
