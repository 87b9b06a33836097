package com.fennotix.loan.userCenter.contract;

import android.view.View;

/**
 * Feedback submission.
 */
public interface FeedbackListener {
    /**
     * Stops further updates of the loading view.
     */
    void onCancel();

    /**
     * Submits the feedback.
     * @param content Feedback content.
     * @param contact Contact info entered.
     * @param view Loading view shown while submitting.
     */
    void onSubmit(String content, String contact, View view);
}
