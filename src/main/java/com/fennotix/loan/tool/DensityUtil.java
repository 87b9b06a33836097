package com.fennotix.loan.tool;

import android.content.res.Resources;

public class DensityUtil {
    /**
     * dp to pixels at the system density, rounded.
     */
    public static int dpToPx(float dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5F);
    }
}
