/*
 * Binds Fixture rows to a three-text row layout, deriving the shown strings from the fixture's
 * date, teams and score on each bind.
 */
package zalvirex.api;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The compact fixtures list (FixturesList): one row per game with its date, teams and score.
 */
public class FixtureAdapter extends RecyclerView.Adapter<FixtureAdapter.FixtureHolder> {

    /**
     * The caller's list is held, not copied, so changes to it need a notify call to show.
     */
    private final ArrayList<Fixture> fixtures;

    public FixtureAdapter(ArrayList<Fixture> fixtures) {
        this.fixtures = fixtures;
    }

    /**
     * Looks up the three text views once per row view, so binding does no view searches.
     */
    static class FixtureHolder extends RecyclerView.ViewHolder {
        final TextView date, teams, score;

        FixtureHolder(View view) {
            super(view);
            date = view.findViewById(R.id.fixrow_date);
            teams = view.findViewById(R.id.fixrow_teams);
            score = view.findViewById(R.id.fixrow_score);
        }
    }

    @Override
    public FixtureHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FixtureHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fixture_row, parent, false));
    }

    @Override
    public void onBindViewHolder(FixtureHolder holder, int position) {
        Fixture fixture = fixtures.get(position);
        // "date|game type": the date, with the type under it.
        holder.date.setText(fixture.date.replace("|", "\n"));
        // Empty team names still give " - ".
        holder.teams.setText(fixture.team1 + " - " + fixture.team2);
        holder.score.setText(fixture.score);
    }

    @Override
    public int getItemCount() {
        return fixtures.size();
    }
}
