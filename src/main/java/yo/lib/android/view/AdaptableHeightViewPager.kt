/*
 * ViewPager that, when the parent does not fix its height, sizes itself to the tallest child page.
 */
package yo.lib.android.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.viewpager.widget.ViewPager

class AdaptableHeightViewPager: ViewPager {
    constructor(context: Context): this(context, null)
    constructor(context: Context, attrs: AttributeSet?): super(context, attrs)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val mode = View.MeasureSpec.getMode(heightMeasureSpec)
        var heightMeasureSpec = heightMeasureSpec
        if (mode == View.MeasureSpec.AT_MOST || mode == View.MeasureSpec.UNSPECIFIED) {
            // This first pass runs ViewPager's own measuring before the children are measured
            // again below.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)

            // measure children without height limit and use the tallest one as the exact height
            var maxHeight = 0
            val count = childCount
            for (i in 0..<count) {
                val child = getChildAt(i)
                child.measure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
                val h = child.measuredHeight
                if (h > maxHeight) maxHeight = h
            }
            // Example: pages measuring 120, 300 and 80 px give an EXACTLY spec of 300; with no
            // children the height becomes 0.
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.EXACTLY)
        }
        // An EXACTLY spec from the parent skips the block above and is passed through unchanged.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
