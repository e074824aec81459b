package com.tortaria.game.dialog;

import androidx.appcompat.app.AlertDialog;

/**
 * Receives the events of a dialog made by DialogFactory.
 */
public interface DialogListener {
    /**
     * Called when a button of the dialog is clicked.
     * @param dialog The dialog.
     * @param id View id of the clicked button.
     */
    void onBtnClick(AlertDialog dialog, int id);

    /**
     * Called when the dialog is cancelled.
     * @param dialog The dialog.
     */
    void onCancel(AlertDialog dialog);
}
