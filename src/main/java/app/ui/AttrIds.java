/*
 * Holds one public constant: an array of ten custom attribute resource ids from the app's R class,
 * listed in alphabetical order.
 */
package app.ui;

import tv.ip.school.box.R;

public final class AttrIds {

    public static final int[] attrIds = {
            R.attr.customLabel,
            R.attr.customValue,
            R.attr.hintValue,
            R.attr.hintValueColor,
            R.attr.labelColor,
            R.attr.labelSize,
            R.attr.labelValueSeperator,
            R.attr.valueColor,
            R.attr.valueSize,
            R.attr.valueStyle
    };
}
