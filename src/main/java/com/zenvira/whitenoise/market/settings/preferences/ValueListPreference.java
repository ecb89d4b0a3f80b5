package com.zenvira.whitenoise.market.settings.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

/**
 * List setting whose summary shows the chosen value's entry. The summary set by the fragment (the
 * setting's description) is shown only while no value is chosen.
 */
public class ValueListPreference extends ListPreference {

    public ValueListPreference(Context context) {
        this(context, null);
    }

    public ValueListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public CharSequence getSummary() {
        CharSequence entry = getEntry();
        if (entry != null && entry.length() > 0) {
            return entry;
        }
        String value = getValue();
        if (value != null && value.length() > 0) {
            return value;
        }
        return super.getSummary();
    }
}
