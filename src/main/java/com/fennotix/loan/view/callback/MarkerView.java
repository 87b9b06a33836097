package com.fennotix.loan.view.callback;

/**
 * The screen a DetailPresenter works for.
 */
public interface MarkerView {
}
