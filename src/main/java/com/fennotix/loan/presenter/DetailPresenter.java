package com.fennotix.loan.presenter;

import com.fennotix.loan.AppConfig;
import com.fennotix.loan.model.Product;
import com.fennotix.loan.parser.ProductParser;
import com.fennotix.loan.view.ProductDetailActivity;
import com.fennotix.loan.view.callback.MarkerView;

import java.util.List;

/**
 * The detail screen's presenter: its recommended icons, and ProductPresenter's openDetail.
 */
public class DetailPresenter extends ProductPresenter {

    public DetailPresenter(MarkerView view) {
        super(null);
    }

    /**
     * Fills ProductDetailActivity.imageUrls with the icons of AppConfig.recJson's products,
     * unregistered ones first, at most four.
     */
    public void start() {
        ProductDetailActivity.imageUrls.clear();
        List<Product> recommended = ProductParser.parseRecordList(AppConfig.recJson);
        List<Product> shown = ProductDetailActivity.pinRecommended(
                ProductDetailActivity.reorderList(recommended), recommended, true);
        for (Product product : shown) {
            ProductDetailActivity.imageUrls.add(product.getIcon());
        }
    }
}
