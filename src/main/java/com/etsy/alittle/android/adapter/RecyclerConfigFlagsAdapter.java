/*
 * Lists configuration entries as an indented tree and lets each entry's value be edited in place.
 * The constructor reads the indent size and loads two typefaces once, and every bind reuses them.
 * onBindViewHolder indents each row by its level and styles top-level rows as titles. It then
 * shows either a checkbox or a text field, chosen from the kind of value the entry holds. A
 * checkbox click, or the text field losing focus, writes the entry back through ConfigService
 * under the keys of its path.
 */
package com.etsy.alittle.android.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.etsy.alittle.android.config.ConfigService;
import com.etsy.alittle.android.entity.config.Config;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittlemarket.android.R;

import roboguice.inject.InjectView;

public class RecyclerConfigFlagsAdapter extends RecyclerEntityAdapter<Config> {
    private static final String TAG = RecyclerConfigFlagsAdapter.class.getSimpleName();

    /**
     * Pixel size of one indent step, taken from the space_small dimension.
     */
    private final int indentPadding;

    private final Typeface titleTypeface;

    private final Typeface defaultTypeface;

    public RecyclerConfigFlagsAdapter(Activity activity) {
        super(activity);
        indentPadding = activity.getResources().getDimensionPixelSize(R.dimen
                .space_small);

        // Typefaces are built from font assets here rather than per bind, since createFromAsset
        // reads the asset file on every call.
        titleTypeface = Typeface.createFromAsset(activity.getAssets(), activity.getString(R.string
                .font_OpenSans_Semibold));
        defaultTypeface = Typeface.createFromAsset(activity.getAssets(), activity.getString(R
                .string.font_OpenSans_Regular));
    }

    @Override
    public long getItemId(int position) {
        // A row's id is the hash code of its Config, so the id depends on how Config defines
        // hashCode.
        return items.get(position).hashCode();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder holder;

        // View type 0 is a config row; any other type gets the superclass's holder.
        if (viewType == 0) {
            final View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_config, viewGroup, false);
            holder = new HolderConfig(view);
        } else {
            holder = super.onCreateViewHolder(viewGroup, viewType);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        super.onBindViewHolder(viewHolder, position);

        if ((viewHolder instanceof Footer) || (viewHolder instanceof Header)) return;

        final Config model = items.get(position);
        final HolderConfig holder = (HolderConfig) viewHolder;


        // Level 0 rows are section titles. They get four indent steps of top padding and the
        // semibold face, and each deeper level adds one indent step of left padding: with an 8px
        // step, a level 2 name starts 16px in.
        final boolean isTitle = model.getLevel() == 0;
        final int verticalPadding = isTitle ? (indentPadding * 4) : 0;
        holder.name.setText(model.getId());
        holder.name.setPadding(model.getLevel() * indentPadding, 0, 0, 0);
        holder.itemView.setPadding(0, verticalPadding, 0, 0);
        holder.name.setTypeface(isTitle ? titleTypeface : defaultTypeface);

        // Both editors are hidden first, so a recycled holder shows at most the one that matches
        // this entry, or none when the entry has no value.
        holder.valueBoolean.setVisibility(View.GONE);
        holder.valueText.setVisibility(View.GONE);
        // A boolean value is checked before text or list values, so an entry with a boolean value
        // always gets the checkbox.
        if (model.getBooleanValue() != null) {
            holder.valueBoolean.setVisibility(View.VISIBLE);
            holder.valueBoolean.setChecked(model.getBooleanValue());
            CompatUtil.setOnClickListener(holder.valueBoolean, new TrackingOnClickListener() {
                @Override
                public void onViewClick(View v) {
                    // The checkbox has already toggled by the time the click arrives, so its new
                    // state is copied into the model and saved.
                    final boolean isChecked = holder.valueBoolean.isChecked();
                    model.setBooleanValue(isChecked);
                    updateConfig(model);
                }
            });
        } else if (model.hasTextValue()) {
            holder.valueText.setVisibility(View.VISIBLE);
            holder.valueText.setText(String.valueOf(model.getTextValue()));
            holder.valueText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Edits are committed only when the field loses focus. When setTextValue
                    // returns false, the field is reset to the model's current value, and
                    // updateConfig is still called either way.
                    if (!hasFocus) {
                        if (!model.setTextValue(holder.valueText.getText().toString()))
                            holder.valueText.setText(String.valueOf(model.getTextValue()));
                        updateConfig(model);
                    }
                }
            });
        } else if (model.hasListValue()) {
            holder.valueText.setVisibility(View.VISIBLE);
            holder.valueText.setText(model.getListTextValue());
            holder.valueText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // A list value is edited as text. If setListValue rejects that text, the field
                    // goes back to the model's list text before saving.
                    if (!hasFocus) {
                        if (!model.setListValue(holder.valueText.getText().toString()))
                            holder.valueText.setText(String.valueOf(model.getListTextValue()));
                        updateConfig(model);
                    }
                }
            });
        }
    }

    /**
     * The entry's key path is turned into a String array for setConfigByKeys.
     */
    private void updateConfig(Config config) {
        ConfigService.setConfigByKeys(config,
                config.getPath().toArray(new String[config.getPath().size()]));
    }

    @Override
    public void addMarker() {
        // The marker and header rows are each held in the items list by an empty Config.
        addMarker(new Config());
    }

    @Override
    public void addHeaderView(View view) {
        addHeaderView(new Config(), view);
    }

    /**
     * Views of one config row. The fields are package-private, unlike the other holders in this
     * package.
     */
    public static class HolderConfig extends RecyclerBaseViewHolder {

        @InjectView(R.id.config_name)
        TextView name;

        @InjectView(R.id.config_value_boolean)
        CheckBox valueBoolean;

        @InjectView(R.id.config_value_text)
        EditText valueText;

        public HolderConfig(View view) {
            super(view);
        }
    }
}
