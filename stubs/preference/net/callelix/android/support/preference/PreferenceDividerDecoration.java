package net.callelix.android.support.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroupAdapter;
import androidx.recyclerview.widget.RecyclerView;

/*
 * Stand-in for the preference library whose package the app names (not served by any registry):
 * a small replacement that hands on to androidx.preference, with only the members the app calls.
 */
public class PreferenceDividerDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;
    private boolean drawBetweenItems = true;

    public PreferenceDividerDecoration(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
    }

    /**
     * With false, only the rows of categories get dividers, not those between plain rows.
     */
    public PreferenceDividerDecoration drawBetweenItems(boolean drawBetweenItems) {
        this.drawBetweenItems = drawBetweenItems;
        return this;
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (divider == null || !(parent.getAdapter() instanceof PreferenceGroupAdapter)) {
            return;
        }
        PreferenceGroupAdapter adapter = (PreferenceGroupAdapter) parent.getAdapter();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION) {
                continue;
            }
            if (drawBetweenItems || adapter.getItem(position) instanceof PreferenceCategory) {
                int top = child.getTop() - divider.getIntrinsicHeight();
                divider.setBounds(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), child.getTop());
                divider.draw(c);
            }
        }
    }
}
