package stubserver;

import org.json.JSONObject;

/**
 * Pushes: the device registration that the push service sends with its token (kept in
 * "push"."devices", one entry per device id), and the picture of a link's notification. The
 * widget's next game is GamesPages' mobile_json_nextgame.aspx.
 */
final class PushPages {

    static void register(StubServer s) {
        s.page("mobile_store_android_device.aspx", request -> {
            if (request.get("deviceID").isEmpty() || request.get("registrationID").isEmpty()) return "error";
            s.data.getJSONObject("push").getJSONObject("devices").put(request.get("deviceID"), new JSONObject()
                    .put("token", request.get("registrationID")).put("vcode", request.get("vcode"))
                    .put("osver", request.get("osver")));
            return "ok";
        });
        s.page("mobile_get_notimg.aspx", request -> picture(request.get("lid")));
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
