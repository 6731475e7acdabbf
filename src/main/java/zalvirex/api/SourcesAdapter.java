/*
 * Serves one list of SourceItem to two kinds of list. As a RecyclerView adapter it binds check
 * rows, and their toggles and taps go to the two listener interfaces. As a ListAdapter, getView
 * builds the logo-and-title rows. A row's check state comes from AppConfig.editedSources when that
 * map has an entry for the source, otherwise from the item, so changes recorded there survive
 * rebinding.
 */
package zalvirex.api;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The news sources, for two lists: the links feed's side ListView (rows of rowLayout with logo
 * and title, one source chosen) and LinksSources' RecyclerView (a check box per source, whose
 * state is AppConfig.editedSources' value for the source id, "1" checked, else the item's own).
 */
public class SourcesAdapter extends RecyclerView.Adapter<SourcesAdapter.Holder> implements ListAdapter {

    public interface OnSourceClickListener {
        void onSourceClick(String sourceId, String sourceTitle);
    }

    public interface OnSourceCheckListener {
        void onSourceChecked(String key, boolean checked);
    }

    /**
     * The caller's own list, held rather than copied; both kinds of list read positions from it
     * directly.
     */
    ArrayList<SourceItem> items;
    /**
     * Used only by getView; the RecyclerView rows always inflate source_check_row.
     */
    int rowLayout;
    OnSourceClickListener clickListener;
    OnSourceCheckListener checkListener;
    /**
     * Keeps the observers a ListView registers through registerDataSetObserver.
     */
    private final DataSetObservable observable = new DataSetObservable();

    /**
     * The context is accepted but not kept.
     */
    public SourcesAdapter(Context context, int rowLayout, ArrayList<SourceItem> items) {
        this.rowLayout = rowLayout;
        this.items = items;
    }

    public SourcesAdapter(ArrayList<SourceItem> items) {
        // The one-argument form uses menu_item_row for the ListView rows.
        this(null, R.layout.menu_item_row, items);
    }

    public void setOnSourceClickListener(OnSourceClickListener listener) {
        clickListener = listener;
    }

    public void setOnSourceCheckListener(OnSourceCheckListener listener) {
        checkListener = listener;
    }

    public static class Holder extends RecyclerView.ViewHolder {
        CheckBox check;
        TextView name;

        Holder(View view) {
            super(view);
            check = view.findViewById(R.id.sourcecheck);
            name = view.findViewById(R.id.sourcename);
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.source_check_row, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final SourceItem item = items.get(position);
        // A null map and a missing id both give null, which falls back to the item's own flag.
        String state = AppConfig.editedSources == null ? null : AppConfig.editedSources.get(item.id);
        holder.name.setText(item.title);
        // A recycled holder still carries the previous item's listener; clearing it first stops
        // the setChecked below from reporting the change under the wrong source id.
        holder.check.setOnCheckedChangeListener(null);
        // Example: with item.checked "1" and an editedSources entry "0" for its id, the row shows
        // unchecked; with no entry it shows checked.
        holder.check.setChecked("1".equals(state == null ? item.checked : state));
        holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (checkListener != null) {
                    // Only reports the change: the next bind takes the state from editedSources or
                    // the item again, so a change the listener doesn't record is lost when the row
                    // rebinds.
                    checkListener.onSourceChecked(item.id, isChecked);
                }
            }
        });
        holder.name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    // Only the name text takes this tap; a tap on the check box toggles it
                    // instead.
                    clickListener.onSourceClick(item.id, item.title);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an id shifts when items are added or removed before it.
        return position;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public SourceItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // Reuses convertView when the ListView offers one and inflates rowLayout only for new
        // rows; logo and title are set again on every call, so no old row data remains.
        if (row == null) {
            row = LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false);
        }
        SourceItem item = items.get(position);
        ImageView logo = row.findViewById(R.id.sourcelogo);
        // A bundled resource wins; otherwise the bitmap is shown, and a null bitmap clears the
        // image.
        if (item.logoResId != 0) {
            logo.setImageResource(item.logoResId);
        } else {
            logo.setImageBitmap(item.logo);
        }
        ((TextView) row.findViewById(R.id.sourcetitle)).setText(item.title);
        return row;
    }

    @Override
    public int getViewTypeCount() {
        // A single row type, so any convertView offered fits rowLayout.
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        observable.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        observable.unregisterObserver(observer);
    }
}
