package com.etsy.alittle.android.service;

import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.dao.cart.CartDAO;
import com.etsy.alittle.android.dao.cart.SummaryDAO;
import com.etsy.alittle.android.dao.cart.VoucherDAO;
import com.etsy.alittle.android.entity.cart.Cart;
import com.etsy.alittle.android.entity.cart.Carts;
import com.etsy.alittle.android.entity.cart.Summary;
import com.etsy.alittle.android.entity.cart.Voucher;
import com.etsy.alittle.android.entity.product.Product;

/**
 * Static facade routing cart calls to one set of DAOs built when the class is first used; results
 * arrive only through the callbacks.
 */
public class CartService {
  
  private static final CartService INSTANCE = new CartService();
  private final CartDAO mCartDAO;
  private final SummaryDAO mSummaryDAO;
  private final VoucherDAO mVoucherDAO;

  private CartService() {
    mCartDAO = new CartDAO();
    mSummaryDAO = new SummaryDAO();
    mVoucherDAO = new VoucherDAO();
  }

  public static void getCart(CartDAO.Page page, DAOCallback<Carts> callback) {
    // The page value selects which slice of carts is requested; its size is given by
    // getCartsHitsPerPage().
    INSTANCE.mCartDAO.get(page, callback);
  }

  /**
   * @return how many carts are returned per page
   */
  public static int getCartsHitsPerPage() {
    return INSTANCE.mCartDAO.getHitsPerPage();
  }

  /**
   * Method to remove from cart an item and eventually move it to the favorites
   * @param cart, the cartItem to remove
   * @param product, the product to remove
   * @param moveToFavorites, whether or not we should move this to the favorites
   * @param callback, the callback handler
   */
  public static void removeFromCart(Cart cart, Product product, boolean moveToFavorites, DAOCallback<Carts> callback) {
    // Removal and the optional move to favorites are done in a single DAO call reporting once to
    // the callback.
    INSTANCE.mCartDAO.remove(cart, product, moveToFavorites, callback);
  }

  /**
   * Method to add a product to the cart
   * @param product the product to add to the cart
   * @param callback the callback handler
   */
  public static void addToCart(Product product, DAOCallback<Carts> callback) {
    INSTANCE.mCartDAO.add(product, callback);
  }

  /**
   * Changes one parameter of one product line in the cart; the value is passed as a string
   * whatever the parameter.
   */
  public static void editCart(int cartId, int cartProductId, CartDAO.Param parameter, String value, DAOCallback<Carts> callback) {
    INSTANCE.mCartDAO.edit(cartId, cartProductId, parameter, value, callback);
  }

  public static void checkout(String paymentId, DAOCallback<Carts> callback) {
    INSTANCE.mCartDAO.checkout(paymentId, callback);
  }

  public static void removeVoucher(int voucherId, String voucherType, DAOCallback<Carts> callback) {
    INSTANCE.mCartDAO.removeVoucher(voucherId, voucherType, callback);
  }

  /**
   * Summary requests go through a separate DAO from the cart calls and are keyed by the order
   * container id.
   */
  public static void getSummary(String orderContainerId, DAOCallback<Summary> callback) {
    INSTANCE.mSummaryDAO.summary(orderContainerId, callback);
  }
  
  /**
   * Adding a voucher reports a Voucher, while removal goes through the cart DAO and reports the
   * updated Carts.
   */
  public static void addVoucher(String voucherCode, DAOCallback<Voucher> callback) {
    INSTANCE.mVoucherDAO.addVoucher(voucherCode, callback);
  }
}
