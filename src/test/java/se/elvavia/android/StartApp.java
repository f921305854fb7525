package se.elvavia.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.providers.calendar.CalendarProvider2;
import com.android.providers.contacts.ContactsProvider2;
import com.android.providers.media.MediaProvider;
import com.firebase.client.FirebaseStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import se.elvavia.android.activities.StartActivity;
import se.elvavia.android.host.FloCloudServer;
import se.elvavia.android.host.MailHost;
import se.elvavia.android.host.MailServer;
import se.elvavia.android.host.MicrosoftServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app on the Robolectric phone: the host's part only. It starts the stand-in servers, registers
 * the device's stand-ins, launches the launcher (StartActivity), prints the texts of the screen that shows
 * and writes it to target/start.png. Run: {@code mvn -q test -Dtest=StartApp}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    private MailServer mMail, mGmail, mOutlook, mExchange;

    @Test
    public void start() throws Exception {
        // The host: the stand-in servers and the phone's providers.
        FirebaseStandIn.reset();
        FloCloudServer.start(RuntimeEnvironment.getApplication().getString(R.string.firebase));
        CalendarProvider2.install();
        ContactsProvider2.install();
        MediaProvider.install();
        // the mail provider (IMAP + SMTP with a dozen mails) and Microsoft's sign-in and Autodiscover;
        // Gmail's, Outlook.com's and an Exchange mail host (the phone's Google account with them, the Exchange
        // account known to Autodiscover), a dozen mails each
        mMail = new MailServer().withSampleMails();
        mGmail = MailHost.gmail(RuntimeEnvironment.getApplication()).withSampleMails();
        mOutlook = MailHost.outlook(MicrosoftServer.start()).withSampleMails();
        mExchange = MailHost.exchange(MicrosoftServer.start()).withSampleMails();

        Robolectric.buildActivity(StartActivity.class).setup();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().visible().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        System.out.println("Screen: " + screen.getClass().getSimpleName());
        for (String text : texts(screen.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/start.png");
    }

    @After
    public void stopServers() {
        FloCloudServer.stop();
        for (MailServer mail : new MailServer[]{mMail, mGmail, mOutlook, mExchange}) if (mail != null) mail.stop();
        MicrosoftServer.stop();
    }

    /** The texts of the shown text views, in layout order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts.addAll(texts(group.getChildAt(i)));
            }
        }
        return texts;
    }
}
