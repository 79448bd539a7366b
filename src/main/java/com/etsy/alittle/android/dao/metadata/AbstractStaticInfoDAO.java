/*
 * Loads a JSON file bundled in the app's assets, named by each subclass, and maps it with the
 * shared Jackson mapper into the entity type the subclass binds T to; reading is synchronous.
 */
package com.etsy.alittle.android.dao.metadata;

import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.dao.AbstractDAO;
import com.etsy.alittle.android.entity.AbstractEntity;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittle.android.util.Logger;

import java.io.InputStream;
import java.lang.reflect.ParameterizedType;

public abstract class AbstractStaticInfoDAO<T extends AbstractEntity> extends AbstractDAO<T>
{
	private static final String TAG = AbstractStaticInfoDAO.class.getSimpleName();

	protected abstract String getJsonFile();

	public T get()
	{
		T entity = null;

		try {
			InputStream ips = AppInstance.getContext().getAssets().open(getJsonFile());

			// The target class comes from getClass()'s direct generic superclass, so this works
			// only for a class extending AbstractStaticInfoDAO<X> directly with a concrete X, e.g.
			// CountriesDAO yields Countries.
			entity = (T) JacksonRequest.getObjectMapper().readValue(
					ips,
					(Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0]
			);
		} catch (Exception e) {
			// Any failure (missing asset, bad JSON, failed cast) is logged and get() returns null.
			Logger.e(TAG, e);
		}

		return entity;
	}
}
