/*
 * Picks a font size in dp for a mini widget's temperature text so that the text fits beside an
 * icon within the available width. Callers set text and availableWidth, call computeSize, then
 * read getResultSize. It starts from the maximum size and, if icon, text and margins overflow the
 * width, shrinks the size by the overflow plus one margin, never below the minimum size.
 */
package app.widget;

import android.content.Context;
import android.content.res.Resources;

import compat.CompatUtil;

import app.prompt.SystemContext;

import text.TextFitter;

import yo.app.R;

public class MiniWidgetLayout {

    private Context context = SystemContext.getInstance().getContext();

    private final TextFitter textFitter = new TextFitter(context);

    public String text;
    public int availableWidth;

    private int resultSize;

    public void computeSize() {
        Resources resources = context.getResources();
        int maxSize = resources.getDimensionPixelSize(R.dimen.mini_widget_temperature_max_font_size);

        if (availableWidth <= 0) { // ширина ещё не задана
            resultSize = CompatUtil.pxToDp(context, maxSize);
            return;
        }

        int margin = resources.getDimensionPixelSize(R.dimen.half_content_margin);
        int textWidth = margin
                + resources.getDimensionPixelSize(R.dimen.mini_widget_icon_size);
        int textSize = resources.getDimensionPixelSize(R.dimen.mini_widget_temperature_max_font_size);
        textFitter.textSize = textSize;
        // One margin before the icon plus one on each side of the text gives three margins around
        // the icon and the text at maximum font size.
        textWidth += margin + textFitter.measure(text) + margin;

        if (textWidth > availableWidth) {
            int dx = availableWidth - textWidth;
            int minTextSize = resources.getDimensionPixelSize(R.dimen.mini_widget_temperature_min_font_size);
            // Example: size 40 px, overflow 12 px and margin 8 give 40 - 20 = 20, raised to the
            // minimum if that is larger. The text is not measured again at the new size.
            textSize = Math.max(textFitter.textSize - (Math.abs(dx) + margin), minTextSize);
            textFitter.textSize = textSize;
        }

        int testSize = textFitter.textSize;
        resultSize = CompatUtil.pxToDp(context, testSize);
    }

    public int getResultSize() {
        return resultSize;
    }
}
