/*
 * Base fragment that lays a loading marker, an empty-state placeholder or an error overlay over
 * mViewToHide through LoaderUtil. Subclasses assign mViewToHide and implement loadData.
 * onViewCreated installs default retry listeners that call loadData and then remove the overlay.
 * The setPlaceholder and setError overloads only store an image, texts and a listener in fields,
 * and the add methods read those fields when drawing, so configuration must come before the
 * matching add call. addError chooses the error texts from an HTTP status and otherwise falls back
 * to the generic unknown-error texts.
 */
package com.etsy.alittle.android.fragment.common;

import android.os.Bundle;
import android.view.View;

import com.android.volley.VolleyError;
import com.etsy.alittle.android.activity.AbstractBaseActivity;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.ui.LoaderUtil;
import com.etsy.alittlemarket.android.R;

import roboguice.inject.InjectResource;

public abstract class AbstractLoadingFragment extends TrackingAbstractBaseFragment {

    private static final String TAG = AbstractLoadingFragment.class.getSimpleName();

    /**
     * Read by isLoading(); this class only initialises it, so whatever sets and clears it lives in
     * subclasses.
     */
    protected boolean isLoading = false;

    /**
     * Retry listeners handed to LoaderUtil as the overlay actions; onViewCreated and the
     * setPlaceholder and setError overloads replace them.
     */
    protected TrackingOnClickListener mActionClick;
    protected TrackingOnClickListener mActionClickError;

    @InjectResource(R.string.error_placeholder_title)
    protected String mPlaceholderErrorTitle;

    @InjectResource(R.string.error_placeholder_subtitle)
    protected String mPlaceholderErrorSubtitle;

    /**
     * Action label for the error overlay; it is null until setError runs, which both
     * addError(Integer) and addError(VolleyError) do before drawing.
     */
    protected String mActionError;

    protected Integer mPlaceholderErrorImageId;

    @InjectResource(R.string.all_placeholder_empty_title)
    protected String mPlaceholderTitle;

    @InjectResource(R.string.all_placeholder_empty_subtitle)
    protected String mPlaceholderSubtitle;

    protected String mAction;

    protected Integer mPlaceholderImageId;

    /**
     * View every LoaderUtil call here attaches to or removes from; a subclass must assign it
     * before any add or remove call.
     */
    protected View mViewToHide;

    public boolean isLoading () {
        return isLoading;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        // Default empty-state image; the texts come from injected resources, so a subclass that
        // calls neither setPlaceholder overload gets a search icon with the generic empty texts.
        mPlaceholderImageId = R.drawable.ic_search;

        // Reloads first, then removes the placeholder. The three-argument setPlaceholder clears
        // this listener, which leaves that overlay without an action.
        mActionClick = new TrackingOnClickListener() {
            @Override
            public void onViewClick(View v) {
                loadData();
                removePlaceholder();
            }
        };

        // Every configuration chosen by addError passes this listener on, so retrying from an
        // error overlay reloads and removes it; replace it with setError(listener) before calling
        // addError.
        mActionClickError = new TrackingOnClickListener() {
            @Override
            public void onViewClick(View v) {
                loadData();
                removeError();
            }
        };
    }

    protected AbstractBaseActivity getBaseActivity() {
        return (AbstractBaseActivity) getActivity();
    }

    abstract public void loadData();

    protected void setPlaceholder(
        Integer placeholderImageId,
        String placeholderTitle,
        String placeholderSubtitle
    ) {
        mPlaceholderImageId = placeholderImageId;
        mPlaceholderTitle = placeholderTitle;
        mPlaceholderSubtitle = placeholderSubtitle;
        // With no action text, the listener is cleared as well, so a handler from an earlier
        // configuration does not stay attached.
        mAction = null;
        mActionClick = null;
    }

    protected void setPlaceholder(
        Integer placeholderImageId,
        String placeholderTitle,
        String placeholderSubtitle,
        String actionText,
        TrackingOnClickListener actionClick
    ) {
        mPlaceholderImageId = placeholderImageId;
        mPlaceholderTitle = placeholderTitle;
        mPlaceholderSubtitle = placeholderSubtitle;
        mAction = actionText;
        mActionClick = actionClick;
    }

    protected void setError(
            Integer placeholderErrorImageId,
            String placeholderErrorTitle,
            String placeholderErrorSubtitle,
            String actionError,
            TrackingOnClickListener actionClickError
    ) {
        mPlaceholderErrorImageId = placeholderErrorImageId;
        mPlaceholderErrorTitle = placeholderErrorTitle;
        mPlaceholderErrorSubtitle = placeholderErrorSubtitle;
        mActionError = actionError;
        mActionClickError = actionClickError;
    }

    /**
     * Swaps only the retry listener; the next addError(Integer) or addError(VolleyError)
     * overwrites the image and texts anyway.
     */
    protected void setError(TrackingOnClickListener actionClickError) {
        mActionClickError = actionClickError;
    }

    protected void addMarker() {
        // getActivity() is null once the fragment is detached, so this method and the other
        // overlay methods must run while it is attached.
        LoaderUtil.addLoadingMarker(getActivity().getLayoutInflater(), mViewToHide);
    }

    public void removeMarker() {
        LoaderUtil.removeLoadingMarker(mViewToHide);
    }

    protected void addPlaceholder() {
        LoaderUtil.addPlaceholder(
            getActivity().getLayoutInflater(),
            mViewToHide,
            mPlaceholderImageId,
            mPlaceholderTitle,
            mPlaceholderSubtitle,
            mAction,
            mActionClick
        );
    }

    protected void removePlaceholder() {
        LoaderUtil.removePlaceholder(mViewToHide);
    }

    /**
     * The marker is removed first so the error does not appear next to the loading marker.
     * Example: 503 gives the maintenance texts, 500 the unknown-error texts; any other status such
     * as 404, and null, also end in the unknown-error texts through resetError.
     */
    protected void addError(Integer error) {
        removeMarker();
        if (error != null) {
            switch (error) {
                case 503:
                    setError(R.drawable.ic_maintenance,
                            getActivity().getString(R.string.error_maintenance_title),
                            getActivity().getString(R.string.error_maintenance_subtitle),
                            getActivity().getString(R.string.error_placeholder_btn),
                            mActionClickError
                    );
                    break;
                case 500:
                    setError(R.drawable.ic_maintenance,
                            getActivity().getString(R.string.error_unknown_title),
                            getActivity().getString(R.string.error_unknown_subtitle),
                            getActivity().getString(R.string.error_placeholder_btn),
                            mActionClickError
                    );
                    break;
                default:
                    resetError();
                    break;
                }
        } else {
            resetError();
        }

        addError();
    }

    protected void addError(VolleyError error) {
        removeMarker();
        // A missing response or status 0 means no HTTP status came back, for example on a timeout
        // or with no connection, so the generic error is shown; any real status goes through the
        // switch above.
        if (
            error == null ||
            error.networkResponse == null ||
            error.networkResponse.statusCode == 0
        ) {
            resetError();
            addError();
        } else {
            addError(Integer.valueOf(error.networkResponse.statusCode));
        }
    }

    /**
     * Generic error configuration shared by the default and null branches; it keeps the current
     * mActionClickError.
     */
    private void resetError() {
        setError(R.drawable.ic_maintenance,
                getActivity().getString(R.string.error_unknown_title),
                getActivity().getString(R.string.error_unknown_subtitle),
                getActivity().getString(R.string.error_placeholder_btn),
                mActionClickError
        );
    }

    /**
     * Draws the error from whatever setError last stored; called directly, it does not remove the
     * loading marker.
     */
    protected void addError() {
        LoaderUtil.addPlaceholder(
                getActivity().getLayoutInflater(),
                mViewToHide,
                mPlaceholderErrorImageId,
                mPlaceholderErrorTitle,
                mPlaceholderErrorSubtitle,
                mActionError,
                mActionClickError
        );
    }

    /**
     * Calls the same LoaderUtil method as removePlaceholder, and both overlays are drawn with the
     * same addPlaceholder, so either remove method works for either overlay.
     */
    protected void removeError() {
        LoaderUtil.removePlaceholder(mViewToHide);
    }
}
