/*
 * One mutable record shared by three feeds. Each constructor copies its arguments into the fields
 * that feed has and leaves the rest at the "" and 0 defaults. Adapters read the fields directly
 * and a view writes expanded back, so an EventItem held in a list is shared between the data and
 * the screen. Arguments are stored as passed, so the "" default covers only the fields a
 * constructor does not set, and a null argument stays null.
 */
package zalvirex.api;

/**
 * One row of the fixtures (FixturesFragment, MatchBoxCollapsed, FixturesAdapter), of a predictor's
 * games (TopPredictor, GameAdapter) or of the calendar (CalendarFragment, EventAdapter). Each
 * constructor fills the fields its feed has; every other String stays "", never null.
 */
public class EventItem {

    /** -1 marks the placeholder row under the fixtures' top menu. */
    public int id;
    /** 0 collapsed, 1 expanded; MatchBoxCollapsed writes it. */
    public int expanded;

    /** "header", "headercomp", "headervs", "headerresrow", "label" or "g"; "h" for a table header. */
    public String type = "";
    /** A header's dot-separated filter values; a game's type (competition). */
    public String options = "";
    /** Fixtures: "date|game type". Calendar: the event's date. */
    public String date = "";
    /** A header's or label's text, a predicted game's name, a calendar event's title. */
    public String title = "";
    /**
     * Set by both the fixtures and the predicted-game constructors from their extra argument.
     */
    public String extra = "";
    /**
     * The feed's channel.
     */
    public String tv = "";
    /**
     * FixtureAdapter shows the two teams as "team1 - team2".
     */
    public String team1 = "";
    public String team2 = "";
    public String score = "";
    /** "1" when team1 is ours. */
    public String teamSide = "";
    /**
     * The feed's nid.
     */
    public String matchId = "";
    /**
     * The feed's prewin, predraw, prelose and preall, kept as strings; nothing here parses them.
     */
    public String predictionWin = "";
    public String predictionDraw = "";
    public String predictionLose = "";
    public String predictionTotal = "";
    /** "0" none yet, "1" win, "2" draw, "3" lose. */
    public String userPrediction = "";
    /** "1" when the prediction came true. */
    public String found = "";
    /** Kick-off year, month (1-12), day, hour and minutes; "" when there is no coming kick-off. */
    public String kickoffYear = "";
    public String kickoffMonth = "";
    public String kickoffDay = "";
    public String kickoffHour = "";
    public String kickoffMinute = "";
    /**
     * Taken from gipedo and gipedomap.
     */
    public String gipedo = "";
    public String gipedoMapUrl = "";
    /**
     * Taken from ttext and turl.
     */
    public String ticketsText = "";
    public String ticketsUrl = "";

    /** Calendar: start and end time, description, location and link. */
    public String startTime = "";
    public String endTime = "";
    public String description = "";
    public String location = "";
    public String url = "";

    /**
     * Sets only id. FixturesAdapter treats an id of -1 as its spacer row, and all the Strings stay
     * "".
     */
    public EventItem(int id) {
        this.id = id;
    }

    /**
     * A row of the fixtures feed, in the feed's key order. No screen shows its row kind (vtype),
     * video, cards, scorers, possession, played flag or result code, so those are not kept.
     */
    public EventItem(int id, int vtype, String type, String gtype, String dates, String theg, int expanded,
            String vid, String vtext, String extra, String yellowiper, String yellowkata, String rediper,
            String redkata, String scoreriper, String scorerkata, String played, String channel, String t1,
            String t2, String score, String lor, String res, String nid, String prewin, String predraw,
            String prelose, String preall, String mypre, String balliper, String ballkata, String year,
            String month, String day, String hour, String mins, String gipedo, String gipedomap,
            String ttext, String turl) {
        // Renamed keys: gtype goes to options, theg to title, dates to date, channel to tv, lor to
        // teamSide, nid to matchId and mypre to userPrediction. The arguments that are not listed
        // here are dropped.
        this.id = id;
        this.type = type;
        this.options = gtype;
        this.date = dates;
        this.title = theg;
        this.expanded = expanded;
        this.extra = extra;
        this.tv = channel;
        this.team1 = t1;
        this.team2 = t2;
        this.score = score;
        this.teamSide = lor;
        this.matchId = nid;
        this.predictionWin = prewin;
        this.predictionDraw = predraw;
        this.predictionLose = prelose;
        this.predictionTotal = preall;
        this.userPrediction = mypre;
        this.kickoffYear = year;
        this.kickoffMonth = month;
        this.kickoffDay = day;
        this.kickoffHour = hour;
        this.kickoffMinute = mins;
        this.gipedo = gipedo;
        this.gipedoMapUrl = gipedomap;
        this.ticketsText = ttext;
        this.ticketsUrl = turl;
    }

    /**
     * A predicted game (TopPredictor); the header row has type "h" and the column captions. The
     * result code (res) is not shown.
     */
    public EventItem(String type, String theg, String gtype, String t1, String t2, String score,
            String found, String lor, String res, String mypre, String extra) {
        // The same keys fill the same fields as in the fixtures constructor, so predicted games
        // and fixtures read alike. id and expanded stay 0.
        this.type = type;
        this.title = theg;
        this.options = gtype;
        this.team1 = t1;
        this.team2 = t2;
        this.score = score;
        this.found = found;
        this.teamSide = lor;
        this.userPrediction = mypre;
        this.extra = extra;
    }

    /** A calendar event. */
    public EventItem(String date, String startTime, String endTime, String title, String description,
            String location, String url) {
        // Only the calendar fields are set, and type stays "". EventAdapter calls length() on
        // endTime, description, location and url, so these must not be null.
        this.date = date;
        this.startTime = startTime;
        this.endTime = endTime;
        this.title = title;
        this.description = description;
        this.location = location;
        this.url = url;
    }
}
