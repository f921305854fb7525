/*
 * Draws Meeting items in the timeline as element_meeting rows, reusing a row and its ViewHolder
 * through the view tag. A deleted meeting's row is hidden. Otherwise the row gets its title,
 * location and assets icon. Attendees whose email has a contact photo appear as Picasso-loaded
 * avatars; the others are counted into one number bubble after them. The background's colour layer
 * is tinted from the meeting.
 */
package se.elvavia.android.adapters;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import se.elvavia.android.CircleTransform;
import se.elvavia.android.R;
import se.elvavia.android.helpers.ContactHelper;
import se.elvavia.android.interfaces.TimelineDelegateAdapter;
import se.elvavia.android.models.Attendee;
import se.elvavia.android.models.Meeting;

public class MeetingAdapter implements TimelineDelegateAdapter {

    @Override
    public View getView(int position, View convertView, ViewGroup parent, LayoutInflater inflater, Object item) {
        ViewHolder holder;
        // The tag is cast without a check. This works because TimelineAdapter's view types give
        // this delegate only rows it inflated itself.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.element_meeting, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Meeting meeting = (Meeting) item;

        // A deleted meeting keeps its space but is not rebound, so its hidden widgets still hold
        // the last meeting's content.
        if(meeting.isDeleted()){
            if(convertView.getVisibility()!=View.INVISIBLE){
                convertView.setVisibility(View.INVISIBLE);
            }
        }else{
            if(convertView.getVisibility()!=View.VISIBLE){
                convertView.setVisibility(View.VISIBLE);
            }

            holder.title.setText(meeting.getTitle());

            // A null or empty location hides the text but keeps its space.
            if (meeting.getLocation() != null && meeting.getLocation().length() > 0) {
                holder.location.setText(meeting.getLocation());
                holder.location.setVisibility(View.VISIBLE);
            } else {
                holder.location.setVisibility(View.INVISIBLE);
            }

            // An assets list that is null or empty both hide the icon.
            if (meeting.getAssets() != null && meeting.getAssets().size() > 0) {
                holder.assets.setVisibility(View.VISIBLE);
            } else {
                holder.assets.setVisibility(View.INVISIBLE);
            }

            // Removes attendee views left from the previous meeting before new ones are added.
            holder.participants.removeAllViews();

            if (meeting.getAttendees() != null && meeting.getAttendees().size() > 0) {
                holder.participants.removeAllViews();
                // Counts attendees with no email or no contact photo. For example, 5 attendees of
                // whom 2 have photos give two avatars followed by a bubble reading 3.
                int extras = 0;
                for (int i = 0; i < meeting.getAttendees().size(); i++) {
                    Attendee attendee = meeting.getAttendees().get(i);
                    if (attendee.getEmail() != null) {
                        View participant = this.inflateAttendee(inflater, attendee.getEmail());
                        if (participant != null) {
                            holder.participants.addView(participant);
                        } else {
                            extras++;
                        }
                    } else {
                        extras++;
                    }
                }

                // The bubble is added last, so it follows every photo, and it is omitted when all
                // attendees have photos.
                if (extras > 0) {
                    holder.participants.addView(this.getExtraParticipants(inflater, extras));
                }
            }

            // A column color of 0 is treated as unset and gives the default color.
            if (meeting.getColumnColur() != 0) {
                holder.shape.setColor(meeting.getColumnColur());
            } else {
                holder.shape.setColor(convertView.getResources().getColor(R.color.meeting_default));
            }
        }


        return convertView;
    }

    /**
     * Inflates the attendee layout without a parent and shows the count in its text view. The
     * image view is left as the layout defines it.
     */
    private View getExtraParticipants(LayoutInflater inflater, int extraParticipants) {
        FrameLayout attRoot = (FrameLayout) inflater.inflate(R.layout.meeting_attendee, null);
        TextView attTxt = (TextView) attRoot.findViewById(R.id.attendee_txt);
        attTxt.setText(Integer.toString(extraParticipants));
        attTxt.setVisibility(View.VISIBLE);
        return attRoot;
    }

    /**
     * Returns null when no contact photo URI is found for the email; the caller counts that
     * attendee as an extra. A found row is tagged with the email.
     */
    private View inflateAttendee(LayoutInflater inflater, String email) {
        FrameLayout attRoot = null;

        Uri imgUri = ContactHelper.getAvatarUriForEmail(inflater.getContext(), email);

        if (imgUri != null) {
            attRoot = (FrameLayout) inflater.inflate(R.layout.meeting_attendee, null);
            attRoot.setTag(email);
            ImageView attImg = (ImageView) attRoot.findViewById(R.id.attendee_img);
            // Picasso loads the photo asynchronously and crops it to a circle into the image view.
            Picasso.with(inflater.getContext()).load(imgUri).transform(new CircleTransform()).into(attImg);
        }

        return attRoot;
    }

    /**
     * Holds the row's child views and the colour layer of its background, found once per inflated
     * row.
     */
    static class ViewHolder {
        GradientDrawable shape;
        TextView title;
        TextView location;
        ImageView assets;
        LinearLayout participants;
        ImageView ellipsis;
        ImageView notification;
        ProgressBar progress;

        public ViewHolder(View view) {
            RelativeLayout meetingView = (RelativeLayout) view.findViewById(R.id.element_meeting);

            // The row background must be a LayerDrawable holding the color layer, otherwise these
            // casts throw. It is mutated so that each row keeps its own colour.
            LayerDrawable background = (LayerDrawable) meetingView.getBackground().mutate();
            this.shape = (GradientDrawable) background.findDrawableByLayerId(R.id.element_meeting_colorbg);

            this.title = (TextView) view.findViewById(R.id.element_meeting_title);
            this.location = (TextView) view.findViewById(R.id.element_meeting_location);
            this.assets = (ImageView) view.findViewById(R.id.element_meeting_assets);
            this.participants = (LinearLayout) view.findViewById(R.id.element_meeting_participants_container);
            this.ellipsis = (ImageView) view.findViewById(R.id.element_meeting_ellipsis);
            this.notification = (ImageView) view.findViewById(R.id.element_meeting_notification);
            this.progress = (ProgressBar) view.findViewById(R.id.element_meeting_progress);
        }
    }
}
