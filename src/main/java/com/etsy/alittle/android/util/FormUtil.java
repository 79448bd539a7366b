/*
 * Wires validation onto a form's text fields and gates its submit button. The constructor applies
 * maximum lengths from the AccountFieldsLimitMax config, records a regex per field from
 * AccountFieldsRegexp, then installs the click handler, so the regex map exists before any click.
 * On each click every field is checked against its regex and the AccountFieldsLimitMin minimum,
 * errors are shown on the fields, and the finish listener runs only when no field fails.
 */
package com.etsy.alittle.android.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.config.ConfigService;
import com.etsy.alittle.android.entity.config.Config;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.listener.OnFinishListener;
import com.etsy.alittlemarket.android.R;

import java.util.HashMap;
import java.util.Map;

public class FormUtil {

    /**
     * Field name to EditText, as passed in; the names are the keys used for every config lookup
     * and for validation message resources.
     */
    private HashMap<String, EditText> fieldsWithName;
    /**
     * Reverse map holding only fields with a non-blank regex configured, keyed by EditText.
     */
    private HashMap<EditText, String> fieldsWithValidation;
    private OnFinishListener onSubmitClickListener;
    private View submitButton;

    public FormUtil(HashMap<String, EditText> fields, View submitButton, OnFinishListener onSubmitClickListener) {
        this.fieldsWithName = fields;
        this.submitButton = submitButton;
        this.onSubmitClickListener = onSubmitClickListener;
        // add length filter
        Config configAccountFieldsLimit = ConfigService.getConfigByKeys("AccountFieldsLimitMax");
        FieldsUtil.addLengthFilter(fields, configAccountFieldsLimit);
        // add other validations
        addValidationRules();
        setSubmitButtonOnClick();
    }

    private void addValidationRules() {
        fieldsWithValidation = new HashMap<>();
        Config config = ConfigService.getConfigByKeys("AccountFieldsRegexp");
        for (Map.Entry<String, EditText> entryField : fieldsWithName.entrySet()) {
            Config entryConfig = config.getConfigByKey(entryField.getKey());
            String stringConfig = entryConfig.getStringValue();
            if (!StringUtil.isNullOrBlank(stringConfig)) {
                // Only regex-checked fields get their error cleared as the user types.
                resetErrorOnTextChanged(entryField.getValue());
                fieldsWithValidation.put(entryField.getValue(), stringConfig);
            }
        }
    }

    private void resetErrorOnTextChanged(final EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                editText.setError(null);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    private void setSubmitButtonOnClick() {
        this.submitButton.setOnClickListener(new TrackingOnClickListener() {
            @Override
            public void onViewClick(View view) {
                if (!showFieldErrors())
                    onSubmitClickListener.onFinish();
            }
        });
    }

    private boolean showFieldErrors() {
        boolean hasError = false;
        // Every field is checked without stopping at the first failure, so all bad fields show
        // their message in one pass.
        for (Map.Entry<String, EditText> entryFieldWithName : fieldsWithName.entrySet()) {
            boolean fieldHasError;
            String name = entryFieldWithName.getKey();
            EditText editText = entryFieldWithName.getValue();

            // Validate Regex
            boolean matchesRegexp;
            if (fieldsWithValidation.containsKey(editText)) {
                // String.matches needs the whole text to match the pattern, not just a part of it.
                matchesRegexp = (editText.getText().toString().matches(fieldsWithValidation.get(editText)));
            } else {
                matchesRegexp = true;
            }

            // Validate Minimum Char Limit
            String fieldLimitMinError = null;
            Config configAccountFieldsLimit = ConfigService.getConfigByKeys("AccountFieldsLimitMin");
            Integer fieldLimitMinValue = configAccountFieldsLimit.getConfigByKey(name).getIntValue();
            int charsEntered = editText.getText().length();
            // A field with no minimum configured skips this check.
            if (fieldLimitMinValue != null && charsEntered < fieldLimitMinValue) {
                // Example with a minimum of 3: empty text gives the empty message, two characters
                // give the minimum-length message formatted with 3; a minimum of 1 always uses the
                // empty message.
                int messageId =
                        (fieldLimitMinValue == 1 || charsEntered == 0)
                                ? R.string.validation_empty
                                : R.string.validation_minimum_char_limit
                        ;
                fieldLimitMinError = StringUtil.format(
                        AppInstance.getContext().getString(messageId),
                        fieldLimitMinValue
                );
            }

            // show (first) field errors
            fieldHasError = !matchesRegexp;
            // The minimum-length message wins over the regex message; the regex one comes from a
            // resource named "validation." plus the field name, and a passing field has its error
            // cleared.
            if (!StringUtil.isNullOrBlank(fieldLimitMinError)) {
                editText.setError(fieldLimitMinError);
            } else {
                editText.setError(fieldHasError ? getTranslation(name) : null);
            }
            if (fieldHasError || !StringUtil.isNullOrBlank(fieldLimitMinError))
                hasError = true;
        }
        return hasError;
    }

    private String getTranslation(String key) {
        return StringUtil.getStringByResourceName("validation." + key);
    }

}
