/*
 * Lets list code drive the host's selection snackbar and its text, ask whether the snackbar is
 * shown, and obtain a Context.
 */
package com.elmevo.filechooser;

import android.content.Context;

public interface ChooserCallbacks {
    void showSnackbar();

    void hideSnackbar();

    void showSnackbarText();

    void hideSnackbarText();

    boolean isSnackbarShown();

    Context getContext();
}
