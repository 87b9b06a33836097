package com.fennotix.loan.userCenter.contract;

import android.widget.ImageView;

/**
 * Receives two image views that are updated together in one call.
 */
public interface ImageViewUpdater {
    /**
     * Update two ImageViews.
     * @param first First view to be updated.
     * @param second Second view to be updated.
     */
    void updateImages(ImageView first, ImageView second);
}
