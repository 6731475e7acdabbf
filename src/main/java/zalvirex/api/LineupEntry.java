package zalvirex.api;

/**
 * One row of a player list. The squad's stats (TeamPlayerStatsFragment) use the 30-argument
 * form: itemType 1 a player, 2 a filter header, 3 a label; for a header, info holds the
 * dot-separated options.
 */
public class LineupEntry {
    public int itemType;
    public String type, playerId, name, photo, info, hasPhoto, average, injured, goals, ycards, rcards;
    public String appearances, minsplayed, mnm, notes, extra, pstatus, pscolor, likes, nolikes, mylike;
    public String moneyvalue, pcflag, pcountry, iscaptain;

    public LineupEntry(int itemType, String type, String playerId, String name, String unused1, String unused2,
                       String photo, String info, String hasPhoto, String average, String unused3, String injured,
                       String goals, String ycards, String rcards, String appearances, String minsplayed, String mnm,
                       String notes, String extra, String unused4, String pstatus, String pscolor, String likes,
                       String nolikes, String mylike, String moneyvalue, String pcflag, String pcountry,
                       String iscaptain) {
        this.itemType = itemType;
        this.type = type;
        this.playerId = playerId;
        this.name = name;
        this.photo = photo;
        this.info = info;
        this.hasPhoto = hasPhoto;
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
