/*
 * Feeds a staggered grid with feed items, laying out header and footer rows across every column.
 * Each SellNewItem becomes a card with product title, seller name, price, seller avatar, a like
 * button and links to the product and seller pages. Card contents are filled only while a user is
 * logged in. getItemViewType maps SellNewItem to type 3, which onCreateViewHolder inflates into
 * HolderItemSellNow; other types go to the parent adapter. Product images are sized from a column
 * width measured on the first card's layout and kept in width for later cards, with the height
 * held to at most six fifths of that width.
 */
package com.etsy.alittle.android.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.etsy.alittle.android.entity.feed.Feed;
import com.etsy.alittle.android.entity.product.Product;
import com.etsy.alittle.android.entity.product.ProductStates;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.listener.OnFinishListener;
import com.etsy.alittle.android.listener.OnLikeProductClickListener;
import com.etsy.alittle.android.service.AccountService;
import com.etsy.alittle.android.service.ImageService;
import com.etsy.alittle.android.service.Navigator;
import com.etsy.alittle.android.ui.view.PriceTextView;
import com.etsy.alittle.android.ui.view.RoundedImageView;
import com.etsy.alittle.android.util.ColorUtil;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittle.android.util.Logger;
import com.etsy.alittle.android.util.StringUtil;
import com.etsy.alittlemarket.android.R;

import roboguice.inject.InjectView;

public class RecyclerFeedAdapter extends AbstractRecyclerStaggeredGridAdapter<Feed.Item> {

	private static final String TAG = RecyclerFeedAdapter.class.getSimpleName();

	/**
	 * Column width in pixels, 0 until a product image has been measured; shared by all cards.
	 */
	private int width = 0;

    /**
     * Read from the column_number_feed integer resource, so it may differ by screen configuration.
     */
    private final int COLUMN_NUMBER;

	public RecyclerFeedAdapter(Activity activity, Fragment fragment) {
		super(activity, fragment);
        COLUMN_NUMBER = fragment.getResources().getInteger(R.integer.column_number_feed);
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

		RecyclerView.ViewHolder holder = null;

		// creates an holder for an item to sell now
		if (viewType == 3) {
			// gets the view for our recycled object
			View recycledView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_sell_new, viewGroup, false);

			// puts it into our view holder
			holder = new HolderItemSellNow(recycledView);
		
		// otherwise we use the default behavior
		} else {
			
			// All other types are built by the parent adapter.
			holder = super.onCreateViewHolder(viewGroup, viewType);
			
		}

		return holder;
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {		
		super.onBindViewHolder(viewHolder, position);
		
        // Runs before the type checks so headers and footers also get their span set.
        handleFullSpan(viewHolder);
		
		// if our viewType is not the default one
		if (!(viewHolder instanceof RecyclerEntityAdapter.Footer) && !(viewHolder instanceof RecyclerEntityAdapter.Header) && AccountService.userIsLogged()) {

			
			// item to Sell now
			if (viewHolder instanceof HolderItemSellNow) {
				
				// grabs the item from our row
				final Feed.SellNewItem model = (Feed.SellNewItem)items.get(position);

				// grabs our easy access view holder object
				final HolderItemSellNow holder = (HolderItemSellNow)viewHolder;
				
				// set the liking feature
				CompatUtil.setOnClickListener(holder.ivBtnLike, new OnLikeProductClickListener(mFragment, model.getObject(), holder.ivBtnLike, "feed"), false);
				
				holder.tvProductName.setText(model.getObject().getTitle());
				holder.tvSellerName.setText(model.getSource().getUsername());
                holder.tvProductPrice.setText(model.getObject().getPrice(), model.getObject().getDiscountPrice());
				
				CompatUtil.setOnClickListener(holder.vgBtnProduct, new TrackingOnClickListener() {
					
					@Override
					public void onViewClick(View v) {
						
						// The product id fills the {product_id} placeholder of the app route, as
						// the seller id does below.
						Navigator.navigate(mActivity, "alm:///products/{product_id}", new Navigator.Param("product_id", model.getObject().getId()));
						
					}
					
				});
				
				CompatUtil.setOnClickListener(holder.vgBtnProfile, new TrackingOnClickListener() {
					
					@Override
					public void onViewClick(View v) {
						
						Navigator.navigate(mActivity, "alm:///sellers/{seller_id}", new Navigator.Param("seller_id", model.getSource().getId()));
						
					}
					
				});
				
				holder.ivSellerImage.load(model.getSource().getAvatarUrl());

				// the image size depends on the measured width, so wait for the first layout
				if (width == 0) {
					// Every card bound before the first layout finishes registers its own
					// listener; each one overwrites width with its own measured width and then
					// loads its image.
					CompatUtil.addOnGlobalLayoutListener(holder.ivProductImage, new OnFinishListener() {
						@Override
						public void onFinish() {
							width = holder.ivProductImage.getMeasuredWidth();
							loadImage(model, holder);
						}
					});
				} else {
					loadImage(model, holder);
				}

			}
		}
		
	}

    private void handleFullSpan(final RecyclerView.ViewHolder viewHolder) {
        // Only staggered grid layout params carry a span flag; under another layout manager this
        // does nothing.
        if(viewHolder.itemView.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams) {
            StaggeredGridLayoutManager.LayoutParams params = ((StaggeredGridLayoutManager.LayoutParams)viewHolder.itemView.getLayoutParams());
            // Set on every bind, true for headers and footers and false otherwise, so each row's
            // span matches its holder type.
            params.setFullSpan(viewHolder instanceof RecyclerEntityAdapter.Footer || viewHolder instanceof RecyclerEntityAdapter.Header);
        }
    }

    private void loadImage(final Feed.Item model, final HolderItemSellNow holder) {
        // Items other than SellNewItem get no image.
        if(model instanceof Feed.SellNewItem) {
            Product product = ((Feed.SellNewItem) model).getObject();

            if (product.getFirstPicture() != null) {
                ProductStates.Picture p = product.getFirstPicture();
                // The 570-wide variant sizes and loads the image; a picture lacking it makes info
                // null and is not sized or loaded.
                ProductStates.Picture.Info info = p.getVariances().get("_570x0_webp");

                // A non-blank main color is painted, lightened, as the image background;
                // Color.parseColor throws on a string it cannot parse.
                if (!StringUtil.isNullOrBlank(p.getMainColor())) {
                    holder.ivProductImage.setBackgroundColor(ColorUtil.lighten(Color.parseColor(p.getMainColor())));
                }

                // The background color is applied even when the sized variant is missing.
                if (info == null) return;

                // Integer math with the variant's size: width 500 and a 570x800 variant give
                // 500*800/570 = 701. The variant width must be nonzero, or the division throws.
                int height = width * info.getH() / info.getW();
                // Cap at six fifths of the column width, 600 for width 500, so the 701 above is
                // cut to 600.
                int max = (int) (width * 6f / 5f);

                if(height < max) {
                    // The minimum height uses the view's current measured width rather than the
                    // width field.
                    holder.ivProductImage.setMinimumHeight(holder.ivProductImage.getMeasuredWidth() * info.getH() / info.getW());

                    holder.ivProductImage.getLayoutParams().height = height;
                } else {
                    // Clears a minimum height left from an earlier bind so the capped layout
                    // height applies.
                    holder.ivProductImage.setMinimumHeight(0);

                    holder.ivProductImage.getLayoutParams().height = max;
                }

                ImageService.load(info.getUrl(), holder.ivProductImage);
            }
        }
    }

    /**
     * Number of grid columns, from the resource read in the constructor.
     */
    public int getSpanCount() {
        return COLUMN_NUMBER;
    }

    @Override
	public int getItemViewType(int position) {

		final Feed.Item model = items.get(position);

        int type = super.getItemViewType(position);

        // Only type 0 from the parent is refined; any other type it returns passes through.
        if(type == 0) {
            // A SellNewItem becomes type 3; any other item is logged as unhandled and keeps type
            // 0.
            if(model instanceof Feed.SellNewItem) type = 3;
            else Logger.e(TAG, "this type is not handled yet.");
        }

		return type;
	}

    public Integer getLastId() {
        // The last content item is the one just before the footer position; null when the adapter
        // is empty.
        return isEmpty()? null : items.get(footerPosition - 1).getId();
    }

    public Integer getFirstId() {
        // Skips index 0 when a header occupies it.
        return isEmpty()? null : items.get(hasHeader()? 1:0).getId();
    }

	/*
	 * 
	 * Overriding methods from parent class
	 * 
	 */
	
	/**
	 * create a marker with an empty model
	 */
	@Override
	public void addMarker() {
		addMarker(new Feed.Item());
	}
	
	/**
	 * add an header view with an empty model
	 */
	public void addHeaderView(View headerView) {
		addHeaderView(new Feed.Item(), headerView);
	}

	/**
	 * Views of the sell-now card, injected by id from item_sell_new.
	 */
	public static final class HolderItemSellNow extends RecyclerBaseViewHolder {
		
		@InjectView(R.id.btn_go_to_product)
		public ViewGroup vgBtnProduct;
		
		@InjectView(R.id.product_like_button)
		public ImageView ivBtnLike;
		
		@InjectView(R.id.btn_go_to_profile)
		public ViewGroup vgBtnProfile;
		
		@InjectView(R.id.product_name)
		public TextView tvProductName;
		
		@InjectView(R.id.seller_name)
		public TextView tvSellerName;

        @InjectView(R.id.product_price)
        public PriceTextView tvProductPrice;
		
		@InjectView(R.id.seller_image)
		public RoundedImageView ivSellerImage;
		
		@InjectView(R.id.product_image)
		public ImageView ivProductImage;

		public HolderItemSellNow(View itemView) {
			super(itemView);
		}

	}
}
