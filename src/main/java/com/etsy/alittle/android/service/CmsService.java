package com.etsy.alittle.android.service;

import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.dao.cms.EditorialContentDAO;
import com.etsy.alittle.android.entity.cms.EditorialContent;

/**
 * Static facade over a single editorial content DAO.
 */
public class CmsService {
  private static final CmsService INSTANCE = new CmsService();
  private final EditorialContentDAO mEditorialContentDAO;

  private CmsService() {
    mEditorialContentDAO = new EditorialContentDAO();
  }

  /**
   * Method to retrieve Editorial Content
   *
   * @param contentId, the editorial content's id
   * @param callback, a callback to retrieve the editorial content
   */
  public static void getEditorialContent(String contentId, DAOCallback<EditorialContent> callback) {
    // The result is delivered only through the callback.
    INSTANCE.mEditorialContentDAO.get(contentId, callback);
  }

}
