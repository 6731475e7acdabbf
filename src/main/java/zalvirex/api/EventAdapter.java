/*
 * Binds calendar events to recycled rows, showing optional fields only when they have text. Each
 * bind also sets a click listener for that row's event.
 */
package zalvirex.api;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The rows of the calendar: date, times, title, description and location. A tap on an event
 * with a link opens it in the browser.
 */
public class EventAdapter extends RecyclerView.Adapter<EventAdapter.EventViewHolder> {

    /**
     * The caller's list is held, not copied, so later changes to it show in the list only after a
     * notify call.
     */
    private final ArrayList<EventItem> events;

    public EventAdapter(ArrayList<EventItem> events) {
        this.events = events;
    }

    @Override
    public int getItemCount() {
        return events.size();
    }

    @Override
    public EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new EventViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_event, parent, false));
    }

    @Override
    public void onBindViewHolder(EventViewHolder holder, int position) {
        EventItem event = events.get(position);
        holder.date.setText(event.date);
        // An empty endTime shows only the start; otherwise both appear, as in "18:00 - 20:00".
        // This relies on EventItem strings being "" rather than null.
        holder.time.setText(event.endTime.length() > 0 ? event.startTime + " - " + event.endTime : event.startTime);
        holder.title.setText(event.title);
        holder.description.setText(event.description);
        holder.location.setText(event.location);
        // Visibility is set on every bind because rows are recycled: a row hidden for one event
        // would otherwise stay hidden for the next.
        holder.description.setVisibility(event.description.length() > 0 ? View.VISIBLE : View.GONE);
        holder.location.setVisibility(event.location.length() > 0 ? View.VISIBLE : View.GONE);
        // The listener is replaced on each bind, so a tap always refers to the event the row
        // currently shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An event without a link ignores taps.
                if (event.url.length() > 0) new PageLauncher(v.getContext(), event.url);
            }
        });
    }

    static class EventViewHolder extends RecyclerView.ViewHolder {
        final TextView date, time, title, description, location;

        EventViewHolder(View view) {
            super(view);
            date = view.findViewById(R.id.eventdate);
            time = view.findViewById(R.id.eventtime);
            title = view.findViewById(R.id.eventtitle);
            description = view.findViewById(R.id.eventdesc);
            location = view.findViewById(R.id.eventlocation);
        }
    }
}
