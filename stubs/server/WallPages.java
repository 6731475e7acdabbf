package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * The fan wall: the posts list (filter, paging, language, replies order), a single thread,
 * likes and dislikes, the likes lists, reports, the Wall-Key, the wall rules and a user's info.
 * State under "wall" in seed.json: users, alerts, posts (with their replies in "sub"), votes
 * (one per voter and post or reply), reports and the keys handed out (one per device).
 * A user: uid, uname (without "@"), nname, since (yyyy-mm-dd), rep, stars, starclr, verified,
 * vericlr, archive (posts, replies and likes from before the wall's data).
 * A post: id, uid, t, time (ISO instant), type, img, pa, pstxt, url, urlt, urltype, mentions, pop,
 * bp, edited, isalert, sub, and the poster's deviceid when the app posted it; a reply the same
 * with subid for id and without pop and sub. Everything else in an answer is computed.
 */
class WallPages {

    static void register(StubServer s) {
        s.page("mobile_json_wall_posts.aspx", r -> posts(s, r));
        s.page("mobile_json_wall_posts_single.aspx", r -> single(s, r));
        s.page("mobile_json_wall_likesnolikes.aspx", r -> vote(s, r));
        s.page("mobile_json_wall_viewlikesnolikes.aspx", r -> likesList(s, r));
        s.page("mobile_json_wall_report.aspx", r -> report(s, r));
        s.page("mobile_json_wall_key.aspx", r -> wallKey(s, r));
        s.page("wall_terms_rules.aspx", r -> wall(s).getJSONObject("rules").getString(lang(r)));
        s.page("mobile_json_app_user_info.aspx", r -> userInfo(s, r));
    }

    static JSONObject wall(StubServer s) throws Exception {
        return s.data.getJSONObject("wall");
    }

    static String lang(StubServer.Request r) {
        return r.get("lang").equals("gr") ? "gr" : "en";
    }

    /**
     * Who asks: the device that votes, posts and reports; the lists name it by the Hashed-ID
     * header that the app's GETs carry, or by vcode.
     */
    static String viewer(StubServer.Request r) {
        return r.get("deviceid").isEmpty() ? r.headers.getOrDefault("hashed-id", r.get("vcode")) : r.get("deviceid");
    }

    static String posts(StubServer s, StubServer.Request r) throws Exception {
        JSONObject wall = wall(s);
        String filter = r.get("filter").isEmpty() ? "10" : r.get("filter");
        List<JSONObject> posts = new ArrayList<>();
        JSONArray all = wall.getJSONArray("posts");
        for (int i = 0; i < all.length(); i++) {
            JSONObject p = all.getJSONObject(i);
            JSONObject user = user(s, p.getString("uid"));
            boolean keep;
            switch (filter) {
                case "20": keep = !p.getString("img").isEmpty(); break;
                case "30": keep = !p.getString("url").isEmpty(); break;
                case "60": keep = p.getString("pop").equals("1"); break;
                case "40": keep = count(s, p.getString("id"), "1") > 0; break;
                case "50": keep = p.getJSONArray("sub").length() > 0; break;
                case "70": keep = user.getString("verified").equals("1"); break;
                default: keep = true;
            }
            if (keep) posts.add(p);
        }
        Comparator<JSONObject> order = Comparator.comparing(p -> p.optString("pop").equals("1") ? 0 : 1);
        if (filter.equals("40")) {
            order = Comparator.comparing(p -> -count(s, p.optString("id"), "1"));
        } else if (filter.equals("50")) {
            order = Comparator.comparing(p -> -p.optJSONArray("sub").length());
        }
        posts.sort(order.thenComparing(p -> p.optString("time"), Comparator.reverseOrder()));
        int size = wall.getInt("pagesize");
        int page = r.get("page").isEmpty() ? 1 : Integer.parseInt(r.get("page"));
        JSONArray out = new JSONArray();
        if (filter.equals("10") && page == 1) {
            JSONArray alerts = wall.getJSONArray("alerts");
            for (int i = 0; i < alerts.length(); i++) out.put(alert(alerts.getJSONObject(i), lang(r)));
        }
        for (int i = (page - 1) * size; i < Math.min(posts.size(), page * size); i++) {
            out.put(post(s, posts.get(i), r));
        }
        return new JSONObject().put("wallposts", out).toString();
    }

    static String single(StubServer s, StubServer.Request r) throws Exception {
        JSONArray out = new JSONArray();
        JSONObject p = find(s, r.get("tid"));
        if (p != null && p.has("sub")) out.put(post(s, p, r));
        return new JSONObject().put("wallposts", out).toString();
    }

    /** A post (wptype 1) or one of its replies, as the app reads it: every value a string. */
    static JSONObject post(StubServer s, JSONObject p, StubServer.Request r) throws Exception {
        boolean reply = p.has("subid");
        String id = reply ? p.getString("subid") : p.getString("id");
        JSONObject user = user(s, p.getString("uid"));
        Instant time = Instant.parse(p.getString("time"));
        JSONObject o = new JSONObject();
        for (String k : new String[]{"t", "type", "img", "pa", "pstxt", "url", "urlt", "urltype", "mentions", "bp", "edited", "isalert"}) {
            o.put(k, p.getString(k));
        }
        o.put(reply ? "subid" : "id", id);
        o.put("uid", user.getString("uid"));
        o.put("c", user.getString("nname"));
        o.put("uname", user.getString("uname").isEmpty() ? "" : "@" + user.getString("uname"));
        o.put("date", date(time, lang(r)));
        o.put("np", time.isAfter(Instant.now().minus(1, ChronoUnit.HOURS)) ? (lang(r).equals("gr") ? "νέο" : "new") : "");
        o.put("likes", String.valueOf(count(s, id, "1")));
        o.put("nolikes", String.valueOf(count(s, id, "2")));
        o.put("mylike", myVote(s, id, viewer(r)));
        o.put("myrep", user.getString("rep"));
        o.put("mystar", user.getString("stars"));
        o.put("mystarclr", user.getString("starclr"));
        o.put("isver", user.getString("verified"));
        o.put("vericlr", user.getString("vericlr"));
        long editLeft = PostingPages.EDIT_WINDOW - ChronoUnit.SECONDS.between(time, Instant.now());
        boolean own = !viewer(r).isEmpty() && viewer(r).equals(p.optString("deviceid"));
        o.put("allowe", own && editLeft > 0 ? "1" : "0");
        o.put("allowetime", String.valueOf(Math.max(0, editLeft)));
        if (!reply) {
            o.put("wptype", "1");
            o.put("pop", p.getString("pop"));
            List<JSONObject> subs = new ArrayList<>();
            JSONArray sub = p.getJSONArray("sub");
            for (int i = 0; i < sub.length(); i++) subs.add(sub.getJSONObject(i));
            Comparator<JSONObject> byTime = Comparator.comparing(x -> x.optString("time"));
            subs.sort(r.get("nrot").equals("1") ? byTime.reversed() : byTime);
            JSONArray replies = new JSONArray();
            for (JSONObject x : subs) replies.put(post(s, x, r));
            o.put("sub", replies);
        }
        return o;
    }

    /** An alert row (wptype 4): its title in c, subtitle in uname, colours in np and bp. */
    static JSONObject alert(JSONObject a, String lang) throws Exception {
        JSONObject o = new JSONObject();
        for (String k : new String[]{"uid", "mentions", "likes", "nolikes", "mylike", "pop", "type", "pa", "pstxt", "isalert",
                "myrep", "allowe", "allowetime", "edited", "mystar", "mystarclr", "isver", "vericlr"}) {
            o.put(k, "0");
        }
        o.put("wptype", "4").put("id", a.getString("id"));
        o.put("c", a.getJSONObject("title").getString(lang));
        o.put("uname", a.getJSONObject("subtitle").getString(lang));
        o.put("t", a.getJSONObject("text").getString(lang));
        o.put("date", date(Instant.parse(a.getString("time")), lang));
        o.put("np", a.getString("titleclr")).put("bp", a.getString("bg"));
        o.put("img", a.getString("img")).put("url", a.getString("url")).put("urlt", a.getString("urlt")).put("urltype", a.getString("urltype"));
        o.put("mystarclr", "#000000").put("vericlr", "#000000").put("sub", new JSONArray());
        return o;
    }

    static String date(Instant time, String lang) {
        long minutes = ChronoUnit.MINUTES.between(time, Instant.now());
        boolean gr = lang.equals("gr");
        if (minutes < 60) return gr ? "πριν " + minutes + " λεπτά" : minutes + " min ago";
        if (minutes < 24 * 60) return gr ? "πριν " + minutes / 60 + " ώρες" : minutes / 60 + " h ago";
        return DateTimeFormatter.ofPattern("d MMM yyyy", gr ? new Locale("el") : Locale.ENGLISH).withZone(ZoneOffset.UTC).format(time);
    }

    /** A post or a reply by its id. */
    static JSONObject find(StubServer s, String id) throws Exception {
        JSONArray posts = wall(s).getJSONArray("posts");
        for (int i = 0; i < posts.length(); i++) {
            JSONObject p = posts.getJSONObject(i);
            if (p.getString("id").equals(id)) return p;
            JSONArray sub = p.getJSONArray("sub");
            for (int j = 0; j < sub.length(); j++) {
                if (sub.getJSONObject(j).getString("subid").equals(id)) return sub.getJSONObject(j);
            }
        }
        return null;
    }

    /** A user by uid, or the guest with no profile. */
    static JSONObject user(StubServer s, String uid) throws Exception {
        JSONArray users = wall(s).getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("uid").equals(uid)) return users.getJSONObject(i);
        }
        return new JSONObject("{\"uid\":\"0\",\"uname\":\"\",\"nname\":\"Guest\",\"since\":\"" + LocalDate.now(ZoneOffset.UTC)
                + "\",\"rep\":\"-1\",\"stars\":\"0\",\"starclr\":\"#FFC107\",\"verified\":\"0\",\"vericlr\":\"#2196F3\",\"archive\":{\"posts\":0,\"replies\":0,\"likes\":0}}");
    }

    static int count(StubServer s, String pid, String v) {
        int n = 0;
        JSONArray votes = s.data.optJSONObject("wall").optJSONArray("votes");
        for (int i = 0; i < votes.length(); i++) {
            JSONObject x = votes.optJSONObject(i);
            if (x.optString("pid").equals(pid) && x.optString("v").equals(v)) n++;
        }
        return n;
    }

    static String myVote(StubServer s, String pid, String voter) throws Exception {
        JSONArray votes = wall(s).getJSONArray("votes");
        for (int i = 0; i < votes.length(); i++) {
            JSONObject x = votes.getJSONObject(i);
            if (!voter.isEmpty() && x.getString("pid").equals(pid) && x.getString("voter").equals(voter)) return x.getString("v");
        }
        return "0";
    }

    /** A like (1) or dislike (2) by this device on a post or reply; a new choice replaces its old one. */
    static String vote(StubServer s, StubServer.Request r) throws Exception {
        String pid = r.get("pid"), v = r.get("likenolike");
        if (find(s, pid) == null) return "post_error|This post no longer exists";
        if (!v.equals("1") && !v.equals("2")) return "post_error|Unknown vote";
        if (r.get("deviceid").isEmpty()) return "post_error|Unknown device";
        JSONArray votes = wall(s).getJSONArray("votes");
        for (int i = votes.length() - 1; i >= 0; i--) {
            JSONObject x = votes.getJSONObject(i);
            if (x.getString("pid").equals(pid) && x.getString("voter").equals(r.get("deviceid"))) votes.remove(i);
        }
        votes.put(new JSONObject().put("pid", pid).put("voter", r.get("deviceid")).put("uid", r.get("uid")).put("v", v));
        return "post_ok|" + pid + "|" + count(s, pid, "1") + "|" + count(s, pid, "2") + "|" + v;
    }

    static String likesList(StubServer s, StubServer.Request r) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray votes = wall(s).getJSONArray("votes");
        for (int i = 0; i < votes.length(); i++) {
            JSONObject x = votes.getJSONObject(i);
            if (!x.getString("pid").equals(r.get("pid"))) continue;
            JSONObject user = user(s, x.getString("uid"));
            out.put(new JSONObject().put("ltype", x.getString("v")).put("id", x.getString("pid")).put("nname", user.getString("nname"))
                    .put("uname", user.getString("uname").isEmpty() ? "" : "@" + user.getString("uname")).put("uid", user.getString("uid")));
        }
        return new JSONObject().put("likesnolikes", out).toString();
    }

    static String report(StubServer s, StubServer.Request r) throws Exception {
        if (find(s, r.get("pid")) == null) return "report_error|This post no longer exists";
        JSONArray reports = wall(s).getJSONArray("reports");
        for (int i = 0; i < reports.length(); i++) {
            JSONObject x = reports.getJSONObject(i);
            if (x.getString("pid").equals(r.get("pid")) && x.getString("voter").equals(r.get("deviceid"))) {
                return "report_already|You have already reported this post";
            }
        }
        reports.put(new JSONObject().put("pid", r.get("pid")).put("voter", r.get("deviceid")).put("uid", r.get("uid")));
        return "report_ok|Thank you, the post was reported and will be reviewed";
    }

    /** The device's Wall-Key, by its Hashed-ID: made on its first visit and kept, the same on every visit. */
    static String wallKey(StubServer s, StubServer.Request r) throws Exception {
        JSONObject keys = wall(s).getJSONObject("keys");
        String device = viewer(r);
        if (!keys.has(device)) {
            Random random = new Random();
            StringBuilder key = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                key.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32)));
                if (i == 3) key.append('-');
            }
            keys.put(device, key.toString());
        }
        String key = keys.getString(device);
        return lang(r).equals("gr")
                ? "Το Wall-Key σας είναι: <b>" + key + "</b><br>Κρατήστε το για να ανακτήσετε το ψευδώνυμό σας."
                : "Your Wall-Key is: <b>" + key + "</b><br>Keep it to recover your nickname.";
    }

    static String userInfo(StubServer s, StubServer.Request r) throws Exception {
        String uname = r.get("uname").replace("@", "");
        JSONArray out = new JSONArray();
        JSONArray users = wall(s).getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            if (!u.getString("uname").equals(uname)) continue;
            JSONObject archive = u.getJSONObject("archive");
            int posts = archive.getInt("posts"), replies = archive.getInt("replies"), likes = archive.getInt("likes");
            JSONArray all = wall(s).getJSONArray("posts");
            for (int j = 0; j < all.length(); j++) {
                JSONObject p = all.getJSONObject(j);
                if (p.getString("uid").equals(u.getString("uid"))) {
                    posts++;
                    likes += count(s, p.getString("id"), "1");
                }
                JSONArray sub = p.getJSONArray("sub");
                for (int k = 0; k < sub.length(); k++) {
                    if (sub.getJSONObject(k).getString("uid").equals(u.getString("uid"))) {
                        replies++;
                        likes += count(s, sub.getJSONObject(k).getString("subid"), "1");
                    }
                }
            }
            LocalDate since = LocalDate.parse(u.getString("since"));
            double years = Math.floor(ChronoUnit.MONTHS.between(since, LocalDate.now(ZoneOffset.UTC)) / 6.0) / 2;
            String badges = "0|" + u.getString("stars") + "|" + years + "|" + posts / 1000 + "|" + likes / 1000 + "|0|0|" + u.getString("verified");
            out.put(new JSONObject().put("tposts", String.valueOf(posts)).put("treplies", String.valueOf(replies))
                    .put("msince", (lang(r).equals("gr") ? "Μέλος από " : "Member since ") + since.getYear())
                    .put("myrepscore", u.getString("rep")).put("myrep", u.getString("rep")).put("mybadges", badges));
        }
        return new JSONObject().put("userinfo", out).toString();
    }
}
