/*
 * Adapts the Apptimize SDK behind the "Apptimize" feature flag, which isActivated reads from
 * ConfigService on every call. init sets the SDK up with the app key and disables it when the flag
 * is off, and isFeatureFlagOn reports false whenever the flag is off, without asking the SDK.
 * setUser either pushes the user's profile as attributes or clears them. getVariants hands out the
 * experiment-to-variant map only on its first activated call.
 */
package com.etsy.alittle.android.service;

import com.apptimize.Apptimize;
import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.config.ConfigService;
import com.etsy.alittle.android.entity.user.User;
import com.etsy.alittle.android.util.Logger;
import com.etsy.alittlemarket.android.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Helper class for Apptimize
 */
public class ApptimizeService {
  private static final String TAG = ApptimizeService.class.getSimpleName();

  private static final ApptimizeService INSTANCE = new ApptimizeService();
  /**
   * Set by the first activated getVariants call, even when that call found no variants; from then
   * on that method returns only empty maps.
   */
  private boolean hasSendVariants = false;

  public static ApptimizeService init() {
    return INSTANCE.initInternal();
  }

  public static void setUser(User user) {
    if (user != null) {
      // user_id is set for every non-null user and is not in the cleared list below, so it
      // survives when the other attributes are cleared.
      Apptimize.setUserAttribute("user_id", user.getId().intValue());
      if (ConfigService.isFeatureEnabled("Apptimize", "shouldSetUserAttributes")) {
        Apptimize.setUserAttribute("email", user.getEmail());
        Apptimize.setUserAttribute("username", user.getUsername());
        Apptimize.setUserAttribute("is_seller", user.isSeller());
        Apptimize.setUserAttribute("is_admin", user.isAdmin());
        Apptimize.setUserAttribute("purchases_count", user.getPurchaseCount());
        Apptimize.setUserAttribute("favorite_sellers_count", user.getNbSellersFavs());
        Apptimize.setUserAttribute("favorite_products_count", user.getNbProductsFavs());
        Apptimize.setUserAttribute("products_in_cart_count", user.getNbProductsInBasket());
        Apptimize.setUserAttribute("cart_amount", user.getBasketAmount());

        if (user.getBirthdate() != null) {
          // Stores the birthdate as epoch milliseconds, not a computed age in years.
          Apptimize.setUserAttribute("age", user.getBirthdate().getTime());
        }
        if (user.getInscriptionDate() != null) {
          Apptimize.setUserAttribute("inscription_date", user.getInscriptionDate().getDate().getTime());
        }
        if (user.isSeller()) {
          Apptimize.setUserAttribute("sales_count", user.getNbSales());
          Apptimize.setUserAttribute("products_count", user.getNbProducts());
          Apptimize.setUserAttribute("satisfaction_rate", user.getSatisfactionRate());
          Apptimize.setUserAttribute("ratings_count", user.getNbEval());
          Apptimize.setUserAttribute("fans_count", user.getNbAdmirators());
          Apptimize.setUserAttribute("is_professional_seller", user.isPro());
          if (user.getShopCreationDate() != null) {
            Apptimize.setUserAttribute("shop_creation_date", user.getShopCreationDate().getDate().getTime());
          }
        }
        // Returning here skips the clearing loop, so that loop runs only when the user is null or
        // the sub-flag is off.
        return;
      }
    }
    // No user or user attributes disabled: clear the user attributes
    String[] attributes = {"email", "username", "is_seller", "is_admin", "purchases_count",
            "favorite_sellers_count", "favorite_products_count", "products_in_cart_count", "cart_amount",
            "age", "inscription_date", "sales_count", "products_count", "satisfaction_rate",
            "ratings_count", "fans_count", "is_professional_seller", "shop_creation_date"
    };
    for (String attribute : attributes) {
      Apptimize.clearUserAttribute(attribute);
    }
  }

  public static boolean isFeatureFlagOn(String featureFlag) {
    return isActivated() && Apptimize.isFeatureFlagOn(featureFlag);
  }

  private ApptimizeService initInternal() {
    // setup always runs, even when the feature is off, so the SDK exists before disable() is
    // applied.
    Apptimize.setup(AppInstance.getContext(), AppInstance.getContext().getString(R.string.apptimize_key));
    if (!isActivated()) {
      // Manually disabled - it will not perform any measurement of variants with this flag
      Apptimize.disable();
    }
    return this;
  }

  public static HashMap<String, String> getVariants() {
    HashMap<String, String> values = new HashMap<>();
    if (isActivated() && !INSTANCE.hasSendVariants) {
      Map<String, Map<String, Object>> variants = Apptimize.getVariants();
      for (Map<String, Object> variant : variants.values()) {
        try {
          // A variant missing either name throws on toString and is logged and skipped; a repeated
          // experimentName keeps the last variant read.
          values.put(variant.get("experimentName").toString(), variant.get("variantName").toString());
        } catch (Exception e) {
          Logger.e(TAG, e);
        }
      }
      INSTANCE.hasSendVariants = true;
    }
    return values;
  }

  public static boolean isActivated() {
    return ConfigService.isFeatureEnabled("Apptimize");
  }

}
