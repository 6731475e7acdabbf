package zalvirex.api;

/**
 * One event of the calendar: its date, start and end times, title, description, location and
 * link, as the calendar's JSON gives them.
 */
public class EventItem {
    String date = "";
    String time = "";
    String time2 = "";
    String title = "";
    String description = "";
    String location = "";
    String url = "";

    public EventItem(String date, String time, String time2, String title, String description, String location, String url) {
        this.date = date;
        this.time = time;
        this.time2 = time2;
        this.title = title;
        this.description = description;
        this.location = location;
        this.url = url;
    }
}
