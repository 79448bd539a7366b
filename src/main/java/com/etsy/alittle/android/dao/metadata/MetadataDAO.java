/*
 * Reads product metadata from the bundled productdata.json asset into a Metadata entity.
 */
package com.etsy.alittle.android.dao.metadata;

import com.etsy.alittle.android.entity.metadata.Metadata;

public class MetadataDAO extends AbstractStaticInfoDAO<Metadata>
{
	@Override
	protected String getJsonFile ()
	{
		return "productdata.json";
	}
}
