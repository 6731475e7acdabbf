package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The stats area: the club's charts, the squad's stats and one player's, the players' likes and
 * the league table. All of it is computed from the "stats" state: the results of the games
 * (league and cup), the squad with each season's numbers, and the likes by device.
 */
class StatsPages {

    static void register(StubServer s) {
        s.page("mobile_json_stats.aspx", request -> charts(stats(s), request));
        s.page("mobile_json_player_stats.aspx", request -> playerStats(stats(s), request));
        s.page("mobile_json_player_stats_likesnolikes.aspx", request -> like(stats(s), request));
        s.page("mobile_json_standings.aspx", request -> standings(stats(s), request));
    }

    private static JSONObject stats(StubServer s) throws Exception {
        return s.data.getJSONObject("stats");
    }

    private static List<String> strings(JSONArray array) throws Exception {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(array.getString(i));
        return list;
    }

    private static String season(JSONObject st, StubServer.Request request) throws Exception {
        String season = request.get("season");
        return season.isEmpty() ? st.getJSONArray("seasons").getString(0) : season;
    }

    /** The club's games of a season, in date order; compe "" or "All" takes every competition. */
    private static List<JSONObject> clubGames(JSONObject st, String season, String compe) throws Exception {
        String club = st.getString("club");
        List<JSONObject> games = new ArrayList<>();
        JSONArray results = st.getJSONArray("results");
        for (int i = 0; i < results.length(); i++) {
            JSONObject r = results.getJSONObject(i);
            if (!r.getString("season").equals(season)) continue;
            if (!compe.isEmpty() && !compe.equals("All") && !r.getString("compe").equals(compe)) continue;
            if (r.getString("home").equals(club) || r.getString("away").equals(club)) games.add(r);
        }
        games.sort(Comparator.comparing(r -> r.optString("date")));
        return games;
    }

    // ---- mobile_json_stats.aspx: {"stats":[header, headercomp, six charts]}

    private static String charts(JSONObject st, StubServer.Request request) throws Exception {
        String season = season(st, request);
        String club = st.getString("club");
        List<JSONObject> games = clubGames(st, season, request.get("compe"));
        JSONArray rows = new JSONArray();
        rows.put(chart("header", "Season", String.join(".", strings(st.getJSONArray("seasons"))), "", "", "", "", "", "", ""));
        rows.put(chart("headercomp", "Competition", String.join(".", strings(st.getJSONArray("competitions"))), "", "", "", "", "", "", ""));

        int n = games.size();
        List<String> labels = new ArrayList<>(), scored = new ArrayList<>(), conceded = new ArrayList<>();
        List<String> runFor = new ArrayList<>(), runAgainst = new ArrayList<>();
        int[][] homeAway = new int[2][3];          // [home|away][win|draw|loss]
        Map<String, int[]> months = new LinkedHashMap<>();
        double[][] sums = new double[3][3];        // [home|away|all][points|for|against]
        int[] counts = new int[3];
        int totalFor = 0, totalAgainst = 0;
        for (JSONObject g : games) {
            boolean home = g.getString("home").equals(club);
            int gf = home ? g.getInt("hg") : g.getInt("ag");
            int ga = home ? g.getInt("ag") : g.getInt("hg");
            String date = g.getString("date");
            labels.add(date.substring(8, 10) + "/" + date.substring(5, 7));
            scored.add("" + gf);
            conceded.add("" + ga);
            totalFor += gf;
            totalAgainst += ga;
            runFor.add("" + totalFor);
            runAgainst.add("" + totalAgainst);
            int result = gf > ga ? 0 : gf == ga ? 1 : 2;
            homeAway[home ? 0 : 1][result]++;
            String month = new java.text.DateFormatSymbols(Locale.ENGLISH).getShortMonths()[Integer.parseInt(date.substring(5, 7)) - 1];
            months.computeIfAbsent(month, m -> new int[3])[result]++;
            int points = result == 0 ? 3 : result == 1 ? 1 : 0;
            for (int k : new int[]{home ? 0 : 1, 2}) {
                counts[k]++;
                sums[k][0] += points;
                sums[k][1] += gf;
                sums[k][2] += ga;
            }
        }
        rows.put(chart("1areachart", "Goals scored per game", labels, scored, null, null, "goals", "Scored", "#1b5e20"));
        rows.put(chart("2linechart", "Goals for and against, running total", labels, runFor, runAgainst, null, "goals", "For,Against", "#1b5e20,#c62828"));
        rows.put(chart("2barchart", "Results at home and away", List.of("Wins", "Draws", "Losses"),
                ints(homeAway[0]), ints(homeAway[1]), null, "games", "Home,Away", "#1b5e20,#ffa000"));
        List<String> wins = new ArrayList<>(), draws = new ArrayList<>(), losses = new ArrayList<>();
        for (int[] m : months.values()) {
            wins.add("" + m[0]);
            draws.add("" + m[1]);
            losses.add("" + m[2]);
        }
        rows.put(chart("3barchart", "Results by month", new ArrayList<>(months.keySet()), wins, draws, losses, "games", "Wins,Draws,Losses", "#1b5e20,#9e9e9e,#c62828"));
        List<String> places = List.of("Home", "Away", "All");
        rows.put(chart("2averageschart", "Goals per game", places, averages(sums, counts, 1), averages(sums, counts, 2), null,
                "per game", "Scored,Conceded", "#1b5e20,#c62828"));
        rows.put(chart("3averageschart", "Points and goals per game", places, averages(sums, counts, 0), averages(sums, counts, 1),
                averages(sums, counts, 2), "per game", "Points,Scored,Conceded", "#1565c0,#1b5e20,#c62828"));
        return new JSONObject().put("stats", rows).toString();
    }

    private static List<String> ints(int[] values) {
        List<String> list = new ArrayList<>();
        for (int v : values) list.add("" + v);
        return list;
    }

    private static List<String> averages(double[][] sums, int[] counts, int which) {
        List<String> list = new ArrayList<>();
        for (int k = 0; k < 3; k++) {
            list.add(String.format(Locale.ROOT, "%.2f", counts[k] == 0 ? 0 : sums[k][which] / counts[k]));
        }
        return list;
    }

    private static JSONObject chart(String type, String title, List<String> labels, List<String> plots1, List<String> plots2,
                                    List<String> plots3, String extra, String names, String colors) throws Exception {
        return chart(type, title, String.join(",", labels), "" + labels.size(), String.join(",", plots1),
                plots2 == null ? "" : String.join(",", plots2), plots3 == null ? "" : String.join(",", plots3), extra, names, colors);
    }

    private static JSONObject chart(String type, String title, String dates, String length, String plots1, String plots2,
                                    String plots3, String extra, String names, String colors) throws Exception {
        return new JSONObject().put("type", type).put("title", title).put("dates", dates).put("length", length)
                .put("plots1", plots1).put("plots2", plots2).put("plots3", plots3).put("extra", extra)
                .put("names", names).put("colors", colors);
    }

    // ---- mobile_json_player_stats.aspx: the squad (filters and sort), or one player with pid

    private static String playerStats(JSONObject st, StubServer.Request request) throws Exception {
        String season = season(st, request), device = request.headers.getOrDefault("hashed-id", "");
        JSONArray players = st.getJSONArray("players");
        JSONArray rows = new JSONArray();
        if (!request.get("pid").isEmpty()) {
            for (int i = 0; i < players.length(); i++) {
                if (players.getJSONObject(i).getString("id").equals(request.get("pid"))) {
                    rows.put(playerRow(st, players.getJSONObject(i), season, device));
                }
            }
            return new JSONObject().put("playerstats", rows).toString();
        }
        List<String> positions = strings(st.getJSONArray("positions"));
        List<String> sorts = strings(st.getJSONArray("sorts"));
        rows.put(header("headerseason", "Season", String.join(".", strings(st.getJSONArray("seasons")))));
        rows.put(header("headerpositions", "Position", "All." + String.join(".", positions)));
        rows.put(header("headersort", "Sort by", String.join(".", sorts)));
        String pos = request.get("pos");
        int sort = request.get("sortpos").isEmpty() ? 0 : Integer.parseInt(request.get("sortpos"));
        for (String position : positions) {
            if (!pos.isEmpty() && !pos.equals("All") && !pos.equals(position)) continue;
            List<JSONObject> group = new ArrayList<>();
            for (int i = 0; i < players.length(); i++) {
                if (players.getJSONObject(i).getString("pos").equals(position)) {
                    group.add(playerRow(st, players.getJSONObject(i), season, device));
                }
            }
            if (group.isEmpty()) continue;
            // Name ascending; appearances, goals and minutes descending.
            String key = new String[]{"pname", "appearances", "goals", "minsplayed"}[sort];
            group.sort(sort == 0 ? Comparator.comparing(r -> r.optString(key))
                    : Comparator.comparing((JSONObject r) -> r.optInt(key)).reversed());
            rows.put(header("label", position, ""));
            group.forEach(rows::put);
        }
        return new JSONObject().put("playerstats", rows).toString();
    }

    private static final String[] PLAYER_KEYS = {"type", "pname", "id", "pface", "pinfo", "sf", "injured", "goals", "ycards",
            "rcards", "appearances", "minsplayed", "mnm", "notes", "extra", "rlavg", "age", "pstatus", "pscolor", "likes",
            "nolikes", "mylike", "moneyvalue", "pcflag", "pcountry", "iscaptain", "totalgames", "totalmins", "appearperc",
            "minsperc", "url"};

    private static JSONObject header(String type, String name, String options) throws Exception {
        JSONObject row = new JSONObject();
        for (String key : PLAYER_KEYS) row.put(key, "");
        return row.put("type", type).put("pname", name).put("pinfo", options);
    }

    private static JSONObject playerRow(JSONObject st, JSONObject p, String season, String device) throws Exception {
        int[] sum = new int[5];   // appearances, minutes, goals, yellow, red
        JSONObject year = p.getJSONObject("seasons").optJSONObject(season);
        for (String compe : new String[]{"League", "Cup"}) {
            JSONArray numbers = year == null ? null : year.optJSONArray(compe);
            for (int k = 0; numbers != null && k < 5; k++) sum[k] += numbers.getInt(k);
        }
        int games = clubGames(st, season, "").size();
        JSONObject votes = st.getJSONObject("likes").optJSONObject(p.getString("id"));
        int[] likes = count(votes);
        JSONObject row = header("player", p.getString("name"), p.getString("role") + ", age ");
        return row.put("id", p.getString("id")).put("pface", p.getString("face")).put("sf", "1").put("age", p.getString("age"))
                .put("injured", p.getString("status").equals("Injured") ? "1" : "0")
                .put("appearances", "" + sum[0]).put("minsplayed", "" + sum[1]).put("goals", "" + sum[2])
                .put("ycards", "" + sum[3]).put("rcards", "" + sum[4])
                .put("rlavg", year == null ? "-" : year.getString("rating"))
                .put("pstatus", p.getString("status")).put("pscolor", p.getString("scolor"))
                .put("likes", "" + likes[0]).put("nolikes", "" + likes[1])
                .put("mylike", votes == null || device.isEmpty() ? "0" : votes.optString(device, "0"))
                .put("moneyvalue", "Market value " + p.getString("value")).put("pcflag", p.getString("flag"))
                .put("pcountry", p.getString("country")).put("iscaptain", p.getString("captain"))
                .put("totalgames", "" + games).put("totalmins", "" + games * 90)
                .put("appearperc", "" + (games == 0 ? 0 : Math.round(sum[0] * 100f / games)))
                .put("minsperc", "" + (games == 0 ? 0 : Math.round(sum[1] * 100f / (games * 90))))
                .put("url", p.getString("url"));
    }

    private static int[] count(JSONObject votes) throws Exception {
        int[] counts = new int[2];
        for (int i = 0; votes != null && votes.names() != null && i < votes.names().length(); i++) {
            String vote = votes.getString(votes.names().getString(i));
            if (vote.equals("1")) counts[0]++;
            if (vote.equals("2")) counts[1]++;
        }
        return counts;
    }

    // ---- mobile_json_player_stats_likesnolikes.aspx: one vote per device and player

    private static String like(JSONObject st, StubServer.Request request) throws Exception {
        String pid = request.get("pid"), vote = request.get("likenolike"), device = request.get("deviceid");
        boolean known = false;
        JSONArray players = st.getJSONArray("players");
        for (int i = 0; i < players.length(); i++) known |= players.getJSONObject(i).getString("id").equals(pid);
        if (!known) return "Unknown player";
        if (device.isEmpty() || !(vote.equals("1") || vote.equals("2"))) return "Your vote could not be counted";
        JSONObject likes = st.getJSONObject("likes");
        if (!likes.has(pid)) likes.put(pid, new JSONObject());
        likes.getJSONObject(pid).put(device, vote);
        int[] counts = count(likes.getJSONObject(pid));
        return "post_ok|" + pid + "|" + counts[0] + "|" + counts[1] + "|" + vote;
    }

    // ---- mobile_json_standings.aspx: the league table of a season, from its results

    private static String standings(JSONObject st, StubServer.Request request) throws Exception {
        String season = season(st, request);
        String last = "";
        JSONArray results = st.getJSONArray("results");
        for (int i = 0; i < results.length(); i++) {
            JSONObject r = results.getJSONObject(i);
            if (r.getString("season").equals(season) && r.getString("compe").equals("League") && r.getString("date").compareTo(last) > 0) {
                last = r.getString("date");
            }
        }
        List<Map.Entry<String, int[]>> now = table(st, season, null);
        List<Map.Entry<String, int[]>> before = table(st, season, last);
        String updated = last.isEmpty() ? "" : last.substring(8, 10) + "/" + last.substring(5, 7) + "/" + last.substring(0, 4);
        JSONArray rows = new JSONArray();
        rows.put(standingsRow("header", "-1", request.get("lang").equals("en") ? "Season" : "Σεζόν",
                String.join(".", strings(st.getJSONArray("seasons"))), new int[7], "", updated));
        for (int i = 0; i < now.size(); i++) {
            String team = now.get(i).getKey();
            int was = -1;
            for (int k = 0; k < before.size(); k++) if (before.get(k).getKey().equals(team)) was = k;
            String updown = was < 0 || was == i ? "0" : was > i ? "1" : "-1";
            int[] t = now.get(i).getValue();
            rows.put(standingsRow("team", team, st.getJSONObject("teams").getString(team), "" + t[0], t, updown, updated));
        }
        return new JSONObject().put("vathmologia", rows).toString();
    }

    /** played, wins, draws, losses, goals for, goals against, points; by points, difference, goals for. */
    private static List<Map.Entry<String, int[]>> table(JSONObject st, String season, String before) throws Exception {
        Map<String, int[]> table = new HashMap<>();
        JSONArray results = st.getJSONArray("results");
        for (int i = 0; i < results.length(); i++) {
            JSONObject r = results.getJSONObject(i);
            if (!r.getString("season").equals(season) || !r.getString("compe").equals("League")) continue;
            if (before != null && r.getString("date").compareTo(before) >= 0) continue;
            add(table, r.getString("home"), r.getInt("hg"), r.getInt("ag"));
            add(table, r.getString("away"), r.getInt("ag"), r.getInt("hg"));
        }
        List<Map.Entry<String, int[]>> list = new ArrayList<>(table.entrySet());
        list.sort(Comparator.comparingInt((Map.Entry<String, int[]> e) -> -e.getValue()[6])
                .thenComparingInt(e -> -(e.getValue()[4] - e.getValue()[5]))
                .thenComparingInt(e -> -e.getValue()[4])
                .thenComparing(Map.Entry::getKey));
        return list;
    }

    private static void add(Map<String, int[]> table, String team, int gf, int ga) {
        int[] t = table.computeIfAbsent(team, k -> new int[7]);
        int result = gf > ga ? 1 : gf == ga ? 2 : 3;
        t[0]++;
        t[result]++;
        t[4] += gf;
        t[5] += ga;
        t[6] += result == 1 ? 3 : result == 2 ? 1 : 0;
    }

    private static JSONObject standingsRow(String type, String id, String name, String games, int[] t, String updown,
                                           String updated) throws Exception {
        boolean header = type.equals("header");
        return new JSONObject().put("type", type).put("id", id).put("omada", name).put("gamesplayed", games)
                .put("points", header ? "" : "" + t[6]).put("updown", updown)
                .put("wins", header ? "" : "" + t[1]).put("draws", header ? "" : "" + t[2]).put("loses", header ? "" : "" + t[3])
                .put("goalsiper", header ? "" : "" + t[4]).put("goalskata", header ? "" : "" + t[5]).put("updated", updated);
    }
}
