package com.etsy.alittle.android.service;

import android.app.Activity;

import com.etsy.alittle.android.config.ConfigService;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.dao.catalog.AbstractCatalogProductDAO;
import com.etsy.alittle.android.dao.catalog.CatalogDAO;
import com.etsy.alittle.android.dao.catalog.CatalogProductDAO;
import com.etsy.alittle.android.dao.catalog.CategoriesDAO;
import com.etsy.alittle.android.dao.catalog.CategoriesProductDAO;
import com.etsy.alittle.android.entity.product.CategoriesProduct;
import com.etsy.alittle.android.entity.product.ProductStates;
import com.etsy.alittle.android.entity.product.Sizes;
import com.etsy.alittle.android.entity.seller.Catalog;
import com.etsy.alittle.android.entity.seller.CatalogProduct;
import com.etsy.alittle.android.entity.seller.Category;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittle.android.util.Logger;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Static facade over catalog and category DAOs, plus the local product duplication logic.
 */
public class CatalogService {
  private static final String TAG = CatalogService.class.getSimpleName();
  
  private static final CatalogService INSTANCE = new CatalogService();
  private final CatalogDAO mCatalogDAO;
  private final CatalogProductDAO mCatalogProductDAO;
  private final CategoriesProductDAO mCategoriesProductDAO;
  private final CategoriesDAO mCategoriesDAO;
  
  private CatalogService() {
    mCatalogDAO = new CatalogDAO();
    mCatalogProductDAO = new CatalogProductDAO();
    mCategoriesProductDAO = new CategoriesProductDAO();
    mCategoriesDAO = new CategoriesDAO();
  }

  public static int getHitsPerPage() {
    return INSTANCE.mCatalogDAO.getHitsPerPage();
  }

  /**
   * Method to retrieve catalog
   *
   * @param catalogPage, the page
   * @param state, the state of the product 
   * @param callback, a callback to retrieve the catalog
   */
  public static void getCatalog(int catalogPage, String state, DAOCallback<Catalog> callback) {
    INSTANCE.mCatalogDAO.get(catalogPage, state, callback);
  }

  public static void getCatalog(int catalogPage, List<String> state, Catalog.SortSetting sortSetting,
                                Category category, String search, DAOCallback<Catalog> callback) {
    INSTANCE.mCatalogDAO.get(catalogPage, state, sortSetting, category, search, callback);
  }

  /**
   * Method to update or add a product into a catalog.
   *
   * @param product, the CategoriesProduct to add to the catalog
   * @param status, the status of the product
   * @param callback, a callback to add to the catalog
   */
  public static void updateOrCreateProduct(CategoriesProduct product,
                                           AbstractCatalogProductDAO.Status status,
                                           DAOCallback<CatalogProduct> callback) {
    INSTANCE.mCatalogProductDAO.updateOrCreate(product, status, callback);
  }

  /**
   * Method to update the quantity of CatalogProduct
   *
   * @param productId the CatalogProduct id which must be updated
   * @param quantity the new CatalogProduct quantity
   * @param callback, a callback to update the CatalogProduct
   */
  public static void updateProductQuantity(int productId, int quantity,
                                           DAOCallback<CatalogProduct> callback) {
    INSTANCE.mCatalogProductDAO.updateQuantity(productId, quantity, callback);
  }

  /**
   * Method to delete a CategoriesProduct
   * @param productId the Product id to be deleted
   * @param callback the callback that should receive the reponse
   */
  public static void deleteProduct(int productId, DAOCallback<CategoriesProduct> callback) {
    INSTANCE.mCategoriesProductDAO.deleteCatalogProduct(productId, callback);
  }

  /**
   * Method to access a Catalog Product information
   *
   * @param productId the Catalog product id
   * @param callback the callback that should receive the reponse
   */
  public static void getProduct(int productId, DAOCallback<CategoriesProduct> callback) {
    INSTANCE.mCategoriesProductDAO.getCatalogProduct(productId, callback);
  }

  /**
   * Method to add or replace a product picture
   * @param activity the Activity
   * @param productId the product id
   * @param pic the Picture to add / replace
   * @param callback the DAOCallback handler
   */
  public static void addProductPicture(Activity activity,
                                       int productId,
                                       ProductStates.Picture pic,
                                       DAOCallback<CategoriesProduct> callback) {
    INSTANCE.mCategoriesProductDAO.addPicture(activity, productId, pic, callback);
  }

  /**
   * Method to create a copy of a CategoriesProduct
   *
   * @param productToCopy, the CategoriesProduct to copy
   * @param includePics, the parameter that indicate if the copied CategoriesProduct contain pictures
   * @return the CategoriesProduct copied from the CategoriesProduct given in parameters, or null on error
   */
  public static CategoriesProduct duplicateProduct(CategoriesProduct productToCopy, boolean includePics) {
    CategoriesProduct copy = null;

    try {
      // Deep copy through a JSON round trip, so only properties the mapper serializes carry over
      // to the copy.
      String json = JacksonRequest.getObjectMapper().writeValueAsString(productToCopy);
      copy = JacksonRequest.getObjectMapper().readValue(json, CategoriesProduct.class);
      // Configured properties are blanked before pictures are handled, so picture settings below
      // are not affected by the list.
      copy = ignoreProperties(copy);

      // Set the temp Id of the copied pictures
      if (includePics) {
        if (copy.getPictures() != null) {
          // Copied pictures get temp ids 0, 1, 2 in list order.
          int i = 0;
          for (ProductStates.Picture pic : copy.getPictures()) {
            pic.setTempId(i++);
          }
        }
      } else {
        copy.setPictures(null);
      }
    } catch(Exception e) {
      Logger.e(TAG, e.getMessage());
      copy = null;
    }

    return copy;
  }

  /**
   * Method that set to null all properties specified for the CategoriesProduct loaded with config service.
   *
   * @param copy, the CategoriesProduct on which properties must be null.
   * @return the same copy after modification
   */
  private static CategoriesProduct ignoreProperties(CategoriesProduct copy) {

    // Property names come from config key "DuplicateInventoryProduct/propertiesToIgnore"; a null
    // list leaves the copy as is.
    List<String> properties = ConfigService.getConfigByKeys("DuplicateInventoryProduct", "propertiesToIgnore").getStringList();
    if(properties != null) {
      for (String property : properties) {
        Class<?> clazz = copy.getClass();
        // Walks up the class chain until a class declaring the field is found and reset, or Object
        // is reached.
        while (clazz != Object.class) {
          try {
            Field field = clazz.getDeclaredField(property);
            field.setAccessible(true);
            try {
              // Setting null fails for primitive fields, so those fall back to false or zero
              // below.
              field.set(copy, null);
            } catch (Exception e) {
              try {
                if (field.getType() == boolean.class) {
                  field.setBoolean(copy, false);
                } else if (field.getType() == int.class) {
                  field.setInt(copy, 0);
                } else if (field.getType() == float.class) {
                  field.setFloat(copy, 0);
                }
              } catch (Exception e2) {
                Logger.e(TAG, e2.getMessage());
                Logger.e(TAG, e.getMessage());
                // A field that still cannot be reset is looked for again in the superclass.
                clazz = clazz.getSuperclass();
                continue;
              }
            }
            // Stops at the first class where the field was reset.
            break;
          } catch (Exception e) {
            Logger.e(TAG, e.getMessage());
            clazz = clazz.getSuperclass();
          }
        }
      }
    }

    return copy;
  }

  /**
   * Method used to load all size of all categories
   *
   * @param productCategories the Categories list of the product
   * @param callback the callback
   */
  public static void getSizes(List<String> productCategories, DAOCallback<Sizes> callback) {
    INSTANCE.mCategoriesDAO.getSizes(productCategories, callback);
  }

}
