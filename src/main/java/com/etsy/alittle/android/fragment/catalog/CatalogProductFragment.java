/*
 * Extends the shared catalog-product form with four more fields: sizes, style, event and
 * recipient. Each field is a tappable row with a label, a value text and two error views. initForm
 * gives each row a selection dialog and a listener that writes the choice into currProduct,
 * refreshes the row text and calls updateActionBtn. fillForm fills the rows from currProduct after
 * the base fields. Sizes depend on categories: picking categories replaces the available sizes and
 * clears the chosen ones, and updateSizes hides the sizes row when none are available.
 */
package com.etsy.alittle.android.fragment.catalog;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.entity.common.SimpleItem;
import com.etsy.alittle.android.fragment.common.MultipleSimpleItemsDialogFragment;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.listener.LabelTextChangedListener;
import com.etsy.alittle.android.listener.OnCategoriesChangedListener;
import com.etsy.alittle.android.listener.OnTextListChangedListener;
import com.etsy.alittle.android.service.AnalyticsService;
import com.etsy.alittle.android.ui.view.HidableTextView;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittlemarket.android.R;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

public class CatalogProductFragment extends AbstractCatalogProductFragment {
	private static final String TAG = CatalogProductFragment.class.getSimpleName();
	
	/**
	 * Sizes row views: the tappable container, whose visibility updateSizes sets, then the label,
	 * value, error marker and error text; the style, event and recipient groups below follow the
	 * same pattern.
	 */
	@InjectView(R.id.catalog_product_sizes)
	private ViewGroup mProductSizesBtn;
	@InjectView(R.id.product_sizes_label)
	private TextView tvProductSizesLabel;
	@InjectView(R.id.product_sizes)
	private TextView tvProductSizes;	
	@InjectView(R.id.product_sizes_error)
	private TextView tvProductSizesError;
	@InjectView(R.id.product_sizes_error_text)
	private HidableTextView tvProductSizesErrorText;
	
	@InjectView(R.id.catalog_product_style)
	private ViewGroup mProductStyleBtn;
	@InjectView(R.id.product_style_label)
	private TextView tvProductStyleLabel;
	@InjectView(R.id.product_style)
	private TextView tvProductStyle;
	@InjectView(R.id.product_style_error)
	private TextView tvProductStyleError;	
	@InjectView(R.id.product_style_error_text)
	private HidableTextView tvProductStyleErrorText;
	
	@InjectView(R.id.catalog_product_event)
	private ViewGroup mProductEventBtn;
	@InjectView(R.id.product_event_label)
	private TextView tvProductEventLabel;
	@InjectView(R.id.product_event)
	private TextView tvProductEvent;
	@InjectView(R.id.product_event_error)
	private TextView tvProductEventError;	
	@InjectView(R.id.product_event_error_text)
	private HidableTextView tvProductEventErrorText;
	
	@InjectView(R.id.catalog_product_recipient)
	private ViewGroup mProductRecipientBtn;
	@InjectView(R.id.product_recipient_label)
	private TextView tvProductRecipientLabel;
	@InjectView(R.id.product_recipient)
	private TextView tvProductRecipient;
	@InjectView(R.id.product_recipient_error)
	private TextView tvProductRecipientError;	
	@InjectView(R.id.product_recipient_error_text)
	private HidableTextView tvProductRecipientErrorText;
	
	/**
	 * Calls scrollAndShowError for the base-class fields and then for this class's four, each with
	 * its own message and views; when mValidationErrors is null every call receives a null
	 * message.
	 */
	@Override
	protected void scrollAndShowAdditionalErrors(){
		scrollAndShowError(mValidationErrors == null ? null : mValidationErrors.getTitle(), mProductTitleBtn, tvProductTitleErrorText, tvProductTitleError);
		scrollAndShowError(mValidationErrors == null ? null : mValidationErrors.getSubtitle(), mProductSubtitleBtn, tvProductSubtitleErrorText, tvProductSubtitleError);
		scrollAndShowError(mValidationErrors == null ? null : mValidationErrors.getPrice(), mProductPriceBtn, tvProductPriceErrorText, tvProductPriceError);
		scrollAndShowError(mValidationErrors == null ? null : mValidationErrors.getAvailableQuantity(), mProductQuantityBtn, tvProductQuantityErrorText, tvProductQuantityError);
		scrollAndShowError(mValidationErrors == null ? null : mValidationErrors.getDiscountPrice(), mProductDiscountPriceBtn, tvProductDiscountPriceErrorText, tvProductDiscountPriceError);
		scrollAndShowError(mValidationErrors == null ? null : mValidationErrors.getDescription(), mProductDescriptionBtn, tvProductDescriptionErrorText, tvProductDescriptionError);
		scrollAndShowError(mValidationErrors == null ? null : mValidationErrors.getMaterials(), mProductMaterialsBtn, tvProductMaterialsErrorText, tvProductMaterialsError);
		scrollAndShowError(mValidationErrors == null ? null : mValidationErrors.getColors(), mProductColorsBtn, tvProductColorsErrorText, tvProductColorsError);
		scrollAndShowError(mValidationErrors == null ? null : mValidationErrors.getCategories(), mProductCategoriesBtn, tvProductCategoriesErrorText, tvProductCategoriesError);
		scrollAndShowError(mValidationErrors == null ? null : mValidationErrors.getSizes(), mProductSizesBtn, tvProductSizesErrorText, tvProductSizesError);
		scrollAndShowError(mValidationErrors == null ? null : mValidationErrors.getShippingFeeProfile(), mProductDeliveryProfileBtn, tvProductDeliveryProfileErrorText, tvProductDeliveryProfileError);
		scrollAndShowError(mValidationErrors == null ? null : mValidationErrors.getShippingDelay(), mProductDelayBtn, tvProductDelayErrorText, tvProductDelayError);
		scrollAndShowError(mValidationErrors == null ? null : mValidationErrors.getStyle(), mProductStyleBtn, tvProductStyleErrorText, tvProductStyleError);
		scrollAndShowError(mValidationErrors == null ? null : mValidationErrors.getEvent(), mProductEventBtn, tvProductEventErrorText, tvProductEventError);
		scrollAndShowError(mValidationErrors == null ? null : mValidationErrors.getRecipient(), mProductRecipientBtn, tvProductRecipientErrorText, tvProductRecipientError);
	}
	
	@Override
	protected void fillForm() {
		// Base fields are filled first, then this class's fields are filled from the same
		// currProduct.
		super.fillForm();
		
		// Sets both the visibility of the sizes row and its text, rather than only setting text
		// like the three lines below.
		updateSizes();
		
		tvProductStyle.setText(currProduct.getDisplayStyle());
		tvProductEvent.setText(currProduct.getDisplayEvent());
		tvProductRecipient.setText(currProduct.getDisplayRecipient());
	}

	/**
	 * Shows the row with currProduct's display text only when the available sizes list is non-null
	 * and non-empty; for a null or empty list the row becomes GONE and its old text is left
	 * unchanged.
	 */
	private void updateSizes(){
		if (currProduct.getAvailableSizesList() != null && !currProduct.getAvailableSizesList().isEmpty()){
			mProductSizesBtn.setVisibility(View.VISIBLE);
			tvProductSizes.setText(currProduct.getDisplaySizes());
		}
		else {
			//if there are no sizes, we won't show it to the user
			mProductSizesBtn.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void initForm() {
		// Base handlers are wired first; the blocks below add this class's handlers, each with one
		// dialog instance shared by its click handler and its result listener.
		super.initForm();
		
		//categories
		tvProductCategories.addTextChangedListener(new LabelTextChangedListener(tvProductCategoriesLabel, tvProductCategories));
		// Created once in initForm, so every tap on the categories row reopens this same dialog
		// instance.
		final CategoriesFilterDialogFragment categoriesDialog = new CategoriesFilterDialogFragment();
		CompatUtil.setOnClickListener(mProductCategoriesBtn, new TrackingOnClickListener() {
			@Override
			public void onPreTrack() {
				// Before the click is tracked, attaches whether the product is new as an attribute
				// of the event.
				addEventValueTrackedAttribute(mProduct.isNew());
			}
			
			@Override
			public void onViewClick(View v) {
				categoriesDialog.show(getChildFragmentManager(), "categoriesCatalogProductDialog");
				
				AnalyticsService.sendEvent(AnalyticsService.Category.CATALOG, "update_categories",
						AnalyticsService.Gesture.TAP, null, mProduct.isNew());
			}
		});
		// A category change swaps the available sizes, so any previously chosen sizes are reset to
		// an empty list before the new available list is stored; updateSizes then shows or hides
		// the sizes row for the new list.
		categoriesDialog.setOnCategoriesChangedListener(new OnCategoriesChangedListener(){
			@Override
			public void categoriesChanged(List<String> categories, List<SimpleItem> sizes) {
				currProduct.setCategories(categories);
				currProduct.setSizes(new ArrayList<String>());
				currProduct.setAvailableSizesList(sizes);
				
				tvProductCategories.setText(currProduct.getDisplayCategories());
				
				updateSizes();
				
				// Called after every field change in this method so the action button reflects the
				// edited product.
				updateActionBtn();
			}
		});
		
		//sizes
		tvProductSizes.addTextChangedListener(new LabelTextChangedListener(tvProductSizesLabel, tvProductSizes));
		final MultipleSimpleItemsDialogFragment sizesDialog = new MultipleSimpleItemsDialogFragment();
		CompatUtil.setOnClickListener(mProductSizesBtn, new TrackingOnClickListener() {
			@Override
			public void onPreTrack() {
				addEventValueTrackedAttribute(mProduct.isNew());
			}
			
			@Override
			public void onViewClick(View v) {
				// The dialog opens only when an available sizes list exists, but the analytics
				// event below is sent either way; the cast requires the stored list to be an
				// ArrayList, otherwise it throws ClassCastException.
				if (currProduct.getAvailableSizesList() != null){
					sizesDialog.show((ArrayList<SimpleItem>)currProduct.getAvailableSizesList(), currProduct.getSizes(), 
							currProduct.getAvailableSizesList().size(), getString(R.string.catalog_product_sizes_title), 
							getString(R.string.catalog_product_sizes_hint), getChildFragmentManager(), "sizesCatalogProductDialog");
				}
				
				AnalyticsService.sendEvent(AnalyticsService.Category.CATALOG, "update_size",
						AnalyticsService.Gesture.TAP, null, mProduct.isNew());
			}
		});
		// The returned list is stored as given, with no null or empty check, unlike the
		// single-value fields below.
		sizesDialog.setOnTextListChangedListener(new OnTextListChangedListener(){
			@Override
			public void textListChanged(List<String> sizes) {
				currProduct.setSizes(sizes);
				
				tvProductSizes.setText(currProduct.getDisplaySizes());
				
				updateActionBtn();
			}
		});
		
		//style
		tvProductStyle.addTextChangedListener(new LabelTextChangedListener(tvProductStyleLabel, tvProductStyle));
		final MultipleSimpleItemsDialogFragment stylesDialog = new MultipleSimpleItemsDialogFragment();
		CompatUtil.setOnClickListener(mProductStyleBtn, new TrackingOnClickListener() {
			@Override
			public void onPreTrack() {
				addEventValueTrackedAttribute(mProduct.isNew());
			}
			
			@Override
			public void onViewClick(View v) {
				// With no metadata loaded, a tap opens nothing and sends no analytics event.
				if (AppInstance.getMetadata() != null){
					stylesDialog.show(AppInstance.getMetadata().getStyleList(), currProduct.getStyle(),
							1, getString(R.string.catalog_product_style_title), getChildFragmentManager(), "styleCatalogProductDialog");
					
					AnalyticsService.sendEvent(AnalyticsService.Category.CATALOG, "update_style",
							AnalyticsService.Gesture.TAP, null, mProduct.isNew());
				}
			}
		});
		stylesDialog.setOnTextListChangedListener(new OnTextListChangedListener(){
			@Override
			public void textListChanged(List<String> styles) {
				// Style holds a single value: a non-empty result keeps only its first element, and
				// a null or empty result clears both the product field and the text.
				if (styles != null && !styles.isEmpty()) {
					currProduct.setStyle(styles.get(0));
					tvProductStyle.setText(currProduct.getDisplayStyle());
				} else {
					currProduct.setStyle(null);
					tvProductStyle.setText(null);
				}
				
				updateActionBtn();
			}
		});
		
		//event
		tvProductEvent.addTextChangedListener(new LabelTextChangedListener(tvProductEventLabel, tvProductEvent));
		final MultipleSimpleItemsDialogFragment eventsDialog = new MultipleSimpleItemsDialogFragment();
		CompatUtil.setOnClickListener(mProductEventBtn, new TrackingOnClickListener() {
			@Override
			public void onPreTrack() {
				addEventValueTrackedAttribute(mProduct.isNew());
			}
			
			@Override
			public void onViewClick(View v) {
				// Same guard as for style: with no metadata the tap neither opens the dialog nor
				// sends an event.
				if (AppInstance.getMetadata() != null){
					eventsDialog.show(AppInstance.getMetadata().getEventList(), currProduct.getEvent(),
							1, getString(R.string.catalog_product_event_title), getChildFragmentManager(), "eventCatalogProductDialog");
					
					AnalyticsService.sendEvent(AnalyticsService.Category.CATALOG, "update_event",
							AnalyticsService.Gesture.TAP, null, mProduct.isNew());
				}
			}
		});
		eventsDialog.setOnTextListChangedListener(new OnTextListChangedListener(){
			@Override
			public void textListChanged(List<String> events) {
				// Only the first chosen event is stored; null or empty clears the event and its
				// text.
				if (events != null && !events.isEmpty()) {
					currProduct.setEvent(events.get(0));
					tvProductEvent.setText(currProduct.getDisplayEvent());
				} else {
					currProduct.setEvent(null);
					tvProductEvent.setText(null);
				}
				
				updateActionBtn();
			}
		});
		
		//recipient
		tvProductRecipient.addTextChangedListener(new LabelTextChangedListener(tvProductRecipientLabel, tvProductRecipient));
		final MultipleSimpleItemsDialogFragment recipientsDialog = new MultipleSimpleItemsDialogFragment();
		CompatUtil.setOnClickListener(mProductRecipientBtn, new TrackingOnClickListener() {
			@Override
			public void onPreTrack() {
				addEventValueTrackedAttribute(mProduct.isNew());
			}
			
			@Override
			public void onViewClick(View v) {
				// The current recipient is passed as the preselection, and the list comes from
				// metadata like style and event.
				if (AppInstance.getMetadata() != null){
					recipientsDialog.show(AppInstance.getMetadata().getRecipientList(), currProduct.getRecipient(),
							1, getString(R.string.catalog_product_recipient_title), getChildFragmentManager(), "recipientCatalogProductDialog");
					
					AnalyticsService.sendEvent(AnalyticsService.Category.CATALOG, "update_recipient",
							AnalyticsService.Gesture.TAP, null, mProduct.isNew());
				}
			}
		});
		recipientsDialog.setOnTextListChangedListener(new OnTextListChangedListener(){
			@Override
			public void textListChanged(List<String> recipients) {
				if (recipients != null && !recipients.isEmpty()) {
					currProduct.setRecipient(recipients.get(0));
					// The shown text is looked up by the chosen key in the metadata recipients map
					// instead of coming from a display getter; if metadata is missing at that
					// moment the text becomes an empty string while the recipient is still stored.
					tvProductRecipient.setText(AppInstance.getMetadata() != null 
							? AppInstance.getMetadata().getRecipients().get(recipients.get(0)) : "");
				} else {
					currProduct.setRecipient(null);
					tvProductRecipient.setText(null);
				}
				
				updateActionBtn();
			}
		});
	}
}
