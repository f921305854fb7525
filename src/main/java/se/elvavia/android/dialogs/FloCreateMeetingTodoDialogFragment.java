package se.elvavia.android.dialogs;

import android.view.View;

/**
 * The create dialog wired to its own Save and More/less listeners; otherwise a CoreDialog, as the
 * forms it holds need their parent to be one.
 */
public class FloCreateMeetingTodoDialogFragment extends CoreDialog {

    @Override
    View.OnClickListener saveListener() {
        return new FloCreateMeetingTodoDialogFragmentSaveListener(this);
    }

    @Override
    View.OnClickListener showMoreOrLessListener() {
        return new FloCreateMeetingTodoDialogFragmentShowMoreOrLessListener(this);
    }
}
