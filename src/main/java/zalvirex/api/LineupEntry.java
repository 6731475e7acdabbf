package zalvirex.api;

import org.json.JSONArray;

/**
 * One row of the lineup screen or of the player stats list. LineupFragment builds its filter,
 * game and ad rows with the 8-argument constructor and a player's rating box with the
 * 10-argument one; TeamPlayerStatsFragment builds its filter, label and player rows with the
 * 30-argument one. LineupBox and the player stats read a player's values under two sets of
 * names, so each of those is kept under both.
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
    public String sf;
    public String voted;
    public JSONArray players;

    // A player.
    public String id, playerId;
    public String name, playerName;
    public String face, photo;
    public String playerInfo;
    public String hasPhoto;
    public String avg, average;
    public String injured, goals, ycards, rcards, appearances, minsplayed, mnm, notes, extra;
    public String pstatus, pscolor, likes, nolikes, mylike, moneyvalue, pcflag, pcountry, iscaptain;

    public LineupEntry(String nid, String values, String desc, JSONArray players, String sf, String voted,
                       String type, String info) {
        this.nid = nid;
        this.values = values;
        this.desc = desc;
        this.players = players;
        this.sf = sf;
        this.voted = voted;
        this.type = type;
        this.info = info;
    }

    public LineupEntry(String id, String name, String unused1, String unused2, String face, String info,
                       String sf, String avg, String unused3, String injured) {
        this(1, "player", id, name, unused1, unused2, face, info, sf, avg, unused3, injured,
                "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "");
    }

    public LineupEntry(int itemType, String type, String id, String name, String unused1, String unused2,
                       String face, String info, String sf, String avg, String unused3, String injured,
                       String goals, String ycards, String rcards, String appearances, String minsplayed,
                       String mnm, String notes, String extra, String unused4, String pstatus, String pscolor,
                       String likes, String nolikes, String mylike, String moneyvalue, String pcflag,
                       String pcountry, String iscaptain) {
        this.itemType = itemType;
        this.type = type;
        this.id = this.playerId = id;
        this.name = this.playerName = name;
        this.face = this.photo = face;
        this.info = this.playerInfo = info;
        this.sf = this.hasPhoto = sf;
        this.avg = this.average = avg;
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
