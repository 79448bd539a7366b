/*
 * Static facade that fetches one product by id through a ProductDAO created with the class,
 * passing the caller's callback on.
 */
package com.etsy.alittle.android.service;

import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.dao.product.ProductDAO;
import com.etsy.alittle.android.entity.product.Product;

public class ProductService {

    private static final ProductService INSTANCE = new ProductService();

    private final ProductDAO mProductDAO;

    private ProductService() {
        mProductDAO = new ProductDAO();
    }

    public static void get(int productId, DAOCallback<Product> callback) {
        INSTANCE.mProductDAO.get(productId, callback);
    }

}
