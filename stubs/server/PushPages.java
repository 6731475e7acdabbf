package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * Pushes and the widget: the device registration that the push service sends with its token
 * (kept in "push"."devices", one entry per device id), the next game for the widget from
 * "push"."games" (kick-off as minutes from now; a score once played), and the picture of a
 * link's notification.
 */
final class PushPages {

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("EEE dd/MM/yyyy HH:mm", Locale.ENGLISH);

    static void register(StubServer s) {
        s.page("mobile_store_android_device.aspx", request -> {
            if (request.get("deviceID").isEmpty() || request.get("registrationID").isEmpty()) return "error";
            s.data.getJSONObject("push").getJSONObject("devices").put(request.get("deviceID"), new JSONObject()
                    .put("token", request.get("registrationID")).put("vcode", request.get("vcode"))
                    .put("osver", request.get("osver")));
            return "ok";
        });
        s.page("mobile_json_nextgame.aspx", request -> nextGame(s, request));
        s.page("mobile_get_notimg.aspx", request -> picture(request.get("lid")));
    }

    /** The unplayed game that kicks off first from now on, in the time zone that the app sends. */
    static String nextGame(StubServer s, StubServer.Request request) throws Exception {
        ZoneId zone;
        try {
            zone = ZoneId.of(request.get("tzone"));
        } catch (Exception unknownZone) {
            zone = ZoneId.systemDefault();
        }
        JSONArray games = s.data.getJSONObject("push").getJSONArray("games");
        JSONObject next = null;
        for (int i = 0; i < games.length(); i++) {
            JSONObject game = games.getJSONObject(i);
            if (game.optString("score").isEmpty() && game.getInt("in") > 0
                    && (next == null || game.getInt("in") < next.getInt("in"))) next = game;
        }
        JSONObject row = new JSONObject().put("hasgame", next == null ? "0" : "1");
        for (String key : new String[] {"thegame", "thegamedate", "year", "month", "day", "hour", "mins", "gtype", "tv", "channel"}) {
            row.put(key, "");
        }
        if (next != null) {
            ZonedDateTime kickOff = ZonedDateTime.now(zone).plusMinutes(next.getInt("in"));
            boolean home = next.getString("lor").equals("1");
            row.put("thegame", (home ? "<b>" + next.getString("t1") + "</b>" : next.getString("t1")) + " - "
                    + (home ? next.getString("t2") : "<b>" + next.getString("t2") + "</b>"))
                    .put("thegamedate", kickOff.format(DATE))
                    .put("year", String.valueOf(kickOff.getYear())).put("month", String.valueOf(kickOff.getMonthValue()))
                    .put("day", String.valueOf(kickOff.getDayOfMonth())).put("hour", String.valueOf(kickOff.getHour()))
                    .put("mins", String.valueOf(kickOff.getMinute()))
                    .put("gtype", next.getString("compe")).put("tv", next.getString("channel").isEmpty() ? "0" : "1")
                    .put("channel", next.getString("channel"));
        }
        return new JSONObject().put("nextgame", new JSONArray().put(row)).toString();
    }

    /**
     * A small 24-bit BMP in one colour taken from the link id. Every byte of it stays below 0x80,
     * so it passes unchanged through the server's text answer.
     */
    static String picture(String linkId) {
        if (linkId.isEmpty()) return "";
        int width = 4, height = 4, row = width * 3, size = 54 + row * height;
        int hash = linkId.hashCode();
        StringBuilder bmp = new StringBuilder("BM");
        int[] header = {size, 0, 54, 40, width, height};
        for (int value : header) le(bmp, value, 4);
        le(bmp, 1, 2);
        le(bmp, 24, 2);
        int[] rest = {0, row * height, 0, 0, 0, 0};
        for (int value : rest) le(bmp, value, 4);
        for (int i = 0; i < width * height; i++) {
            bmp.append((char) (hash & 0x7f)).append((char) ((hash >> 8) & 0x7f)).append((char) ((hash >> 16) & 0x7f));
        }
        return bmp.toString();
    }

    private static void le(StringBuilder out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) out.append((char) ((value >> (8 * i)) & 0xff));
    }
}
