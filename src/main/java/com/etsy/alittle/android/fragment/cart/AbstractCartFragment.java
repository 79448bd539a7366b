/*
 * Base for cart screens that list Cart items; reloadContent lets child dialogs pass back an
 * updated Carts result along with the loading dialog they opened.
 */
package com.etsy.alittle.android.fragment.cart;

import com.etsy.alittle.android.entity.cart.Cart;
import com.etsy.alittle.android.entity.cart.Carts;
import com.etsy.alittle.android.fragment.common.AbstractInfiniteLoadingVerticalFragment;
import com.etsy.alittle.android.fragment.common.LoadingDialogFragment;

public abstract class AbstractCartFragment extends AbstractInfiniteLoadingVerticalFragment<Cart> {
    public abstract void reloadContent(LoadingDialogFragment dialog, Carts order);
}
