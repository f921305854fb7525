package se.elvavia.android.activities;

import android.os.AsyncTask;
import android.view.DragEvent;
import android.view.View;

import com.fsck.k9.mail.Message;

import se.elvavia.android.database.EmailBinding;
import se.elvavia.android.helpers.mail.EmailHelper;
import se.elvavia.android.timelinev2.TimelineView;

/**
 * A mail dragged from the mail list and dropped on the timeline becomes a meeting at the time
 * under the finger; dropped on the bucket, a todo. The create dialog opens with the mail's subject
 * and text (fetched first when the mail was not opened).
 */
class FloActivityEmailDragListener implements View.OnDragListener {

    final FloActivity activity;

    FloActivityEmailDragListener(FloActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {
        if (!(event.getLocalState() instanceof EmailBinding)) {
            return false;
        }
        if (event.getAction() == DragEvent.ACTION_DROP) {
            Long time = null;
            if (v instanceof TimelineView) {
                TimelineView timeline = (TimelineView) v;
                time = timeline.roundToNearest15Minutes(timeline.newCalendar(
                        timeline.getFocusTime() + timeline.getTimestampDiffFromCoordinate((int) event.getY())));
            }
            new NoteTask((EmailBinding) event.getLocalState(), time).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return true;
    }

    /**
     * The mail's text for the note: the one shown when it was opened, else fetched from the server
     * (an empty note when that fails).
     */
    private class NoteTask extends AsyncTask<Void, Void, String> {
        private final EmailBinding email;
        private final Long time;

        NoteTask(EmailBinding email, Long time) {
            this.email = email;
            this.time = time;
        }

        @Override
        protected String doInBackground(Void... params) {
            if (email.getBodyText() != null && !email.getBodyText().isEmpty()) {
                return email.getBodyText();
            }
            try {
                Message message = EmailHelper.fetchBody(activity, email.getEmailTypeName(), null, email.getFolderName(), email.getRemoteId(), null);
                return EmailHelper.extractBodyFromHtml(EmailHelper.extractMessageBody(activity, message)).trim();
            } catch (Exception e) {
                return "";
            }
        }

        @Override
        protected void onPostExecute(String note) {
            // the forms read the note as HTML, which the text already is: its line breaks go as <br/>
            activity.createFromEmail(email.getSubject(), note.replace("\n", "<br/>"), time);
        }
    }
}
