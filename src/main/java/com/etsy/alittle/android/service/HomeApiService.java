/*
 * Static facade over three home-feed DAOs (sellers, products and typed items), all held by one
 * private instance built when the class loads. Each public method forwards its arguments and
 * callback unchanged to one DAO: a method string, full URL, headers and page number. Callers read
 * the sellers and typed-items page sizes from the matching DAO to drive paging; products have no
 * such accessor here.
 */
package com.etsy.alittle.android.service;

import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.dao.api.HomeApiSellersDAO;
import com.etsy.alittle.android.dao.api.HomeApiTypedItemsDAO;
import com.etsy.alittle.android.dao.product.HomeApiProductsDAO;
import com.etsy.alittle.android.entity.home.Widget;
import com.etsy.alittle.android.entity.product.Products;
import com.etsy.alittle.android.entity.user.Sellers;

import java.util.HashMap;

public class HomeApiService {

    /**
     * Created during class initialisation, so the three DAOs exist before any static method runs
     * and are shared by every caller.
     */
    private static final HomeApiService INSTANCE = new HomeApiService();

    private final HomeApiSellersDAO mHomeApiSellersDAO;
    private final HomeApiProductsDAO mHomeApiProductsDAO;
    private final HomeApiTypedItemsDAO mHomeApiTypedItemsDAO;

    private HomeApiService() {
        mHomeApiSellersDAO = new HomeApiSellersDAO();
        mHomeApiProductsDAO = new HomeApiProductsDAO();
        mHomeApiTypedItemsDAO = new HomeApiTypedItemsDAO();
    }

    public static void getSellers(String method, String fullUrl, HashMap<String, String> headers, int page, DAOCallback<Sellers> callback) {
        INSTANCE.mHomeApiSellersDAO.get(method, fullUrl, headers, page, callback);
    }

    public static void getProducts(String method, String fullUrl, HashMap<String, String> headers, int page, DAOCallback<Products> callback) {
        INSTANCE.mHomeApiProductsDAO.get(method, fullUrl, headers, page, callback);
    }

    /**
     * The page size comes straight from the sellers DAO, so it matches the page size that
     * getSellers requests.
     */
    public static int getSellersHitsPerPage() {
        return INSTANCE.mHomeApiSellersDAO.getHitsPerPage();
    }

    public static void getTypedItems(String method, String fullUrl, HashMap<String, String> headers, int page, DAOCallback<Widget.Template.AdditionalContent.TypedItems> callback) {
        INSTANCE.mHomeApiTypedItemsDAO.get(method, fullUrl, headers, page, callback);
    }

    /**
     * Works like the other overload but passes optimValue first; how it affects the request is
     * decided by the typed-items DAO.
     */
    public static void getTypedItems(String optimValue, String method, String fullUrl, HashMap<String, String> headers, int page, DAOCallback<Widget.Template.AdditionalContent.TypedItems> callback) {
        INSTANCE.mHomeApiTypedItemsDAO.get(optimValue, method, fullUrl, headers, page, callback);
    }

    public static int getTypedItemsHitsPerPage() {
        return INSTANCE.mHomeApiTypedItemsDAO.getHitsPerPage();
    }

}
