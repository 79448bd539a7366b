package com.etsy.alittle.android.fragment.profile;

import com.etsy.alittle.android.fragment.common.AbstractFilterableProductsFragment;

/**
 * A seller's products, filterable with the profile facets (see ProfileFilterDialogFragment).
 * Analytics reports products listed from it as the seller list.
 */
public abstract class ProfileProductsFragment extends AbstractFilterableProductsFragment {
}
