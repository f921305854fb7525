/*
 * Forwards every click on the view it is attached to into the given CoachmarksFragment's onSwitch
 * method.
 */
package se.elvavia.android.fragments;

import android.view.View;

class SwitchClickListener implements View.OnClickListener {
    final CoachmarksFragment fragment;

    SwitchClickListener(CoachmarksFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.onSwitch();
    }
}
