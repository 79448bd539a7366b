/*
 * Builds the typed widget item list that screenshot mode shows from a plain list of products.
 */
package com.etsy.alittle.android.util;

import com.etsy.alittle.android.entity.home.Widget;
import com.etsy.alittle.android.entity.product.Product;

import java.util.ArrayList;
import java.util.List;

/**
 * Screenshot mode helpers.
 */
public class ScreenshotUtil {

    /**
     * Wraps each product as a widget product item, in order.
     */
    public static List<Widget.Template.AdditionalContent.TypedItem> setProductList(List<Product> products) {
        List<Widget.Template.AdditionalContent.TypedItem> items = new ArrayList<>();
        for (Product product : products) {
            Widget.Template.AdditionalContent.ProductItem item = new Widget.Template.AdditionalContent.ProductItem();
            // The "product" type tags each item for whoever reads the TypedItem list. An empty
            // product list gives an empty item list.
            item.setType("product");
            item.setItem(product);
            items.add(item);
        }
        return items;
    }
}
