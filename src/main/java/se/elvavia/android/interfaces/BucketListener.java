package se.elvavia.android.interfaces;

import android.view.View;

/**
 * Clicks on the todos of BucketView, by adapter position.
 */
public interface BucketListener {

    void bucketItemClicked(int position);

    void bucketItemLongClicked(View view, int position);
}
