package se.elvavia.android.adapters;

import android.graphics.Paint;
import android.net.Uri;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import se.elvavia.android.CircleTransform;
import se.elvavia.android.R;
import se.elvavia.android.database.TodoNotification;
import se.elvavia.android.helpers.ContactHelper;
import se.elvavia.android.interfaces.TimelineDelegateAdapter;
import se.elvavia.android.models.Todo;

public class TodoAdapter implements TimelineDelegateAdapter {

    @Override
    public View getView(int position, View convertView, ViewGroup parent, LayoutInflater inflater, Object item) {
        ViewHolder holder;

        // Unlike BucketAdapter, the tag is cast without a check; TimelineAdapter's view types hand
        // this delegate only rows it inflated.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.element_todo, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Todo todo = (Todo) item;
        updateViewContent(convertView, todo, holder);
        return convertView;
    }

    /**
     * Static and public, so it needs only a row and its holder; every widget it touches is set
     * both ways so recycled rows show no stale state.
     */
    public static void updateViewContent(View convertView, Todo todo, TodoAdapter.ViewHolder holder) {

        if (todo.isDeleted()) {
            if (convertView.getVisibility() != View.INVISIBLE) {
                convertView.setVisibility(View.INVISIBLE);
            }
        } else {
            if (convertView.getVisibility() != View.VISIBLE) {
                convertView.setVisibility(View.VISIBLE);
            }

            holder.title.setText(todo.getTitle());
            if (todo.getExpired() != null) {
                // The expiry is formatted with an abbreviated month, then only its first character
                // is upper-cased.
                String overDueTitle = DateUtils.formatDateTime(convertView.getContext(), todo.getExpired(), DateUtils.FORMAT_ABBREV_MONTH).toString();
                overDueTitle = StringUtils.capitalize(overDueTitle);
                holder.overdue.setText(overDueTitle);
                holder.overdue.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the row layout the same with or without a date.
                holder.overdue.setVisibility(View.INVISIBLE);
            }
            if (todo.isFavourite()) {
                holder.favourite.setVisibility(View.VISIBLE);
            } else {
                holder.favourite.setVisibility(View.INVISIBLE);
            }
            // Only null hides the icon; the contents of the assets value are not checked.
            if (todo.getAssets() != null) {
                holder.assets.setVisibility(View.VISIBLE);
            } else {
                holder.assets.setVisibility(View.INVISIBLE);
            }
            // A photo still loading for the row's last todo must not come over this one's.
            Picasso.with(holder.assignedAvatar.getContext()).cancelRequest(holder.assignedAvatar);
            // The assignee map is read by the keys "email" and "avatar". The avatar text is
            // upper-cased and trimmed, so " ab" becomes "AB".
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
                // placeholder, then nothing. With an email but no photo, avatarText may be null
                // here.
                if (email != null) {
                    Uri imgUri = ContactHelper.getAvatarUriForEmail(holder.assignedAvatar.getContext(), email);
                    if (imgUri != null) {
                        Picasso.with(holder.assignedAvatar.getContext()).load(imgUri).transform(new CircleTransform()).into(holder.assignedAvatar);
                        holder.assignedAvatar.setVisibility(View.VISIBLE);
                        // The photo replaces the text, so the name view is removed from the
                        // layout.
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
            if (todo.isNotified()) {
                holder.ellipsis.setVisibility(View.VISIBLE);
            } else {
                holder.ellipsis.setVisibility(View.INVISIBLE);
            }
            // completed todos (status 2) get a struck-through title
            switch (todo.getStatus()) {
                // NOT_STARTED and STARTED clear the strike-through so a recycled completed row does not
                // carry it over; other values leave the flags untouched.
                case Todo.NOT_STARTED:
                case Todo.STARTED:
                    // AND with the inverted flag clears only strike-through and leaves the other
                    // paint flags as they were.
                    holder.title.setPaintFlags(holder.title.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                    break;
                case Todo.COMPLETED:
                    // OR adds strike-through without touching the other flags, so binding the same
                    // row twice leaves it set once.
                    holder.title.setPaintFlags(holder.title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    break;
            }

            // Runs a database query for each row every time it is bound.
            boolean isNotified = isTodoNotified(todo.getKey());

            if (isNotified) {
                holder.notification.setVisibility(View.VISIBLE);
            } else {
                holder.notification.setVisibility(View.INVISIBLE);
            }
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
