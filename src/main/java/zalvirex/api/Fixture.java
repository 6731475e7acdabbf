/*
 * An EventItem subtype with no fields or methods of its own. It lets FixtureAdapter's list be
 * typed as Fixture, while every field and the argument-to-field mapping come from EventItem.
 */
package zalvirex.api;

/**
 * A game of the compact fixtures list (FixturesList), built from the same feed row as EventItem.
 */
public class Fixture extends EventItem {

    public Fixture(int id, int vtype, String type, String gtype, String dates, String theg, int expanded,
            String vid, String vtext, String extra, String yellowiper, String yellowkata, String rediper,
            String redkata, String scoreriper, String scorerkata, String played, String channel, String t1,
            String t2, String score, String lor, String res, String nid, String prewin, String predraw,
            String prelose, String preall, String mypre, String balliper, String ballkata, String year,
            String month, String day, String hour, String mins, String gipedo, String gipedomap,
            String ttext, String turl) {
        // All arguments pass through in the same order. Any change to EventItem's fixtures
        // constructor must be made here too, or this class stops compiling or shifts values into
        // the wrong fields.
        super(id, vtype, type, gtype, dates, theg, expanded, vid, vtext, extra, yellowiper, yellowkata,
                rediper, redkata, scoreriper, scorerkata, played, channel, t1, t2, score, lor, res, nid,
                prewin, predraw, prelose, preall, mypre, balliper, ballkata, year, month, day, hour, mins,
                gipedo, gipedomap, ttext, turl);
    }
}
