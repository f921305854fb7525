/*
 * Keeps an in-memory list of cached mail rows, rebuilt from the database by reload() and drawn by
 * the RecyclerView methods. It also keeps one EmailTypeHandler per connected type, which fetches
 * from the server and calls onEmailsLoaded, and that reloads the list. start() registers the
 * connection receiver and loads each connected type, and stop() unregisters it, so the two must be
 * paired. Opening a row starts a BodyFetchTask whose id is stored in bodyRequests, so its result,
 * delivered on the main thread, finds the holder that asked. Archive and delete run an
 * EmailActionTask that changes the server and the cache, then drops the row through removeRow.
 */
package se.elvavia.android.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fsck.k9.mail.Message;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.Part;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.elvavia.android.FloAnalytics;
import se.elvavia.android.R;
import se.elvavia.android.database.EmailBinding;
import se.elvavia.android.helpers.k9mail.helper.AttachmentViewInfo;
import se.elvavia.android.helpers.mail.EmailFolderHandler;
import se.elvavia.android.helpers.mail.EmailHelper;
import se.elvavia.android.helpers.mail.EmailSettings;
import se.elvavia.android.helpers.mail.EmailTypeChecker;
import se.elvavia.android.helpers.mail.EmailTypeHandler;
import se.elvavia.android.helpers.mail.ExchangeTypeHandler;
import se.elvavia.android.helpers.mail.ImapTypeHandler;
import se.elvavia.android.helpers.mail.OutlookTypeHandler;
import se.elvavia.android.helpers.utils.WebViewEmail;

/**
 * The mail list of the main screen: the cached mail (EmailBinding) of every connected account,
 * newest first. A tap opens a mail (body and attachments); its row then offers reply, archive and
 * delete. A long press starts dragging the mail, to drop it on the timeline or the bucket.
 */
public class EmailsListAdapter extends RecyclerView.Adapter<EmailsListAdapter.ViewHolderEmail>
        implements OnEmailArchiveTaskListener, OnEmailDeleteTaskListener, OnEmailBodyFetchTaskListener,
        EmailTypeHandler.EmailTypeHandlerListener {

    public static final String TAG = EmailsListAdapter.class.getSimpleName();

    /**
     * The e-mail types the list shows mail of, when connected.
     */
    public static final String[] EMAIL_TYPES = {"gmail", "outlook", "exchange", "imap"};

    /**
     * Per-row state that is not stored: whether the mail is open.
     */
    public static class ModelEmailListItem {
        /**
         * Set true by toggle before the body is fetched, set false again on collapse, on a failed
         * fetch and on every bind.
         */
        public boolean expanded;

        public ModelEmailListItem(boolean expanded) {
            this.expanded = expanded;
        }
    }

    /**
     * Holds the views of one list_item_email row and the mail it currently shows; email is
     * replaced in each onBindViewHolder, and the listeners made once in onCreateViewHolder read it
     * at click time.
     */
    public static class ViewHolderEmail extends RecyclerView.ViewHolder {
        public final TextView from;
        public final TextView subject;
        public final TextView date;
        public final View attachmentIcon;
        public final WebViewEmail body;
        public final ViewGroup attachmentLayout;
        public final View emailContentExapendedLayout;
        public final TextView status;
        public EmailBinding email;

        public ViewHolderEmail(View itemView) {
            super(itemView);
            from = (TextView) itemView.findViewById(R.id.email_from);
            subject = (TextView) itemView.findViewById(R.id.email_subject);
            date = (TextView) itemView.findViewById(R.id.email_date);
            attachmentIcon = itemView.findViewById(R.id.email_attachment_icon);
            body = (WebViewEmail) itemView.findViewById(R.id.email_body);
            attachmentLayout = (ViewGroup) itemView.findViewById(R.id.email_attachments);
            emailContentExapendedLayout = itemView.findViewById(R.id.email_expanded);
            status = (TextView) itemView.findViewById(R.id.email_status);
            body.setViewHolder(this);
        }
    }

    private final Activity activity;
    private final MixpanelAPI mixpanel;
    private final List<EmailBinding> emails = new ArrayList<>();
    /**
     * Maps each pending body request id to the holder that asked for it; the entry is removed when
     * the result or the failure arrives.
     */
    private final SparseArray<ViewHolderEmail> bodyRequests = new SparseArray<>();
    /**
     * One handler per e-mail type string, created in load and destroyed and removed when that
     * type, or "all", is disconnected.
     */
    private final Map<String, EmailTypeHandler> handlers = new HashMap<>();
    /**
     * Starts at 0 and grows by one per opened row, so concurrent body requests get different keys
     * in bodyRequests.
     */
    private int nextRequestId;

    /**
     * Follows the accounts being connected and disconnected (EMAIL_AUTHENTICATED): a connected
     * one is loaded afresh, a disconnected one's mail is dropped, "all" drops all cached mail.
     */
    private final BroadcastReceiver authenticatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String emailType = intent.getStringExtra("se.elvavia.android.extra.EMAIL_TYPE");
            // A missing EMAIL_STATE extra reads as false, so such a broadcast is treated as a
            // disconnect.
            if (intent.getBooleanExtra("se.elvavia.android.extra.EMAIL_STATE", false)) {
                load(emailType, true);
                return;
            }
            // Looping over the fixed EMAIL_TYPES array, not over the handlers map, lets entries be
            // removed from the map inside the loop without a ConcurrentModificationException.
            for (String type : EMAIL_TYPES) {
                EmailTypeHandler handler = handlers.get(type);
                if (handler != null && (type.equals(emailType) || EmailTypeChecker.isAll(emailType))) {
                    handler.destroyData();
                    handlers.remove(type);
                }
            }
            // Only "all" also wipes the cached mail in the database; a single type's rows are left
            // there and are just no longer read.
            if (EmailTypeChecker.isAll(emailType)) {
                EmailHelper.removeDBData();
            }
            // reload skips every type EmailSettings no longer reports as connected, so the
            // disconnected account's rows vanish from the list.
            reload();
        }
    };

    public EmailsListAdapter(Activity activity, MixpanelAPI mixpanel) {
        this.activity = activity;
        this.mixpanel = mixpanel;
        // getItemId returns the database id, so the RecyclerView can keep rows matched across
        // notifyDataSetChanged; this needs each cached mail to have its own id.
        setHasStableIds(true);
        // Shows whatever is already cached at once, before start() is called or any handler has
        // loaded.
        reload();
    }

    /**
     * Loads the mail of every connected account and starts following connection changes; stop()
     * ends that.
     */
    public void start() {
        // Local broadcasts only: the receiver stays registered until stop() unregisters it.
        LocalBroadcastManager.getInstance(activity).registerReceiver(authenticatedReceiver,
                new IntentFilter("se.elvavia.android.actions.EMAIL_AUTHENTICATED"));
        for (String emailType : EMAIL_TYPES) {
            // Passes reload false, unlike a connect broadcast, which passes true.
            if (EmailSettings.isConnectedEmailType(activity, emailType)) load(emailType, false);
        }
    }

    public void stop() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(authenticatedReceiver);
    }

    /**
     * A new handler loads its account's folders itself (Outlook after renewing its token).
     */
    private void load(String emailType, boolean reload) {
        // An existing handler is asked again for its folders with the given reload flag; only a
        // new one is created below.
        EmailTypeHandler handler = handlers.get(emailType);
        if (handler != null) {
            handler.prepareFolders(reload);
            return;
        }
        EmailTypeHandler.FOLDER_TYPE inbox = EmailTypeHandler.FOLDER_TYPE.FOLDER_TYPE_INBOX;
        // Outlook and Exchange use their shared instances; every other type, gmail included, gets
        // a new ImapTypeHandler for that type.
        if (EmailTypeChecker.isOutlook(emailType)) {
            handler = OutlookTypeHandler.getSharedInstance(activity, inbox, this);
        } else if (EmailTypeChecker.isExchange(emailType)) {
            handler = ExchangeTypeHandler.getSharedInstance(activity, inbox, this);
        } else {
            handler = new ImapTypeHandler(activity, emailType, inbox, this);
        }
        handler.setListener(this);
        // Stored so later load calls reuse it and a disconnect can destroy it.
        handlers.put(emailType, handler);
    }

    @Override
    public void onEmailsLoaded(EmailTypeHandler handler) {
        // Any one handler finishing rebuilds the whole list for all types from the cache.
        FloAnalytics.Email.loaded(mixpanel);
        reload();
    }

    @Override
    public void onEmailsLoadFailed(EmailTypeHandler handler, Exception e) {
        Log.e(TAG, "Could not load the mail of " + handler.getEmailType(), e);
        FloAnalytics.Email.didFailToRefresh(mixpanel);
        // An expired token shows as a failure to reach the server: sign in again.
        EmailHelper.handleIOErrorForEmailType(activity, handler.getEmailType());
    }

    /**
     * Reads the cache again: for each connected type the folders its toggles show (the inbox when
     * none is on), newest first.
     */
    public void reload() {
        // Rebuilds from scratch: the list is emptied, refilled type by type, sorted once and
        // redrawn as a whole.
        emails.clear();
        for (String emailType : EMAIL_TYPES) {
            if (!EmailSettings.isConnectedEmailType(activity, emailType)) continue;
            boolean outbox = EmailFolderHandler.getFolderTypeStatusEmailFolderHandler(activity, emailType, EmailTypeHandler.FOLDER_TYPE.FOLDER_TYPE_OUTBOX);
            boolean inbox = EmailFolderHandler.getFolderTypeStatusEmailFolderHandler(activity, emailType, EmailTypeHandler.FOLDER_TYPE.FOLDER_TYPE_INBOX);
            // Inbox toggle on and outbox off shows the inbox; both off also shows the inbox; only
            // outbox on shows just the outbox; both on shows both.
            if (inbox || !outbox) {
                emails.addAll(EmailBinding.getEmailsFilterByFolderTypeAndEmailType(EmailTypeHandler.FOLDER_TYPE.FOLDER_TYPE_INBOX, emailType));
            }
            if (outbox) {
                emails.addAll(EmailBinding.getEmailsFilterByFolderTypeAndEmailType(EmailTypeHandler.FOLDER_TYPE.FOLDER_TYPE_OUTBOX, emailType));
            }
        }
        // Orders by EmailBinding's own compareTo, across all types together.
        Collections.sort(emails);
        notifyDataSetChanged();
    }

    public EmailBinding getItem(int position) {
        return emails.get(position);
    }

    @Override
    public int getItemCount() {
        return emails.size();
    }

    @Override
    public long getItemId(int position) {
        return emails.get(position).getId();
    }

    @Override
    public ViewHolderEmail onCreateViewHolder(ViewGroup parent, int viewType) {
        // Listeners are attached once per holder and read holder.email when clicked, so they act
        // on whichever mail the recycled holder shows at that moment.
        final ViewHolderEmail holder = new ViewHolderEmail(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_email, parent, false));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle(holder);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The dragged mail travels as the drag's local state; the drop targets read it.
                FloAnalytics.Email.dragged(mixpanel);
                ClipData data = ClipData.newPlainText("email", holder.email.getSubject());
                // Returning startDrag's result marks the long press as consumed only when the drag
                // actually started.
                return v.startDrag(data, new View.DragShadowBuilder(v), holder.email, 0);
            }
        });
        holder.itemView.findViewById(R.id.email_reply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reply(holder.email);
            }
        });
        holder.itemView.findViewById(R.id.email_archive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // false selects archive.
                new EmailActionTask(holder, false).execute();
            }
        });
        holder.itemView.findViewById(R.id.email_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // true selects delete, which moves the mail to the trash.
                new EmailActionTask(holder, true).execute();
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolderEmail holder, int position) {
        EmailBinding email = emails.get(position);
        holder.email = email;
        String name = email.getFromName() != null && !email.getFromName().isEmpty() ? email.getFromName() : email.getFromEmail();
        holder.from.setText(name);
        holder.subject.setText(email.getSubject());
        // Relative to now, e.g. "5 minutes ago".
        holder.date.setText(DateUtils.getRelativeTimeSpanString(email.getMessageDate().getTime()));
        holder.attachmentIcon.setVisibility(email.isHasAttachments() ? View.VISIBLE : View.GONE);
        holder.status.setVisibility(View.GONE);
        // Holders are recycled, so the previous mail's attachment chips, status and open body are
        // cleared, and the mail is marked closed even if it had been open.
        holder.attachmentLayout.removeAllViews();
        holder.body.collapse();
        email.model.expanded = false;
    }

    /**
     * Closing only collapses the body; opening fetches the body from the server every time,
     * showing a loading status until the result arrives.
     */
    private void toggle(ViewHolderEmail holder) {
        if (holder.email.model.expanded) {
            holder.email.model.expanded = false;
            holder.body.collapse();
            return;
        }
        holder.email.model.expanded = true;
        FloAnalytics.Email.opened(mixpanel);
        holder.status.setText(R.string.email_loading);
        holder.status.setVisibility(View.VISIBLE);
        // A fresh id per request lets the callback tell which holder a result belongs to.
        int reqId = nextRequestId++;
        bodyRequests.put(reqId, holder);
        new BodyFetchTask(reqId, holder.email).execute();
    }

    @Override
    public void onEmailBodyLoaded(int reqId, Message message, List<Part> parts) {
        ViewHolderEmail holder = bodyRequests.get(reqId);
        // Removed before use, so a result or a failure for the same id is handled only once.
        bodyRequests.remove(reqId);
        // No entry for the id means nothing waits for this result, so it is dropped.
        if (holder == null) return;
        try {
            String html = EmailHelper.extractMessageBody(activity, message);
            // Both the plain text taken from the HTML and the raw message are kept on the mail.
            holder.email.setBodyText(EmailHelper.extractBodyFromHtml(html));
            holder.email.setRawMessage(message);
            holder.body.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
            holder.attachmentLayout.removeAllViews();
            for (Part part : parts) {
                final AttachmentViewInfo info = EmailHelper.extractAttachmentInfo(part);
                // Only parts marked first-class get a chip; the rest of the parts list is ignored.
                if (!info.firstClassAttachment) continue;
                TextView chip = (TextView) LayoutInflater.from(activity).inflate(R.layout.email_attachment, holder.attachmentLayout, false);
                chip.setText(info.displayName);
                chip.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openAttachment(info);
                    }
                });
                holder.attachmentLayout.addView(chip);
            }
            holder.status.setVisibility(View.GONE);
            // Status hidden and body expanded only after the HTML and the chips are in place.
            holder.body.expand();
        } catch (MessagingException e) {
            onEmailBodyLoadException(reqId, holder.email.getRemoteId(), null, e);
        }
    }

    @Override
    public void onEmailBodyLoadException(int reqId, String uid, EmailTypeHandler.FOLDER_TYPE type, MessagingException ex) {
        // Removes the pending request, logs, marks the mail closed and shows the error text in the
        // row's status line.
        ViewHolderEmail holder = bodyRequests.get(reqId);
        bodyRequests.remove(reqId);
        Log.e(TAG, "Could not load mail " + uid, ex);
        if (holder != null) {
            holder.email.model.expanded = false;
            holder.status.setText(activity.getString(R.string.email_load_failed, ex.getMessage()));
            holder.status.setVisibility(View.VISIBLE);
            // Hands the error to EmailHelper for the mail's type, as onEmailsLoadFailed does for a
            // failed list load.
            EmailHelper.handleIOErrorForEmailType(activity, holder.email.getEmailTypeName());
        }
    }

    @Override
    public void onEmailArchiveFinished(ViewHolderEmail holder) {
        FloAnalytics.Email.archived(mixpanel);
        removeRow(holder);
    }

    @Override
    public void onEmailDeleteFinished(ViewHolderEmail holder) {
        FloAnalytics.Email.deleted(mixpanel);
        removeRow(holder);
    }

    private void removeRow(ViewHolderEmail holder) {
        // Looks the mail up by position at finish time; -1, e.g. after a reload without it, leaves
        // the list untouched.
        int position = emails.indexOf(holder.email);
        if (position >= 0) {
            emails.remove(position);
            // Only that row is removed and animated, instead of redrawing the whole list.
            notifyItemRemoved(position);
        }
    }

    /**
     * Writes the attachment to the cache and opens it in a viewer app.
     */
    void openAttachment(AttachmentViewInfo info) {
        try {
            // getName keeps only the last path part of the display name, e.g. "docs/a.pdf" is
            // written as cache/attachments/a.pdf.
            File file = new File(new File(activity.getCacheDir(), "attachments"), new File(info.displayName).getName());
            // FileUtils creates the attachments directory when needed and overwrites a file of the
            // same name.
            FileUtils.copyInputStreamToFile(info.part.getBody().getInputStream(), file);
            Intent view = new Intent(Intent.ACTION_VIEW);
            view.setDataAndType(Uri.fromFile(file), info.mimeType);
            // Needed because the viewer is started from outside the adapter's own task context.
            view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(view);
        } catch (MessagingException | IOException | RuntimeException e) {
            Toast.makeText(activity, activity.getString(R.string.email_load_failed, e.getMessage()), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks for the text and sends it to the sender of the mail, from the account it came to.
     */
    void reply(final EmailBinding email) {
        final EditText text = new EditText(activity);
        text.setId(R.id.email_reply_text);
        text.setHint(R.string.email_reply_hint);
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.email_reply_title, email.getSubject()))
                .setView(text)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.email_send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FloAnalytics.Email.replied(mixpanel);
                        // A null subject becomes "", and "Re: " is added unless already present,
                        // case-sensitively: "Hi" gives "Re: Hi", "Re: Hi" stays, "RE: Hi" gives
                        // "Re: RE: Hi".
                        String subject = email.getSubject() == null ? "" : email.getSubject();
                        // The reply goes to the mail's sender address; the sending address is
                        // looked up by SendTask from the mail's type.
                        new SendTask(activity, email.getEmailTypeName(), email.getFromEmail(),
                                subject.startsWith("Re:") ? subject : "Re: " + subject, text.getText().toString()).execute();
                    }
                }).show();
    }

    /**
     * Sends a plain text mail from the account of the given type, off the main thread.
     */
    public static class SendTask extends AsyncTask<Void, Void, Exception> {
        private final Activity activity;
        private final String emailType, to, subject, text;

        public SendTask(Activity activity, String emailType, String to, String subject, String text) {
            this.activity = activity;
            this.emailType = emailType;
            this.to = to;
            this.subject = subject;
            this.text = text;
        }

        @Override
        protected Exception doInBackground(Void... params) {
            try {
                String from = EmailHelper.getEmailFromEmailType(activity, emailType);
                EmailHelper.sendMessage(activity, emailType, from, to, null, null, subject, text, false);
                return null;
            } catch (Exception e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(Exception e) {
            // null means the send finished without an exception.
            Toast.makeText(activity, e == null ? activity.getString(R.string.email_sent)
                    : activity.getString(R.string.email_send_failed, e.getMessage()), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fetches one mail's body off the main thread and passes it, or the error, to this adapter's
     * callbacks on the main thread.
     */
    private class BodyFetchTask extends AsyncTask<Void, Void, Exception> {
        private final int reqId;
        private final EmailBinding email;
        /**
         * Handed to fetchBody and then passed on to onEmailBodyLoaded as the parts to show as
         * attachments.
         */
        private final List<Part> parts = new ArrayList<>();
        private Message message;

        BodyFetchTask(int reqId, EmailBinding email) {
            this.reqId = reqId;
            this.email = email;
        }

        @Override
        protected Exception doInBackground(Void... params) {
            try {
                message = EmailHelper.fetchBody(activity, email.getEmailTypeName(), null, email.getFolderName(), email.getRemoteId(), parts);
                return null;
            } catch (MessagingException e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(Exception e) {
            if (e == null) {
                onEmailBodyLoaded(reqId, message, parts);
            } else {
                // The folder type is derived from the mail's stored folder name; the cast holds
                // because doInBackground returns only a MessagingException or null.
                onEmailBodyLoadException(reqId, email.getRemoteId(), EmailTypeHandler.getFolderTypeFromFolderName(activity, email.getEmailTypeName(), email.getFolderName()), (MessagingException) e);
            }
        }
    }

    /**
     * Archives or deletes (moves to the trash) the mail of a row on the server, then drops it
     * from the cache and the list.
     */
    private class EmailActionTask extends AsyncTask<Void, Void, Exception> {
        private final ViewHolderEmail holder;
        /**
         * Captured at construction, so the server action targets the mail shown when the button
         * was tapped.
         */
        private final EmailBinding email;
        private final boolean delete;

        EmailActionTask(ViewHolderEmail holder, boolean delete) {
            this.holder = holder;
            this.email = holder.email;
            this.delete = delete;
        }

        @Override
        protected Exception doInBackground(Void... params) {
            try {
                // The remote folder is resolved from the folder name stored with the cached mail.
                com.fsck.k9.mail.Folder folder = EmailHelper.getRemoteFolderFromFolderName(activity, email.getEmailTypeName(), email.getFolderName());
                if (delete) {
                    EmailHelper.deleteMessage(activity, email.getRemoteId(), email.getEmailTypeName(), folder);
                } else {
                    EmailHelper.archiveMessage(activity, email.getRemoteId(), email.getEmailTypeName(), folder);
                }
                // The cached row is deleted only once the server call returned without an
                // exception; a failure keeps it in the cache.
                EmailBinding.deleteById(email.getId());
                return null;
            } catch (MessagingException e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(Exception e) {
            if (e != null) {
                // On failure a toast shows the error and the row stays in the list.
                Toast.makeText(activity, activity.getString(R.string.email_action_failed, e.getMessage()), Toast.LENGTH_LONG).show();
            } else if (delete) {
                onEmailDeleteFinished(holder);
            } else {
                onEmailArchiveFinished(holder);
            }
        }
    }
}
