/*
 * Maps each EventItem to one of three row kinds: a blank spacer, a MatchBoxCollapsed card, or an
 * inflated text label. Vote taps from a card are forwarded to one listener together with the row's
 * current position. After the list is attached, a posted callback tells a second listener it may
 * scroll. Both listeners are optional and are read when they fire, so they may be set after the
 * adapter is built.
 */
package zalvirex.api;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The matches list of FixturesFragment: the placeholder row under the top menu, labels and
 * result-table headers, and one MatchBoxCollapsed card per game.
 */
public class FixturesAdapter extends RecyclerView.Adapter<FixturesAdapter.RowHolder> {

    /**
     * View types. SPACER is chosen by id -1, and the other two by the item's type.
     */
    private static final int SPACER = 0;
    private static final int LABEL = 1;
    private static final int GAME = 2;

    public interface OnVoteClickListener {
        void onVoteClick(String nid, String pre, int pos);
    }

    public interface OnScrollTaskCompletedListener {
        void onScrollTaskCompleted();
    }

    private final ArrayList<EventItem> items;
    /**
     * May stay null; vote taps are then ignored.
     */
    private OnVoteClickListener voteListener;
    private OnScrollTaskCompletedListener scrollListener;

    /** hasExtraRows (1 when the load has rows of vtype 2 or 3) changes nothing in these rows. */
    public FixturesAdapter(ArrayList<EventItem> items, int hasExtraRows) {
        this.items = items;
    }

    public void setOnVoteClickListener(OnVoteClickListener listener) {
        voteListener = listener;
    }

    public void setOnScrollTaskCompletedListener(OnScrollTaskCompletedListener listener) {
        scrollListener = listener;
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        RowHolder(View view) {
            super(view);
        }
    }

    @Override
    public int getItemViewType(int position) {
        EventItem item = items.get(position);
        if (item.id == -1) {
            return SPACER;
        }
        // Every type other than "g" (headers, "h" and "") becomes a text label row.
        return item.type.equals("g") ? GAME : LABEL;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == SPACER) {
            // The spacer's height is the top menu's height, so the first real row starts below the
            // menu.
            view = new View(parent.getContext());
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    parent.getResources().getDimensionPixelSize(R.dimen.fixtures_topmenu_height)));
        } else if (viewType == GAME) {
            view = new MatchBoxCollapsed(parent.getContext());
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            // The label layout is expected to have a TextView root; otherwise the row keeps its
            // inflated content unchanged.
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fixtures_label, parent, false);
        }
        return new RowHolder(view);
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, int position) {
        EventItem item = items.get(position);
        // Binding checks the created view itself, so the spacer, a plain View, gets no data.
        if (holder.itemView instanceof MatchBoxCollapsed) {
            MatchBoxCollapsed box = (MatchBoxCollapsed) holder.itemView;
            box.setMatch(item);
            // A new listener on every bind ties it to this holder. getAdapterPosition is read at
            // tap time, so it gives the row's current position, or -1 if the row is being removed.
            box.setCustomEventListener(new MatchBoxCollapsed.PredictionListener() {
                @Override
                public void onPrediction(String matchId, String type) {
                    if (voteListener != null) {
                        voteListener.onVoteClick(matchId, type, holder.getAdapterPosition());
                    }
                }
            });
        } else if (holder.itemView instanceof TextView) {
            ((TextView) holder.itemView).setText(item.title);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /** Once the rows are laid out, the fragment scrolls to the finished games. */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // post runs the callback after the current layout work. It fires once per attach, not on
        // later data changes, and does nothing if no scroll listener is set by then.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (scrollListener != null) {
                    scrollListener.onScrollTaskCompleted();
                }
            }
        });
    }
}
