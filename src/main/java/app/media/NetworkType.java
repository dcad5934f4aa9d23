/*
 * Connection categories, each with a lowercase label that toString returns instead of the constant
 * name.
 */
package app.media;

public enum NetworkType {
    OTHER("other"),
    WIFI("wifi"),
    MOBILE("mobile"),
    OFFLINE("offline");

    public final String label;
    NetworkType(String text) {
        this.label = text;
    }

    @Override
    public String toString() {
        return this.label;
    }
}
