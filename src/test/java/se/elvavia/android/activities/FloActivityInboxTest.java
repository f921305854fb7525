package se.elvavia.android.activities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.elvavia.android.InboxFixture;

@RunWith(RobolectricTestRunner.class)
public class FloActivityInboxTest {
    private final InboxFixture mInbox = new InboxFixture();

    @Test
    public void signedInScreenNotifiesUntilFirebaseStops() {
        FloActivity main = Robolectric.buildActivity(FloActivity.class).setup().get();
        mInbox.entry("i1", "meetinginvite", "m1");
        assertNotNull(mInbox.notification(0));

        main.stopFirebase();
        mInbox.entry("i2", "todoassigned", "t1");
        assertNull(mInbox.notification(1));
    }
}
