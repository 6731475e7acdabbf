package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * The polls: the open polls, then a label and the closed ones, each with every answer's count
 * kept by device (one vote per device and poll); the vote answer; the poll suggestions, stored
 * for review. Data: "polls" in seed.json.
 */
final class PollsPages {

    static void register(StubServer s) {
        s.page("mobile_json_polls.aspx", request -> {
            JSONObject polls = s.data.getJSONObject("polls");
            JSONArray list = polls.getJSONArray("list");
            JSONArray rows = new JSONArray();
            for (int pass = 0; pass < 2; pass++) {
                boolean closed = pass == 1;
                boolean labelled = false;
                for (int i = 0; i < list.length(); i++) {
                    JSONObject poll = list.getJSONObject(i);
                    if (poll.getBoolean("closed") != closed) continue;
                    if (closed && !labelled) {
                        rows.put(row("label", "Previous polls", "", ""));
                        labelled = true;
                    }
                    JSONObject votes = poll.getJSONObject("votes");
                    JSONArray questions = new JSONArray();
                    JSONArray answers = poll.getJSONArray("answers");
                    for (int j = 0; j < answers.length(); j++) {
                        String qid = answers.getJSONObject(j).getString("qid");
                        int count = 0;
                        for (Iterator<String> devices = votes.keys(); devices.hasNext(); ) {
                            if (votes.getString(devices.next()).equals(qid)) count++;
                        }
                        questions.put(new JSONObject().put("qid", qid).put("q", answers.getJSONObject(j).getString("q"))
                                .put("all", String.valueOf(votes.length())).put("votes", String.valueOf(count)));
                    }
                    boolean voted = closed || votes.has(request.get("uniqueID"));
                    rows.put(row("poll", poll.getString("title"), poll.getString("id"), voted ? "1" : "0")
                            .put("sby", poll.getString("sby")).put("purlt", poll.getString("purlt"))
                            .put("purl", poll.getString("purl")).put("questions", questions));
                }
                if (!closed) rows.put(row("nativead", polls.getString("adplacement"), "", ""));
            }
            return new JSONObject().put("polls", rows).toString();
        });

        s.page("mobile_json_polls_answer.aspx", request -> {
            String device = request.get("deviceid");
            JSONArray list = s.data.getJSONObject("polls").getJSONArray("list");
            for (int i = 0; i < list.length(); i++) {
                JSONObject poll = list.getJSONObject(i);
                if (!poll.getString("id").equals(request.get("pid"))) continue;
                if (device.isEmpty() || poll.getBoolean("closed")) return "closed";
                if (poll.getJSONObject("votes").has(device)) return "already voted";
                JSONArray answers = poll.getJSONArray("answers");
                for (int j = 0; j < answers.length(); j++) {
                    if (answers.getJSONObject(j).getString("qid").equals(request.get("qid"))) {
                        poll.getJSONObject("votes").put(device, request.get("qid"));
                        return "ok";
                    }
                }
                return "no such answer";
            }
            return "no such poll";
        });

        s.page("mobile_json_polls_suggest.aspx", request -> {
            JSONArray answers = new JSONArray();
            for (int i = 1; i <= 10; i++) {
                if (!request.get("a" + i).trim().isEmpty()) answers.put(request.get("a" + i).trim());
            }
            if (request.get("question").trim().isEmpty() || answers.length() < 2) {
                return "Please write the question and at least two answers.";
            }
            s.data.getJSONObject("polls").getJSONArray("suggestions").put(new JSONObject()
                    .put("question", request.get("question").trim()).put("answers", answers)
                    .put("suggestby", request.get("suggestby")).put("suggestemail", request.get("suggestemail"))
                    .put("device", request.get("deviceID")));
            return "post_ok|Thank you! Your poll suggestion will be reviewed.";
        });
    }

    /** A polls row with all eight keys that the app reads. */
    private static JSONObject row(String type, String title, String id, String voted) throws JSONException {
        return new JSONObject().put("type", type).put("title", title).put("id", id).put("voted", voted)
                .put("sby", "").put("purlt", "").put("purl", "").put("questions", new JSONArray());
    }
}
