package se.elvavia.android.dialogs;

import android.support.v4.app.Fragment;
import android.view.View;

import se.elvavia.android.interfaces.CreateFloObjectButtonListener;

/**
 * This is the listener tha listens to the event when the save button is being clicked on the dialog.
 */
class FloCreateMeetingTodoDialogFragmentSaveListener implements View.OnClickListener {

    final FloCreateMeetingTodoDialogFragment fragmentDialog;

    FloCreateMeetingTodoDialogFragmentSaveListener(FloCreateMeetingTodoDialogFragment fragmentDialog) {
        this.fragmentDialog = fragmentDialog;
    }

    @Override
    public void onClick(View v) {
        Fragment fragment = fragmentDialog.getChildFragmentManager().findFragmentByTag(fragmentDialog.tabHost.getCurrentTabTag());
        if (fragment instanceof CreateFloObjectButtonListener) {
            ((CreateFloObjectButtonListener) fragment).save();
        }
        // The form closes the dialog once it has saved, so a failed check keeps what was typed.
    }
}
