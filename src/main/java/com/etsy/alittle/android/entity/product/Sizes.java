/*
 * Holds size codes mapped to display labels and turns them into a sorted list of SimpleItem
 * values.
 */
package com.etsy.alittle.android.entity.product;

import com.etsy.alittle.android.entity.AbstractEntity;
import com.etsy.alittle.android.entity.common.SimpleItem;
import com.etsy.alittle.android.util.CustomHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode(callSuper = false)
@Data
@ToString
public class Sizes extends AbstractEntity<Integer> {
	private CustomHashMap sizes;
	
	/**
	 * Each map entry becomes one item, with the key as its name and the value as its display name.
	 * The items are then sorted by SimpleItem's natural ordering, so the map's iteration order
	 * does not matter. A null map gives an empty list, never null.
	 */
	public List<SimpleItem> getSizesList(){
		ArrayList<SimpleItem> items = new ArrayList<>();
		if(sizes != null){
			for(Map.Entry<String, String> entry : sizes.entrySet()){
				SimpleItem item = new SimpleItem();
				item.setName(entry.getKey());
				item.setDisplayName(entry.getValue());
				items.add(item);
			}
			Collections.sort(items);
		}
		return items;
	}
}
