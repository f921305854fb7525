/*
 * Forwards a show more/less click to the child fragment of the core dialog's current tab, which is
 * looked up by the tab host's current tag.
 */
package se.elvavia.android.dialogs;

import android.support.v4.app.Fragment;
import android.view.View;

import se.elvavia.android.interfaces.CreateFloObjectButtonListener;

/**
 * This is the listener that listens for the show more/less button click event.
 */
class CoreDialogShowMoreOrLessListener implements View.OnClickListener {
    final CoreDialog coreDialog;

    CoreDialogShowMoreOrLessListener(CoreDialog cd) {
        coreDialog = cd;
    }

    @Override
    public void onClick(View v) {
        Fragment fragment = coreDialog.getChildFragmentManager().findFragmentByTag(coreDialog.tabHost.getCurrentTabTag());
        // instanceof is false for null, so a missing fragment or one without the interface makes
        // the click do nothing.
        if (fragment instanceof CreateFloObjectButtonListener) {
            ((CreateFloObjectButtonListener) fragment).showMoreOrLess();
        }
    }
}
