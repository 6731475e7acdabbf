/*
 * A mutable record whose public fields the list code reads directly. Each constructor fills only
 * its own group of fields and leaves the others null, so a reader must know which constructor
 * built an entry. The 10-argument constructor forwards to the 30-argument one with fixed item type
 * and kind, so its players differ from stats-list players only in their empty stat values.
 */
package zalvirex.api;

import org.json.JSONArray;

/**
 * One row of the lineup screen or of the player stats list. LineupFragment builds its filter,
 * game and ad rows with the 8-argument constructor and a player's rating box with the
 * 10-argument one; TeamPlayerStatsFragment builds its filter, label and player rows with the
 * 30-argument one. LineupBox and the player stats read a player's values from the same fields.
 */
public class LineupEntry {

    /** 1 player, 2 filter header, 3 label (player stats rows). */
    public int itemType;
    /** The row kind from the JSON "type": headerseason, headercomp, headervs, headergame, nativead, label, player... */
    public String type;

    // A lineup row.
    public String nid;
    /** A filter's dot-separated options, or a game's extra line. */
    public String values;
    /** A filter's label, a game's title (HTML) or an ad's placement. */
    public String desc;
    /** A game's small info line; a player's info. */
    public String info;
    public String showFace;
    public String voted;
    public JSONArray players;

    // A player.
    public String playerId;
    public String name;
    public String photo;
    public String average;
    public String injured, goals, ycards, rcards, appearances, minsplayed, mnm, notes, extra;
    public String pstatus, pscolor, likes, nolikes, mylike, moneyvalue, pcflag, pcountry, iscaptain;

    /**
     * Fills only the lineup-row fields. itemType stays 0, and playerId, name, photo, average and
     * every stat stay null.
     */
    public LineupEntry(String nid, String values, String desc, JSONArray players, String showFace, String voted,
                       String type, String info) {
        this.nid = nid;
        this.values = values;
        this.desc = desc;
        this.players = players;
        this.showFace = showFace;
        this.voted = voted;
        this.type = type;
        this.info = info;
    }

    /**
     * Passes its values on in the same order with itemType 1 and type "player". Every field from
     * goals to iscaptain becomes "", not null.
     */
    public LineupEntry(String playerId, String name, String unused1, String unused2, String photo, String info,
                       String showFace, String average, String unused3, String injured) {
        this(1, "player", playerId, name, unused1, unused2, photo, info, showFace, average, unused3, injured,
                "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "");
    }

    /**
     * Copies each stored parameter into the field of the same name. nid, values, desc, voted and
     * players stay null here.
     */
    public LineupEntry(int itemType, String type, String playerId, String name, String unused1, String unused2,
                       String photo, String info, String showFace, String average, String unused3, String injured,
                       String goals, String ycards, String rcards, String appearances, String minsplayed,
                       String mnm, String notes, String extra, String unused4, String pstatus, String pscolor,
                       String likes, String nolikes, String mylike, String moneyvalue, String pcflag,
                       String pcountry, String iscaptain) {
        this.itemType = itemType;
        this.type = type;
        this.playerId = playerId;
        this.name = name;
        this.photo = photo;
        this.info = info;
        this.showFace = showFace;
        this.average = average;
        this.injured = injured;
        this.goals = goals;
        this.ycards = ycards;
        this.rcards = rcards;
        this.appearances = appearances;
        this.minsplayed = minsplayed;
        this.mnm = mnm;
        this.notes = notes;
        this.extra = extra;
        this.pstatus = pstatus;
        this.pscolor = pscolor;
        this.likes = likes;
        this.nolikes = nolikes;
        this.mylike = mylike;
        this.moneyvalue = moneyvalue;
        this.pcflag = pcflag;
        this.pcountry = pcountry;
        this.iscaptain = iscaptain;
    }
}
