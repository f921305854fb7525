package se.elvavia.android.dialogs;

import android.support.v4.app.Fragment;
import android.view.View;

import se.elvavia.android.interfaces.CreateFloObjectButtonListener;

/**
 * This is the listener that listens for the save button click event.
 */
class CoreDialogSaveListener implements View.OnClickListener {
    final CoreDialog coreDialog;

    CoreDialogSaveListener(CoreDialog cd) {
        coreDialog = cd;
    }

    @Override
    public void onClick(View v) {
        Fragment fragment = coreDialog.getChildFragmentManager().findFragmentByTag(coreDialog.tabHost.getCurrentTabTag());
        if (fragment instanceof CreateFloObjectButtonListener) {
            ((CreateFloObjectButtonListener) fragment).save();
        }
        // The form closes the dialog once it has saved, so a failed check keeps what was typed.
    }
}
