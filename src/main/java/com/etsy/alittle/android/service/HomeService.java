/*
 * Static facade over the category, widget and category-product DAOs, created lazily on the first
 * public call. Each public method reaches its DAO through getInstance and forwards the caller's
 * callback. Category add and remove take a list of category ids.
 */
package com.etsy.alittle.android.service;

import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.dao.category.CategoryDAO;
import com.etsy.alittle.android.dao.home.WidgetsDAO;
import com.etsy.alittle.android.dao.product.CategoryProductsDAO;
import com.etsy.alittle.android.entity.home.Widget;
import com.etsy.alittle.android.entity.home.Widgets;
import com.etsy.alittle.android.entity.product.Products;

import java.util.List;

public class HomeService {

    /**
     * Stays null until the first public call, so the three DAOs are only built when home data is
     * first needed.
     */
    private static HomeService sInstance = null;

    private final CategoryDAO categoryDAO;
    private final WidgetsDAO widgetsDAO;
    private final CategoryProductsDAO categoryProductsDAO;

    private HomeService() {
        categoryDAO = new CategoryDAO();
        widgetsDAO = new WidgetsDAO();
        categoryProductsDAO = new CategoryProductsDAO();
    }

    /**
     * Builds the instance on the first call and returns that same instance on every later call.
     */
    private static HomeService getInstance() {
        if (sInstance == null) {
            sInstance = new HomeService();
        }
        return sInstance;
    }

    public static void getWidgets(DAOCallback<Widgets> callback) {
        getInstance().widgetsDAO.get(callback);
    }

    public static void getCategories(DAOCallback<Widget.Template.AdditionalContent.CategoryItems> callback) {
        getInstance().categoryDAO.get(callback);
    }

    public static void addCategories(List<Integer> categoryIds, DAOCallback<Widget.Template.AdditionalContent.CategoryItems> callback) {
        getInstance().categoryDAO.add(categoryIds, callback);
    }

    public static void removeCategories(List<Integer> categoryIds, DAOCallback<Widget.Template.AdditionalContent.CategoryItems> callback) {
        getInstance().categoryDAO.remove(categoryIds, callback);
    }

    /**
     * Forwards to the DAO's getFavorites method with the given category ids. The products arrive
     * through the callback typed to Products.
     */
    public static void getCategoryProducts(List<Integer> categoryIds, DAOCallback<Products> callback) {
        getInstance().categoryProductsDAO.getFavorites(categoryIds, callback);
    }

}
