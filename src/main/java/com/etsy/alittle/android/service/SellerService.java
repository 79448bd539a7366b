/*
 * Static facade over one eagerly built SellerDAO. get forwards a user id and returns the seller as
 * a User through the callback.
 */
package com.etsy.alittle.android.service;

import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.dao.user.SellerDAO;
import com.etsy.alittle.android.entity.user.User;

public class SellerService {
	private static final SellerService INSTANCE = new SellerService();
	private final SellerDAO mSellerDAO;

	private SellerService() {
		mSellerDAO = new SellerDAO();
	}

	public static void get(int userId, DAOCallback<User> callback) {
		INSTANCE.mSellerDAO.get(userId, callback);
	}
}
