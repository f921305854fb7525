package se.elvavia.android.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import se.elvavia.android.R;
import se.elvavia.android.fragments.MeetingFragment;
import se.elvavia.android.fragments.TodoFragment;

/**
 * The create dialog: a Meeting tab and a Todo tab, each a form on the child fragment manager
 * under its tab's tag, with Save, Cancel and More/less buttons that act on the tab showing.
 * Activity results for the forms (their pickers start on the activity) reach the tab showing
 * through {@link #onActivityResult}.
 */
public class CoreDialog extends DialogFragment {

    public static final String TAG = CoreDialog.class.getSimpleName();
    public static final String TAB_MEETING = "meeting";
    public static final String TAB_TODO = "todo";

    private static final String ARG_TAB = "arg_tab";
    private static final String ARG_MEETING = "arg_meeting";
    private static final String ARG_TODO = "arg_todo";

    FragmentTabHost tabHost;
    private Button mMoreLess;

    /**
     * A dialog that opens on the tab given, its forms filled from the arguments of
     * MeetingFragment.bundleFactory and TodoFragment.bundleFactory.
     */
    public static CoreDialog newInstance(String tab, Bundle meetingArgs, Bundle todoArgs) {
        return withArguments(new CoreDialog(), tab, meetingArgs, todoArgs);
    }

    static <T extends CoreDialog> T withArguments(T dialog, String tab, Bundle meetingArgs, Bundle todoArgs) {
        Bundle args = new Bundle();
        args.putString(ARG_TAB, tab);
        args.putBundle(ARG_MEETING, meetingArgs);
        args.putBundle(ARG_TODO, todoArgs);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_core, container, false);
        // The forms set the More/less label as their views are made, so it is there first.
        mMoreLess = (Button) root.findViewById(R.id.dialog_core_moreless);
        mMoreLess.setOnClickListener(showMoreOrLessListener());
        root.findViewById(R.id.dialog_core_save).setOnClickListener(saveListener());
        root.findViewById(R.id.dialog_core_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        tabHost = (FragmentTabHost) root.findViewById(android.R.id.tabhost);
        tabHost.setup(getActivity(), getChildFragmentManager(), R.id.dialog_core_tabcontent);
        Bundle args = getArguments();
        tabHost.addTab(tabHost.newTabSpec(TAB_MEETING).setIndicator(getString(R.string.tab_meeting)),
                MeetingFragment.class, args.getBundle(ARG_MEETING));
        tabHost.addTab(tabHost.newTabSpec(TAB_TODO).setIndicator(getString(R.string.tab_todo)),
                TodoFragment.class, args.getBundle(ARG_TODO));
        if (savedInstanceState == null) {
            tabHost.setCurrentTabByTag(args.getString(ARG_TAB));
        }
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The forms are long: the dialog takes the screen and they scroll in it.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }

    View.OnClickListener saveListener() {
        return new CoreDialogSaveListener(this);
    }

    View.OnClickListener showMoreOrLessListener() {
        return new CoreDialogShowMoreOrLessListener(this);
    }

    /**
     * Labels the More/less button: "less" while the form's extra fields show.
     */
    public void toggleMoreLessText(boolean moreVisible) {
        mMoreLess.setText(moreVisible ? R.string.show_less : R.string.show_more);
    }

    /**
     * Hands a result to the form showing (the activity forwards the results of its pickers here).
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Fragment tab = getChildFragmentManager().findFragmentByTag(tabHost.getCurrentTabTag());
        if (tab != null) {
            tab.onActivityResult(requestCode, resultCode, data);
        }
    }
}
