package net.callelix.android.support.preference;

import android.view.LayoutInflater;

/**
 * Static-only holder; the private constructor throws so no instance is ever created.
 */
public final class Fixes {
    private Fixes() {
        throw new AssertionError();
    }

    /**
     * @param layoutInflater LayoutInflater to update
     * @deprecated This method does nothing.
     */
    @Deprecated
    public static void updateLayoutInflaterFactory(LayoutInflater layoutInflater) {
    }
}
