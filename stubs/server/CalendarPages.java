package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The calendar's events in date order, filtered by season, opponent (vsteam) and competition
 * (compe) when these are given. Data: "calendar" in seed.json.
 */
final class CalendarPages {

    private static final String[] EVENT_KEYS = {"edate", "etime", "etime2", "etitle", "edesc", "eloc", "eurl"};

    static void register(StubServer s) {
        s.page("mobile_json_calendar.aspx", request -> {
            JSONArray events = s.data.getJSONArray("calendar");
            List<JSONObject> found = new ArrayList<>();
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.getJSONObject(i);
                if (matches(event, "season", request.get("season")) && matches(event, "vsteam", request.get("vsteam"))
                        && matches(event, "compe", request.get("compe"))) {
                    found.add(new JSONObject(event, EVENT_KEYS));
                }
            }
            found.sort(Comparator.comparing((JSONObject e) -> e.optString("edate") + " " + e.optString("etime")));
            return new JSONObject().put("events", new JSONArray(found)).toString();
        });
    }

    private static boolean matches(JSONObject event, String key, String wanted) {
        return wanted.isEmpty() || event.optString(key).equalsIgnoreCase(wanted);
    }
}
