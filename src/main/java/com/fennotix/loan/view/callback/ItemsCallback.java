package com.fennotix.loan.view.callback;

import com.fennotix.loan.model.Product;

import java.util.List;

/**
 * Receives the products a presenter loaded.
 */
public interface ItemsCallback {
    void showItems(List<Product> products);
}
