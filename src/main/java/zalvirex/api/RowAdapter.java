/*
 * Binds league table entries to a RecyclerView, with each StandingsRow's kind selecting the
 * layout: kind 2 gets a one-line note, and any other kind gets the full standings row. Rank, team,
 * games and points go through Html.fromHtml, so HTML in them renders. The record, trend arrow, row
 * background and team weight are derived from the row's fields on every bind.
 */
package zalvirex.api;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The league table's rows: kind 1 with rank, trend ("1" up, "-1" down, "0" same, anything else
 * none), team, record, games and points, the club's own row (mine "yes") marked; kind 2 a row
 * without a rank. Texts may hold HTML (the column titles).
 */
public class RowAdapter extends RecyclerView.Adapter<RowAdapter.Holder> {
    private final ArrayList<StandingsRow> rows;

    public RowAdapter(ArrayList<StandingsRow> rows) {
        this.rows = rows;
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView rank, trend, team, record, games, points, note;

        Holder(View view) {
            super(view);
            rank = view.findViewById(R.id.strank);
            trend = view.findViewById(R.id.sttrend);
            team = view.findViewById(R.id.stteam);
            record = view.findViewById(R.id.strecord);
            games = view.findViewById(R.id.stgames);
            points = view.findViewById(R.id.stpoints);
            note = view.findViewById(R.id.stnote);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position).kind;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == 2 ? R.layout.standings_note : R.layout.standings_row;
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBindViewHolder(Holder holder, int position) {
        StandingsRow row = rows.get(position);
        if (row.kind == 2) {
            // An empty points value shows the team text alone; otherwise games and points follow
            // it, each after two spaces.
            holder.note.setText(Html.fromHtml(row.team + (row.points.isEmpty() ? "" : "  " + row.games + "  " + row.points)));
            return;
        }
        holder.rank.setText(Html.fromHtml(row.rank));
        holder.team.setText(Html.fromHtml(row.team));
        holder.games.setText(Html.fromHtml(row.games));
        holder.points.setText(Html.fromHtml(row.points));
        // Wins 10, draws 3, loses 2 and goals 30 and 12 give "10-3-2  30:12"; an empty wins value
        // hides the whole record.
        holder.record.setText(row.wins.isEmpty() ? "" : row.wins + "-" + row.draws + "-" + row.loses + "  " + row.goalsFor + ":" + row.goalsAgainst);
        holder.record.setVisibility(row.wins.isEmpty() ? View.GONE : View.VISIBLE);
        int up = ContextCompat.getColor(holder.itemView.getContext(), R.color.statsup);
        int down = ContextCompat.getColor(holder.itemView.getContext(), R.color.statsdown);
        holder.trend.setText(row.updown.equals("1") ? "▲" : row.updown.equals("-1") ? "▼" : row.updown.equals("0") ? "=" : "");
        // "0" and any unknown trend are grey; only "1" and "-1" take the up and down colours.
        holder.trend.setTextColor(row.updown.equals("1") ? up : row.updown.equals("-1") ? down : Color.GRAY);
        boolean mine = row.mine.equals("yes");
        // Background and typeface are set on every row, not only the club's, because holders are
        // reused and would otherwise keep a previous highlight.
        holder.itemView.setBackgroundColor(mine ? ContextCompat.getColor(holder.itemView.getContext(), R.color.statsmine) : Color.WHITE);
        holder.team.setTypeface(null, mine ? Typeface.BOLD : Typeface.NORMAL);
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }
}
