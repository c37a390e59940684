package net.callelix.android.support.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.preference.PreferenceViewHolder;

/*
 * Stand-in for the preference library whose package the app names (not served by any registry):
 * a small replacement that hands on to androidx.preference, with only the members the app calls.
 */
public class Preference extends androidx.preference.Preference {

    private OnPreferenceLongClickListener longClickListener;

    public Preference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPreferenceLongClickListener(OnPreferenceLongClickListener listener) {
        longClickListener = listener;
        notifyChanged();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        if (longClickListener == null) {
            holder.itemView.setOnLongClickListener(null);
            holder.itemView.setLongClickable(false);
        } else {
            holder.itemView.setOnLongClickListener(v -> longClickListener.onLongClick(this, v));
        }
    }

    public interface OnPreferenceLongClickListener {
        boolean onLongClick(Preference preference, View view);
    }
}
