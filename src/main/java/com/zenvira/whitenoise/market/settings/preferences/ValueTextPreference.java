package com.zenvira.whitenoise.market.settings.preferences;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.zenvira.whitenoise.market.R;

/**
 * Text setting that shows its current value at the end of the row. Editing is done by the
 * fragment (an input dialog on click), which then calls setValue.
 */
public class ValueTextPreference extends Preference {

    private String value = "";

    public ValueTextPreference(Context context) {
        this(context, null);
    }

    public ValueTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.preference_value_text);
    }

    /**
     * Never null: an unset value is "".
     */
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        if (value == null) {
            value = "";
        }
        if (!value.equals(this.value)) {
            this.value = value;
            notifyChanged();
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        TextView valueView = (TextView) holder.findViewById(R.id.preference_value);
        if (valueView != null) {
            valueView.setText(value);
            valueView.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }
}
