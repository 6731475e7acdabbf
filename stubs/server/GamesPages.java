package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

/**
 * Fixtures, predictions, top predictors and the next game, from the seed's "games": its seasons,
 * games (kick-off as days from today and a time; a score once played) and predictors, and the
 * predictions that the app sends, one per device and game.
 */
class GamesPages {

    private static final DateTimeFormatter SHORT = DateTimeFormatter.ofPattern("EEE dd/MM HH:mm", Locale.ENGLISH);
    private static final DateTimeFormatter LONG = DateTimeFormatter.ofPattern("EEE dd/MM/yyyy HH:mm", Locale.ENGLISH);

    static void register(StubServer s) {
        s.page("mobile_json_fixtures.aspx", request -> fixtures(s, request));
        s.page("mobile_json_gameprediction_answer.aspx", request -> predict(s, request));
        s.page("mobile_json_gameprediction_toppredictors.aspx", request -> topPredictors(s, request));
        s.page("mobile_json_gameprediction_toppredictors_view.aspx", request -> predictor(s, request));
        s.page("mobile_json_nextgame.aspx", request -> nextGame(s, request));
    }

    static JSONObject games(StubServer s) {
        return s.data.optJSONObject("games");
    }

    static String currentSeason(StubServer s) {
        return games(s).optJSONArray("seasons").optString(0);
    }

    static boolean played(JSONObject game) {
        return !game.optString("score").isEmpty();
    }

    static LocalDateTime kickOff(JSONObject game) {
        return LocalDate.now().plusDays(game.optInt("days")).atTime(LocalTime.parse(game.optString("time")));
    }

    /** "1" win, "2" draw, "3" lose, from our side's goals; "" before the game. */
    static String result(JSONObject game) {
        if (!played(game)) return "";
        String[] goals = game.optString("score").split("-");
        int first = Integer.parseInt(goals[0].trim()), second = Integer.parseInt(goals[1].trim());
        int ours = game.optString("lor").equals("1") ? first - second : second - first;
        return ours > 0 ? "1" : ours == 0 ? "2" : "3";
    }

    static String opponent(JSONObject game) {
        return game.optString("lor").equals("1") ? game.optString("t2") : game.optString("t1");
    }

    static List<JSONObject> list(JSONArray array) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(array.optJSONObject(i));
        return list;
    }

    static List<JSONObject> seasonGames(StubServer s, String season) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject game : list(games(s).optJSONArray("fixtures"))) {
            if (game.optString("season").equals(season)) list.add(game);
        }
        return list;
    }

    static JSONObject game(StubServer s, String nid) {
        for (JSONObject game : list(games(s).optJSONArray("fixtures"))) {
            if (game.optString("nid").equals(nid)) return game;
        }
        return null;
    }

    /** "" and "All" (the spinners' first value) mean no filter. */
    static boolean matches(String filter, String value) {
        return filter.isEmpty() || filter.equals("All") || filter.equals(value);
    }

    static JSONObject row(String type, String theg, String gtype, int vtype) throws Exception {
        JSONObject row = new JSONObject();
        for (String key : new String[] {"nid", "dates", "vid", "t1", "t2", "score", "lor", "res", "prewin", "predraw",
                "prelose", "preall", "mypre", "balliper", "ballkata", "tv", "channel", "vtext", "extra", "yellowiper",
                "yellowkata", "rediper", "redkata", "scoreriper", "scorerkata", "played", "year", "month", "day",
                "hour", "mins", "gipedo", "gipedomap", "ttext", "turl"}) {
            row.put(key, "");
        }
        return row.put("type", type).put("theg", theg).put("gtype", gtype).put("vtype", String.valueOf(vtype));
    }

    static JSONObject gameRow(StubServer s, JSONObject game, String device) throws Exception {
        JSONObject row = row("g", "", game.optString("compe"), 0);
        LocalDateTime kickOff = kickOff(game);
        int[] counts = new int[4];
        String mine = "";
        for (JSONObject prediction : list(games(s).optJSONArray("predictions"))) {
            if (!prediction.optString("nid").equals(game.optString("nid"))) continue;
            counts[Integer.parseInt(prediction.optString("pre"))]++;
            if (!device.isEmpty() && prediction.optString("device").equals(device)) mine = prediction.optString("pre");
        }
        boolean played = played(game);
        row.put("nid", game.optString("nid")).put("dates", kickOff.format(SHORT) + "|" + game.optString("compe"))
                .put("t1", game.optString("t1")).put("t2", game.optString("t2")).put("lor", game.optString("lor"))
                .put("score", game.optString("score")).put("res", result(game)).put("played", played ? "1" : "0")
                .put("prewin", String.valueOf(counts[1])).put("predraw", String.valueOf(counts[2]))
                .put("prelose", String.valueOf(counts[3])).put("preall", String.valueOf(counts[1] + counts[2] + counts[3]))
                // "0" asks for a prediction; a played game nobody here predicted has none to ask.
                .put("mypre", mine.isEmpty() ? (played ? "" : "0") : mine)
                .put("channel", game.optString("channel")).put("tv", game.optString("channel").isEmpty() ? "0" : "1")
                .put("extra", game.optString("extra")).put("gipedo", game.optString("gipedo"))
                .put("gipedomap", game.optString("gipedomap")).put("ttext", game.optString("ttext"))
                .put("turl", game.optString("turl"));
        if (!played) {
            row.put("year", String.valueOf(kickOff.getYear())).put("month", String.valueOf(kickOff.getMonthValue()))
                    .put("day", String.valueOf(kickOff.getDayOfMonth())).put("hour", String.valueOf(kickOff.getHour()))
                    .put("mins", String.valueOf(kickOff.getMinute()));
        }
        return row;
    }

    static String fixtures(StubServer s, StubServer.Request request) throws Exception {
        boolean english = !request.get("lang").equals("gr");
        String device = request.headers.getOrDefault("hashed-id", "");
        JSONArray rows = new JSONArray();
        if (request.get("islist").equals("1")) {
            List<JSONObject> games = seasonGames(s, currentSeason(s));
            games.sort(Comparator.comparing(GamesPages::kickOff));
            for (JSONObject game : games) rows.put(gameRow(s, game, device));
            return new JSONObject().put("fixtures", rows).toString();
        }
        String season = request.get("season").isEmpty() ? currentSeason(s) : request.get("season");
        String compe = request.get("compe"), vs = request.get("vsteam");
        List<String> seasons = new ArrayList<>();
        JSONArray names = games(s).optJSONArray("seasons");
        for (int i = 0; i < names.length(); i++) seasons.add(names.optString(i));
        TreeSet<String> competitions = new TreeSet<>(), opponents = new TreeSet<>();
        for (JSONObject game : seasonGames(s, season)) {
            competitions.add(game.optString("compe"));
            opponents.add(opponent(game));
        }
        rows.put(row("header", english ? "Season" : "Σεζόν", String.join(".", seasons), 0));
        rows.put(row("headercomp", english ? "Competition" : "Διοργάνωση", "All." + String.join(".", competitions), 0));
        rows.put(row("headervs", english ? "<b>Opponent</b>" : "<b>Αντίπαλος</b>", "All." + String.join(".", opponents), 0));
        List<JSONObject> coming = new ArrayList<>(), finished = new ArrayList<>();
        for (JSONObject game : seasonGames(s, season)) {
            if (!matches(compe, game.optString("compe")) || !matches(vs, opponent(game))) continue;
            (played(game) ? finished : coming).add(game);
        }
        coming.sort(Comparator.comparing(GamesPages::kickOff));
        finished.sort(Comparator.comparing(GamesPages::kickOff).reversed());
        if (!coming.isEmpty()) {
            rows.put(row("label", english ? "Next games" : "Επόμενοι Αγώνες", "", 0));
            for (JSONObject game : coming) rows.put(gameRow(s, game, device));
        }
        if (!finished.isEmpty()) {
            rows.put(row("label", english ? "Finished" : "Προηγούμενοι Αγώνες", "", 1));
            for (JSONObject game : finished) rows.put(gameRow(s, game, device));
        }
        return new JSONObject().put("fixtures", rows).toString();
    }

    /** One prediction per device and game, on a game still to come: "ok", else why not. */
    static String predict(StubServer s, StubServer.Request request) throws Exception {
        String device = request.headers.getOrDefault("hashed-id", "");
        String nid = request.get("nid"), pre = request.get("pre");
        JSONObject game = game(s, nid);
        if (game == null || device.isEmpty() || !pre.matches("[123]")) return "err";
        if (played(game)) return "closed";
        JSONArray predictions = games(s).optJSONArray("predictions");
        for (JSONObject prediction : list(predictions)) {
            if (prediction.optString("nid").equals(nid) && prediction.optString("device").equals(device)) return "exists";
        }
        predictions.put(new JSONObject().put("device", device).put("uid", request.get("uid")).put("nid", nid).put("pre", pre));
        return "ok";
    }

    /** A predictor's standing this season: [hits, predictions]. */
    static int[] score(StubServer s, String uid) {
        String season = currentSeason(s);
        int[] score = new int[2];
        for (JSONObject prediction : list(games(s).optJSONArray("predictions"))) {
            JSONObject game = game(s, prediction.optString("nid"));
            if (!prediction.optString("uid").equals(uid) || game == null || !game.optString("season").equals(season)) continue;
            score[1]++;
            if (prediction.optString("pre").equals(result(game))) score[0]++;
        }
        return score;
    }

    static String nickname(StubServer s, String uid, String key) {
        for (JSONObject predictor : list(games(s).optJSONArray("predictors"))) {
            if (predictor.optString("id").equals(uid)) return predictor.optString(key);
        }
        return uid;
    }

    /** Everyone with a prediction this season, most hits first; equal hits, fewer predictions first. */
    static List<String> ranking(StubServer s) {
        TreeSet<String> uids = new TreeSet<>();
        for (JSONObject prediction : list(games(s).optJSONArray("predictions"))) {
            if (!prediction.optString("uid").isEmpty() && score(s, prediction.optString("uid"))[1] > 0) {
                uids.add(prediction.optString("uid"));
            }
        }
        List<String> ranking = new ArrayList<>(uids);
        ranking.sort(Comparator.comparingInt((String uid) -> -score(s, uid)[0]).thenComparingInt(uid -> score(s, uid)[1]));
        return ranking;
    }

    /** The top ten, then the user's own row when it is further down. */
    static String topPredictors(StubServer s, StubServer.Request request) throws Exception {
        String me = request.get("uid");
        List<String> ranking = ranking(s);
        JSONArray rows = new JSONArray();
        for (int i = 0; i < ranking.size(); i++) {
            String uid = ranking.get(i);
            if (i >= 10 && !uid.equals(me)) continue;
            rows.put(new JSONObject().put("id", uid).put("nickname", nickname(s, uid, "nickname"))
                    .put("pos", String.valueOf(i + 1)).put("hits", String.valueOf(score(s, uid)[0]))
                    .put("isme", uid.equals(me) ? "1" : "0"));
        }
        return new JSONObject().put("toppredictors", rows).toString();
    }

    static String predictor(StubServer s, StubServer.Request request) throws Exception {
        String uid = request.get("uid");
        List<String> ranking = ranking(s);
        JSONArray predictor = new JSONArray();
        if (ranking.contains(uid)) {
            String season = currentSeason(s);
            List<JSONObject> predicted = new ArrayList<>();
            for (JSONObject prediction : list(games(s).optJSONArray("predictions"))) {
                JSONObject game = game(s, prediction.optString("nid"));
                if (prediction.optString("uid").equals(uid) && game != null && game.optString("season").equals(season)) {
                    predicted.add(prediction);
                }
            }
            predicted.sort(Comparator.comparing((JSONObject p) -> kickOff(game(s, p.optString("nid")))).reversed());
            JSONArray games = new JSONArray();
            for (JSONObject prediction : predicted) {
                JSONObject game = game(s, prediction.optString("nid"));
                String result = result(game);
                games.put(new JSONObject().put("type", "g").put("theg", game.optString("t1") + " - " + game.optString("t2"))
                        .put("gtype", game.optString("compe")).put("t1", game.optString("t1")).put("t2", game.optString("t2"))
                        .put("score", game.optString("score")).put("lor", game.optString("lor")).put("res", result)
                        .put("found", result.isEmpty() ? "" : result.equals(prediction.optString("pre")) ? "1" : "0")
                        .put("mypre", prediction.optString("pre")).put("extra", ""));
            }
            int[] score = score(s, uid);
            predictor.put(new JSONObject().put("nickname", nickname(s, uid, "nickname")).put("uname", nickname(s, uid, "uname"))
                    .put("pos", String.valueOf(ranking.indexOf(uid) + 1)).put("hits", String.valueOf(score[0]))
                    .put("total", String.valueOf(score[1])).put("season", season).put("games", games));
        }
        return new JSONObject().put("predictor", predictor).toString();
    }

    /** The first game still to come, its kick-off in the time zone that the app sends. */
    static String nextGame(StubServer s, StubServer.Request request) throws Exception {
        JSONObject next = null;
        for (JSONObject game : list(games(s).optJSONArray("fixtures"))) {
            if (!played(game) && (next == null || kickOff(game).isBefore(kickOff(next)))) next = game;
        }
        JSONObject row = new JSONObject().put("hasgame", next == null ? "0" : "1");
        for (String key : new String[] {"thegame", "thegamedate", "year", "month", "day", "hour", "mins", "gtype", "tv", "channel"}) {
            row.put(key, "");
        }
        if (next != null) {
            LocalDateTime kickOff = kickOff(next);
            try {
                kickOff = kickOff.atZone(ZoneId.systemDefault()).withZoneSameInstant(ZoneId.of(request.get("tzone"))).toLocalDateTime();
            } catch (Exception unknownZone) {
                // The server's own zone.
            }
            boolean first = next.optString("lor").equals("1");
            row.put("thegame", (first ? "<b>" + next.optString("t1") + "</b>" : next.optString("t1")) + " - "
                    + (first ? next.optString("t2") : "<b>" + next.optString("t2") + "</b>"))
                    .put("thegamedate", kickOff.format(LONG)).put("year", String.valueOf(kickOff.getYear()))
                    .put("month", String.valueOf(kickOff.getMonthValue())).put("day", String.valueOf(kickOff.getDayOfMonth()))
                    .put("hour", String.valueOf(kickOff.getHour())).put("mins", String.valueOf(kickOff.getMinute()))
                    .put("gtype", next.optString("compe")).put("tv", next.optString("channel").isEmpty() ? "0" : "1")
                    .put("channel", next.optString("channel"));
        }
        return new JSONObject().put("nextgame", new JSONArray().put(row)).toString();
    }
}
