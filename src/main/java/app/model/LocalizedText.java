/*
 * Pairs a lookup key with a fallback string; the constructor leaves text null and isActive false.
 */
package app.model;

public class LocalizedText {
    public CharSequence text;
    public boolean isActive;
    public String key;
    public String fallback;

    public LocalizedText(String str, String str2) {
        this.key = str;
        this.fallback = str2;
    }
}
