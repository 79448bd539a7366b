/*
 * Static facade over metadata, country and shipping-mode DAOs built together on class load. The
 * first two are read synchronously and return their values directly, while shipping modes come
 * back through a callback.
 */
package com.etsy.alittle.android.service;

import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.dao.metadata.CountriesDAO;
import com.etsy.alittle.android.dao.metadata.MetadataDAO;
import com.etsy.alittle.android.dao.metadata.ShippingModesDAO;
import com.etsy.alittle.android.entity.common.Countries;
import com.etsy.alittle.android.entity.metadata.Metadata;
import com.etsy.alittle.android.entity.shipping.ShippingFee;

public class StaticInfoService {
	private static final StaticInfoService INSTANCE = new StaticInfoService();

	private final MetadataDAO mMetadataDAO;
	private final CountriesDAO mCountriesDAO;
	private final ShippingModesDAO mShippingModesDAO;

	private StaticInfoService() {
		mMetadataDAO = new MetadataDAO();
		mCountriesDAO = new CountriesDAO();
		mShippingModesDAO = new ShippingModesDAO();
	}

	/**
	 * Returns the DAO's value on the caller's thread with no callback, and getCountries does the
	 * same.
	 */
	public static Metadata getMetadata() {
		return INSTANCE.mMetadataDAO.get();
	}

	public static Countries getCountries() {
		return INSTANCE.mCountriesDAO.get();
	}

	public static void getShippingModes(final DAOCallback<ShippingFee.ShippingModes> callback) {
		INSTANCE.mShippingModesDAO.get(callback);
	}
}
