/*
 * Supplies four display strings: title, subtitle, hint and description.
 */
package app.task;

public interface Labels {
    String getTitle();

    String getSubtitle();

    String getHint();

    String getDescription();
}
