/*
 * Builds a support-ticket form from a TicketForm passed to updateTicketForm, checks it, and sends
 * it as a new ticket. fillForm adds two user-info rows, then one row per ticket field: tagger
 * fields become spinner rows in their own group, and editable fields become text rows. Each row's
 * input view and error label are wrapped in an Item. The subject, description, username and email
 * Items are held in fields, and every other field's Item goes into customFields, keyed by field
 * id. Pressing send shows the loading dialog; its displayed callback checks the form and sends it
 * when nothing required is empty, and its dismissed callback returns to the form list after a
 * successful send.
 */
package com.etsy.alittle.android.fragment.zendesk;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.etsy.alittle.android.activity.ZendeskActivity;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.zendesk.Ticket;
import com.etsy.alittle.android.entity.zendesk.TicketField;
import com.etsy.alittle.android.entity.zendesk.TicketForm;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.fragment.common.AbstractLoadingFragment;
import com.etsy.alittle.android.fragment.common.LoadingDialogFragment;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.listener.LoadingDialogListener;
import com.etsy.alittle.android.service.AccountService;
import com.etsy.alittle.android.service.ZendeskService;
import com.etsy.alittle.android.ui.view.HidableTextView;
import com.etsy.alittle.android.ui.view.NoDefaultSelectionSpinner;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittlemarket.android.R;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class ZendeskFormFragment extends AbstractLoadingFragment
{
    /**
     * Pairs an input view with its error label, so checking and sending treat text rows and
     * spinner rows the same way.
     */
    private static class Item
    {
        /**
         * Set only by a spinner selection; when non-empty it is sent instead of the visible text,
         * which shows the option's name.
         */
        private String spinnerKey;
        private TextView tvValue;
        private TextView tvError;

        public void setSpinnerKey(String spinnerKey) {
            this.spinnerKey = spinnerKey;
        }

        public Item(TextView tvValue, TextView tvError)
        {
            this.tvValue = tvValue;
            this.tvError = tvError;
        }

        /**
         * Returns the spinner key when one is set and non-empty, otherwise the value view's
         * current text; for example, a tagger row showing an option's name returns that option's
         * key.
         */
        public String getValue()
        {
            return spinnerKey != null && !spinnerKey.isEmpty() ? spinnerKey : tvValue.getText().toString();
        }

        public void setError(boolean error)
        {
            // INVISIBLE rather than GONE keeps the label's space in the layout, so rows do not
            // shift when errors appear or clear.
            tvError.setVisibility(error ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @SuppressWarnings("unused")
    private static final String TAG = ZendeskFormFragment.class.getSimpleName();

    @Inject
    private LoadingDialogFragment mCreateDialog;
    private ZendeskActivity mZendeskActivity;

    @InjectResource(R.string.zendesk_error_missing_field_dialog_content)
    private String missingFieldContentString;
    @InjectResource(R.string.zendesk_form_message_sent)
    private String messageSentString;

    @InjectView(R.id.scroll_view)
    private ScrollView scrollView;
    @InjectView(R.id.list_zendesk_form)
    private ViewGroup vgListZendeskForm;
    @InjectView(R.id.list_zendesk_tagger)
    private ViewGroup vgListZendeskTagger;
    @InjectView(R.id.list_zendesk_user_info)
    private ViewGroup vgListZendeskUserInfo;

    @InjectView(R.id.send_form_button)
    private TextView btnSendForm;

    private TicketForm ticketForm;

    private Item username;
    private Item email;
    private Item subject;
    private Item description;
    /**
     * Maps field id to Item for every custom-field row; its entries become the custom-field map
     * sent with the ticket.
     */
    private HashMap<Integer, Item> customFields;

    @Override
    protected int getLayoutId()
    {
        return R.layout.fragment_zendesk_form;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        mZendeskActivity = (ZendeskActivity) getActivity();

        mViewToHide = scrollView;

        mCreateDialog.setOnDialogStateChangedListener(new LoadingDialogListener()
        {
            @Override
            public void onLoadingDialogDisplayed()
            {
                // With no form loaded there is nothing to check or send, so the callback does
                // nothing.
                if (ticketForm != null) {
                    if (showErrors()) {
                        // Any empty required field stops the send and sets the dialog to status 0
                        // with the missing-field message; showErrors has already made the empty
                        // rows show their error labels.
                        mCreateDialog.setStatus(0, missingFieldContentString);
                    } else {
                        // Turns each Item into its current value, so tagger fields send the chosen
                        // option's key and text fields send their typed text.
                        HashMap<Integer, String> tmpCustomFields = new HashMap<>();
                        for (Map.Entry<Integer, Item> entry : customFields.entrySet()) {
                            tmpCustomFields.put(entry.getKey(), entry.getValue().getValue());
                        }
                        // Subject and description are null when the form has no such field, while
                        // email and username exist once fillForm has run.
                        ZendeskService.createTicket(ticketForm.getId(), null, subject != null ? subject.getValue() : null,
                                description != null ? description.getValue() : null,
                                tmpCustomFields, null, email.getValue(), username.getValue(), new DAOCallback<Ticket>()
                                {
                                    @Override
                                    public Fragment getSourceFragment()
                                    {
                                        return ZendeskFormFragment.this;
                                    }

                                    @Override
                                    public void onResponse(Ticket response)
                                    {
                                        // Status 3 is the value onLoadingDialogDismissed checks
                                        // before it leaves the form.
                                        mCreateDialog.setStatus(3, messageSentString);
                                    }

                                    @Override
                                    public void onAPIError(ApiException error)
                                    {
                                        mCreateDialog.setStatus(0, error);
                                    }

                                    @Override
                                    public void onRequestError(VolleyError error)
                                    {
                                        mCreateDialog.setStatus(0);
                                    }
                                });
                    }
                }
            }

            @Override
            public void onLoadingDialogDismissed()
            {
                // Only a dismissal after a successful send goes back to the form list; after a
                // failure the user stays on the filled form.
                if (mCreateDialog.getStatus() == 3) {
                    mZendeskActivity.selectFormList();
                }
            }
        });

        // The form stays empty until updateTicketForm supplies a TicketForm.
        ticketForm = null;
        customFields = new HashMap<>();

        CompatUtil.setOnClickListener(btnSendForm, new TrackingOnClickListener()
        {
            @Override
            public void onViewClick(View view)
            {
                // The click only shows the dialog; checking and sending happen in
                // onLoadingDialogDisplayed.
                mCreateDialog.show(getChildFragmentManager(), "zendeskFormFragmentCreateTicketDialog");

            }
        });
    }

    @Override
    public void loadData()
    {
        addMarker();
        // fillForm builds its views synchronously, so the marker covers the whole rebuild.
        fillForm();
        removeMarker();
    }

    private void fillForm()
    {
        if (ticketForm != null) {
            // Clearing all three groups and the subject and description Items lets a new form
            // replace the old one with no leftover rows; the tagger group stays hidden unless
            // addFormTagger adds a row.
            vgListZendeskUserInfo.removeAllViews();
            vgListZendeskForm.removeAllViews();
            vgListZendeskTagger.removeAllViews();
            vgListZendeskTagger.setVisibility(View.GONE);
            subject = null;
            description = null;

            addFormUserInfo(vgListZendeskUserInfo, getString(R.string.zendesk_form_user_name), null,
                    getString(R.string.zendesk_form_user_name_hint), true, false, "username");
            // A logged-in user's email is filled in; otherwise the field starts empty.
            addFormUserInfo(vgListZendeskUserInfo, getString(R.string.zendesk_form_user_email),
                    AccountService.userIsLogged() ? AccountService.getCurrentUser().getEmail() : null,
                    getString(R.string.zendesk_form_user_email_hint), true, false, "usermail");

            for (TicketField ticketField : ticketForm.getTicketFields()) {
                addForm(ticketField);
            }
        }
    }

    public void updateTicketForm(TicketForm ticketForm)
    {
        this.ticketForm = ticketForm;
        // customFields is replaced before loadData because fillForm adds to it but never clears
        // it, so ids from an earlier form would otherwise be sent with the new ticket. fillForm
        // uses the injected views, so this needs the fragment's view to exist.
        customFields = new HashMap<>();
        loadData();
    }

    /**
     * Tagger fields are shown whatever their editable flag says, and other fields only when they
     * are editable in the portal. The null put for a required field is overwritten by its Item in
     * the same call, because addFormTagger and the default branch of addFormEditable both store
     * one.
     */
    private void addForm(TicketField ticketField)
    {
        if (ticketField.getType().equals("tagger")) {
            if (ticketField.isRequiredInPortal()) {
                customFields.put(ticketField.getId(), null);
            }
            addFormTagger(ticketField);
        } else if (ticketField.isEditableInPortal()) {
            if (!ticketField.getType().equals("subject") && !ticketField.getType().equals("description") &&
                    ticketField.isRequiredInPortal()) {
                customFields.put(ticketField.getId(), null);
            }
            addFormEditable(vgListZendeskForm, ticketField);
        }
    }

    /**
     * The type string only chooses whether username or email receives the Item; any other value
     * adds a row that is never read back.
     */
    private void addFormUserInfo(ViewGroup layout, String title, String value, String hint, boolean singleLine,
            boolean integer, String type)
    {
        View row = getActivity().getLayoutInflater().inflate(R.layout.item_zendesk_edit, layout, false);
        HidableTextView tvInfo = (HidableTextView) row.findViewById(R.id.info_text);
        EditText etValue = (EditText) row.findViewById(R.id.info_secondary);
        TextView tvError = (TextView) row.findViewById(R.id.info_error);

        tvInfo.setText(title);
        etValue.setSingleLine(singleLine);
        if (integer) {
            etValue.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        etValue.setHint(hint);
        switch (type) {
            case "username":
                username = new Item(etValue, tvError);
                break;
            case "usermail":
                email = new Item(etValue, tvError);
                break;
        }
        etValue.setText(value);

        layout.addView(row);
    }

    private void addFormEditable(ViewGroup layout, TicketField ticketField)
    {
        View row = getActivity().getLayoutInflater().inflate(R.layout.item_zendesk_edit, layout, false);
        EditText etValue = (EditText) row.findViewById(R.id.info_secondary);
        TextView tvError = (TextView) row.findViewById(R.id.info_error);

        // Only subject is single-line; description and custom text fields accept several lines.
        etValue.setSingleLine(ticketField.getType().equals("subject"));
        if (ticketField.getType().equals("integer")) {
            etValue.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        // The description row's hint is the field's description text, and every other row's hint
        // is its portal title.
        etValue.setHint(ticketField.getType().equals("description") ? ticketField.getDescription() : ticketField
                .getRawTitleInPortal());

        switch (ticketField.getType()) {
            case "subject":
                subject = new Item(etValue, tvError);
                break;
            case "description":
                description = new Item(etValue, tvError);
                break;
            default:
                // Every other editable type gets an Item here, optional ones included, so optional
                // values are sent too but only required ones are checked.
                customFields.put(ticketField.getId(), new Item(etValue, tvError));
                break;
        }

        layout.addView(row);
    }

    private void addFormTagger(final TicketField ticketField)
    {
        View row = getActivity().getLayoutInflater()
                .inflate(R.layout.item_zendesk_tagger, vgListZendeskTagger, false);
        TextView tvInfo = (TextView) row.findViewById(R.id.info_text);
        final HidableTextView htvValue = (HidableTextView) row.findViewById(R.id.info_secondary);
        final NoDefaultSelectionSpinner spInfo = (NoDefaultSelectionSpinner) row.findViewById(R.id.info_spinner);
        TextView tvError = (TextView) row.findViewById(R.id.info_error);

        tvInfo.setText(ticketField.getTitle());
        // Names are added in option order, so spinner position i maps directly to
        // getCustomFieldOptions().get(i).
        final ArrayList<String> fields = new ArrayList<>();
        for (Ticket.CustomField customField : ticketField.getCustomFieldOptions()) {
            fields.add(customField.getName());
        }
        spInfo.setAdapter(new ArrayAdapter<>(getContext(), R.layout.spinner_item_primary, fields));
        // Until an option is picked the Item has no spinner key, so getValue returns the displayed
        // text.
        customFields.put(ticketField.getId(), new Item(htvValue, tvError));
        spInfo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                // For example, picking position 1 shows option 1's name and stores that option's
                // value as the key to send.
                htvValue.setText(fields.get(i));
                customFields.get(ticketField.getId()).setSpinnerKey(
                        ticketField.getCustomFieldOptions().get(i).getValue());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            { }
        });

        CompatUtil.setOnClickListener(row, new TrackingOnClickListener()
        {
            @Override
            public void onViewClick(View view)
            {
                // Tapping anywhere on the row opens the spinner's dropdown.
                spInfo.performClick();
            }
        });

        vgListZendeskTagger.setVisibility(View.VISIBLE);
        vgListZendeskTagger.addView(row);
    }

    private boolean showErrors()
    {
        boolean error = false;
        // Separate checks, rather than returning at the first failure, let every item update its
        // error label in one pass.
        if (showItemError(username)) {
            error = true;
        }
        if (showItemError(email)) {
            error = true;
        }
        if (subject != null && showItemError(subject)) {
            error = true;
        }
        if (description != null && showItemError(description)) {
            error = true;
        }
        for (TicketField ticketField : ticketForm.getTicketFields()) {
            // Only required fields with a built row are checked; optional fields may stay empty.
            Item item = customFields.get(ticketField.getId());
            // Subject and description have no entry in customFields, so they are checked only by
            // the tests above.
            if (item != null && ticketField.isRequiredInPortal() && showItemError(item)) {
                error = true;
            }
        }
        return error;
    }

    private boolean showItemError(Item item)
    {
        boolean error = false;
        // Only an empty value is flagged; anything else, including a null value, hides the error
        // label.
        if (item.getValue() != null && item.getValue().isEmpty()) {
            item.setError(true);
            error = true;
        } else {
            item.setError(false);
        }
        return error;
    }

    /**
     * Only hides the soft keyboard; going back is left to the caller.
     */
    public void onBackPressed()
    {
        hideKeyboard();
    }

    private void hideKeyboard()
    {
        View view = getActivity().getCurrentFocus();
        // With no focused view there is no window token to hide the keyboard from, so nothing
        // happens.
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
