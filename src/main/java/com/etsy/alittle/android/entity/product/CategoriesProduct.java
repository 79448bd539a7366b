/*
 * A product that also carries a list of category keys, with a method that turns those keys into a
 * readable path such as "Home > Decor" using lookup tables from the app's metadata. It also treats
 * a product that has no id as new.
 */
package com.etsy.alittle.android.entity.product;

import com.etsy.alittle.android.app.AppInstance;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode(callSuper = true)
@Data
@ToString
public class CategoriesProduct extends Product {
	private final static String TAG = CategoriesProduct.class.getSimpleName();
	
	private List<String> categories;
	
	/**
	 * Each position in the list is looked up in its own level's table. Index 0 uses
	 * getCategories1, index 1 uses getCategories2 and index 2 uses getCategories3, and any keys
	 * past the third are ignored. Keys that have no entry are skipped instead of stopping the
	 * walk, so keys whose first and third entries resolve to "Home" and "Decor" give "Home >
	 * Decor".
	 */
	public String getDisplayCategories(){
		// The method returns null, not an empty string, when there are no categories, no metadata,
		// or no key resolves.
		String result = null;
		if(categories != null && !categories.isEmpty() && AppInstance.getMetadata() != null){
			List<String> displayedCategories = new ArrayList<>();
			if(AppInstance.getMetadata().getCategories1().get(categories.get(0)) != null)
				displayedCategories.add(AppInstance.getMetadata().getCategories1().get(categories.get(0)));
			if(categories.size() > 1 && AppInstance.getMetadata().getCategories2().get(categories.get(1)) != null)
				displayedCategories.add(AppInstance.getMetadata().getCategories2().get(categories.get(1)));
			if(categories.size() > 2 && AppInstance.getMetadata().getCategories3().get(categories.get(2)) != null)
				displayedCategories.add(AppInstance.getMetadata().getCategories3().get(categories.get(2)));

			if(displayedCategories.size() != 0)
				result = StringUtils.join(displayedCategories, " > ");
		}
		return result;
	}

	public boolean isNew() {
		return getId() == null;
	}
}
