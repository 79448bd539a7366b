/*
 * A static facade over a user's favorites. It loads the activity feed and paged favorite products
 * and sellers, and it adds or removes a product or a seller. Each call goes to one of four DAOs on
 * a shared instance built when the class loads. Results come back only through the callback, and
 * the add and remove calls receive the empty-result type.
 */
package com.etsy.alittle.android.service;

import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.dao.empty.EmptiesDAO;
import com.etsy.alittle.android.dao.feed.FeedDAO;
import com.etsy.alittle.android.dao.product.ProductsDAO;
import com.etsy.alittle.android.dao.user.SellersDAO;
import com.etsy.alittle.android.entity.common.Empties;
import com.etsy.alittle.android.entity.feed.Feed;
import com.etsy.alittle.android.entity.product.Products;
import com.etsy.alittle.android.entity.user.Sellers;

import java.util.List;

public class FavoriteService {

    private final static FavoriteService INSTANCE = new FavoriteService();

    private final EmptiesDAO mEmptiesDAO = new EmptiesDAO();
    private final FeedDAO mFeedDAO = new FeedDAO();
    private final ProductsDAO mProductsDAO = new ProductsDAO();
    private final SellersDAO mSellersDAO = new SellersDAO();

    private FavoriteService() {
    }

    /**
     * The feed takes an Integer sinceId, which can be null, unlike the int page of the other
     * getters. The filter string and the list of types are passed through as given.
     */
    public static void getFeed(Integer sinceId, String filter, List<String> types, DAOCallback<Feed> callback) {
        INSTANCE.mFeedDAO.get(sinceId, filter, types, callback);
    }

    /**
     * Gives the page size for the feed DAO, kept separate from the sellers page size below.
     */
    public static int getFeedHitsPerPage() {
        return INSTANCE.mFeedDAO.getHitsPerPage();
    }

    /**
     * Products use the favorites-specific method of the general products DAO.
     */
    public static void getProducts(int page, DAOCallback<Products> callback) {
        INSTANCE.mProductsDAO.getFavorites(page, callback);
    }

    public static void getSellers(int page, DAOCallback<Sellers> callback) {
        INSTANCE.mSellersDAO.getFavorites(page, callback);
    }

    public static int getSellerHitsPerPage() {
        return INSTANCE.mSellersDAO.getHitsPerPage();
    }

    /**
     * Adding and removing share the empty-result DAO. No favorite state is cached in this service,
     * so each call reaches the DAO.
     */
    public static void addProductToFavorites(int productId, DAOCallback<Empties> callback) {
        INSTANCE.mEmptiesDAO.addProductToFavorites(productId, callback);
    }

    public static void removeProductFromFavorites(int productId, DAOCallback<Empties> callback) {
        INSTANCE.mEmptiesDAO.removeProductFromFavorites(productId, callback);
    }

    /**
     * Sellers are keyed by shop id here, while products use the product id.
     */
    public static void addSellerToFavorites(int shopId, DAOCallback<Empties> callback) {
        INSTANCE.mEmptiesDAO.addSellerToFavorites(shopId, callback);
    }

    public static void removeSellerFromFavorites(int shopId, DAOCallback<Empties> callback) {
        INSTANCE.mEmptiesDAO.removeSellerFromFavorites(shopId, callback);
    }
}
