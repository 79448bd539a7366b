/*
 * Static facade over three shipping DAOs held by one eagerly built instance. One DAO handles
 * single fees within a profile, one handles single profiles, and one handles the profile list.
 * Each method passes its arguments unchanged to the matching DAO. All of them except
 * getProfilesHitsPerPage return void and report results through the given DAOCallback.
 */
package com.etsy.alittle.android.service;

import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.dao.shippingfee.ShippingFeeDAO;
import com.etsy.alittle.android.dao.shippingfee.ShippingFeeProfileDAO;
import com.etsy.alittle.android.dao.shippingfee.ShippingFeeProfilesDAO;
import com.etsy.alittle.android.entity.shipping.ShippingFee;
import com.etsy.alittle.android.entity.shipping.ShippingFeeProfile;
import com.etsy.alittle.android.entity.shipping.ShippingFeeProfiles;

public class ShippingFeeService {
	private static final ShippingFeeService INSTANCE = new ShippingFeeService();
	private final ShippingFeeDAO mShippingFeeDAO;
	private final ShippingFeeProfileDAO mShippingFeeProfileDAO;
	private final ShippingFeeProfilesDAO mShippingFeeProfilesDAO;


	private ShippingFeeService() {
		mShippingFeeDAO = new ShippingFeeDAO();
		mShippingFeeProfileDAO = new ShippingFeeProfileDAO();
		mShippingFeeProfilesDAO = new ShippingFeeProfilesDAO();
	}

	public static void addFee(int profileId, ShippingFee newShippingFee, final DAOCallback<ShippingFee> callback) {
		INSTANCE.mShippingFeeDAO.add(profileId, newShippingFee, callback);
	}

	public static void updateFee(int profileId, ShippingFee updateShippingFee, final DAOCallback<ShippingFee> callback) {
		INSTANCE.mShippingFeeDAO.update(profileId, updateShippingFee, callback);
	}

	/**
	 * Deletion is keyed by the profile id and the fee's id, while add and update take the whole
	 * ShippingFee object.
	 */
	public static void deleteFee(int profileId, int shippingId, final DAOCallback<ShippingFee> callback) {
		INSTANCE.mShippingFeeDAO.delete(profileId, shippingId, callback);
	}

	/**
	 * Takes no profile id; only the fee object goes to the DAO, and the answer comes back as a
	 * ShippingFee.
	 */
	public static void getMondialRelayPrice(ShippingFee mondialRelayFee, final DAOCallback<ShippingFee> callback) {
		INSTANCE.mShippingFeeDAO.getMondialRelayPrice(mondialRelayFee, callback);
	}

	/**
	 * A profile is created from its name alone, and updateProfile renames one by id.
	 */
	public static void addProfile(final String profileName, final DAOCallback<ShippingFeeProfile> callback) {
		INSTANCE.mShippingFeeProfileDAO.add(profileName, callback);
	}

	public static void updateProfile(int profileId, final String profileName, final DAOCallback<ShippingFeeProfile> callback) {
		INSTANCE.mShippingFeeProfileDAO.update(profileId, profileName, callback);
	}

	public static void deleteProfile(int profileId, final DAOCallback<ShippingFeeProfile> callback) {
		INSTANCE.mShippingFeeProfileDAO.delete(profileId, callback);
	}

	public static void getProfiles(final DAOCallback<ShippingFeeProfiles> callback) {
		INSTANCE.mShippingFeeProfilesDAO.get(callback);
	}

	/**
	 * The only synchronous call here: returns the profiles DAO's page size directly.
	 */
	public static int getProfilesHitsPerPage() {
		return INSTANCE.mShippingFeeProfilesDAO.getHitsPerPage();
	}

}
