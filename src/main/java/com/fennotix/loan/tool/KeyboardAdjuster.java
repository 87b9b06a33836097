package com.fennotix.loan.tool;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * A full-screen window does not resize for the soft keyboard, so the content view is sized to the
 * visible frame while the keyboard shows, and back to full height when it hides.
 */
public class KeyboardAdjuster {

    public static void attach(Activity activity) {
        final View content = ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect frame = new Rect();
                content.getWindowVisibleDisplayFrame(frame);
                int screenHeight = content.getRootView().getHeight();
                // The keyboard covers more than a quarter of the screen when it shows.
                int height = screenHeight - frame.bottom > screenHeight / 4
                        ? frame.bottom : ViewGroup.LayoutParams.MATCH_PARENT;
                if (content.getLayoutParams().height != height) {
                    content.getLayoutParams().height = height;
                    content.requestLayout();
                }
            }
        });
    }
}
