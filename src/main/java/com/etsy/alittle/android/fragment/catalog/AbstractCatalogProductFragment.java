/*
 * Runs a screen for creating or editing one catalog product. It shows the product as form rows,
 * lets picker dialogs edit it, and saves, publishes, unpublishes, deletes or duplicates it through
 * CatalogService. Two product objects are shared state: mProduct holds the last product received
 * from the server, and currProduct is the working copy that every edit writes into. Comparing the
 * two with equals decides the action button label, the status sent on save, and whether leaving
 * the screen shows a warning. onViewCreated must run the init steps before addContent, which then
 * either loads the product by id or fills the form directly. Saving is started from the loading
 * dialog's display callback: updateOrCreateProduct, then a chain of single-picture uploads, then
 * fillForm and scrollAndShowErrors.
 */
package com.etsy.alittle.android.fragment.catalog;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.activity.CatalogProductActivity;
import com.etsy.alittle.android.activity.ShippingFeeProfilesActivity;
import com.etsy.alittle.android.adapter.RecyclerPicturePreviewAdapter;
import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.config.ConfigService;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.dao.catalog.AbstractCatalogProductDAO;
import com.etsy.alittle.android.entity.product.CategoriesProduct;
import com.etsy.alittle.android.entity.product.Product;
import com.etsy.alittle.android.entity.product.ProductStates;
import com.etsy.alittle.android.entity.seller.CatalogProduct;
import com.etsy.alittle.android.entity.shipping.ShippingFeeProfile;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.fragment.common.AbstractLoadingFragment;
import com.etsy.alittle.android.fragment.common.ColorsDialogFragment;
import com.etsy.alittle.android.fragment.common.EditTextDialogFragment;
import com.etsy.alittle.android.fragment.common.LoadingDialogFragment;
import com.etsy.alittle.android.fragment.common.MultipleSimpleItemsDialogFragment;
import com.etsy.alittle.android.fragment.common.NumberPickerDialogFragment;
import com.etsy.alittle.android.fragment.common.PricePickerDialogFragment;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.listener.LabelTextChangedListener;
import com.etsy.alittle.android.listener.LoadingDialogListener;
import com.etsy.alittle.android.listener.OnProgressFinished;
import com.etsy.alittle.android.listener.OnTextChangedListener;
import com.etsy.alittle.android.listener.OnTextListChangedListener;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittle.android.service.AccountService;
import com.etsy.alittle.android.service.AnalyticsService;
import com.etsy.alittle.android.service.CatalogService;
import com.etsy.alittle.android.service.CrashlyticsService;
import com.etsy.alittle.android.service.LocalBroadcastService;
import com.etsy.alittle.android.service.Navigator;
import com.etsy.alittle.android.ui.view.DeepScrollView;
import com.etsy.alittle.android.ui.view.HidableTextView;
import com.etsy.alittle.android.ui.view.NoDefaultSelectionSpinner;
import com.etsy.alittle.android.ui.view.StrikedPriceTextView;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittle.android.util.Dialog;
import com.etsy.alittle.android.util.FloatUtil;
import com.etsy.alittle.android.util.Logger;
import com.etsy.alittle.android.util.StringUtil;
import com.etsy.alittlemarket.android.R;
import com.google.inject.Inject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

/**
 * UI for viewing/updating a product
 */
public abstract class AbstractCatalogProductFragment extends AbstractLoadingFragment {

    /**
     * Used in log calls and to build distinct fragment-manager tags for the three loading dialogs
     * shown through getChildFragmentManager.
     */
    private static final String TAG = AbstractCatalogProductFragment.class.getSimpleName();

    /**
     * Message the save dialog shows on an API error that carries validation errors but no global
     * message.
     */
    @InjectResource(R.string.dialog_subtitle_product_publish)
    private String mSubtitleProductPublishString;

    /**
     * Working copy that every form edit writes into. addContent and setProductFromResponse replace
     * the whole object, so the listeners read this field each time rather than holding on to one
     * instance.
     */
    @Inject
    protected CategoriesProduct currProduct;

    /**
     * Snapshot of the last server product, rebuilt from JSON in setProductFromResponse. Edits
     * never touch it, so equals against currProduct detects unsaved changes.
     */
    @Inject
    protected CategoriesProduct mProduct;

    /**
     * Dialog that drives the save flow. Showing it runs the publish pre-check and the save request
     * from its display listener, and the save and upload callbacks then move it through statuses
     * 2, 3 or 0.
     */
    @Inject
    private LoadingDialogFragment mLoadingDialog;

    /**
     * Showing this dialog starts the delete request. On dismiss it leaves the screen only if the
     * delete callback set its status to 4.
     */
    @Inject
    private LoadingDialogFragment mRemoveLoadingDialog;

    /**
     * Shown by addContent after a product copy has been parsed; its display listener sends an
     * analytics event and sets status 3 with mDuplicateSuccessString.
     */
    @Inject
    private LoadingDialogFragment mDuplicateSuccessDialog;

    @InjectResource(R.string.catalog_product_dialog_success)
    private String mDuplicateSuccessString;

    /**
     * Opened when the spinner's custom entry is picked; its result listener is set in initForm and
     * writes the typed value into currProduct.
     */
    @Inject
    private PricePickerDialogFragment mDiscountPriceDialog;

    /**
     * Leading spinner label when there is no discount. The item-selected listener matches the
     * chosen item by equals against this string and the remove and custom strings, so these three
     * labels must differ from each other and from every percentage label.
     */
    @InjectResource(R.string.product_discount_price_none)
    private String mProductDiscountPriceNoneString;

    @InjectResource(R.string.product_discount_price_remove)
    private String mProductDiscountPriceRemoveString;

    /**
     * Format string filled with a formatted discounted price and a percentage, i times 5, for each
     * spinner step.
     */
    @InjectResource(R.string.product_discount_price_percent)
    private String mProductDiscountPricePercentString;

    @InjectResource(R.string.product_discount_price_custom)
    private String mProductDiscountPriceCustomString;

    /**
     * Created by the first updateDiscountPriceSpinner call and refilled in place afterwards, so
     * the spinner keeps one adapter and the listener can read items through it.
     */
    private ArrayAdapter<String> spinnerArrayAdapter;

    /**
     * Unsaved-changes warning, shown by actionOnBack when the working copy differs from the
     * snapshot.
     */
    private MaterialDialog mExitDialog;

    private MaterialDialog mRemoveDialog;

    private MaterialDialog mDuplicateDialog;

    @InjectView(R.id.pictures_preview_recycler_view)
    private RecyclerView pictureRecyclerView;

    /**
     * Given to the base loading fragment as mViewToHide, and scrolled by scrollAndShowErrors to
     * the first row that has an error.
     */
    @InjectView(R.id.scroll_view)
    private DeepScrollView scrollView;

    /**
     * Each row container from here to the delay row opens its editor on click and serves as the
     * scroll target when its field has validation errors.
     */
    @InjectView(R.id.catalog_product_title)
    protected ViewGroup mProductTitleBtn;

    @InjectView(R.id.catalog_product_subtitle)
    protected ViewGroup mProductSubtitleBtn;

    @InjectView(R.id.catalog_product_price)
    protected ViewGroup mProductPriceBtn;

    @InjectView(R.id.catalog_product_quantity)
    protected ViewGroup mProductQuantityBtn;

    /**
     * Holds the discount choices built by updateDiscountPriceSpinner; the discount row opens it
     * through performClick.
     */
    @InjectView(R.id.product_discount_price_spinner)
    protected NoDefaultSelectionSpinner spProductDiscountPrice;

    @InjectView(R.id.catalog_product_discount_price)
    protected ViewGroup mProductDiscountPriceBtn;

    @InjectView(R.id.catalog_product_description)
    protected ViewGroup mProductDescriptionBtn;

    @InjectView(R.id.catalog_product_materials)
    protected ViewGroup mProductMaterialsBtn;

    @InjectView(R.id.catalog_product_colors)
    protected ViewGroup mProductColorsBtn;

    @InjectView(R.id.catalog_product_categories)
    protected ViewGroup mProductCategoriesBtn;

    @InjectView(R.id.catalog_product_delivery_profile)
    protected ViewGroup mProductDeliveryProfileBtn;

    @InjectView(R.id.catalog_product_delay)
    protected ViewGroup mProductDelayBtn;

    /**
     * Its click calls sendData; the text shown in it comes from tvProductAction.
     */
    @InjectView(R.id.catalog_product_action_button)
    protected ViewGroup mProductActionBtn;

    @InjectView(R.id.action_layout)
    protected ViewGroup mActionLayout;

    @InjectView(R.id.catalog_product_preview_button)
    protected ViewGroup mProductPreviewBtn;

    @InjectView(R.id.catalog_product_actions_button)
    protected ViewGroup mProductOtherActionsBtn;

    /**
     * Each field has four views: the value text, a label kept in step by LabelTextChangedListener,
     * an error indicator toggled between VISIBLE and INVISIBLE, and a HidableTextView holding the
     * error messages joined by newlines.
     */
    @InjectView(R.id.product_title)
    protected TextView tvProductTitle;

    @InjectView(R.id.product_title_label)
    protected TextView tvProductTitleLabel;

    @InjectView(R.id.product_title_error)
    protected TextView tvProductTitleError;

    @InjectView(R.id.product_title_error_text)
    protected HidableTextView tvProductTitleErrorText;

    @InjectView(R.id.product_subtitle)
    protected TextView tvProductSubtitle;

    @InjectView(R.id.product_subtitle_label)
    protected TextView tvProductSubtitleLabel;

    @InjectView(R.id.product_subtitle_error)
    protected TextView tvProductSubtitleError;

    @InjectView(R.id.product_subtitle_error_text)
    protected HidableTextView tvProductSubtitleErrorText;

    /**
     * The price is struck through only during sales or pre-sales metadata when a non-zero discount
     * price is set.
     */
    @InjectView(R.id.product_price)
    protected StrikedPriceTextView tvProductPrice;

    @InjectView(R.id.product_price_label)
    protected TextView tvProductPriceLabel;

    @InjectView(R.id.product_price_error)
    protected TextView tvProductPriceError;

    @InjectView(R.id.product_price_error_text)
    protected HidableTextView tvProductPriceErrorText;

    @InjectView(R.id.product_quantity)
    protected TextView tvProductQuantity;

    @InjectView(R.id.product_quantity_label)
    protected TextView tvProductQuantityLabel;

    @InjectView(R.id.product_quantity_error)
    protected TextView tvProductQuantityError;

    @InjectView(R.id.product_quantity_error_text)
    protected HidableTextView tvProductQuantityErrorText;

    @InjectView(R.id.product_discount_price)
    protected TextView tvProductDiscountPrice;

    @InjectView(R.id.product_discount_price_label)
    protected TextView tvProductDiscountPriceLabel;

    @InjectView(R.id.product_discount_price_error)
    protected TextView tvProductDiscountPriceError;

    @InjectView(R.id.product_discount_price_error_text)
    protected HidableTextView tvProductDiscountPriceErrorText;

    @InjectView(R.id.product_description)
    protected TextView tvProductDescription;

    @InjectView(R.id.product_description_label)
    protected TextView tvProductDescriptionLabel;

    @InjectView(R.id.product_description_error)
    protected TextView tvProductDescriptionError;

    @InjectView(R.id.product_description_error_text)
    protected HidableTextView tvProductDescriptionErrorText;

    @InjectView(R.id.product_materials)
    protected TextView tvProductMaterials;

    @InjectView(R.id.product_materials_label)
    protected TextView tvProductMaterialsLabel;

    @InjectView(R.id.product_materials_error)
    protected TextView tvProductMaterialsError;

    @InjectView(R.id.product_materials_error_text)
    protected HidableTextView tvProductMaterialsErrorText;

    @InjectView(R.id.product_colors)
    protected TextView tvProductColors;

    @InjectView(R.id.product_colors_label)
    protected TextView tvProductColorsLabel;

    @InjectView(R.id.product_colors_error)
    protected TextView tvProductColorsError;

    @InjectView(R.id.product_colors_error_text)
    protected HidableTextView tvProductColorsErrorText;

    @InjectView(R.id.product_categories)
    protected TextView tvProductCategories;

    @InjectView(R.id.product_categories_label)
    protected TextView tvProductCategoriesLabel;

    @InjectView(R.id.product_categories_error)
    protected TextView tvProductCategoriesError;

    @InjectView(R.id.product_categories_error_text)
    protected HidableTextView tvProductCategoriesErrorText;

    @InjectView(R.id.product_delivery_profile)
    protected TextView tvProductDeliveryProfile;

    @InjectView(R.id.product_delivery_profile_label)
    protected TextView tvProductDeliveryProfileLabel;

    @InjectView(R.id.product_delivery_profile_error)
    protected TextView tvProductDeliveryProfileError;

    @InjectView(R.id.product_delivery_profile_error_text)
    protected HidableTextView tvProductDeliveryProfileErrorText;

    @InjectView(R.id.product_delay)
    protected TextView tvProductDelay;

    @InjectView(R.id.product_delay_label)
    protected TextView tvProductDelayLabel;

    @InjectView(R.id.product_delay_error)
    protected TextView tvProductDelayError;

    @InjectView(R.id.product_delay_error_text)
    protected HidableTextView tvProductDelayErrorText;

    /**
     * Holds the save, publish or unpublish label chosen by updateActionBtn; sendData opens the
     * save dialog only while this text is non-empty.
     */
    @InjectView(R.id.catalog_product_action)
    protected TextView tvProductAction;

    /**
     * Filled by scrollAndShowErrors with picture validation errors and cleared when there are
     * none.
     */
    @InjectView(R.id.product_photo_error_text)
    protected HidableTextView tvProductPhotoErrorText;

    /**
     * Host activity cast once in onViewCreated and used to build the exit dialog. The cast throws
     * ClassCastException if another activity hosts this fragment.
     */
    private CatalogProductActivity mCatalogProductActivity;

    /**
     * Horizontal picture strip, created in initForm and refilled by updatePictures from
     * currProduct.
     */
    private RecyclerPicturePreviewAdapter mAdapter;

    /**
     * Validation errors from the latest save response. It may be null, and every reader checks for
     * null first.
     */
    protected CatalogProduct.ValidationErrors mValidationErrors;

    /**
     * First row found with errors during one scrollAndShowErrors pass. It is reset to null at the
     * start of each pass, so checks made earlier in the pass win as scroll target.
     */
    protected View mViewToScrollTo;

    /**
     * Index of the first percentage entry in the spinner list. updateDiscountPriceSpinner adds
     * exactly one leading entry before setting it, so it is 1 once the spinner is built.
     */
    private int startDiscountPricesPosition = 0;

    public CategoriesProduct getCurrProduct() {
        return currProduct;
    }

    /**
     * Puts the id under productId; addContent reads it and loads that product from the server.
     */
    public static CatalogProductFragment newInstance(int productId) {
        CatalogProductFragment fragment = new CatalogProductFragment();
        Bundle args = new Bundle();
        args.putInt("productId", productId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Passes a product serialized as JSON under productCopy. addContent gives this argument
     * precedence over productId and parses it into currProduct.
     */
    public static CatalogProductFragment newInstance(String productString) {
        CatalogProductFragment fragment = new CatalogProductFragment();
        Bundle args = new Bundle();
        args.putString("productCopy", productString);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_catalog_product;
    }

    /**
     * Order matters here. The activity cast must come before initDialogs, which builds the exit
     * dialog from it, and initForm must create mAdapter before addContent can reach fillForm and
     * updatePictures.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mCatalogProductActivity = (CatalogProductActivity) getActivity();
        mViewToHide = scrollView;
        initForm();
        initDialogs();
        initLoadingDialogs();
        initActionsButtons();
        addContent();
    }

    /**
     * Resolves the starting product from the arguments. A non-blank productCopy is parsed and the
     * duplicate-success dialog is shown; otherwise productId sets the id. With no arguments, the
     * injected currProduct is kept as it is.
     */
    @SuppressWarnings("ConstantConditions")
    private void addContent() {
        if(getArguments() != null){
         String copyProduct = getArguments().getString("productCopy");
            if (!StringUtil.isNullOrBlank(copyProduct)) {
                try {
                    currProduct = JacksonRequest.getObjectMapper().readValue(copyProduct, CategoriesProduct.class);
                    mDuplicateSuccessDialog.show(getChildFragmentManager(), "DuplicateSuccess." + TAG + "." + LoadingDialogFragment.TAG);
                } catch (IOException e) {
                    // On a parse failure the screen continues with an empty product, which has no
                    // id, so it falls through to fillForm like a new product.
                    currProduct = new CategoriesProduct();
                    Logger.e(TAG, e.getMessage());
                }
            } else {
                // getInt returns the default -1 when the key is missing, and -1 maps to a null id.
                // For example, productId 42 gives id 42, while no productId gives null and a blank
                // form.
                currProduct.setId(getArguments().getInt("productId", -1) == -1 ? null : getArguments().getInt("productId"));
            }
        }
        // A product with an id is fetched from the server, and fillForm runs after the response
        // arrives; a product without an id is shown at once.
        if (currProduct.getId() != null) {
            addMarker();
            loadData();
        }
        else {
            fillForm();
        }
    }

    private void initActionsButtons() {

        // The click only calls sendData; the request itself runs when the loading dialog reports
        // that it is displayed.
        CompatUtil.setOnClickListener(mProductActionBtn, new TrackingOnClickListener() {
            @Override
            public void onViewClick(View v) {
                sendData();
            }
        });

        CompatUtil.setOnClickListener(mProductOtherActionsBtn, new TrackingOnClickListener() {
            @Override
            public void onViewClick(View v) {
                // The popup is inflated anew on every click, so the feature flag for the duplicate
                // item is read again each time.
                PopupMenu popup = new PopupMenu(getContext(), mProductOtherActionsBtn);
                popup.getMenuInflater().inflate(R.menu.catalog_product_actions, popup.getMenu());
                // hide duplicate menu item if needed
                MenuItem menuItemDuplicate = popup.getMenu().findItem(R.id.action_duplicate_product);
                if (menuItemDuplicate != null) {
                    menuItemDuplicate.setVisible(ConfigService.isFeatureEnabled("DuplicateInventoryProduct"));
                }

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // Both menu actions need a saved product with the action button visible;
                        // otherwise the click is consumed and nothing happens. An item that is
                        // neither duplicate nor remove returns false.
                        if (!currProduct.isNew() && mProductActionBtn.getVisibility() == View.VISIBLE) {
                            switch (menuItem.getItemId()) {
                                case R.id.action_duplicate_product:

                                    // The copy-photos question is asked only when the alert flag
                                    // is on and the configured ignore list does not contain
                                    // pictures. For example, with the alert on and an ignore list
                                    // of [pictures], duplicateProduct(false) runs directly.
                                    boolean shouldShowDialog = ConfigService.isFeatureEnabled("DuplicateInventoryProduct","duplicatePhotosAlert");
                                    List<String> propertiesToIgnore = ConfigService.getConfigByKeys("DuplicateInventoryProduct","propertiesToIgnore").getStringList();
                                    boolean shouldIgnorePicturesCopy = propertiesToIgnore != null && propertiesToIgnore.contains("pictures");
                                    if(shouldShowDialog && !shouldIgnorePicturesCopy){
                                        mDuplicateDialog.show();
                                    } else {
                                        duplicateProduct(false);
                                    }

                                    // The event name depends only on whether the picture list is
                                    // null, not on which duplicate path was taken above.
                                    AnalyticsService.sendEvent(AnalyticsService.Category.CATALOG, (currProduct.getPictures() == null) ? "will_duplicate_product" : "will_duplicate_product_with_photos", AnalyticsService.Gesture.TAP);

                                    return true;
                                case R.id.action_remove_product:
                                    // Deletion waits for the confirmation dialog; its positive
                                    // button shows mRemoveLoadingDialog, whose display listener
                                    // sends the delete request.
                                    mRemoveDialog.show();
                                    AnalyticsService.sendEvent(AnalyticsService.Category.CATALOG, "will_delete", AnalyticsService.Gesture.TAP, null, mProduct.isOnline());
                                    return true;
                            }
                            return false;
                        }
                        return true;
                    }
                });
                popup.show();
            }
        });

        CompatUtil.setOnClickListener(mProductPreviewBtn, new TrackingOnClickListener() {
            @Override
            public void onPreTrack() {
                // Adds the product's online flag to the tracked click before onViewClick runs.
                addEventValueTrackedAttribute(mProduct.isOnline());
            }
            @Override
            public void onViewClick(View v) {
                // Preview needs a saved product with the action button visible, because the route
                // is filled with currProduct's id.
                if (!currProduct.isNew() && mProductActionBtn.getVisibility() == View.VISIBLE) {
                    Navigator.navigate(getContext(), "alm:///products/{product_id}", new Navigator.Param("product_id", currProduct.getId()));
                    AnalyticsService.sendEvent(AnalyticsService.Category.CATALOG, "show_preview", AnalyticsService.Gesture.TAP,null,mProduct.isOnline());
                }
            }
        });
    }

    private void initDialogs() {
        mExitDialog = Dialog.createWarningUnsavedDialog(mCatalogProductActivity);

        // On confirm it shows the remove loading dialog, which performs the delete, and also
        // dismisses the exit dialog.
        mRemoveDialog = Dialog.createDeleteDialog(getContext(), new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                mRemoveLoadingDialog.show(getChildFragmentManager(), "Remove." + TAG + "." + LoadingDialogFragment.TAG);
                mExitDialog.dismiss();
            }
        });

        // Its positive button duplicates with pictures and its negative button duplicates without
        // them.
        mDuplicateDialog = new MaterialDialog.Builder(getContext())
                .title(R.string.catalog_product_dialog_title)
                .content(R.string.catalog_product_dialog_content)
                .positiveText(R.string.catalog_product_dialog_positive)
                .negativeText(R.string.catalog_product_dialog_negative)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        duplicateProduct(true);
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        duplicateProduct(false);
                    }
                })
                .build();
    }

    /**
     * CatalogService builds the copy. A null copy leads to no navigation; otherwise the copy is
     * passed to the new-product route under catalogProduct.
     */
    private void duplicateProduct(boolean copyPictures) {
        CategoriesProduct copy = CatalogService.duplicateProduct(currProduct, copyPictures);
        if (copy != null) {
            Navigator.navigate(getContext(), "alm:///catalog/products/new", new Navigator.Param("catalogProduct", copy));
        }
    }

    private void initLoadingDialogs() {
        mRemoveLoadingDialog.setOnDialogStateChangedListener(new LoadingDialogListener() {
            @Override
            public void onLoadingDialogDisplayed() {
                // The delete runs only once the dialog is on screen. Success broadcasts the
                // catalog change and sets status 4. Both error paths set status 0, and only the
                // API error passes the exception along.
                CatalogService.deleteProduct(currProduct.getId(), new DAOCallback<CategoriesProduct>() {
                    @Override
                    public Fragment getSourceFragment() {
                        return AbstractCatalogProductFragment.this;
                    }

                    @Override
                    public void onResponse(CategoriesProduct response) {
                        LocalBroadcastService.sendCatalogChanged(getContext());
                        AnalyticsService.sendEvent(AnalyticsService.Category.CATALOG, "did_delete", AnalyticsService.Gesture.TAP);
                        mRemoveLoadingDialog.setStatus(4);
                    }

                    @Override
                    public void onAPIError(ApiException<CategoriesProduct> error) {
                        mRemoveLoadingDialog.setStatus(0, error);
                    }

                    @Override
                    public void onRequestError(VolleyError error) {
                        mRemoveLoadingDialog.setStatus(0);
                    }
                });
            }

            @Override
            public void onLoadingDialogDismissed() {
                // Leaves the screen only after the delete callback above has set status 4; a
                // failed delete keeps the user on the form.
                if (mRemoveLoadingDialog.getStatus() == 4) {
                    getActivity().onBackPressed();
                }
            }
        });

        mLoadingDialog.setOnDialogStateChangedListener(new LoadingDialogListener() {
            @Override
            public void onLoadingDialogDisplayed() {
                // Before publishing, it checks the request the save would send. If getUpdateStatus
                // gives ONLINE and the product has no pictures or a null or zero quantity, the
                // dialog shows status 0 with a message and no request is sent. The missing-photo
                // message wins: two photos with quantity 0 show the quantity message, while no
                // photos with quantity 0 show the photo message.
                if (currProduct != null) {
                    boolean hasNoPicture = currProduct.getPictures() == null || currProduct.getPictures().isEmpty();
                    boolean hasZeroQuantity = currProduct.getQuantityAvailable() == null || currProduct.getQuantityAvailable() == 0;
                    if ((getUpdateStatus() == AbstractCatalogProductDAO.Status.ONLINE) && (hasNoPicture || hasZeroQuantity)) {
                        mLoadingDialog.setStatus(0,
                                getString(hasNoPicture ? R.string.catalog_product_error_publish_dialog_content_missing_photo : R.string.catalog_product_error_publish_dialog_content_missing_quantity));
                        return;
                    }
                }
                // Reached for saves, unpublishing, and publishing that passes the check.
                updateOrCreateProduct();
            }

            @Override
            public void onLoadingDialogDismissed() {
                // nothing to do
            }
        });
        mDuplicateSuccessDialog.setOnDialogStateChangedListener(new LoadingDialogListener() {
            @Override
            public void onLoadingDialogDisplayed() {
                AnalyticsService.sendEvent(AnalyticsService.Category.CATALOG, (currProduct.getPictures() == null) ? "did_duplicate_product" : "did_duplicate_product_with_photos", AnalyticsService.Gesture.TAP);
                // Status 3 with the success text is set from the display callback, so it is
                // applied only after the dialog is attached.
                mDuplicateSuccessDialog.setStatus(3, mDuplicateSuccessString);
            }

            @Override
            public void onLoadingDialogDismissed() {
                // nothing to do
            }
        });
    }

    private void updateOrCreateProduct() {
        // The status sent comes from getUpdateStatus, so one request covers saving edits,
        // publishing and unpublishing.
        CatalogService.updateOrCreateProduct(currProduct, getUpdateStatus(), new DAOCallback<CatalogProduct>() {
            @Override
            public Fragment getSourceFragment() {
                return AbstractCatalogProductFragment.this;
            }

            @Override
            public void onResponse(CatalogProduct response) {
                mValidationErrors = response.getValidationErrors();// may be null
                boolean needUploadPictures = false;
                // keep new or edited pictures in the response product
                if (currProduct != null) {
                    // Both products take the server id, which gives a newly created product the id
                    // that the picture uploads and later requests need.
                    mProduct.setId(response.getProduct().getId());
                    currProduct.setId(response.getProduct().getId());
                    // New or edited local pictures are put back into the response product at their
                    // original index, so uploadPictures finds them in order. For example, local [A
                    // old, B new] and a response list [A] become [A, B].
                    if (currProduct.getPictures() != null) {
                        for (int i = 0; i < currProduct.getPictures().size(); i++) {
                            if (isNewOrEdited(currProduct.getPictures().get(i))) {
                                needUploadPictures = true;
                                response.getProduct().getPictures().add(i, currProduct.getPictures().get(i));
                            }
                        }
                    }
                }
                // With uploads pending, the refresh and status 3 are left to actionForNextPicture
                // after the last upload; otherwise the form is refreshed from the response now.
                if (needUploadPictures) {
                    uploadPictures(response);
                }
                else {
                    LocalBroadcastService.sendCatalogChanged(getContext());
                    setProductFromResponse(response.getProduct());
                    fillForm();
                    scrollAndShowErrors();
                    mLoadingDialog.setStatus(3);
                }
            }

            @Override
            public void onAPIError(ApiException<CatalogProduct> error) {
                // On an API error the body carries the product and its validation errors. The form
                // is refreshed from that product when one is present, so server-side values are
                // shown next to the errors.
                CatalogProduct response = error.getResponse();
                mValidationErrors = response.getValidationErrors();
                if (response.getProduct() != null) {
                    setProductFromResponse(response.getProduct());
                    fillForm();
                }
                if (mValidationErrors != null) {
                    // Global errors become the dialog message through getDisplayErrors; field-only
                    // errors get the generic subtitle and are marked on their rows by
                    // scrollAndShowErrors.
                    if(mValidationErrors.getGlobal() != null && !mValidationErrors.getGlobal().isEmpty()) {
                        mLoadingDialog.setStatus(0, CatalogProduct.ValidationErrors.getDisplayErrors(mValidationErrors.getGlobal()));
                    } else {
                        mLoadingDialog.setStatus(0, mSubtitleProductPublishString);
                    }
                    scrollAndShowErrors();
                }
                else {
                    // An API error without validation errors is logged, and the dialog shows the
                    // exception itself.
                    CrashlyticsService.logException(error.getException());
                    mLoadingDialog.setStatus(0, error);
                }
            }

            @Override
            public void onRequestError(VolleyError error) {
                CrashlyticsService.logException(error);
                mLoadingDialog.setStatus(0);
            }
        });
    }

    private void uploadPictures(CatalogProduct catalogProduct) {
        // The list is non-empty, because this runs only after the save callback inserted at least
        // one picture that passes isNewOrEdited, the same test newOrEditedPictures applies.
        mLoadingDialog.setStatus(2, getString(R.string.dialog_subtitle_pictures_upload));
        List<ProductStates.Picture> pictures = newOrEditedPictures(catalogProduct.getProduct());
        uploadSinglePicture(catalogProduct.getProduct().getId(), pictures, 0, pictures.size());
    }

    /**
     * Uploads pictures one at a time by recursion through actionForNextPicture. Each step first
     * sets the progress and starts its upload only when the progress animation reports it has
     * finished. For example, with size 3, position 0 gives progress 0.333, the label (1/3) and a
     * non-last step; position 2 gives 1.0, (3/3) and the last step.
     */
    private void uploadSinglePicture(final int productId, final List<ProductStates.Picture> pictures, final int position, final int size) {
        boolean isNotLast = (position < size - 1);
        final ProductStates.Picture currPicture = pictures.get(position);
        final boolean isNotLastPicture = isNotLast;
        mLoadingDialog.setProgress((position + 1f) / (float) size, StringUtil.format("%s (%d/%d)", getString(R.string.dialog_subtitle_pictures_upload), position + 1, size), new OnProgressFinished() {
            @Override
            public void onProgressFinished() {
                CatalogService.addProductPicture(getBaseActivity(), productId, currPicture, new DAOCallback<CategoriesProduct>() {
                    @Override
                    public Fragment getSourceFragment() {
                        return AbstractCatalogProductFragment.this;
                    }

                    @Override
                    public void onResponse(CategoriesProduct categoriesProductResponse) {
                        // Each successful upload replaces both products with the server response,
                        // so after the last one the form shows the server's picture list.
                        setProductFromResponse(categoriesProductResponse);
                        actionForNextPicture(isNotLastPicture, productId, pictures, position, size);
                    }

                    @Override
                    public void onAPIError(ApiException<CategoriesProduct> error) {
                        // An API error ends the chain with status 0; later pictures are not sent.
                        // The form is refreshed only when the error body holds a product with an
                        // id.
                        mLoadingDialog.setStatus(0);
                        CrashlyticsService.logException(error.getException());
                        if (error.getResponse() != null && error.getResponse().getId() != null) {
                            setProductFromResponse(error.getResponse());
                            fillForm();
                            scrollAndShowErrors();
                        }
                    }

                    @Override
                    public void onRequestError(VolleyError error) {
                        CrashlyticsService.logException(error);
                        mLoadingDialog.setStatus(0);
                    }
                });
            }

        });
    }

    private boolean isNewOrEdited(ProductStates.Picture picture) {
        // A picture counts only if its variances are non-null and it is either local or not marked
        // old.
        return picture.getVariances() != null && (picture.isLocal() || !picture.isOld());
    }

    // filter local pictures (no upload pictures if not needed)
    private List<ProductStates.Picture> newOrEditedPictures(Product product) {
        // Scans the full list so the recorded index is the picture's place among all pictures. For
        // example, [A old, B local, C old] yields [B] with position 1.
        List<ProductStates.Picture> list = new ArrayList<>();
        if (product.getPictures() != null) {
            for (int i = 0; i < product.getPictures().size(); i++) {
                ProductStates.Picture picture = product.getPictures().get(i);
                if (isNewOrEdited(picture)) {
                    picture.setPositionInList(i);//need position on choosing picture for mainPicture position (might be position > 0)
                    list.add(picture);
                }
            }
        }
        return list;
    }

    /**
     * After the last picture, it does what the save callback does when nothing needs uploading,
     * without setProductFromResponse, because each upload already replaced the products.
     */
    private void actionForNextPicture(boolean isNotLastPicture, final int productId, final List<ProductStates.Picture> pictures, final int position, final int size) {
        if (isNotLastPicture) {
            // upload pictures one by one
            uploadSinglePicture(productId, pictures, position + 1, size);
        }
        else {
            LocalBroadcastService.sendCatalogChanged(getContext());
            fillForm();
            scrollAndShowErrors();
            mLoadingDialog.setStatus(3);
        }
    }

    /**
     * A non-empty list shows the messages joined by newlines, makes the indicator visible, and
     * records the row only if no earlier row took the scroll target. A null or empty list clears
     * the text, and INVISIBLE keeps the indicator's space in the layout. It is protected so a
     * subclass can add fields from scrollAndShowAdditionalErrors.
     */
    protected void scrollAndShowError(List<String> lErrors, final ViewGroup vgBtn, HidableTextView tvErrorText
            , TextView tvError) {
        if (lErrors != null && !lErrors.isEmpty()) {
            tvErrorText.setText(StringUtils.join(lErrors, "\n"));
            if (mViewToScrollTo == null) {
                mViewToScrollTo = vgBtn;
            }
            tvError.setVisibility(View.VISIBLE);
        }
        else {
            tvErrorText.setText(null);
            tvError.setVisibility(View.INVISIBLE);
        }
    }

    private void scrollAndShowErrors() {
        // The reset must come first; otherwise a row from an earlier pass would keep the scroll
        // target.
        mViewToScrollTo = null;
        // Picture errors are checked before the field rows, so the photo error text becomes the
        // scroll target when pictures have errors.
        if (mValidationErrors != null && mValidationErrors.getPictures() != null && !mValidationErrors.getPictures().isEmpty()) {
            tvProductPhotoErrorText.setText(StringUtils.join(mValidationErrors.getPictures(), "\n"));
            if (mViewToScrollTo == null) {
                mViewToScrollTo = tvProductPhotoErrorText;
            }
        }
        else {
            tvProductPhotoErrorText.setText(null);
        }
        scrollAndShowAdditionalErrors();
        // No scroll happens when no field has errors, so a successful save leaves the scroll
        // position unchanged.
        if (mViewToScrollTo != null) {
            scrollView.scrollToDeepChild(mViewToScrollTo);
        }
    }

    /**
     * The call order, from title to shipping delay, decides which row is scrolled to when several
     * have errors. With mValidationErrors null, each call gets null and clears its row.
     */
    protected void scrollAndShowAdditionalErrors() {
        scrollAndShowError(mValidationErrors == null?null:mValidationErrors.getTitle(), mProductTitleBtn, tvProductTitleErrorText, tvProductTitleError);
        scrollAndShowError(mValidationErrors == null?null:mValidationErrors.getSubtitle(), mProductSubtitleBtn, tvProductSubtitleErrorText, tvProductSubtitleError);
        scrollAndShowError(mValidationErrors == null?null:mValidationErrors.getPrice(), mProductPriceBtn, tvProductPriceErrorText, tvProductPriceError);
        scrollAndShowError(mValidationErrors == null?null:mValidationErrors.getAvailableQuantity(), mProductQuantityBtn, tvProductQuantityErrorText, tvProductQuantityError);
        scrollAndShowError(mValidationErrors == null?null:mValidationErrors.getDiscountPrice(), mProductDiscountPriceBtn, tvProductDiscountPriceErrorText, tvProductDiscountPriceError);
        scrollAndShowError(mValidationErrors == null?null:mValidationErrors.getDescription(), mProductDescriptionBtn, tvProductDescriptionErrorText, tvProductDescriptionError);
        scrollAndShowError(mValidationErrors == null?null:mValidationErrors.getMaterials(), mProductMaterialsBtn, tvProductMaterialsErrorText, tvProductMaterialsError);
        scrollAndShowError(mValidationErrors == null?null:mValidationErrors.getColors(), mProductColorsBtn, tvProductColorsErrorText, tvProductColorsError);
        scrollAndShowError(mValidationErrors == null?null:mValidationErrors.getCategories(), mProductCategoriesBtn, tvProductCategoriesErrorText, tvProductCategoriesError);
        scrollAndShowError(mValidationErrors == null?null:mValidationErrors.getShippingFeeProfile(), mProductDeliveryProfileBtn, tvProductDeliveryProfileErrorText, tvProductDeliveryProfileError);
        scrollAndShowError(mValidationErrors != null ? mValidationErrors.getShippingDelay() : null, mProductDelayBtn, tvProductDelayErrorText, tvProductDelayError);
    }

    /**
     * Copies currProduct into every row and does nothing while it is null. A price of 0 shows
     * empty; a null quantity shows empty, but 0 shows "0".
     */
    protected void fillForm() {
        if (currProduct != null) {
            updateActionBtn();
            updatePictures();
            tvProductTitle.setText(currProduct.getTitle());
            tvProductSubtitle.setText(currProduct.getSubtitle());
            tvProductPrice.setText((currProduct.getPrice() == 0) ? null : StringUtil.formattedPrice(currProduct.getPrice()));
            //discount
            if(AppInstance.getMetadata() == null || !AppInstance.getMetadata().isSalesOrPreSales()){
                mProductDiscountPriceBtn.setVisibility(View.GONE);
                tvProductPrice.setStriked(false);
            }else{
                mProductDiscountPriceBtn.setVisibility(View.VISIBLE);
                tvProductPrice.setStriked(currProduct.getDiscountPrice() != 0);
                updateDiscountPriceSpinner();
                updateDiscountPrice();
            }
            tvProductQuantity.setText((currProduct.getQuantityAvailable() == null ) ? null : String.valueOf(currProduct.getQuantityAvailable()));
            tvProductDescription.setText(currProduct.getDescription());
            tvProductMaterials.setText(currProduct.getDisplayMaterials());
            tvProductColors.setText(currProduct.getDisplayColors());
            tvProductCategories.setText(currProduct.getDisplayCategories());
            // A null or zero delay shows empty, as the delay dialog does when the value 0 is
            // picked.
            tvProductDelay.setText((currProduct.getDelay() == null || currProduct.getDelay() == 0) ? null : String.valueOf(currProduct.getDelay()));
            tvProductDeliveryProfile.setText((currProduct.getShippingFeeProfile() != null) ? currProduct.getShippingFeeProfile().getTitle() : null);
        }
    }

    /**
     * Builds the spinner labels: remove if a discount is set, none otherwise, then one entry per
     * 5% step up to 50%, then custom. For example, a price of 20 gives 19.0 at 5% through 10.0 at
     * 50%. With a price of 0, step 1 computes 0, the loop breaks at once, and the list is [none,
     * custom].
     */
    private void updateDiscountPriceSpinner(){
        ArrayList<String> prices = new ArrayList<>();
        if (currProduct.getDiscountPrice() > 0.0f) {
            prices.add(mProductDiscountPriceRemoveString);
        } else {
            prices.add(mProductDiscountPriceNoneString);
        }
        startDiscountPricesPosition = prices.size();
        for(int i=1;i<=10;i++){
            float pricePercentage = pricePercentage(i);
            if ((pricePercentage > 0.0f) || ((i > 1) && !String.valueOf(pricePercentage).equals(prices.get(i - 1)))) {
                prices.add(String.format(mProductDiscountPricePercentString, StringUtil.formattedPrice(pricePercentage(i)), i * 5));
            } else {
                break;
            }
        }
        // Custom is always last; the selection listener finds it by text, not by position.
        prices.add(mProductDiscountPriceCustomString);

        if (spinnerArrayAdapter == null) {
            spinnerArrayAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item_primary, prices);
            spProductDiscountPrice.setAdapter(spinnerArrayAdapter);
        } else {
            spinnerArrayAdapter.clear();
            spinnerArrayAdapter.addAll(prices);
            spinnerArrayAdapter.notifyDataSetChanged();
        }
    }

    private float pricePercentage(int percentage) {
        // Computes price × (1 − step × 0.05) and passes the result through FloatUtil.reformat. For
        // example, step 3 on a price of 40 gives 40 × 0.85 = 34.
        return FloatUtil.reformat(currProduct.getPrice() * (1 - ((float) percentage * 0.05f)));
    }

    private void updateDiscountPrice() {
        tvProductDiscountPrice.setText((currProduct.getDiscountPrice() == 0) ? null : StringUtil.formattedPrice(currProduct.getDiscountPrice()));
        // The strike-through is worked out again here, so a discount picked while the row is shown
        // updates the price view immediately.
        tvProductPrice.setStriked(AppInstance.getMetadata() != null && AppInstance.getMetadata().isSalesOrPreSales() && currProduct.getDiscountPrice() != 0);
        // The listener is set again on every call; each handler reads currProduct and the adapter
        // through the fields, so it always works on the current objects.
        spProductDiscountPrice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                // The custom entry opens the price dialog with the current discount, the values 0
                // and the full price, and info text built from the formatted price.
                if (spinnerArrayAdapter.getItem(pos).equals(mProductDiscountPriceCustomString)) {
                    mDiscountPriceDialog.show(currProduct.getDiscountPrice(), 0f, currProduct.getPrice(), tvProductDiscountPriceLabel.getText()
                                    .toString(), StringUtil.format(getString(R.string.product_discount_price_info), StringUtil.formattedPrice(currProduct.getPrice())),
                            getChildFragmentManager(), "discountPriceCatalogProductDialog");
                } else if (!spinnerArrayAdapter.getItem(pos).equals(mProductDiscountPriceRemoveString) && !spinnerArrayAdapter.getItem(pos).equals(mProductDiscountPriceNoneString)) {
                    // Converts the spinner position to a percentage step. Position 1 gives step 1,
                    // which is 5%, and position 3 gives 15%. The spinner is then rebuilt so its
                    // first label switches to remove.
                    currProduct.setDiscountPrice(pricePercentage(pos + 1 - startDiscountPricesPosition));
                    updateDiscountPriceSpinner();
                    updateDiscountPrice();
                    updateActionBtn();
                } else {
                    // Remove and none both clear the discount to 0, and the rebuilt spinner then
                    // starts with none.
                    currProduct.setDiscountPrice(0.0f);
                    updateDiscountPriceSpinner();
                    updateDiscountPrice();
                    updateActionBtn();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // do nothing
            }
        });
    }

    protected void updateActionBtn() {
        updateVisibilityActionBtn();
        // With no unsaved change, by equals and by equal real picture lists, the button offers
        // unpublish for an online product and publish otherwise; any difference makes it a save
        // button.
        if (currProduct.equals(mProduct) && currProduct.getRealPictures().equals(mProduct.getRealPictures())) {
            tvProductAction.setText(currProduct.isOnline() ? R.string.catalog_product_action_unpublish : R.string.catalog_product_action_publish);
        }
        else {
            tvProductAction.setText(R.string.catalog_product_action_save);
        }
    }

    private void updateVisibilityActionBtn() {
        // The whole action area is hidden while the product equals a fresh empty
        // CategoriesProduct. Other actions and preview stay INVISIBLE, keeping their space, until
        // the product has an id.
        mActionLayout.setVisibility((!currProduct.equals(new CategoriesProduct())) ? View.VISIBLE : View.GONE);
        mProductOtherActionsBtn.setVisibility(currProduct.getId() != null ? View.VISIBLE : View.INVISIBLE);
        mProductPreviewBtn.setVisibility(currProduct.getId() == null ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Uses the same unchanged test as updateActionBtn: unchanged and online gives OFFLINE,
     * unchanged and offline gives ONLINE, and any edit gives UNCHANGED, so the status sent matches
     * the button label.
     */
    private AbstractCatalogProductDAO.Status getUpdateStatus() {
        return currProduct.equals(mProduct) && currProduct.getRealPictures().equals(mProduct.getRealPictures()) ? (currProduct.isOnline() ? AbstractCatalogProductDAO.Status.OFFLINE : AbstractCatalogProductDAO.Status.ONLINE)
                : AbstractCatalogProductDAO.Status.UNCHANGED;
    }

    private void updatePictures(){
        // Refills the strip from the real pictures and adds an empty Picture slot while there are
        // fewer than 5. For example, 4 pictures show 5 items, and 5 pictures show 5 items with no
        // slot.
        mAdapter.removeAll(true);
        mAdapter.addAll(currProduct.getRealPictures());
        if (currProduct.getRealPictures().size() < 5) {
            mAdapter.addItem(new ProductStates.Picture());
        }
    }

    /**
     * Wires each field the same way. The value view gets a LabelTextChangedListener with its
     * label, a dialog's result listener writes to the view and currProduct and refreshes the
     * button, and the row's click opens that dialog with the current value and sends an analytics
     * event carrying mProduct.isNew. Each dialog is created once here and captured by the click
     * listener.
     */
    protected void initForm() {

        //init recyclerview scroll
        LinearLayoutManager lm = new LinearLayoutManager(getActivity());
        lm.setOrientation(LinearLayoutManager.HORIZONTAL);
        lm.scrollToPosition(0);
        pictureRecyclerView.setLayoutManager(lm);

        //init recyclerview adapter
        mAdapter = new RecyclerPicturePreviewAdapter(this);
        pictureRecyclerView.setAdapter(mAdapter);

        updateVisibilityActionBtn();

        tvProductTitle.addTextChangedListener(new LabelTextChangedListener(tvProductTitleLabel, tvProductTitle));

        final EditTextDialogFragment titleDialog = new EditTextDialogFragment();
        titleDialog.setOnTextChangedListener(new OnTextChangedListener() {
            @Override
            public void textChanged(String text) {
                tvProductTitle.setText(text);
                currProduct.setTitle(text);
                updateActionBtn();
            }
        });
        CompatUtil.setOnClickListener(mProductTitleBtn, new TrackingOnClickListener() {
            @Override
            public void onPreTrack() {
                addEventValueTrackedAttribute(mProduct.isNew());
            }
            @Override
            public void onViewClick(View v) {
                titleDialog.show(currProduct.getTitle(), getString(R.string.catalog_product_title_dialog_hint), getString(R.string.catalog_product_title_title),
                        getString(R.string.catalog_product_title_advice), getString(R.string.catalog_product_title_dialog_advice), 5, 10, false,
                        getChildFragmentManager(), "titleCatalogProductDialog");
                AnalyticsService.sendEvent(AnalyticsService.Category.CATALOG, "update_title", AnalyticsService.Gesture.TAP, null, mProduct.isNew());
            }
        });

        tvProductSubtitle.addTextChangedListener(new LabelTextChangedListener(tvProductSubtitleLabel, tvProductSubtitle));

        final EditTextDialogFragment subtitleDialog = new EditTextDialogFragment();
        subtitleDialog.setOnTextChangedListener(new OnTextChangedListener() {
            @Override
            public void textChanged(String text) {
                tvProductSubtitle.setText(text);
                currProduct.setSubtitle(text);
                updateActionBtn();
            }
        });
        CompatUtil.setOnClickListener(mProductSubtitleBtn, new TrackingOnClickListener() {
            @Override
            public void onPreTrack() {
                addEventValueTrackedAttribute(mProduct.isNew());
            }
            @Override
            public void onViewClick(View v) {
                subtitleDialog.show(currProduct.getSubtitle(), getString(R.string.catalog_product_subtitle_dialog_hint), getString(R.string.catalog_product_subtitle_title),
                        getString(R.string.catalog_product_subtitle_advice), getString(R.string.catalog_product_subtitle_dialog_advice), 5, 10, false,
                        getChildFragmentManager(), "subtitleCatalogProductDialog");
                AnalyticsService.sendEvent(AnalyticsService.Category.CATALOG, "update_subtitle", AnalyticsService.Gesture.TAP, null, mProduct.isNew());
            }
        });

        tvProductPrice.addTextChangedListener(new LabelTextChangedListener(tvProductPriceLabel, tvProductPrice));

        final PricePickerDialogFragment priceDialog = new PricePickerDialogFragment();
        priceDialog.setOnTextChangedListener(new OnTextChangedListener() {
            @Override
            public void textChanged(String text) {
                // The text is parsed as a float; a value of 0 shows empty. Any price change resets
                // the discount to 0 and rebuilds the spinner, because every percentage entry is
                // derived from the price.
                tvProductPrice.setText((Float.valueOf(text) == 0) ? null : StringUtil.formattedPrice(Float.valueOf(text)));
                currProduct.setPrice(Float.valueOf(text));
                currProduct.setDiscountPrice(0f);
                updateDiscountPriceSpinner();
                updateDiscountPrice();
                updateActionBtn();
            }
        });
        CompatUtil.setOnClickListener(mProductPriceBtn, new TrackingOnClickListener() {
            @Override
            public void onPreTrack() {
                addEventValueTrackedAttribute(mProduct.isNew());
            }
            @Override
            public void onViewClick(View v) {
                priceDialog.show(currProduct.getPrice(), 0f, 100000f, tvProductPriceLabel.getText().toString(), null, getChildFragmentManager(),
                        "priceCatalogProductDialog");
                AnalyticsService.sendEvent(AnalyticsService.Category.CATALOG, "update_price", AnalyticsService.Gesture.TAP, null, mProduct.isNew());
            }
        });

        tvProductQuantity.addTextChangedListener(new LabelTextChangedListener(tvProductQuantityLabel, tvProductQuantity));

        final NumberPickerDialogFragment quantityDialog = new NumberPickerDialogFragment();
        quantityDialog.setOnTextChangedListener(new OnTextChangedListener() {
            @Override
            public void textChanged(String text) {
                tvProductQuantity.setText(text);
                // The picker's text is parsed as an integer and stored as the available quantity.
                currProduct.setQuantityAvailable(Integer.valueOf(text));
                updateActionBtn();
            }
        });
        CompatUtil.setOnClickListener(mProductQuantityBtn, new TrackingOnClickListener() {
            @Override
            public void onPreTrack() {
                addEventValueTrackedAttribute(mProduct.isNew());
            }
            @Override
            public void onViewClick(View v) {
                // A null quantity opens the picker at 0.
                quantityDialog.show((currProduct.getQuantityAvailable() == null) ? 0 : currProduct.getQuantityAvailable(), 0, 9999, tvProductQuantityLabel.getText().toString(),
                        getChildFragmentManager(), "quantityCatalogProductDialog");
                AnalyticsService.sendEvent(AnalyticsService.Category.CATALOG, "update_quantity", AnalyticsService.Gesture.TAP, null, mProduct.isNew());
            }
        });

        //discount price
        initDiscountPrice();

        tvProductDiscountPrice.addTextChangedListener(new LabelTextChangedListener(tvProductDiscountPriceLabel, tvProductDiscountPrice));
        CompatUtil.setOnClickListener(mProductDiscountPriceBtn, new TrackingOnClickListener() {
            @Override
            public void onViewClick(View v) {
                if (spProductDiscountPrice != null) {
                    // The whole discount row acts as a trigger for the spinner.
                    spProductDiscountPrice.performClick();
                }
            }
        });
        mDiscountPriceDialog.setOnTextChangedListener(new OnTextChangedListener() {
            @Override
            public void textChanged(String text) {
                float discountPrice = 0f;
                try {
                    // Empty text clears the discount. Null text goes to Float.valueOf, whose
                    // exception is caught, so it also leaves the discount at 0, as does any
                    // unparsable text.
                    if (text != null && text.isEmpty()) {
                        discountPrice = 0f;
                    } else {
                        discountPrice = Float.valueOf(text);
                    }
                } catch (Exception e){
                    //nothing to handle here
                }
                currProduct.setDiscountPrice(discountPrice);
                updateDiscountPriceSpinner();
                updateDiscountPrice();
                updateActionBtn();
            }
        });

        tvProductDescription.addTextChangedListener(new LabelTextChangedListener(tvProductDescriptionLabel, tvProductDescription));

        final EditTextDialogFragment descriptionDialog = new EditTextDialogFragment();
        descriptionDialog.setOnTextChangedListener(new OnTextChangedListener() {
            @Override
            public void textChanged(String text) {
                tvProductDescription.setText(text);
                currProduct.setDescription(text);
                updateActionBtn();
            }
        });
        CompatUtil.setOnClickListener(mProductDescriptionBtn, new TrackingOnClickListener() {
            @Override
            public void onPreTrack() {
                addEventValueTrackedAttribute(mProduct.isNew());
            }
            @Override
            public void onViewClick(View v) {
                descriptionDialog.show(currProduct.getDescription(), getString(R.string.catalog_product_description_dialog_hint),
                        getString(R.string.catalog_product_description_title), getString(R.string.catalog_product_description_advice),
                        getString(R.string.catalog_product_description_content), 20, 780, true, getChildFragmentManager(),
                        "descriptionCatalogProductDialog");
                AnalyticsService.sendEvent(AnalyticsService.Category.CATALOG, "update_description", AnalyticsService.Gesture.TAP ,null, mProduct.isNew());
            }
        });

        // The hint is formatted with 2, the same number the materials dialog below receives.
        tvProductMaterials.setHint(StringUtil.format(getString(R.string.catalog_product_materials_hint), 2));
        tvProductMaterials.addTextChangedListener(new LabelTextChangedListener(tvProductMaterialsLabel, tvProductMaterials));

        final MultipleSimpleItemsDialogFragment materialsDialog = new MultipleSimpleItemsDialogFragment();
        CompatUtil.setOnClickListener(mProductMaterialsBtn, new TrackingOnClickListener() {
            @Override
            public void onPreTrack() {
                addEventValueTrackedAttribute(mProduct.isNew());
            }

            @Override
            public void onViewClick(View v) {
                // Materials and colors pick from lists held in app metadata, so these rows do
                // nothing until metadata is available.
                if (AppInstance.getMetadata() != null) {
                    materialsDialog.show(AppInstance.getMetadata().getMaterialList(), currProduct.getMaterials(), 2, getString(R.string.catalog_product_materials_title)
                            , getString(R.string.catalog_product_materials_hint), getChildFragmentManager(), "MaterialsCatalogProductDialog");
                    AnalyticsService.sendEvent(AnalyticsService.Category.CATALOG, "update_materials", AnalyticsService.Gesture.TAP ,null, mProduct.isNew());
                }
            }
        });
        materialsDialog.setOnTextListChangedListener(new OnTextListChangedListener() {
            @Override
            public void textListChanged(List<String> list) {
                // The dialog hands back the whole list, which replaces the previous materials.
                currProduct.setMaterials(list);
                tvProductMaterials.setText(currProduct.getDisplayMaterials());
                updateActionBtn();
            }
        });

        tvProductColors.setHint(StringUtil.format(getString(R.string.catalog_product_colors_hint), 2));
        tvProductColors.addTextChangedListener(new LabelTextChangedListener(tvProductColorsLabel, tvProductColors));

        final ColorsDialogFragment colorsDialog = new ColorsDialogFragment();
        CompatUtil.setOnClickListener(mProductColorsBtn, new TrackingOnClickListener() {
            @Override
            public void onPreTrack() {
                addEventValueTrackedAttribute(mProduct.isNew());
            }
            @Override
            public void onViewClick(View v) {
                if (AppInstance.getMetadata() != null) {
                    colorsDialog.show(AppInstance.getMetadata().getColorList(), currProduct.getColors(), 2, getString(R.string.catalog_product_colors_title),
                            getString(R.string.catalog_product_colors_hint), getChildFragmentManager(), "colorsCatalogProductDialog");
                    AnalyticsService.sendEvent(AnalyticsService.Category.CATALOG, "update_colors", AnalyticsService.Gesture.TAP ,null, mProduct.isNew());
                }
            }
        });
        colorsDialog.setOnTextListChangedListener(new OnTextListChangedListener() {
            @Override
            public void textListChanged(List<String> list) {
                currProduct.setColors(list);
                tvProductColors.setText(currProduct.getDisplayColors());
                updateActionBtn();
            }
        });

        tvProductDeliveryProfile.addTextChangedListener(new LabelTextChangedListener(tvProductDeliveryProfileLabel, tvProductDeliveryProfile));

        CompatUtil.setOnClickListener(mProductDeliveryProfileBtn, new TrackingOnClickListener() {
            @Override
            public void onPreTrack() {
                addEventValueTrackedAttribute(mProduct.isNew());
            }

            @Override
            public void onViewClick(View v) {
                // Opens the shipping profile list for a result with request code 100 and passes
                // currProduct under data; the public onActivityResult(ShippingFeeProfile) below
                // applies the chosen profile.
                Navigator.navigateForResult(getActivity(), 100, ShippingFeeProfilesActivity.class, new Navigator.Param(
                        "data", currProduct));
                AnalyticsService.sendEvent(AnalyticsService.Category.CATALOG, "update_shipping", AnalyticsService.Gesture.TAP ,null, mProduct.isNew());
            }
        });

        tvProductDelay.addTextChangedListener(new LabelTextChangedListener(tvProductDelayLabel, tvProductDelay));

        final NumberPickerDialogFragment delayDialog = new NumberPickerDialogFragment();
        delayDialog.setOnTextChangedListener(new OnTextChangedListener() {
            @Override
            public void textChanged(String text) {
                // A delay of 0 is stored as 0 but shown empty, matching fillForm.
                tvProductDelay.setText((Integer.valueOf(text) == 0) ? null : String.valueOf(text));
                currProduct.setDelay(Integer.valueOf(text));
                updateActionBtn();
            }
        });
        CompatUtil.setOnClickListener(mProductDelayBtn, new TrackingOnClickListener() {
            @Override
            public void onPreTrack() {
                addEventValueTrackedAttribute(mProduct.isNew());
            }
            @Override
            public void onViewClick(View v) {
                // A null delay opens the picker at 0.
                delayDialog.show((currProduct.getDelay() == null) ? 0 : currProduct.getDelay(), 0, 999, tvProductDelayLabel.getText().toString(),
                        getChildFragmentManager(), "delayCatalogProductDialog");
                AnalyticsService.sendEvent(AnalyticsService.Category.CATALOG, "update_delay", AnalyticsService.Gesture.TAP,null, mProduct.isNew());
            }
        });
    }

    /**
     * Chooses the discount label and hint once, during initForm. Little-week metadata comes first,
     * then a logged-in pro user, which also needs metadata to be present, and the non-pro texts
     * otherwise.
     */
    private void initDiscountPrice() {
        int discountPriceTitle;
        int discountPriceHint;
        if(AppInstance.getMetadata() != null && AppInstance.getMetadata().isLittleWeek()){
            discountPriceTitle = R.string.catalog_product_discount_price_little_week_title;
            discountPriceHint = R.string.catalog_product_discount_price_little_week_hint;
        }else if(AppInstance.getMetadata() != null && AccountService.userIsLogged() && AccountService.getCurrentUser().isPro()){
            discountPriceTitle = R.string.catalog_product_discount_price_pro_title;
            discountPriceHint = R.string.catalog_product_discount_price_pro_hint;
        }else{
            discountPriceTitle = R.string.catalog_product_discount_price_none_pro_title;
            discountPriceHint = R.string.catalog_product_discount_price_none_pro_hint;
        }
        tvProductDiscountPriceLabel.setText(discountPriceTitle);
        tvProductDiscountPrice.setHint(discountPriceHint);
    }

    /**
     * Only opens the loading dialog. The publish check and the save request run in that dialog's
     * display listener, so an empty action label means nothing is sent.
     */
    public void sendData() {
        if (tvProductAction.getText().length() > 0) {
            mLoadingDialog.show(getChildFragmentManager(), "SendData." + TAG + "." + LoadingDialogFragment.TAG);
        }
    }

    @Override
    public void loadData() {
        // On success both products are replaced and the form is filled even if the copy failed, in
        // which case addError is also called. On either error path only addError runs, and the
        // form is left untouched.
        CatalogService.getProduct(currProduct.getId(), new DAOCallback<CategoriesProduct>() {
            @Override
            public Fragment getSourceFragment() {
                return AbstractCatalogProductFragment.this;
            }

            @Override
            public void onResponse(CategoriesProduct categoriesProductResponse) {
                 if (!setProductFromResponse(categoriesProductResponse)) {
                     addError();
                 }
                fillForm();
                removeMarker();
            }

            @Override
            public void onAPIError(ApiException<CategoriesProduct> exception) {
                addError(exception.getStatusCode());
            }

            @Override
            public void onRequestError(VolleyError volleyError) {
                addError(volleyError);
            }
        });
    }

    /**
     * Serializes the response to JSON once and parses it twice, giving two separate objects that
     * are equal right after, so edits to currProduct leave mProduct unchanged. On failure it
     * returns false; if only the second parse fails, mProduct has already been replaced.
     */
    private boolean setProductFromResponse(CategoriesProduct categoriesProduct) {
        boolean result;
        try {
            String responseString = JacksonRequest.getObjectMapper().writeValueAsString(categoriesProduct);
            mProduct = JacksonRequest.getObjectMapper().readValue(responseString, CategoriesProduct.class);
            currProduct = JacksonRequest.getObjectMapper().readValue(responseString, CategoriesProduct.class);
            result = true;
        }
        catch (Exception e) {
            Logger.e(TAG, e.getMessage());
            result = false;
        }
        return result;
    }

    /**
     * Replaces the whole picture list, then refreshes the strip and the action label; it does
     * nothing while currProduct is null.
     */
    public void setData(List<ProductStates.Picture> pictures) {
        if (currProduct != null) {
            currProduct.setPictures(pictures);
            updatePictures();
            updateActionBtn();
        }
    }

    public void actionOnBack() {
        // The warning appears only when both products exist and differ by equals; otherwise the
        // activity's own back handling runs.
        if (currProduct != null && mProduct != null && !currProduct.equals(mProduct)) {
            mExitDialog.show();
        }
        else {
            getBaseActivity().onSuperBackPressed();
        }
    }

    /**
     * A null profile clears the shipping row; either way, the action label is refreshed because
     * the product may now differ from the snapshot.
     */
    public void onActivityResult(ShippingFeeProfile profile) {
        currProduct.setShippingFeeProfile(profile);
        if (profile != null) {
            tvProductDeliveryProfile.setText(currProduct.getShippingFeeProfile().getTitle());
        }
        else {
            tvProductDeliveryProfile.setText(null);
        }
        updateActionBtn();
    }
}
