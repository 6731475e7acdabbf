package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;

/**
 * The info tags: the list (all, a search by squery, or the tag of a hashtag by btag, with or
 * without its "#"), a tag's page by its id (bid), which counts a view in the tag's "pop", and
 * the pictures that the tags name (img), from images/.
 * Data: "infotags" in seed.json, each tag with its page under "page".
 */
final class InfoTagsPages {

    private static final String[] LIST_KEYS = {"btype", "id", "t", "htag", "boticon", "date", "pop"};

    static void register(StubServer s) {
        s.page("mobile_json_infotags.aspx", request -> {
            String query = request.get("squery").toLowerCase(Locale.ROOT);
            String hashtag = request.get("btag").replaceFirst("^#", "");
            JSONArray tags = s.data.getJSONArray("infotags");
            JSONArray list = new JSONArray();
            for (int i = 0; i < tags.length(); i++) {
                JSONObject tag = tags.getJSONObject(i);
                if (!hashtag.isEmpty() && !tag.getString("htag").replaceFirst("^#", "").equalsIgnoreCase(hashtag)) continue;
                if (!query.isEmpty() && !(tag.getString("t") + " " + tag.getString("htag")).toLowerCase(Locale.ROOT).contains(query)) continue;
                list.put(new JSONObject(tag, LIST_KEYS));
            }
            return new JSONObject().put("infotags", list).toString();
        });
        s.page("mobile_json_infotags_view.aspx", request -> {
            JSONArray tags = s.data.getJSONArray("infotags");
            JSONArray answer = new JSONArray();
            for (int i = 0; i < tags.length(); i++) {
                JSONObject tag = tags.getJSONObject(i);
                if (!tag.getString("id").equals(request.get("bid"))) continue;
                tag.put("pop", String.valueOf(Integer.parseInt(tag.getString("pop")) + 1));
                JSONObject page = new JSONObject(tag.getJSONObject("page").toString());
                page.put("t", tag.getString("t")).put("htag", tag.getString("htag"))
                        .put("date", tag.getString("date")).put("pop", tag.getString("pop"));
                // The app reads the group images as a JSON document inside a string.
                Object groups = page.get("gimages");
                page.put("gimages", groups instanceof JSONObject ? groups.toString() : "");
                answer.put(page);
            }
            return new JSONObject().put("infotag", answer).toString();
        });
        s.page("mobile_json_infotags_getphoto.aspx", (StubServer.BytesPage) request -> StubServer.image(request.get("img")));
    }
}
