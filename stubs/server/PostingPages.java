package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

/**
 * The wall's writing side: new posts and replies (a form, or multipart with a photo), checked
 * against the bad-words list; the photos kept with their posts; loading and saving the text of
 * one's own post or reply within its edit window; the app's users for the mentions picker.
 * Posts and replies go into the wall's own state (WallPages, "wall" in seed.json), so the wall's
 * next load shows them. Data under "posting": the bad words, the uids that can't be mentioned and
 * the uploaded photos by post id.
 */
class PostingPages {

    /** Seconds after posting during which the author may edit, as WallPages offers the Edit button. */
    static final int EDIT_WINDOW = 120;

    static void register(StubServer s) {
        s.page("mobile_json_wall_newpost.aspx", r -> newPost(s, r));
        s.page("mobile_json_wall_posts_getphoto.aspx", (StubServer.BytesPage) r -> photo(s, r));
        s.page("mobile_json_wall_post_edit.aspx", r -> new JSONObject().put("editpost", new JSONArray().put(editLoad(s, r))).toString());
        s.page("mobile_json_wall_post_edit_update.aspx", r -> editUpdate(s, r));
        s.page("mobile_json_app_users.aspx", r -> users(s, r));
    }

    static JSONObject posting(StubServer s) throws Exception {
        return s.data.getJSONObject("posting");
    }

    /** The bad words found in the text, whole words in any case, joined by commas; "" if none. */
    static String badWords(StubServer s, String text) throws Exception {
        List<String> found = new ArrayList<>();
        JSONArray words = posting(s).getJSONArray("badwords");
        for (String w : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            for (int i = 0; i < words.length(); i++) {
                if (w.equals(words.getString(i)) && !found.contains(w)) found.add(w);
            }
        }
        return String.join(",", found);
    }

    /**
     * A new post, or a reply when parentid is given, by the wall user of uid and uname (whose
     * nickname was saved on the nickname screen).
     */
    static String newPost(StubServer s, StubServer.Request r) throws Exception {
        byte[] photo = r.files.get("rphoto");
        String text = photo != null && r.get("rtext").equals("null") ? "" : r.get("rtext").trim();
        JSONObject user = AccountPages.user(s, r.get("uid"), r.get("uname"));
        if (r.get("nickname").isEmpty() || user == null) return "Please set your nickname first";
        if (text.isEmpty() && photo == null) return "Please write something or add a photo";
        String bad = badWords(s, text);
        if (!bad.isEmpty()) return "bad_words|" + bad;
        JSONObject parent = null;
        if (!r.get("parentid").isEmpty()) {
            parent = WallPages.find(s, r.get("parentid"));
            if (parent == null || !parent.has("sub")) return "This post no longer exists";
        }
        String id = String.valueOf(nextId(s));
        JSONObject p = new JSONObject().put(parent == null ? "id" : "subid", id).put("uid", user.getString("uid")).put("t", text)
                .put("time", Instant.now().toString()).put("type", photo == null ? "0" : "1").put("img", photo == null ? "" : "wallphoto_" + id + ".jpg")
                .put("pa", photo == null ? "0" : "1").put("pstxt", "").put("url", "").put("urlt", "").put("urltype", "0")
                .put("mentions", r.get("mentions")).put("bp", "0").put("edited", "0").put("isalert", "0").put("deviceid", r.get("deviceid"));
        if (photo != null) posting(s).getJSONObject("photos").put(id, Base64.getEncoder().encodeToString(photo));
        if (parent == null) {
            WallPages.wall(s).getJSONArray("posts").put(p.put("pop", "0").put("sub", new JSONArray()));
        } else {
            parent.getJSONArray("sub").put(p);
        }
        return "post_ok";
    }

    /** One more than the largest id of the posts and replies. */
    static int nextId(StubServer s) throws Exception {
        int max = 0;
        JSONArray posts = WallPages.wall(s).getJSONArray("posts");
        for (int i = 0; i < posts.length(); i++) {
            JSONObject p = posts.getJSONObject(i);
            max = Math.max(max, Integer.parseInt(p.getString("id")));
            JSONArray sub = p.getJSONArray("sub");
            for (int j = 0; j < sub.length(); j++) max = Math.max(max, Integer.parseInt(sub.getJSONObject(j).getString("subid")));
        }
        return max + 1;
    }

    /** The photo uploaded with the post or reply of id, or the picture that a seed post names. */
    static byte[] photo(StubServer s, StubServer.Request r) throws Exception {
        String kept = posting(s).getJSONObject("photos").optString(r.get("id"), null);
        if (kept != null) return Base64.getDecoder().decode(kept);
        JSONObject p = WallPages.find(s, r.get("id"));
        return p == null ? null : StubServer.image(p.getString("img"));
    }

    /** The post or reply of pid, with status "edit_ok" when this device may still edit it. */
    static JSONObject editLoad(StubServer s, StubServer.Request r) throws Exception {
        JSONObject p = WallPages.find(s, r.get("pid"));
        String status = "edit_ok";
        if (p == null) {
            status = "This post no longer exists";
        } else if (r.get("deviceid").isEmpty() || !r.get("deviceid").equals(p.optString("deviceid"))) {
            status = "You can only edit your own posts";
        } else if (ChronoUnit.SECONDS.between(Instant.parse(p.getString("time")), Instant.now()) > EDIT_WINDOW) {
            status = "The time to edit this post has ended";
        }
        return new JSONObject().put("id", r.get("pid")).put("t", p == null ? "" : p.getString("t")).put("status", status);
    }

    static String editUpdate(StubServer s, StubServer.Request r) throws Exception {
        JSONObject check = editLoad(s, r);
        if (!check.getString("status").equals("edit_ok")) return check.getString("status");
        String text = r.get("rtext").trim();
        JSONObject p = WallPages.find(s, r.get("pid"));
        if (text.isEmpty() && p.getString("img").isEmpty()) return "Please write something";
        String bad = badWords(s, text);
        if (!bad.isEmpty()) return "bad_words|" + bad;
        p.put("t", text).put("edited", "1");
        return "post_ok";
    }

    /**
     * The wall's users for the mentions picker, by nickname, those of the thread pid first;
     * squery searches nicknames and usernames. vtype is the uid, "-1" for who can't be mentioned.
     */
    static String users(StubServer s, StubServer.Request r) throws Exception {
        List<String> thread = new ArrayList<>();
        JSONObject post = WallPages.find(s, r.get("pid"));
        if (post != null && post.has("sub")) {
            thread.add(post.getString("uid"));
            JSONArray sub = post.getJSONArray("sub");
            for (int i = 0; i < sub.length(); i++) thread.add(sub.getJSONObject(i).getString("uid"));
        }
        String query = r.get("squery").toLowerCase(Locale.ROOT);
        JSONArray noMention = posting(s).getJSONArray("nomention");
        List<JSONObject> found = new ArrayList<>();
        JSONArray users = WallPages.wall(s).getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            if (!(u.getString("nname") + " " + u.getString("uname")).toLowerCase(Locale.ROOT).contains(query)) continue;
            String vtype = u.getString("uid");
            for (int j = 0; j < noMention.length(); j++) if (noMention.getString(j).equals(vtype)) vtype = "-1";
            found.add(new JSONObject().put("uid", u.getString("uid")).put("uname", u.getString("uname")).put("nname", u.getString("nname")).put("vtype", vtype));
        }
        found.sort((a, b) -> {
            int ta = thread.contains(a.optString("uid")) ? 0 : 1, tb = thread.contains(b.optString("uid")) ? 0 : 1;
            return ta != tb ? ta - tb : a.optString("nname").compareToIgnoreCase(b.optString("nname"));
        });
        return new JSONObject().put("users", new JSONArray(found)).toString();
    }
}
