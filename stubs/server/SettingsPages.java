package stubserver;

import org.json.JSONObject;

/**
 * Settings' pages: the notification choices per device and type, the error reports, the terms
 * and privacy pages, and the help and what's-new pages (the last three on fixed hosts that reach
 * this server through the JVM's proxy setting).
 */
public class SettingsPages {

    static void register(StubServer s) {
        // StreamUtils.setNotificationSetting: one type ("links", "wall", "polls", "lineup") on or off for a device.
        s.page("mobile_store_android_device_nots.aspx", r -> {
            String device = r.get("deviceID"), type = r.get("ntype"), state = r.get("nstatus");
            if (device.isEmpty() || !s.data.getJSONArray("notificationtypes").toString().contains("\"" + type + "\"")
                    || !(state.equals("on") || state.equals("off"))) {
                return "nots_error";
            }
            JSONObject all = s.data.getJSONObject("devicenots");
            if (!all.has(device)) all.put(device, new JSONObject());
            all.getJSONObject(device).put(type, state);
            return "nots_ok";
        });
        // ErrorActivity: the report is kept with the team that sent it.
        s.page("mobile_catch_error.aspx", r -> {
            if (r.get("error").isEmpty()) return "error empty";
            s.data.getJSONArray("errorreports").put(new JSONObject().put("device", r.get("device"))
                    .put("error", r.get("error")).put("team", r.headers.getOrDefault("team-selector", "")));
            return "error ok";
        });
        // User_TermsPolicy (and Welcome's links): the text in the asked language, English when it has none.
        s.page("appsterms.aspx", r -> policy(s, "terms", r.get("lang")));
        s.page("appsprivacy.aspx", r -> policy(s, "privacy", r.get("lang")));
        // User_Help loads http://help.supportsite.example/appsv7/?team=..., a folder's index page.
        s.page("", r -> help(s, r.get("team"), "help"));
        s.page("whatsnew.aspx", r -> help(s, r.get("team"), "whatsnew"));
    }

    static String policy(StubServer s, String name, String lang) throws Exception {
        JSONObject texts = s.data.getJSONObject("policies").getJSONObject(name);
        return texts.optString(lang, texts.getString("en"));
    }

    static String help(StubServer s, String team, String page) throws Exception {
        JSONObject teams = s.data.getJSONObject("helppages");
        if (!teams.has(team)) return "<html><body>No " + page + " page for team " + team + "</body></html>";
        return "<html><body>" + teams.getJSONObject(team).getString(page) + "</body></html>";
    }
}
