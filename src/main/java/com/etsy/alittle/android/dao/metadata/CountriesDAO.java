/*
 * Reads the country list from the bundled countries.json asset.
 */
package com.etsy.alittle.android.dao.metadata;

import com.etsy.alittle.android.entity.common.Countries;

public class CountriesDAO extends AbstractStaticInfoDAO<Countries>
{
	@Override
	protected String getJsonFile ()
	{
		return "countries.json";
	}
}
