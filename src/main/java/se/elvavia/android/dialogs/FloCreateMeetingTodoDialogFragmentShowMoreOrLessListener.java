package se.elvavia.android.dialogs;

import android.support.v4.app.Fragment;
import android.view.View;

import se.elvavia.android.interfaces.CreateFloObjectButtonListener;

/**
 * This is the listener that listens for the show more button click event on the dialog.
 */
class FloCreateMeetingTodoDialogFragmentShowMoreOrLessListener implements View.OnClickListener {
    final FloCreateMeetingTodoDialogFragment fragmentDialog;

    FloCreateMeetingTodoDialogFragmentShowMoreOrLessListener(FloCreateMeetingTodoDialogFragment fragmentDialog) {
        this.fragmentDialog = fragmentDialog;
    }

    @Override
    public void onClick(View v) {

        Fragment fragment = fragmentDialog.getChildFragmentManager().findFragmentByTag(fragmentDialog.tabHost.getCurrentTabTag());
        // A null lookup fails instanceof, so the click is then ignored.
        if (fragment instanceof CreateFloObjectButtonListener) {
            ((CreateFloObjectButtonListener) fragment).showMoreOrLess();
        }
    }
}
