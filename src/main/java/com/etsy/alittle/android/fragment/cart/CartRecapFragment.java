/*
 * Shows the cart recap step. It loads the carts through CartService, fills a list whose first row
 * is a header, and decides whether the next-step button scrolls to the first blocking error or
 * opens the order page. The get, edit and delete requests each start from the "displayed" listener
 * of their own loading dialog, so showing that dialog sends the request. editCart and remove store
 * their arguments in fields first. Each successful response goes through reloadContent, which
 * stores it and rebuilds the page with fillPage and handleErrors.
 */
package com.etsy.alittle.android.fragment.cart;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.etsy.alittle.android.activity.CartActivity;
import com.etsy.alittle.android.adapter.RecyclerProductCartAdapter;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.dao.cart.CartDAO;
import com.etsy.alittle.android.entity.cart.Cart;
import com.etsy.alittle.android.entity.cart.Carts;
import com.etsy.alittle.android.entity.common.Country;
import com.etsy.alittle.android.entity.product.Product;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.fragment.common.LoadingDialogFragment;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.listener.LoadingDialogListener;
import com.etsy.alittle.android.listener.OnFinishListener;
import com.etsy.alittle.android.service.AnalyticsService;
import com.etsy.alittle.android.service.CartService;
import com.etsy.alittle.android.service.Navigator;
import com.etsy.alittle.android.ui.LoaderUtil;
import com.etsy.alittle.android.ui.view.HidableTextView;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittle.android.util.StringUtil;
import com.etsy.alittlemarket.android.R;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class CartRecapFragment extends AbstractCartFragment {
	private static final String TAG = CartRecapFragment.class.getSimpleName();

	/**
	 * Text set on the get dialog when the cart is reloaded after the first load.
	 */
	@InjectResource(R.string.cart_loading_dialog_content)
	private String waitingLoadingCartText;
	@InjectView(R.id.btn_next_step)
	private TextView btnNextStep;
	@InjectView(R.id.product_price)
	private TextView tvProductPrice;
	/**
	 * Each dialog instance is bound in initLoadingDialogs to one request (get, edit or delete), so
	 * the three cannot share a listener.
	 */
	@Inject
	private LoadingDialogFragment getLoadingDialog;
	@Inject
	private LoadingDialogFragment editLoadingDialog;
	@Inject
	private LoadingDialogFragment deleteLoadingDialog;
	@Inject
	private DestinationDialogFragment destinationDialog;
	@Inject
	private ExpeditionDialogFragment expeditionDialog;

	private HidableTextView htvErrorGeneral;

	/**
	 * Last cart response received. fillPage and both checkout events read it.
	 */
	private Carts mResponse;
	/**
	 * List position of the first cart holding a blocking error. It is shifted by one for the
	 * header row, and is -1 when there is none.
	 */
	private int errorPosition;
	/**
	 * Index of the failing product inside that cart. It is -1 when the error is on the cart itself
	 * or when there is none.
	 */
	private int innerErrorPosition;
	/**
	 * Set when the next-step button scrolls to an error. Other code can read and reset it through
	 * the accessors.
	 */
	private boolean goError;
	/**
	 * True only after handleErrors found neither general nor blocking errors. It gates the move to
	 * the order page.
	 */
	private boolean goNext;
	private boolean hasAnError;

	/**
	 * Pending arguments for the edit and delete requests. They are written before the matching
	 * dialog is shown and read once it is displayed.
	 */
	private int mCartId;
	private CartDAO.Param mParam;
	private int mCartProductId;
	private String mValue;
	private Cart mCart;
	private Product mProduct;
	private boolean mMoveToFavorites;

	private CartActivity mActivity;

	public int getErrorPosition() {
		return errorPosition;
	}

	public int getInnerErrorPosition() {
		return innerErrorPosition;
	}

	public boolean isGoError() {
		return goError;
	}

	public void setGoError(boolean goError) {
		this.goError = goError;
	}

	public RecyclerView getRecyclerView() {
		return mRecyclerView;
	}

	/**
	 * After the first load, sends the step-1 checkout event each time the page becomes visible.
	 * The first load sends it from fillPage instead.
	 */
	@Override
	public void setUserVisibleHint(boolean visible) {
		super.setUserVisibleHint(visible);
		if (visible && hasLoadedOnce) {
			sendCheckoutEvent();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// -1 is the "no error" sentinel that the next-step button checks.
		errorPosition = -1;
		innerErrorPosition = -1;
		mCartId = 0;
		hasAnError = false;
		goError = false;
		goNext = false;
		mCartProductId = 0;
		mInfiniteLoadActivated = false;
	}

	/**
	 * Moving items to favorites goes through the activity's login check with the listener. A plain
	 * delete runs the listener at once. The listener records the favorites flag, logs the gesture
	 * and shows the delete dialog, which sends the remove request.
	 */
	private void deleteAction(final boolean moveToFavorites, final boolean isShopDelete) {
		OnFinishListener onFinishListener = new OnFinishListener() {
			@Override
			public void onFinish() {
				mMoveToFavorites = moveToFavorites;
				AnalyticsService.sendEvent(AnalyticsService.Category.CART,
						isShopDelete ? "delete_shop" : "delete_product",
						AnalyticsService.Gesture.TAP,
						mMoveToFavorites ? "add_to_favorites" : "removed");
				deleteLoadingDialog.show(getChildFragmentManager(), TAG + "." + LoadingDialogFragment.TAG);
			}
		};
		if (moveToFavorites) {
			getBaseActivity().checkAskLoginDialog(onFinishListener);
		} else {
			onFinishListener.onFinish();
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_cart_recap;
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Assumes the host is a CartActivity; any other host fails this cast.
		mActivity = (CartActivity) getActivity();

		setPlaceholder(R.drawable.ic_cart, getString(R.string.cart_placeholder_title), getString(R.string.cart_placeholder_subtitle), getString(R.string.cart_placeholder_action), new TrackingOnClickListener() {
			@Override
			public void onViewClick(View view) {
				Navigator.navigate(mActivity, "alm://home", new Navigator.Param("position", 0));
			}
		});

		mViewToHide = mRootView.findViewById(R.id.container_layout);

		// The adapter is given this fragment, so list rows can call back into editCart, remove and
		// the dialog methods.
		init(new RecyclerProductCartAdapter(CartRecapFragment.this));

		fillContent();
	}

	private void fillContent() {
		addMarker();
		initLoadingDialogs();
		setNextStepAction();
		addHeaderAndLoadData();
	}

	/**
	 * Loading waits until the header has been laid out. That way htvErrorGeneral is bound before
	 * handleErrors runs, since handleErrors skips general errors while it is null.
	 */
	private void addHeaderAndLoadData() {
		final View header = getActivity().getLayoutInflater().inflate(R.layout.header_cart_recap, mRecyclerView, false);
		adapter.addHeaderView(header);

		CompatUtil.addOnGlobalLayoutListener(header, new OnFinishListener() {
			@Override
			public void onFinish() {
				htvErrorGeneral = (HidableTextView) header.findViewById(R.id.error_general);
				mRecyclerView.scrollToPosition(0);
				loadData();
			}
		});
	}

	private void setNextStepAction() {
		// button go to order page
		CompatUtil.setOnClickListener(btnNextStep, new TrackingOnClickListener() {
			@Override
			public void onViewClick(View v) {
				// A known error wins: the list stops and scrolls to the failing cart. goNext is
				// false in that case anyway.
				if (errorPosition != -1) {
					goError = true;
					mRecyclerView.stopScroll();
					((LinearLayoutManager)mRecyclerView.getLayoutManager()).scrollToPositionWithOffset(errorPosition, 0);
				} else if (goNext) {
					OnFinishListener callback = new OnFinishListener() {
						@Override
						public void onFinish() {
							mActivity.selectOrderPage();
						}
					};
					// The boolean returned by the login check becomes the checkout label: true
					// logs "ALREADY_LOGGED", false logs "HAS_TO_LOGIN".
					sendCheckoutEventLogin(getBaseActivity().checkAskLoginDialog(callback));
				}
			}
		});
	}

	/**
	 * Flattens the products of every cart in the last response into one list for the step-2
	 * checkout event.
	 */
	private void sendCheckoutEventLogin(boolean login) {
		List<Product> products = new ArrayList<>();
		if (mResponse != null) {
			for (Cart c : mResponse.getCarts()) {
				if (c.getProducts() != null) {
					for (Cart.CartProduct p: c.getProducts()) {
						products.add(p.getProduct());
					}
				}
			}
		}
		AnalyticsService.sendCheckoutEvent(products, 2, login ? "ALREADY_LOGGED" : "HAS_TO_LOGIN");
	}

	private void initLoadingDialogs() {
		//Get
		getLoadingDialog.setOnDialogStateChangedListener(new LoadingDialogListener() {
			@Override
			public void onLoadingDialogDisplayed() {
				getData();
			}
			@Override
			public void onLoadingDialogDismissed() {}
		});
		//Edit
		editLoadingDialog.setOnDialogStateChangedListener(new LoadingDialogListener() {
			@Override
			public void onLoadingDialogDisplayed() {
				// Sends the pending edit with the values stored by editCart.
				CartService.editCart(mCartId, mCartProductId, mParam, mValue, new DAOCallback<Carts>() {
					@Override
					public Fragment getSourceFragment() {
						return CartRecapFragment.this;
					}

					@Override
					public void onResponse(Carts requests) {
						reloadContent(editLoadingDialog, requests);
					}

					@Override
					public void onAPIError(ApiException<Carts> e) {
						// On an API error, the list is rebuilt from the previous stored response
						// before the status code is reported.
						fillPage();
						addError(e.getStatusCode());
						editLoadingDialog.setStatus(0, e);
					}

					@Override
					public void onRequestError(VolleyError e) {
						addError(e);
						editLoadingDialog.setStatus(0);
					}
				});
			}

			@Override
			public void onLoadingDialogDismissed() {}
		});

		//delete
		deleteLoadingDialog.setOnDialogStateChangedListener(new LoadingDialogListener() {
			@Override
			public void onLoadingDialogDisplayed() {
				CartService.removeFromCart(mCart, mProduct, mMoveToFavorites, new DAOCallback<Carts>() {
					@Override
					public Fragment getSourceFragment() {
						return CartRecapFragment.this;
					}

					@Override
					public void onResponse(Carts requests) {
						// A single removed product is reported alone. Otherwise every product of
						// the removed cart is reported.
						if (mProduct != null) {
							AnalyticsService.sendRemoveFromCartEvent(Collections.singletonList(mProduct));
						} else if (mCart != null && mCart.getProducts() != null) {
							List<Product> products = new ArrayList<>();
							for (Cart.CartProduct p: mCart.getProducts()) {
								products.add(p.getProduct());
							}
							AnalyticsService.sendRemoveFromCartEvent(products);
						}
						// The server returns the updated carts, so the page is rebuilt from that
						// response.
						reloadContent(deleteLoadingDialog, requests);
					}

					@Override
					public void onAPIError(ApiException e) {
						deleteLoadingDialog.setStatus(0, e);
					}

					@Override
					public void onRequestError(VolleyError e) {
						deleteLoadingDialog.setStatus(0);
					}
				});
			}

			@Override
			public void onLoadingDialogDismissed() {}
		});
	}

	public void showDestinationDialog(ArrayList<Country> countries, String cCodeIso) {
		destinationDialog.show(countries, cCodeIso, getChildFragmentManager(), DestinationDialogFragment.TAG);
	}

	public void showExpeditionDialog(int cartId, List<Cart.Expedition> expeditions, int selectedPosition) {
		expeditionDialog.show(cartId, expeditions, selectedPosition, getChildFragmentManager(), ExpeditionDialogFragment.TAG);
	}

	@Override
	public void refreshData() {
		// Refreshing resets the indicator right after the request starts, not when it finishes.
		loadData();
		setRefreshing(false);
	}

	@Override
	public void loadData() {
		// After the first load, the request goes through the get dialog, whose displayed listener
		// calls getData. The first load calls getData directly with no dialog shown.
		if (hasLoadedOnce) {
			getLoadingDialog.show(getChildFragmentManager(), "cartRecapGetDialog");
			getLoadingDialog.setStatus(1, waitingLoadingCartText);
		} else {
			getData();
		}
	}

	public void getData() {
		CartService.getCart(CartDAO.Page.RECAP, new DAOCallback<Carts>() {
			@Override
			public Fragment getSourceFragment() {
				return CartRecapFragment.this;
			}

			@Override
			public void onResponse(Carts requests) {
				reloadContent(getLoadingDialog, requests);
			}

			@Override
			public void onAPIError(ApiException<Carts> e) {
				removeMarker();
				addError(e.getStatusCode());
				// The dialog status is set only when getShowsDialog reports it as shown.
				if(getLoadingDialog.getShowsDialog()) {
					getLoadingDialog.setStatus(0, e);
				}
			}

			@Override
			public void onRequestError(VolleyError e) {
				removeMarker();
				addError(e);
				if(getLoadingDialog.getShowsDialog()) {
					getLoadingDialog.setStatus(0);
				}
			}
		});
	}

	@Override
	public void reloadContent(LoadingDialogFragment dialog, Carts requests) {
		// Stored before fillPage, because fillPage and the checkout events read mResponse.
		mResponse = requests;
		fillPage();
		if (dialog.getShowsDialog()) {
			dialog.setStatus(4);
		}
	}

	public void fillPage() {
		// Flags and items are cleared before repopulating. With a null response the list stays
		// empty, and handlePlaceholder decides what is shown.
		hasAnError = false;
		goNext = false;
		emptyItems();

		if (mResponse != null && mResponse.getCarts() != null) {
			((RecyclerProductCartAdapter)adapter).setCountries(mResponse.getAvailableDeliveryCountries());
			// The cart list is passed together with CartService's hits-per-page value.
			addItems(mResponse.getCarts(), CartService.getCartsHitsPerPage());

			// check for errors
			handleErrors(mResponse);

			tvProductPrice.setText(StringUtil.formattedPrice(mResponse.getAmountStillToPay()));

			// Sends the step-1 checkout event only on the first load.
			if (!hasLoadedOnce) {
				sendCheckoutEvent();
			}
		}

		LoaderUtil.removeLoadingMarker(mViewToHide);
		handlePlaceholder();
	}

	public void sendCheckoutEvent() {
		List<Product> products = new ArrayList<>();
		if (mResponse != null) {
			for (Cart cart : mResponse.getCarts()) {
				if (cart.getProducts() != null) {
					for (Cart.CartProduct p: cart.getProducts()) {
						products.add(p.getProduct());
					}
				}
			}
		}
		AnalyticsService.sendCheckoutEvent(products, 1, null);
	}

	/**
	 * General errors are joined with newlines into the header text. Any non-empty text sets
	 * hasAnError, scrolls to the top and skips the per-cart scan.
	 */
	public void handleErrors(Carts requests) {
		if (requests.getErrors() != null && htvErrorGeneral != null) {
			htvErrorGeneral.setText(null);

			StringBuilder sbError = new StringBuilder();
			for(com.etsy.alittle.android.entity.cart.Error e : requests.getErrors()) {
				if (sbError.length() != 0) {
					sbError.append("\n");
				}
				sbError.append(e.getLabel());
			}
			if (sbError.length() > 0) {
				hasAnError = true;
				mRecyclerView.smoothScrollToPosition(0);
			}
			htvErrorGeneral.setText(sbError.toString());
		}

		// Scans carts in order, checking cart errors before product errors, and stops at the first
		// error whose level is not "warning". Example: cart 0 has no cart errors, its product 0 is
		// fine and product 1 has an "error" level error; this gives errorPosition 1 and
		// innerErrorPosition 1.
		boolean hasError = false;
		errorPosition = -1;
		innerErrorPosition = -1;

		if (!hasAnError) {
			for (int i = 0; i < requests.getCarts().size(); i++) {
				for(com.etsy.alittle.android.entity.cart.Error e : requests.getCarts().get(i).getErrors()) {
					if(!e.getLevel().equals("warning")) {
						// Adds one because the header occupies list position 0.
						errorPosition = i + 1;
						hasError = true;
						break;
					}
				}
				if (hasError) {
					break;
				}

				for (int j = 0; j < requests.getCarts().get(i).getProducts().size(); j++) {
					for(com.etsy.alittle.android.entity.cart.Error e : requests.getCarts().get(i).getProducts().get(j).getErrors()) {
						if(!e.getLevel().equals("warning")) {
							errorPosition = i + 1;
							innerErrorPosition = j;
							hasError = true;
							break;
						}
					}
					if (hasError) {
						break;
					}
				}
				if (hasError) {
					break;
				}
			}
		}
		if (hasError) {
			hasAnError = true;
		}
		// Both general and per-cart errors block the next step.
		goNext = !hasAnError;
	}

	/**
	 * Stores the edit arguments and shows the edit dialog, whose displayed listener sends the
	 * request.
	 */
	public void editCart(int cartId, int cartProductId, CartDAO.Param param, String value) {
		mCartId = cartId;
		mCartProductId  = cartProductId;
		mParam = param;
		mValue = value;

		editLoadingDialog.show(getChildFragmentManager(), "editDialog");
	}

	public void remove(Cart cart, Product product, boolean isFavorite) {
		mCart = cart;
		mProduct = product;
		// The delete counts as a shop delete when the cart and its product list are both non-null.
		// That flag only picks the analytics label.
		deleteAction(isFavorite, mCart != null && mCart.getProducts() != null);
	}
}
