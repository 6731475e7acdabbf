/*
 * Binds each EventItem to a game_row view. Rows of type "h" show their title, options and
 * userPrediction in bold as captions. Every other row shows "team1 - team2", the score and a
 * decoded prediction coloured by found. The list is kept by reference, not copied, so the caller's
 * changes show once the adapter is notified.
 */
package zalvirex.api;

import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * One predictor's games (TopPredictor): game, result and prediction, the prediction green when it
 * came true, red when not, grey while the game is to come. The first row, of type "h", holds the
 * column captions.
 */
public class GameAdapter extends RecyclerView.Adapter<GameAdapter.GameHolder> {

    /**
     * Index 0 is blank so that codes 1 to 3 index directly. Code 0, or anything out of range,
     * falls back to the raw userPrediction text.
     */
    private static final String[] PREDICTIONS = {"", "Win", "Draw", "Lose"};

    private final ArrayList<EventItem> games;

    public GameAdapter(ArrayList<EventItem> games) {
        this.games = games;
    }

    static class GameHolder extends RecyclerView.ViewHolder {
        final TextView game, result, prediction;

        GameHolder(View view) {
            super(view);
            game = view.findViewById(R.id.gamerow_game);
            result = view.findViewById(R.id.gamerow_result);
            prediction = view.findViewById(R.id.gamerow_prediction);
        }
    }

    @Override
    public GameHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new GameHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.game_row, parent, false));
    }

    @Override
    public void onBindViewHolder(GameHolder holder, int position) {
        EventItem game = games.get(position);
        boolean header = game.type.equals("h");
        // The typeface is set on every bind, both bold and normal, because a recycled holder may
        // have shown a header before. The same reason makes the header set its own fixed opaque
        // dark colour.
        Typeface face = header ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
        holder.game.setTypeface(face);
        holder.result.setTypeface(face);
        holder.prediction.setTypeface(face);
        if (header) {
            holder.game.setText(game.title);
            holder.result.setText(game.options);
            holder.prediction.setText(game.userPrediction);
            holder.prediction.setTextColor(0xFF212121);
            return;
        }
        holder.game.setText(game.team1 + " - " + game.team2);
        holder.result.setText(game.score);
        int code;
        // A prediction that is not a number becomes code 0 and is shown raw. For example, "2"
        // shows "Draw", "5" shows "5", and "" shows "".
        try {
            code = Integer.parseInt(game.userPrediction);
        } catch (NumberFormatException e) {
            code = 0;
        }
        holder.prediction.setText(code > 0 && code < PREDICTIONS.length ? PREDICTIONS[code] : game.userPrediction);
        // found is "1" or "0" once the game is played, "" before.
        int color = game.found.equals("1") ? R.color.prediction_win
                : game.found.equals("0") ? R.color.prediction_lose : R.color.sourcegray;
        holder.prediction.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), color));
    }

    @Override
    public int getItemCount() {
        return games.size();
    }
}
