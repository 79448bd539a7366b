/*
 * Wraps a single eagerly built Appboy client behind static calls. Loading the class creates
 * INSTANCE, which binds the SDK to the app context, installs the custom notification factory and,
 * through init, switches the SDK to mock-and-drop mode when the "Appboy" feature is off.
 * Activities bracket sessions with onStart and onStop, setUser identifies the customer and
 * sendTransactionEvent records purchases. A push flag set through setHasReceivedPush is read once
 * through pushWasReceived.
 */
package com.etsy.alittle.android.service;

import android.app.Activity;

import com.appboy.Appboy;
import com.appboy.AppboyUser;
import com.appboy.enums.Month;
import com.appboy.models.outgoing.AppboyProperties;
import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.config.ConfigService;
import com.etsy.alittle.android.entity.cart.Summary;
import com.etsy.alittle.android.entity.order.Order;
import com.etsy.alittle.android.entity.user.User;
import com.etsy.alittle.android.ui.AlittleAppboyNotificationFactory;

import java.math.BigDecimal;
import java.util.Calendar;

public class AppboyService {
  private static final String TAG = AppboyService.class.getSimpleName();
  
  /**
   * Built when the class first loads, so any static call, including init, runs the constructor
   * first; an explicit init() then checks the feature flag a second time.
   */
  private static final AppboyService INSTANCE = new AppboyService();
  private final Appboy mAppboy;
  private boolean mPushReceived = false;
  private boolean mPushReceivedCheck = false;
  private boolean mPushOpened = false;

  private AppboyService() {
    mAppboy = Appboy.getInstance(AppInstance.getContext());
    Appboy.setCustomAppboyNotificationFactory(new AlittleAppboyNotificationFactory());
    init();
  }

  /**
   * @return True the first time it is called after a push has been received - false otherwise.
   */
  public static boolean pushWasReceived() {
    // With setHasReceivedPush(true), the first call returns true and sets mPushReceivedCheck;
    // nothing here clears that latch, so every later call returns false, even if the flag is set
    // again.
    if (!INSTANCE.mPushReceived || INSTANCE.mPushReceivedCheck) {
      return false;
    }
    INSTANCE.mPushReceivedCheck = true;
    return true;
  }

  public static void init() {
    if (!ConfigService.isFeatureEnabled("Appboy")) {
      AppboyService.disableAppboyRequests();
    }
  }

  public static void onStart(Activity activity) {
    INSTANCE.mAppboy.openSession(activity);
  }

  public static void onStop(Activity activity) {
    INSTANCE.mAppboy.closeSession(activity);
  }

  /**
   * Mocks the Appboy network requests and drops the events.
   */
  public static void disableAppboyRequests() {
    Appboy.enableMockAppboyNetworkRequestsAndDropEventsMode();
  }

  public static void setHasReceivedPush(boolean receivedPush) {
    INSTANCE.mPushReceived = receivedPush;
  }

  public static void setUser(User user) {
    if (user != null && user.getId() != null) {
      // Appboy keys the user by the id as a string; the attributes below are only written when the
      // "shouldSetUserAttributes" sub-flag is on.
      INSTANCE.mAppboy.changeUser(user.getId().toString());
      if (ConfigService.isFeatureEnabled("Appboy", "shouldSetUserAttributes")) {
        AppboyUser appboyUser = INSTANCE.mAppboy.getCurrentUser();
        if (appboyUser != null) {
          appboyUser.setFirstName(user.getFirstname());

          if (user.getBirthdate() != null) {
            Calendar userCal = Calendar.getInstance();
            userCal.setTime(user.getBirthdate());
            // Calendar.MONTH is zero-based, so a March birthdate passes 2 to Month.getMonth.
            appboyUser.setDateOfBirth(userCal.get(Calendar.YEAR),
                Month.getMonth(userCal.get(Calendar.MONTH)),
                userCal.get(Calendar.DAY_OF_MONTH));
          }

          appboyUser.setCustomUserAttribute("is_seller", user.isSeller());
          appboyUser.setCustomUserAttribute("purchases_count", user.getPurchaseCount());
          appboyUser.setCustomUserAttribute("favorite_products_count", user.getNbProductsFavs());
          appboyUser.setCustomUserAttribute("products_in_cart_count", user.getNbProductsInBasket());
        }
      }
    }
  }

  public static void sendTransactionEvent(Summary.OrderContainer orderContainer, String currency) {
    if (INSTANCE.mPushOpened) {
      INSTANCE.mAppboy.logCustomEvent("Purchase Made Same Session As Push Opened");
    }

    // One purchase is logged per order, with quantity 1 and the order total as the price; a
    // promo_code property is added only when the order has one.
    for (Order order : orderContainer.getOrders()) {
      AppboyProperties properties = new AppboyProperties();
      if (order.getPromoCode() != null) {
        properties.addProperty("promo_code", order.getPromoCode());
      }
      INSTANCE.mAppboy.logPurchase("android", currency,
          new BigDecimal(order.getMeta().getTotal()), 1, properties);
    }
  }

  public static void registerPushMessages(String gcmId) {
    INSTANCE.mAppboy.registerAppboyPushMessages(gcmId);
  }
}
