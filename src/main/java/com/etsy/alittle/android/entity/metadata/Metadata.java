/*
 * Holds marketplace metadata: code-to-label maps for materials, colors, styles and other
 * attributes, plus a category tree searched to three levels. Slug lookups walk categoriesTree
 * recursively, either building the facet filter path to a matching category or collecting every
 * slug at one depth. Attribute maps become sorted SimpleItem lists, and the sales flags are read
 * from ConfigService on each call.
 */
package com.etsy.alittle.android.entity.metadata;

import com.etsy.alittle.android.config.ConfigService;
import com.etsy.alittle.android.entity.AbstractEntity;
import com.etsy.alittle.android.entity.algolia.FacetFilters;
import com.etsy.alittle.android.entity.common.SimpleItem;
import com.etsy.alittle.android.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class Metadata extends AbstractEntity<Integer> {

	private final static String TAG = Metadata.class.getSimpleName();

	private HashMap<String, String> categories1;

	private HashMap<String, String> categories2;
	
	private HashMap<String, String> categories3;

	private HashMap<String, String> materials;

	private HashMap<String, String> colors;

	private HashMap<String, String> styles;

	private HashMap<String, String> recipients;

	private HashMap<String, String> events;

	private HashMap<String, String> units;

	private HashMap<String, String> kinds;

	private HashMap<String, String> customizations;

	private List<Category> categoriesTree;

	/**
	 * Not backed by a field: each call queries ConfigService, so the value follows the current
	 * configuration.
	 */
	public boolean isSales() {
		return ConfigService.getConfigByKeys("Sales").getBooleanValue();
	}

	public boolean isSalesOrPreSales() {
		return ConfigService.getConfigByKeys("PreSales").getBooleanValue();
	}

	public boolean isLittleWeek() {
		return ConfigService.getConfigByKeys("LittleWeek").getBooleanValue();
	}


	///////////////////////////////
	//       Get facets          //
	///////////////////////////////

	/**
	 * Retrieving categories facets list by slug value
	 *
	 * @param slug
	 * @return facetsFilters
	 */
	public List<String> getFacetsFiltersBySlug(String slug) {
		return getFacetFiltersByLevel(slug, 1, new ArrayList<String>(), this.categoriesTree);
	}

	/**
	 * Retrieve table of category filters by slug
	 * @param slug
	 * @param currLevel
	 * @param previousFacets
	 * @param categories
	 * @return facetsList, or null when no category matches the slug
	 */
	private List<String> getFacetFiltersByLevel(String slug, int currLevel, List<String> previousFacets, List<Category> categories) {
		// Depth-first in list order, the first category whose slug matches within the first three
		// levels wins, even if a later node also matches.
		for (Category category : categories) {
			// Levels run from 1 to 3; when recursion reaches level 4 the loop breaks at once, so
			// deeper categories are never searched.
			if (currLevel <= 3) {
				List<String> currFacets = new ArrayList<String>();
				// A fresh copy per category keeps siblings from sharing one prefix list.
				currFacets.addAll(previousFacets);
				// For a match at level 2 with id 12 under level-1 id 3, the result is
				// FACETS[1]+":3" followed by FACETS[2]+":12".
				currFacets.add(FacetFilters.FACETS[currLevel]+":"+category.getId());
				if (StringUtil.equals(slug, category.getSlug(), true)) {
					return currFacets;
				} else {
					if (category.getCategories() != null) {
						List<String> tmpCatFacetFilter =
								getFacetFiltersByLevel(slug, currLevel + 1, currFacets, category.getCategories());
						// Non-null means the subtree matched; its list already starts with
						// currFacets, so it is returned and the remaining siblings are skipped.
						if (tmpCatFacetFilter != null) {
							currFacets = tmpCatFacetFilter;
							return currFacets;
						}
					}
				}
			} else {
				break;
			}
		}
		// Tells the caller this subtree had no match, so it moves on to its next sibling.
		return null;
	}

	///////////////////////////////
	//    Get slug by level      //
	///////////////////////////////

	/**
	 * Retrieving slugs for specific level
	 * First level begins with 1
	 *
	 * @param level
	 * @return categoriesSlugsByLevel
	 */
	public List<String> getCategoriesSlugsByLevel(int level) {
		return getSlugByLevel(level, 1, this.categoriesTree);
	}

	/**
	 * Retrieve slugs table by level
	 *
	 * @param level
	 * @param currLevel
	 * @param currCategories
	 * @return categories slugs
	 */
	private List<String> getSlugByLevel(int level, int currLevel, List<Category> currCategories) {
		List<String> slugs = new ArrayList<String>();
		// Every branch is walked, so the result holds all slugs at the requested depth in tree
		// order; a level below 1 or above 3 yields an empty list.
		for (Category category : currCategories) {
			if (currLevel <= 3) {
				if (level == currLevel) {
					slugs.add(category.getSlug());
				} else if (level > currLevel) {
					if (category.getCategories() != null) {
						slugs.addAll(getSlugByLevel(level, currLevel + 1, category.getCategories()));
					}
				}
 			} else {
				break;
			}
		}

		return slugs;
	}

	///////////////////////////////
	//       Get lists           //
	///////////////////////////////

	public ArrayList<SimpleItem> getMaterialList() {
		return getSimpleItemList(this.materials);
	}

	public ArrayList<SimpleItem> getColorList() {
		return getSimpleItemList(this.colors);
	}

	public ArrayList<SimpleItem> getStyleList() {
		return getSimpleItemList(this.styles);
	}

	public ArrayList<SimpleItem> getEventList() {
		return getSimpleItemList(this.events);
	}

	public ArrayList<SimpleItem> getRecipientList() {
		return getSimpleItemList(this.recipients);
	}

	public ArrayList<SimpleItem> getUnitList() {
		return getSimpleItemList(this.units);
	}

	public ArrayList<SimpleItem> getKindList() {
		return getSimpleItemList(this.kinds);
	}

	/**
	 * Get simple items list
	 * @param simpleItemHashMap
	 * @return simple items list
	 */
	public ArrayList<SimpleItem> getSimpleItemList(HashMap<String, String> simpleItemHashMap) {
		ArrayList<SimpleItem> items = new ArrayList<SimpleItem>();
		// A null map gives an empty list rather than null.
		if (simpleItemHashMap != null) {
			Iterator iter = simpleItemHashMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				SimpleItem item = new SimpleItem();
				item.setName((String) entry.getKey());
				item.setDisplayName((String) entry.getValue());
				items.add(item);
			}
		}
		// HashMap iteration order is unspecified, so sorting by SimpleItem's natural ordering
		// gives callers a predictable order.
		Collections.sort(items);
		return items;
	}
}
