/*
 * Caps EditText input lengths, either for one field or for every field in a name-to-EditText map
 * whose limit comes from a config looked up by that name.
 */
package com.etsy.alittle.android.util;

import android.text.InputFilter;
import android.widget.EditText;

import com.etsy.alittle.android.entity.config.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class FieldsUtil {

    public static void addLengthFilter(HashMap<String, EditText> mapFields, Config configFields){
        for (Map.Entry<String, EditText> entryField : mapFields.entrySet()) {
            Config entryConfig = configFields.getConfigByKey(entryField.getKey());
            Integer intConfig = entryConfig.getIntValue();
            // A missing or zero limit leaves the field uncapped; e.g. a value of 40 adds a
            // 40-character LengthFilter.
            if(intConfig != null && intConfig != 0){
                addLengthFilter(entryField.getValue(), intConfig);
            }
        }
    }

    public static void addLengthFilter(EditText editText, int maxLength){
        addFilter(editText, new InputFilter.LengthFilter(maxLength));
    }

    private static void addFilter(EditText editText, InputFilter inputFilter){
        // Existing filters are kept and the new one appended, since setFilters replaces the whole
        // array.
        ArrayList<InputFilter> inputFilters = new ArrayList<>(Arrays.asList(editText.getFilters()));
        inputFilters.add(inputFilter);
        editText.setFilters(
            inputFilters.toArray(new InputFilter[inputFilters.size()])
        );
    }

}
