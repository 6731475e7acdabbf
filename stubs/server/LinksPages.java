package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The news links: the Latest, Popular and Videos feeds (limit, lr for the page after a link,
 * source for one source, usources/uexsources for the user's checked and unchecked sources), the
 * link lookup (viewlinkAsync, which counts a view) and the link page (viewlink), the search, the
 * sources lists, the user's saved sources and source suggestions. Data: "links" in seed.json;
 * "pinned" rows head the first page of the unfiltered Latest feed.
 */
final class LinksPages {

    static final String IMAGES = "http://127.0.0.1:" + StubServer.PORT + "/images/";

    static void register(StubServer s) {
        s.page("mobile_json_latest.aspx", request -> feed(s, request, "latest"));
        s.page("mobile_json_popular.aspx", request -> feed(s, request, "popular"));
        s.page("mobile_json_videos.aspx", request -> feed(s, request, "videos"));
        s.page("viewlinkAsync.aspx", request -> {
            JSONObject item = item(s, request.get("link"));
            if (item == null) return "";
            item.put("views", item.getInt("views") + 1);
            return item.getString("url");
        });
        s.page("viewlink.aspx", request -> {
            JSONObject item = item(s, request.get("link"));
            if (item == null) return "<html><body><p>No such link.</p></body></html>";
            JSONObject source = source(s, item.getString("source"));
            return "<html><head><title>" + item.getString("title") + "</title></head><body><h1>"
                    + item.getString("title") + "</h1><p>" + (source == null ? "" : source.getString("source"))
                    + " " + item.getString("date") + "</p></body></html>";
        });
        s.page("mobile_json_search.aspx", request -> {
            String query = request.get("squery").toLowerCase(Locale.ROOT);
            JSONArray rows = new JSONArray();
            for (JSONObject item : items(s)) {
                JSONObject source = source(s, item.getString("source"));
                String text = item.getString("title") + " " + (source == null ? "" : source.getString("source"));
                if (isLink(item) && !query.isEmpty() && text.toLowerCase(Locale.ROOT).contains(query)) {
                    rows.put(row(s, item));
                }
            }
            return new JSONObject().put("links", rows).toString();
        });
        s.page("mobile_json_sources.aspx", request -> {
            JSONArray rows = new JSONArray().put(new JSONObject().put("id", "0").put("source", "All sources").put("sourcelogo", "src_all.png"));
            for (JSONObject source : sources(s)) {
                rows.put(new JSONObject().put("id", source.getString("id")).put("source", source.getString("source"))
                        .put("sourcelogo", source.getString("logo")));
            }
            return new JSONObject().put("sources", rows).toString();
        });
        s.page("mobile_json_user_sources.aspx", request -> {
            String saved = links(s).getJSONObject("usersources").optString(request.get("uid"), null);
            Set<String> checked = saved == null ? null : ids(saved);
            JSONArray rows = new JSONArray();
            for (JSONObject source : sources(s)) {
                String id = source.getString("id");
                rows.put(new JSONObject().put("id", id).put("source", source.getString("source"))
                        .put("checked", checked == null ? source.getString("checked") : checked.contains(id) ? "1" : "0"));
            }
            return new JSONObject().put("sources", rows).toString();
        });
        s.page("mobile_json_user_save_sources.aspx", request -> {
            if (!"POST".equals(request.method)) return "error";
            List<String> known = new ArrayList<>();
            Set<String> chosen = ids(request.get("sources"));
            for (JSONObject source : sources(s)) {
                if (chosen.contains(source.getString("id"))) known.add(source.getString("id"));
            }
            links(s).getJSONObject("usersources").put(request.get("uid"), String.join(",", known));
            return "saved_ok";
        });
        s.page("mobile_json_user_suggest_source.aspx", request -> {
            if (!"POST".equals(request.method) || request.get("name").trim().isEmpty() || request.get("url").trim().isEmpty()) {
                return "error";
            }
            links(s).getJSONArray("suggestions").put(new JSONObject().put("name", request.get("name").trim())
                    .put("url", request.get("url").trim()).put("uid", request.get("uid")).put("deviceid", request.get("deviceid")));
            return "saved_ok";
        });
    }

    /** One page of a feed, in the app's row format, ending in a "load more" row (type -1) if more follow. */
    static String feed(StubServer s, StubServer.Request request, String kind) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        String source = request.get("source");
        boolean oneSource = !source.isEmpty() && !source.equals("0");
        Set<String> checked = ids(request.get("usources"));
        Set<String> unchecked = ids(request.get("uexsources"));
        for (JSONObject item : items(s)) {
            String from = item.getString("source");
            if (kind.equals("popular") && !isLink(item)) continue;
            if (kind.equals("videos") && !item.getBoolean("video")) continue;
            if (oneSource) {
                if (!from.equals(source)) continue;
            } else if (!from.isEmpty() && (checked.isEmpty() ? unchecked.contains(from) : !checked.contains(from))) {
                continue;
            }
            rows.add(item);
        }
        if (kind.equals("popular")) {
            rows.sort((a, b) -> b.optInt("views") - a.optInt("views"));
        }
        String after = request.get("lr");
        int start = 0;
        if (!after.isEmpty()) {
            start = rows.size();
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i).getString("id").equals(after)) start = i + 1;
            }
        }
        int limit = 40;
        try {
            limit = Math.max(1, Integer.parseInt(request.get("limit")));
        } catch (NumberFormatException ignored) {
        }
        JSONArray answer = new JSONArray();
        if (kind.equals("latest") && after.isEmpty() && !oneSource) {
            JSONArray pinned = links(s).getJSONArray("pinned");
            for (int i = 0; i < pinned.length(); i++) {
                answer.put(row(s, pinned.getJSONObject(i)));
            }
        }
        int end = Math.min(rows.size(), start + limit);
        for (int i = start; i < end; i++) {
            answer.put(row(s, rows.get(i)));
        }
        if (end < rows.size()) {
            answer.put(new JSONObject().put("id", rows.get(end - 1).getString("id")).put("title", "")
                    .put("src", "Load more links").put("surl", "").put("slogo", "").put("img", "").put("date", "")
                    .put("pdate", "").put("type", "-1").put("extra", "").put("tapaction", ""));
        }
        return new JSONObject().put("links", answer).toString();
    }

    static JSONObject row(StubServer s, JSONObject item) throws Exception {
        JSONObject source = source(s, item.getString("source"));
        String img = item.getString("img");
        return new JSONObject().put("id", item.getString("id")).put("title", item.getString("title"))
                .put("src", source == null ? "" : source.getString("source"))
                .put("surl", source == null ? "" : source.getString("surl"))
                .put("slogo", source == null ? "" : source.getString("logo"))
                .put("img", img.isEmpty() ? "" : IMAGES + img)
                .put("date", item.getString("date")).put("pdate", item.getString("pdate"))
                .put("type", item.getString("type")).put("extra", item.getString("extra"))
                .put("tapaction", item.getString("tapaction"));
    }

    static boolean isLink(JSONObject item) throws Exception {
        return item.getString("type").equals("1") || item.getString("type").equals("2");
    }

    static Set<String> ids(String list) {
        Set<String> ids = new HashSet<>(Arrays.asList(list.split(",")));
        ids.remove("");
        return ids;
    }

    static JSONObject links(StubServer s) throws Exception {
        return s.data.getJSONObject("links");
    }

    static List<JSONObject> items(StubServer s) throws Exception {
        return list(links(s).getJSONArray("items"));
    }

    static List<JSONObject> sources(StubServer s) throws Exception {
        return list(links(s).getJSONArray("sources"));
    }

    static List<JSONObject> list(JSONArray array) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(array.getJSONObject(i));
        return list;
    }

    static JSONObject item(StubServer s, String id) throws Exception {
        for (JSONObject item : items(s)) {
            if (item.getString("id").equals(id)) return item;
        }
        return null;
    }

    static JSONObject source(StubServer s, String id) throws Exception {
        for (JSONObject source : sources(s)) {
            if (source.getString("id").equals(id)) return source;
        }
        return null;
    }
}
