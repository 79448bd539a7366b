/*
 * Lays out a list of widget items in a 12-span RecyclerView grid, where category tiles share rows
 * and a footer button spans the full width. getItemViewType adds type 3 for category items and
 * type 4 for footer items to the types the base adapter resolves. getSpanByPosition turns each
 * type into a span, and onCreateViewHolder and onBindViewHolder build and fill the matching
 * holders. addCategories appends the categories and a footer. Clicking the footer gathers the ids
 * of every selected category and either opens their products or shows a missing-category dialog.
 */
package com.etsy.alittle.android.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.etsy.alittle.android.activity.CategoryProductsActivity;
import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.entity.common.AlittleButtonThemes;
import com.etsy.alittle.android.entity.home.Widget;
import com.etsy.alittle.android.entity.product.ProductStates;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.listener.OnLikeCategoryClickListener;
import com.etsy.alittle.android.service.ImageService;
import com.etsy.alittle.android.ui.view.AlittleTextView;
import com.etsy.alittle.android.ui.view.CircledImageView;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittle.android.util.Dialog;
import com.etsy.alittle.android.util.Logger;
import com.etsy.alittlemarket.android.R;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

/**
 * To display category list items
 */
public class RecyclerGridCategoriesAdapter extends RecyclerGridAdapter<Widget.Template.AdditionalContent.Item> {

    private static final String TAG = RecyclerGridCategoriesAdapter.class.getSimpleName();
    /**
     * Read once from resources when the class loads, through the application context. A category
     * tile takes 12 divided by this count, so 3 columns gives 4 spans per tile. A count that does
     * not divide 12 is truncated.
     */
    private static final int COLUMN_NUMBER_CATEGORIES = AppInstance.getContext().getResources().getInteger(R.integer.column_number_categories);

    /**
     * Source of the list ids given to footers; each createFooter call takes the current value and
     * then increments it.
     */
    private int mCurrItemId;

    public RecyclerGridCategoriesAdapter(Fragment fragment) {
        super(fragment.getActivity(), fragment);
    }

    @Override
    public int getSpanCount() {
        // Total spans per row; 12 divides evenly into 1, 2, 3, 4 or 6 columns.
        return 12;
    }

    @Override
    public int getSpanByPosition(int position) {
        int span;
        int type = getItemViewType(position);

        // 3: category, 4: footer, 1 and 2: types handled by the base adapter
        if (type == 3) {
            // For example, with 12 spans and 4 columns, each category takes 3 spans and four tiles
            // fill a row.
            span = getSpanCount() / COLUMN_NUMBER_CATEGORIES;
        } else if (type == 4) {
            span = getSpanCount();
        } else if (type == 2 || type == 1) {
            span = getSpanCount();
        } else {
            // Unknown types, including the unresolved type 0, fall back to full width so they
            // still lay out.
            Logger.e(TAG, "this type is not handled yet.");
            span = getSpanCount();
        }

        return span;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        RecyclerView.ViewHolder viewHolder;
        View view;
        if (viewType == 3) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_category_home, viewGroup, false);
            viewHolder = new HolderCategory(view);

        } else if (viewType == 4) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_widget_footer, viewGroup, false);
            viewHolder = new HolderFooter(view);
        } else {
            // Types other than 3 and 4 are built by the base adapter.
            viewHolder = super.onCreateViewHolder(viewGroup, viewType);
        }
        return viewHolder;
    }

    @Override
    public void addMarker() {
        // The marker is stored as an empty generic Item because the list holds only that element
        // type.
        addMarker(new Widget.Template.AdditionalContent.Item());
    }

    @Override
    public void addHeaderView(View view) {
        addHeaderView(new Widget.Template.AdditionalContent.Item(), view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        // The base binding runs first for every holder. Header and footer holders from the base
        // adapter need nothing more.
        super.onBindViewHolder(viewHolder, position);
        if (viewHolder instanceof Footer || viewHolder instanceof Header) {
            // no more to do here
        } else {
            final Widget.Template.AdditionalContent.Item model = items.get(position);
            if (model instanceof Widget.Template.AdditionalContent.CategoryItem) {

                final Widget.Template.AdditionalContent.CategoryItem categoryModel = (Widget.Template.AdditionalContent.CategoryItem) items.get(position);
                final HolderCategory holder = (HolderCategory) viewHolder;

                holder.firstListPosition = items.get(position).getFirstListPosition();

                holder.rimCategoryLike.setColor(ContextCompat.getColor(mFragment.getContext(), R.color.colorMain));
                holder.rimCategoryLike.setBorderColor(ContextCompat.getColor(mFragment.getContext(), R.color.colorMain));
                // INVISIBLE rather than GONE keeps the tile's layout the same whether or not the
                // category is selected.
                holder.vgLike.setVisibility(categoryModel.getCategory().isSelected() ? View.VISIBLE : View.INVISIBLE);
                // Sets item view click listener.
                TrackingOnClickListener onClickListener = new OnLikeCategoryClickListener(
                        mActivity,
                        mFragment,
                        categoryModel.getCategory(),
                        holder.vgLike,
                        holder.rimCategoryLike,
                        true);
                // Holders are recycled, so a new listener bound to this position's category
                // replaces the one from the previous bind.
                CompatUtil.setOnClickListener(holder.itemView, onClickListener);

                if(categoryModel.getCategory() != null) {

                    holder.tvCategoryName.setText(categoryModel.getCategory().getShortTitle());

                    // Sets category image.
                    if(categoryModel.getCategory().getPlaceholderImage() != null) {
                        // Uses the "270x270" variance of the placeholder image; without a
                        // placeholder image the view keeps whatever it showed before.
                        ImageService.load(categoryModel.getCategory().getPlaceholderImage()
                                .getVariances().get("270x270").getUrl(), holder.ivCategoryPicture);
                    }
                }
            } else if (model instanceof Widget.Template.AdditionalContent.FooterItem) {

                final Widget.Template.AdditionalContent.FooterItem footerModel = (Widget.Template.AdditionalContent.FooterItem) items.get(position);
                final HolderFooter holder = (HolderFooter) viewHolder;

                holder.firstListPosition = footerModel.getFirstListPosition();

                // The button is rebuilt on each bind. Clearing the container first stops a
                // recycled holder from stacking several buttons.
                if (footerModel.getButtonName() != null && !footerModel.getButtonName().isEmpty()) {

                    AlittleTextView tv = new AlittleTextView(mFragment.getContext(),
                            AlittleButtonThemes.Style.getType(footerModel.getButtonStyle()),
                            AlittleButtonThemes.Color.getType(footerModel.getButtonColor()),
                            footerModel.getButtonName(),
                            false,
                            footerModel.getOnClickAction());
                    holder.vgFooter.removeAllViews();
                    holder.vgFooter.addView(tv);
                } else {
                    // A footer with no button name shows an empty container, clearing any button
                    // left from a recycled holder.
                    holder.vgFooter.removeAllViews();
                }
            }
        }

    }

    public void addCategories(List<Widget.Template.AdditionalContent.Item> models) {
        // Each call appends the models and then one more footer, so calling this twice yields two
        // footers.
        addAll(models);
        addItem(createFooter(new TrackingOnClickListener() {

            @Override
            public void onViewClick(View v) {
                //collect the ids of the selected categories to open their products

                final ArrayList<Integer> ids = new ArrayList<Integer>();
                // Scans the items at click time, so the ids reflect the selections made after the
                // footer was added.
                for (Widget.Template.AdditionalContent.Item item : getItems()) {
                    if (item instanceof Widget.Template.AdditionalContent.CategoryItem && ((Widget.Template.AdditionalContent.CategoryItem) item).getCategory() != null &&
                            ((Widget.Template.AdditionalContent.CategoryItem) item).getCategory().isSelected()) {
                        ids.add(((Widget.Template.AdditionalContent.CategoryItem) item).getCategory().getId());
                    }
                }

                // With nothing selected the user gets a dialog instead of an empty product screen.
                if (ids.isEmpty()) {
                    Dialog.createMissingCategoryDialog(mActivity).show();
                } else {
                    CategoryProductsActivity.startActivity(mActivity, ids);
                }
            }
        }));
    }


    private Widget.Template.AdditionalContent.FooterItem createFooter(TrackingOnClickListener onClickListener) {

        final Widget.Template.AdditionalContent.FooterItem item = new Widget.Template.AdditionalContent.FooterItem();
        // Post-increment, so the first footer gets id 0 and the next gets 1.
        item.setListId(mCurrItemId++);
        item.setButtonName(mFragment.getString(R.string.account_see_suggestions));
        item.setButtonColor(AlittleButtonThemes.Color.PRIMARY.getName());
        item.setButtonStyle(AlittleButtonThemes.Style.FULL.getName());
        item.setOnClickAction(onClickListener);

        return item;
    }

    @Override
    public int getItemViewType(int position) {
        final Widget.Template.AdditionalContent.Item model = items.get(position);
        // The base adapter answers first. Only its type 0 is remapped by the model's class. An
        // item of another class keeps type 0 and is logged.
        int type = super.getItemViewType(position);
        // 0: not resolved by the base adapter
        if (type == 0) {
            if (model instanceof Widget.Template.AdditionalContent.CategoryItem) {
                type = 3;
            } else if (model instanceof Widget.Template.AdditionalContent.FooterItem) {
                type = 4;
            } else {
                //unexpected item type
                Logger.e(TAG, "this type is not handled yet.");
            }
        }
        return type;
    }


    /**
     * Views of item_category_home injected by id; bound in onBindViewHolder from a CategoryItem.
     */
    public static final class HolderCategory extends RecyclerGridViewHolder {
        @InjectView(R.id.category_like_background)
        public CircledImageView rimCategoryLike;

        @InjectView(R.id.category_image)
        public ImageView ivCategoryPicture;

        @InjectView(R.id.category_name)
        public TextView tvCategoryName;

        @InjectView(R.id.category_like_layout)
        public ViewGroup vgLike;

        public HolderCategory(View view) {
            super(view);
        }
    }

    /**
     * Wraps item_widget_footer; the container's children are replaced on each bind with the
     * footer's button.
     */
    public static final class HolderFooter extends RecyclerGridViewHolder {
        @InjectView(R.id.widget_footer)
        public ViewGroup vgFooter;

        public HolderFooter(View view) {
            super(view);
        }
    }
}
