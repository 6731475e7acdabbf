/*
 * Pairs a spinner label with the value sent for it; because toString gives the label, a plain
 * ArrayAdapter of these needs no custom row binding.
 */
package zalvirex.api;

/**
 * One opponent in the lineup's "headervs" spinner: the label it shows and the value sent as
 * vsteam when it is picked.
 */
public class TeamOption {

    public String label;
    public String value;

    public TeamOption(String label, String value) {
        this.label = label;
        this.value = value;
    }

    /** ArrayAdapter shows an item's toString(). */
    @Override
    public String toString() {
        return label;
    }
}
