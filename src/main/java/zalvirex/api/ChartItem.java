/*
 * Holds one stats-answer entry as ten immutable strings. The constructor only copies its
 * arguments, so any parsing, defaulting or checking of them happens later, where each chart string
 * is read.
 */
package zalvirex.api;

/**
 * One entry of the stats answer, as StatsFragment reads it: its type ("header", "headercomp" or a
 * chart type), title and the chart's strings, which go unchanged to ChartsLayout. labels holds
 * the entry's "dates": the spinner options of a header, the x labels of a chart.
 */
public class ChartItem {
    /**
     * Any of these may be null or empty. ChartsDraw's setters treat a null or blank series, label,
     * name or colour string as absent, and a null extra as no unit.
     */
    public final String type, title, length, plots1, plots2, plots3, labels, extra, names, colors;

    public ChartItem(String type, String title, String length, String plots1, String plots2, String plots3,
                     String labels, String extra, String names, String colors) {
        this.type = type;
        this.title = title;
        this.length = length;
        this.plots1 = plots1;
        this.plots2 = plots2;
        this.plots3 = plots3;
        this.labels = labels;
        this.extra = extra;
        this.names = names;
        this.colors = colors;
    }
}
