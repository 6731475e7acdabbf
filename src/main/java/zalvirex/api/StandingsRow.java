/*
 * An immutable value for one league-table row as the server sends it. All fields are final and set
 * once by the constructor.
 */
package zalvirex.api;

/**
 * One row of the league table. kind 1 is a ranked team row (also the column titles), kind 2 a row
 * without a rank. The season bar comes from the server's "header" row, which has no rank: its
 * team name is the bar's title and its games column holds the dot-separated seasons.
 */
public class StandingsRow {
    public final int kind;
    /**
     * Columns stay the server's strings; nothing here parses or checks them.
     */
    public final String id, team, games, points, updown, rank, goalsFor, goalsAgainst, wins, loses, draws, mine, type;
    public final String title, seasons;

    public StandingsRow(int kind, String id, String team, String games, String points, String updown, String rank,
                        String goalsFor, String goalsAgainst, String wins, String loses, String draws, String mine,
                        String type) {
        this.kind = kind;
        this.id = id;
        this.team = team;
        this.games = games;
        this.points = points;
        this.updown = updown;
        this.rank = rank;
        this.goalsFor = goalsFor;
        this.goalsAgainst = goalsAgainst;
        this.wins = wins;
        this.loses = loses;
        this.draws = draws;
        this.mine = mine;
        this.type = type;
        // title and seasons are only second names for team and games, set from the same arguments
        // so that a header row reads by its own meaning.
        this.title = team;
        this.seasons = games;
    }
}
