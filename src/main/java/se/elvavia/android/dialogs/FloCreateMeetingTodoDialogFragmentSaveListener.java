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
        // Dismissal always follows, whether or not save ran, so a tab whose fragment does not
        // implement the interface closes without saving.
        fragmentDialog.getDialog().dismiss();
    }
}
