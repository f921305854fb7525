package se.elvavia.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import se.elvavia.android.FloUtils;
import se.elvavia.android.R;

/**
 * The first-run hints over the main screen, one at a time: the switch button (SwitchClickListener)
 * shows the next one, and after the last it closes for good.
 */
public class CoachmarksFragment extends Fragment {
    public static final String TAG = CoachmarksFragment.class.getSimpleName();
    private static final String SEEN = "coachmarks_seen";
    private static final int[] MARKS = {R.string.coachmark_timeline, R.string.coachmark_create, R.string.coachmark_bucket};

    private int mMark;
    private TextView mText;
    private Button mSwitch;

    /** Whether the user has gone through the hints on this device. */
    public static boolean isSeen(Context context) {
        return context.getSharedPreferences(FloUtils.PREFS, Context.MODE_PRIVATE).getBoolean(SEEN, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_coachmarks, container, false);
        mText = (TextView) view.findViewById(R.id.coachmarks_text);
        mSwitch = (Button) view.findViewById(R.id.coachmarks_switch);
        mSwitch.setOnClickListener(new SwitchClickListener(this));
        showMark();
        return view;
    }

    /** Shows the next hint; after the last one, closes and remembers that they were seen. */
    void onSwitch() {
        if (++mMark < MARKS.length) {
            showMark();
            return;
        }
        getActivity().getSharedPreferences(FloUtils.PREFS, Context.MODE_PRIVATE).edit().putBoolean(SEEN, true).apply();
        getFragmentManager().beginTransaction().remove(this).commit();
    }

    private void showMark() {
        mText.setText(MARKS[mMark]);
        mSwitch.setText(mMark == MARKS.length - 1 ? R.string.coachmark_done : R.string.coachmark_next);
    }
}
