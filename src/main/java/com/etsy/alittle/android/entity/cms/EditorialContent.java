/*
 * Holds a list of widgets and the marketing context that goes with them, keyed by a String id.
 */
package com.etsy.alittle.android.entity.cms;

import com.etsy.alittle.android.entity.AbstractEntity;
import com.etsy.alittle.android.entity.home.Widget;

import java.util.List;

import lombok.Data;

@Data
public class EditorialContent extends AbstractEntity<String> {
    private List<Widget> widgets;
    private MarketingContext context;
}
