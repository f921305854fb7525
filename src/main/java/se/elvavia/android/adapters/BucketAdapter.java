package se.elvavia.android.adapters;

import android.content.Context;
import android.net.Uri;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import se.elvavia.android.CircleTransform;
import se.elvavia.android.R;
import se.elvavia.android.database.TodoNotification;
import se.elvavia.android.helpers.ContactHelper;
import se.elvavia.android.models.Todo;

public class BucketAdapter extends ArrayAdapter<Todo> {
    /**
     * Opacity given to every row in getView; at 0.65 a row is about two-thirds opaque.
     */
    public static final float ALPHA = 0.65f;
    /**
     * Built once from the constructor's context and reused for every inflation.
     */
    private LayoutInflater inflater;

    public BucketAdapter(Context context, List<Todo> objects) {
        // The simple_list_item_1 id only satisfies the superclass; getView is overridden and
        // inflates element_todo itself.
        super(context, android.R.layout.simple_list_item_1, objects);
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BucketAdapter.ViewHolder holder;
        // A recycled view is reused only when its tag holds a holder; otherwise a fresh row is
        // inflated, so views without a tag are never cast.
        if (convertView != null && convertView.getTag() != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = this.inflater.inflate(R.layout.element_todo, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }
        Todo todo = this.getItem(position);
        this.updateViewContent(convertView, todo, holder);
        // Set on every call, so a recycled row always ends at ALPHA whatever its alpha was before.
        convertView.setAlpha(ALPHA);
        return convertView;
    }

    public void updateViewContent(View convertView, Todo todo, ViewHolder holder) {
        holder.title.setText(todo.getTitle());
        if (todo.getExpired() != null) {
            // The expiry is formatted with an abbreviated month, and then only its first character
            // is upper-cased, so a lower-case month name at the start is capitalised.
            String overDueTitle = DateUtils.formatDateTime(convertView.getContext(), todo.getExpired(), DateUtils.FORMAT_ABBREV_MONTH).toString();
            overDueTitle = StringUtils.capitalize(overDueTitle);
            holder.overdue.setText(overDueTitle);
            holder.overdue.setVisibility(View.VISIBLE);
        } else {
            holder.overdue.setVisibility(View.INVISIBLE);
        }
        if (todo.isFavourite()) {
            holder.favourite.setVisibility(View.VISIBLE);
        } else {
            holder.favourite.setVisibility(View.INVISIBLE);
        }
        // Only null hides the icon; the contents of the assets value are not checked here.
        if (todo.getAssets() != null) {
            holder.assets.setVisibility(View.VISIBLE);
        } else {
            holder.assets.setVisibility(View.INVISIBLE);
        }
        // A photo still loading for the row's last todo must not come over this one's.
        Picasso.with(holder.assignedAvatar.getContext()).cancelRequest(holder.assignedAvatar);
        // The assignee map is read by the keys "email" and "avatar". The avatar text is
        // upper-cased and trimmed, so " ab" displays as "AB".
        if (todo.getAssignedto_participant() != null) {
            String email = (String) todo.getAssignedto_participant().get("email");
            if (email != null) {
                email = email.toLowerCase().trim();
            }
            String avatarText = (String) todo.getAssignedto_participant().get("avatar");
            if (avatarText != null) {
                avatarText = avatarText.toUpperCase().trim();
            }
            // Order of choice: the contact photo for the email, then the avatar text over the
            // placeholder icon, then nothing. When there is an email but no photo, avatarText may
            // be null here.
            if (email != null) {
                Uri imgUri = ContactHelper.getAvatarUriForEmail(holder.assignedAvatar.getContext(), email);
                if (imgUri != null) {
                    Picasso.with(holder.assignedAvatar.getContext()).load(imgUri).transform(new CircleTransform()).into(holder.assignedAvatar);
                    holder.assignedAvatar.setVisibility(View.VISIBLE);
                    // The photo replaces the text, so the name view is removed from the layout.
                    holder.assignedName.setVisibility(View.GONE);
                } else {
                    holder.assignedName.setText(avatarText);
                    holder.assignedName.setVisibility(View.VISIBLE);
                    holder.assignedAvatar.setImageResource(R.drawable.ic_participant);
                    holder.assignedAvatar.setVisibility(View.VISIBLE);
                }
            } else if (avatarText != null) {
                holder.assignedName.setText(avatarText);
                holder.assignedName.setVisibility(View.VISIBLE);
                holder.assignedAvatar.setImageResource(R.drawable.ic_participant);
                holder.assignedAvatar.setVisibility(View.VISIBLE);
            } else {
                holder.assignedName.setVisibility(View.GONE);
                holder.assignedAvatar.setVisibility(View.GONE);
            }
        } else {
            holder.assignedName.setVisibility(View.GONE);
            holder.assignedAvatar.setVisibility(View.GONE);
        }

        // This list never shows the ellipsis.
        holder.ellipsis.setVisibility(View.INVISIBLE);

        // Runs a database query for each row every time it is bound.
        boolean isNotified = isTodoNotified(todo.getKey());

        if (isNotified) {
            holder.notification.setVisibility(View.VISIBLE);
        } else {
            holder.notification.setVisibility(View.INVISIBLE);
        }
    }

    private static boolean isTodoNotified(String key) {
        boolean isNotified = false;
        if (key != null) {
            List<TodoNotification> todoNotifications = TodoNotification.find(TodoNotification.class, " target_id = ?", key);
            if (todoNotifications.size() > 0) {
                isNotified = true;
            }
        }
        return isNotified;
    }

    /**
     * Holds the row's child views, looked up once when the row is inflated, so rebinding skips
     * findViewById.
     */
    public static class ViewHolder {
        TextView title;
        TextView overdue;
        ImageView favourite;
        ImageView assets;
        ImageView assignedAvatar;
        TextView assignedName;
        ImageView ellipsis;
        ImageView notification;

        public ViewHolder(View view) {
            this.title = (TextView) view.findViewById(R.id.element_todo_title);
            this.overdue = (TextView) view.findViewById(R.id.element_todo_overdue);
            this.favourite = (ImageView) view.findViewById(R.id.element_todo_star);
            this.assets = (ImageView) view.findViewById(R.id.element_todo_assets);
            this.assignedAvatar = (ImageView) view.findViewById(R.id.element_todo_assignedto_avatar);
            this.assignedName = (TextView) view.findViewById(R.id.element_todo_assignedto_name);
            this.ellipsis = (ImageView) view.findViewById(R.id.element_todo_ellipsis);
            this.notification = (ImageView) view.findViewById(R.id.element_todo_notification);
        }
    }
}
