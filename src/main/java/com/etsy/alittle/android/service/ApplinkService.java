package com.etsy.alittle.android.service;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.config.ConfigService;
import com.etsy.alittle.android.receiver.DeepLinkReceiver;
import com.etsy.alittle.android.util.StringUtil;
import com.etsy.alittlemarket.android.R;

import java.util.Arrays;
import java.util.List;

public class ApplinkService {
  private static final String TAG = ApplinkService.class.getSimpleName();

  /**
   * Handle AppLinks 
   * 
   * @param context the Context
   * @param intent the Intent
   * 
   * @return true if it was an applink that has been handled
   */
  public static boolean handleAppLinks(Context context, Intent intent) {
    if (intent != null && intent.getDataString() != null) {
      String linkUrl = intent.getDataString();
      // Matches http or https, then the configured site host, then an optional slash; the same
      // pattern is reused below to strip that prefix.
      final String regex = "http(s?)://" + context.getString(R.string.website_url) + "(/?)";
      
      boolean isAppLink = !StringUtil.isNullOrBlank(linkUrl) 
          && linkUrl.matches(regex + ".*");
      if (isAppLink) {
        // Returns true here even though the app does not route the link, because the browser has
        // been asked to open it.
        if (!ConfigService.isFeatureEnabled("AppLinks") || isUnwantedApplink(intent.getDataString())) {
          // Force open the url in the browser if we don't enable applinks or if this
          // is one of the applink we don't want to manage (cf isUnwantedApplink method)
          Navigator.forceOpenUrlInBrowser(context, Uri.parse(intent.getDataString()));
          return true;
        } else {
          // If applink is wanted then transform the deeplink into alm:// deeplink handled by the app
          intent.setData(Uri.parse(intent.getDataString().replaceFirst(regex, "alm://")));
          boolean isHandled = handleShop(intent);
          if (!isHandled) {
            // Category handling needs the metadata tree; without it only shop links can be
            // handled.
            if (AppInstance.getMetadata() != null && AppInstance.getMetadata().getCategoriesTree() != null) {
              // Tries levels 1 and 2 first, then 2 and 3, so a top level slug wins over a deeper
              // slug with the same name.
              isHandled = (handleCategories(intent, 1, 2) || handleCategories(intent, 2, 3));
            }
          }
          return isHandled;
        }
      }
    }
    return false;
  }
 
  /**
   * List of applinks not handled by the app
   * <br><br>
   * 
   * @param url the Url to test
   */
  private static boolean isUnwantedApplink(String url) {
    // Each pattern is matched against the whole URL, so a path segment anywhere in the link
    // matches, not only at the start.
    List<String> unwantedApplinks = Arrays.asList(".*/groupe/.*", 
                                                  ".*/blog/.*",
                                                  ".*/profile/.*",
                                                  ".*/collection/.*",
                                                  ".*/createur/.*",
                                                  ".*/creations/.*",
                                                  ".*/article/.*",
                                                  ".*/news/.*",
                                                  ".*/forum/.*",
                                                  ".*/page/.*",
                                                  ".*/v/.*",
                                                  ".*/r/.*",
                                                  ".*/g/.*");
    if (!StringUtil.isNullOrBlank(url)) {
      for (String unwantedApplink : unwantedApplinks) {
        if (url.matches(unwantedApplink)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Register a BroadcastReceiver that listens for AppLinks
   * 
   * @param context the context
   */
  public static void registerAppLinksReceiver(Context context) {
    IntentFilter intentFilter = new IntentFilter("com.airbnb.deeplinkdispatch.DEEPLINK_ACTION");
    LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
    manager.registerReceiver(new DeepLinkReceiver(), intentFilter);
  }
  
  /**
   * Handle AppLinks for shops
   * <br><br>
   *
   * <ul>
   *   <li/>transform alm://boutique/XXXXX to alm://seller/shop/XXXXX
   *   <li/>transform alm://boutique/etsy/XXXXX to alm://seller/shop/etsy/XXXXX
   * </ul>
   * <br>
   *
   * @param intent the Intent
   * @return true if the shops have been handled
   */
  private static boolean handleShop(Intent intent) {
    boolean isShopHandled = false;
    // Only the "boutique" host is rewritten; any other host leaves the intent data untouched.
    if ((intent.getData().getHost() != null)) {
      if (intent.getData().getHost().equals("boutique")) {
          intent.setData(Uri.parse(intent.getDataString().replaceFirst("alm://boutique/", "alm://seller/shop/")));
        isShopHandled = true;
      } 
    }
    return isShopHandled;
  }
  
  /**
   * Handle AppLinks for cat/subcats
   * <br><br>
   *
   * <ul>
   *   <li/>transform alm://xxxx to alm://search?cat_slug=xxxx
   *   <li/>transform alm://xxxx/yyyy to alm://search?cat_slug=yyyy
   * </ul>
   * <br>
   *
   * @param intent the Intent
   * @param catLevel1 the 1st level category index number
   * @param catLevel2 the 2nd level category index number
   * @return true if the categories have been handled
   */
  private static boolean handleCategories(Intent intent, int catLevel1, int catLevel2) {
    boolean isCategoriesHandled = false;
    
    // check cat1 - from root
    String cat1 = null;
    if ((intent.getData().getHost() != null) 
        && (AppInstance.getMetadata().getCategoriesSlugsByLevel(catLevel1).contains(intent.getData().getHost()))) {
      cat1 = intent.getData().getHost();
    }
    
    // check cat2
    boolean hasCat2 = !intent.getData().getPathSegments().isEmpty();
    String cat2 = null;
    // Only the first path segment is checked; any further segments are ignored.
    if (hasCat2 && (AppInstance.getMetadata().getCategoriesSlugsByLevel(catLevel2).contains(intent.getData().getPathSegments().get(0)))) {
      cat2 = intent.getData().getPathSegments().get(0);
    }

    // check if there are parameters
    String params = intent.getData().getQuery();

    if (((cat1 != null) && !hasCat2) || ((cat1 != null) && (cat2 != null))) {
      // if catSlug2 -> handle catSlug2 else handle catSlug1
      intent.setData(Uri.parse("alm://search?cat_slug="+((hasCat2) ? cat2 : cat1)+((!StringUtil.isNullOrBlank(params))?"&"+params:"")));
      isCategoriesHandled = true;
    }
    return isCategoriesHandled;
  }
  
}
