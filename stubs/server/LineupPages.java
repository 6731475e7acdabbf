package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * The lineup ratings: the newest game of the chosen season and competition (the first of each
 * when none is chosen) against the chosen opponent (any when none), with its players and their
 * average ratings; the ratings answer (one set per device and game); one player's votes.
 * Data: "lineup" in seed.json; each game keeps its ratings by device.
 */
final class LineupPages {

    static void register(StubServer s) {
        s.page("mobile_json_nextgame_lineup.aspx", request -> {
            JSONObject lineup = s.data.getJSONObject("lineup");
            JSONArray seasons = lineup.getJSONArray("seasons");
            // No season or competition chosen yet: the first, as the spinners show.
            String season = request.get("season").isEmpty() ? seasons.getString(0) : request.get("season");
            String compe = request.get("compe").isEmpty() ? lineup.getJSONArray("competitions").getString(0) : request.get("compe");
            JSONArray rows = new JSONArray();
            rows.put(row("headerseason", "Season", join(seasons, null)));
            rows.put(row("headercomp", "Competition", join(lineup.getJSONArray("competitions"), null)));
            rows.put(row("headervs", "Opponent", "|All." + join(lineup.getJSONArray("opponents"), "id")));
            JSONObject game = null;
            for (JSONObject g : games(lineup)) {
                if (g.getString("season").equals(season) && g.getString("compe").equals(compe)
                        && matches(g, "vs", request.get("vsteam"))
                        && (game == null || g.getString("date").compareTo(game.getString("date")) > 0)) {
                    game = g;
                }
            }
            if (game != null) {
                JSONObject ratings = game.getJSONObject("ratings");
                JSONArray players = new JSONArray();
                for (int i = 0; i < game.getJSONArray("players").length(); i++) {
                    JSONObject p = player(lineup, game.getJSONArray("players").getString(i));
                    players.put(new JSONObject(p, new String[]{"id", "pname", "pface", "pinfo", "sf"})
                            .put("avg", average(votes(ratings, p.getString("id")))));
                }
                JSONObject row = row("headergame", game.getString("title"), game.getString("compe"));
                row.put("nid", game.getString("nid")).put("sf", "1").put("dates", game.getString("date"))
                        .put("voted", ratings.has(request.get("uniqueID")) ? "1" : "0").put("players", players);
                rows.put(row);
            }
            rows.put(row("nativead", lineup.getString("adplacement"), ""));
            return new JSONObject().put("lineup", rows).toString();
        });

        s.page("mobile_json_nextgame_lineup_answer.aspx", request -> {
            String device = request.headers.getOrDefault("hashed-id", "");
            JSONObject game = null;
            for (JSONObject g : games(s.data.getJSONObject("lineup"))) {
                if (g.getString("nid").equals(request.get("nid"))) game = g;
            }
            if (game == null || device.isEmpty()) return "no game";
            if (game.getJSONObject("ratings").has(device)) return "already rated";
            JSONObject rates = new JSONObject();
            for (String pair : request.get("prates").split(",")) {
                String[] pv = pair.split("\\|");
                int value = pv.length == 2 && pv[1].matches("\\d+") ? Integer.parseInt(pv[1]) : 0;
                if (value < 1 || value > 10 || !contains(game.getJSONArray("players"), pv[0])) return "bad rating " + pair;
                rates.put(pv[0], value);
            }
            if (rates.length() != game.getJSONArray("players").length()) return "rate every player";
            game.getJSONObject("ratings").put(device, rates);
            return "ok";
        });

        s.page("mobile_json_nextgame_lineup_player.aspx", request -> {
            JSONObject lineup = s.data.getJSONObject("lineup");
            JSONObject p = player(lineup, request.get("pid"));
            if (p == null) return new JSONObject().put("lineup", new JSONArray()).toString();
            // One game by nid, else every game of the season and competition.
            List<Integer> votes = new ArrayList<>();
            JSONObject game = null;
            for (JSONObject g : games(lineup)) {
                boolean wanted = request.get("nid").isEmpty()
                        ? matches(g, "season", request.get("season")) && matches(g, "compe", request.get("compe"))
                        : g.getString("nid").equals(request.get("nid"));
                if (wanted) {
                    votes.addAll(votes(g.getJSONObject("ratings"), p.getString("id")));
                    game = g;
                }
            }
            JSONObject row = new JSONObject(p, new String[]{"pname", "pface", "pinfo", "sf", "goals", "ycards", "rcards", "appearances", "minsplayed"});
            for (int v = 1; v <= 10; v++) {
                int count = 0;
                for (int vote : votes) if (vote == v) count++;
                row.put("v" + v, String.valueOf(count));
            }
            boolean one = game != null && !request.get("nid").isEmpty();
            row.put("avg", average(votes)).put("allvotes", String.valueOf(votes.size()))
                    .put("theg", one ? game.getString("title") : "").put("desc", one ? game.getString("compe") : request.get("compe"))
                    .put("dates", one ? game.getString("date") : request.get("season"));
            return new JSONObject().put("lineup", new JSONArray().put(row)).toString();
        });
    }

    /** A lineup row with all eight keys that the app reads. */
    private static JSONObject row(String type, String desc, String theg) throws JSONException {
        return new JSONObject().put("type", type).put("desc", desc).put("theg", theg).put("nid", "")
                .put("sf", "").put("voted", "").put("dates", "").put("players", new JSONArray());
    }

    /** The items joined with dots; objects as "key|name". */
    private static String join(JSONArray items, String key) throws JSONException {
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject o = items.optJSONObject(i);
            parts.add(o == null ? items.getString(i) : o.getString(key) + "|" + o.getString("name"));
        }
        return String.join(".", parts);
    }

    private static List<JSONObject> games(JSONObject lineup) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray games = lineup.getJSONArray("games");
        for (int i = 0; i < games.length(); i++) list.add(games.getJSONObject(i));
        return list;
    }

    private static JSONObject player(JSONObject lineup, String id) throws JSONException {
        JSONArray players = lineup.getJSONArray("players");
        for (int i = 0; i < players.length(); i++) {
            if (players.getJSONObject(i).getString("id").equals(id)) return players.getJSONObject(i);
        }
        return null;
    }

    /** Every device's rating of one player. */
    private static List<Integer> votes(JSONObject ratings, String playerId) throws JSONException {
        List<Integer> votes = new ArrayList<>();
        for (Iterator<String> devices = ratings.keys(); devices.hasNext(); ) {
            JSONObject rates = ratings.getJSONObject(devices.next());
            if (rates.has(playerId)) votes.add(rates.getInt(playerId));
        }
        return votes;
    }

    private static String average(List<Integer> votes) {
        if (votes.isEmpty()) return "0";
        double sum = 0;
        for (int v : votes) sum += v;
        return String.format(Locale.US, "%.1f", sum / votes.size());
    }

    private static boolean matches(JSONObject o, String key, String wanted) throws JSONException {
        return wanted.isEmpty() || o.getString(key).equals(wanted);
    }

    private static boolean contains(JSONArray items, String value) throws JSONException {
        for (int i = 0; i < items.length(); i++) if (items.getString(i).equals(value)) return true;
        return false;
    }
}
