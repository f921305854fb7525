/*
 * Records user actions as analytics events, grouped into static nested classes by screen or topic,
 * and keeps no state of its own: every method is handed the MixpanelAPI instance to use. Event
 * names come from two enums. Methods keyed by Analytics.PROPERTY make a single Mixpanel track
 * call. Methods keyed by ANALYTICS_EVENTS also log to Flurry through the static FlurryAgent,
 * building a string map for Flurry and a JSONObject for Mixpanel that mostly mirror each other. In
 * those dual methods Flurry is called first, so when filling the Mixpanel payload throws a
 * JSONException, the exception is printed and swallowed after the Flurry event has already gone
 * out.
 */
package se.elvavia.android;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import se.elvavia.android.models.Meeting;
import se.elvavia.android.models.User;

/**
 * Only a namespace for the nested groups. It has no fields and no instance members, so callers
 * write FloAnalytics.Group.method(mixpanel, ...). The caller owns the MixpanelAPI and passes it in
 * on each call.
 */
public class FloAnalytics {

    /**
     * Feature-usage events. Each method here sends the same event name, feature_used, to both
     * Flurry and Mixpanel, and features differ only in the value of the feature property. A report
     * that wants one feature must filter on that property, not on the event name.
     */
    public static class Features {

        /**
         * Puts the user id under the lower-case key userid and the name of
         * feature_camera_photo_asset_create under feature. The Flurry map and the Mixpanel JSON
         * carry the same two entries.
         */
        public static void camera(MixpanelAPI mixpanel, String userId){
            Map<String, String> flurryData = new HashMap<String, String>();
            flurryData.put("userid", userId);
            flurryData.put("feature", ANALYTICS_EVENTS.feature_camera_photo_asset_create.toString());
            FlurryAgent.logEvent(ANALYTICS_EVENTS.feature_used.toString(), flurryData);

            // The Mixpanel payload is built as a separate JSONObject because track takes JSON, not
            // the string map above. JSONObject.put declares JSONException, which is why this block
            // has a try.
            try {
                JSONObject mixpanelData = new JSONObject();
                mixpanelData.put("userid", userId);
                mixpanelData.put("feature", ANALYTICS_EVENTS.feature_camera_photo_asset_create.toString());
                mixpanel.track(ANALYTICS_EVENTS.feature_used.toString(), mixpanelData);
            } catch (JSONException e) {
                // A put failure is only printed. The Flurry event was logged before this block
                // ran, so on failure Flurry has the event and Mixpanel does not.
                e.printStackTrace();
            }
        }


        /**
         * Same two-service pattern as camera. Only the feature value differs:
         * feature_photo_library_asset_picking.
         */
        public static void gallery(MixpanelAPI mixpanel, String userId){
            Map<String, String> flurryData = new HashMap<String, String>();
            flurryData.put("userid", userId);
            flurryData.put("feature", ANALYTICS_EVENTS.feature_photo_library_asset_picking.toString());
            FlurryAgent.logEvent(ANALYTICS_EVENTS.feature_used.toString(), flurryData);

            try {
                JSONObject mixpanelData = new JSONObject();
                mixpanelData.put("userid", userId);
                mixpanelData.put("feature", ANALYTICS_EVENTS.feature_photo_library_asset_picking.toString());
                mixpanel.track(ANALYTICS_EVENTS.feature_used.toString(), mixpanelData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        /**
         * Same pattern with feature_dropbox_asset_picking as the feature value, still under the
         * shared feature_used event name.
         */
        public static void dropbox(MixpanelAPI mixpanel, String userId){
            Map<String, String> flurryData = new HashMap<String, String>();
            flurryData.put("userid", userId);
            flurryData.put("feature", ANALYTICS_EVENTS.feature_dropbox_asset_picking.toString());
            FlurryAgent.logEvent(ANALYTICS_EVENTS.feature_used.toString(), flurryData);

            try {
                JSONObject mixpanelData = new JSONObject();
                mixpanelData.put("userid", userId);
                mixpanelData.put("feature", ANALYTICS_EVENTS.feature_dropbox_asset_picking.toString());
                mixpanel.track(ANALYTICS_EVENTS.feature_used.toString(), mixpanelData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        /**
         * Same pattern with feature_one_drive_asset_picking as the feature value.
         */
        public static void onedrive(MixpanelAPI mixpanel, String userId){
            Map<String, String> flurryData = new HashMap<String, String>();
            flurryData.put("userid", userId);
            flurryData.put("feature", ANALYTICS_EVENTS.feature_one_drive_asset_picking.toString());
            FlurryAgent.logEvent(ANALYTICS_EVENTS.feature_used.toString(), flurryData);

            try {
                JSONObject mixpanelData = new JSONObject();
                mixpanelData.put("userid", userId);
                mixpanelData.put("feature", ANALYTICS_EVENTS.feature_one_drive_asset_picking.toString());
                mixpanel.track(ANALYTICS_EVENTS.feature_used.toString(), mixpanelData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        /**
         * Same pattern with feature_google_drive_asset_picking as the feature value.
         */
        public static void googledrive(MixpanelAPI mixpanel, String userId){
            Map<String, String> flurryData = new HashMap<String, String>();
            flurryData.put("userid", userId);
            flurryData.put("feature", ANALYTICS_EVENTS.feature_google_drive_asset_picking.toString());
            FlurryAgent.logEvent(ANALYTICS_EVENTS.feature_used.toString(), flurryData);

            try {
                JSONObject mixpanelData = new JSONObject();
                mixpanelData.put("userid", userId);
                mixpanelData.put("feature", ANALYTICS_EVENTS.feature_google_drive_asset_picking.toString());
                mixpanel.track(ANALYTICS_EVENTS.feature_used.toString(), mixpanelData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Unlike its siblings, the feature value here is the caller's type string, passed through
         * unchanged. For example, type "x" produces feature_used with userid and feature="x".
         * Since this string is the only thing that tells drag-and-drop kinds apart, callers should
         * keep the same spelling for the same kind.
         */
        public static void dragAndDrop(MixpanelAPI mixpanel, String userId, String type){
            Map<String, String> flurryData = new HashMap<String, String>();
            flurryData.put("userid", userId);
            flurryData.put("feature", type);
            FlurryAgent.logEvent(ANALYTICS_EVENTS.feature_used.toString(), flurryData);

            try {
                JSONObject mixpanelData = new JSONObject();
                mixpanelData.put("userid", userId);
                mixpanelData.put("feature", type);
                mixpanel.track(ANALYTICS_EVENTS.feature_used.toString(), mixpanelData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Settings screen events, sent to Mixpanel only. Most pass an empty property object because
     * the event name alone identifies the action. Only calendarChangeDefaultReminder and
     * wallpaperUseDefault attach a number.
     */
    public static class Settings {

        public static void openedCalendars(MixpanelAPI mixpanel){
            // Nothing is put into the fresh JSONObject, so no JSONException can arise and no try
            // block is needed. Every empty-payload method in this file relies on this.
            mixpanel.track(Analytics.PROPERTY.settings__opened_calendars.toString(), new JSONObject());
        }


        /**
         * The wallpaper screen being opened. Its later steps are tracked by the wallpaper methods
         * further down.
         */
        public static void openedWallpaper(MixpanelAPI mixpanel){
            mixpanel.track(Analytics.PROPERTY.settings__opened_wallpaper.toString(), new JSONObject());
        }

        public static void openedData(MixpanelAPI mixpanel){
            mixpanel.track(Analytics.PROPERTY.settings__opened_data.toString(), new JSONObject());
        }


        /**
         * The profile screen being opened. Signing out from it is tracked separately by
         * profileSignOut.
         */
        public static void openedProfile(MixpanelAPI mixpanel){
            mixpanel.track(Analytics.PROPERTY.settings__opened_profile.toString(), new JSONObject());
        }


        public static void openedFaq(MixpanelAPI mixpanel){
            mixpanel.track(Analytics.PROPERTY.settings__opened_faq.toString(), new JSONObject());
        }

        public static void openedFeedback(MixpanelAPI mixpanel){
            mixpanel.track(Analytics.PROPERTY.settings__opened_feedback.toString(), new JSONObject());
        }

        public static void openedPrivacyAndSecurity(MixpanelAPI mixpanel){
            mixpanel.track(Analytics.PROPERTY.settings__opened_privacy_and_security.toString(), new JSONObject());
        }

        public static void openedUserAgreement(MixpanelAPI mixpanel){
            mixpanel.track(Analytics.PROPERTY.settings__opened_user_agreement.toString(), new JSONObject());
        }


        public static void openedLicenseInformation(MixpanelAPI mixpanel){
            mixpanel.track(Analytics.PROPERTY.settings__opened_license_information.toString(), new JSONObject());
        }

        public static void openedAppInfo(MixpanelAPI mixpanel){
            mixpanel.track(Analytics.PROPERTY.settings__opened_app_info.toString(), new JSONObject());
        }

        /**
         * The int is stored under the key given by
         * Analytics.SETTINGS__CALENDAR__CHANGE_DEFAULT_REMINDER.value, so the property name comes
         * from that enum constant's toString, not from a literal here. A call with 15 sends one
         * property whose value is 15. No range check is made, so any int, including zero or
         * negative, is sent as given.
         */
        public static void calendarChangeDefaultReminder(MixpanelAPI mixpanel, int value){
            try {
                JSONObject mixpanelData = new JSONObject();
                mixpanelData.put(Analytics.SETTINGS__CALENDAR__CHANGE_DEFAULT_REMINDER.value.toString(), value);
                mixpanel.track(Analytics.PROPERTY.settings__calendar__change_default_reminder.toString(), mixpanelData);
            } catch (JSONException e) {
                // An int cannot make put fail, so in practice this catch only satisfies the
                // checked exception that put declares.
                e.printStackTrace();
            }
        }


        /**
         * Enabling and disabling are two separate event names. Neither carries a property naming
         * which calendar was toggled.
         */
        public static void calendarEnableCalendar(MixpanelAPI mixpanel){
            mixpanel.track(Analytics.PROPERTY.settings__calendar__enable_calendar.toString(), new JSONObject());
        }


        public static void calendarDisableCalendar(MixpanelAPI mixpanel){
            mixpanel.track(Analytics.PROPERTY.settings__calendar__disable_calendar.toString(), new JSONObject());
        }

        /**
         * Opened, cancelled and selected are three independent events. Nothing here links a cancel
         * or a selection to the open that preceded it.
         */
        public static void wallpaperPhotoSelectorOpened(MixpanelAPI mixpanel){
            mixpanel.track(Analytics.PROPERTY.settings__wallpaper__photo_selector_opened.toString(), new JSONObject());
        }


        public static void wallpaperPhotoSelectorCancelled(MixpanelAPI mixpanel){
            mixpanel.track(Analytics.PROPERTY.settings__wallpaper__photo_selector_cancelled.toString(), new JSONObject());
        }


        public static void wallpaperPhotoSelected(MixpanelAPI mixpanel){
            mixpanel.track(Analytics.PROPERTY.settings__wallpaper__photo_selected.toString(), new JSONObject());
        }

        /**
         * Records which built-in wallpaper was chosen as a raw int under the key given by
         * SETTINGS__WALLPAPER__USE_DEFAULT.index. No bounds check is done, so an index of -1 or
         * past the last wallpaper is sent as is.
         */
        public static void wallpaperUseDefault(MixpanelAPI mixpanel, int index){
            try {
                JSONObject mixpanelData = new JSONObject();
                mixpanelData.put(Analytics.SETTINGS__WALLPAPER__USE_DEFAULT.index.toString(), index);
                mixpanel.track(Analytics.PROPERTY.settings__wallpaper__use_default.toString(), mixpanelData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Only a Mixpanel event, with no user id. Auth.logout, by contrast, logs to Flurry as well
         * and carries the id under userId.
         */
        public static void profileSignOut(MixpanelAPI mixpanel){
            mixpanel.track(Analytics.PROPERTY.settings__profile__sign_out.toString(), new JSONObject());
        }

    }

    /**
     * Main screen events. All go to Mixpanel only, each with an empty property object.
     */
    public static class Main {


        /**
         * Tracks that a notification was handled. Nothing about the notification itself is
         * attached.
         */
        public static void handleNotification(MixpanelAPI mixpanel){
            mixpanel.track(Analytics.PROPERTY.main__handle_notification.toString(), new JSONObject());
        }

        /**
         * Showing the week picker, showing the month picker and hiding the picker are three
         * separate events. None records which mode was active before, so a switch from week to
         * month appears only as a second show event.
         */
        public static void showWeekDatePicker(MixpanelAPI mixpanel){
            mixpanel.track(Analytics.PROPERTY.main__show_week_date_picker.toString(), new JSONObject());
        }


        public static void showMonthDatePicker(MixpanelAPI mixpanel){
            mixpanel.track(Analytics.PROPERTY.main__show_month_date_picker.toString(), new JSONObject());
        }


        public static void hideDatePicker(MixpanelAPI mixpanel){
            mixpanel.track(Analytics.PROPERTY.main__hide_date_picker.toString(), new JSONObject());
        }


        /**
         * Tracks a tap on a day but not which day, since the payload is empty.
         */
        public static void tappedDatePickerDay(MixpanelAPI mixpanel){
            mixpanel.track(Analytics.PROPERTY.main__tapped_date_picker_day.toString(), new JSONObject());
        }


        public static void datePickerDrag(MixpanelAPI mixpanel){
            mixpanel.track(Analytics.PROPERTY.main__date_picker_drag.toString(), new JSONObject());
        }


        public static void openCreateDialog(MixpanelAPI mixpanel){
            mixpanel.track(Analytics.PROPERTY.main__open_create_dialog.toString(), new JSONObject());
        }


        public static void openSettings(MixpanelAPI mixpanel){
            mixpanel.track(Analytics.PROPERTY.main__open_settings.toString(), new JSONObject());
        }


        /**
         * Tracks the jump back to today. As with the picker events, no date is attached.
         */
        public static void backToToday(MixpanelAPI mixpanel){
            mixpanel.track(Analytics.PROPERTY.main__back_to_today.toString(), new JSONObject());
        }


        public static void openChannels(MixpanelAPI mixpanel){
            mixpanel.track(Analytics.PROPERTY.main__open_channels.toString(), new JSONObject());
        }

    }

    /**
     * Email viewer events, Mixpanel only with empty properties. willRefresh, didFailToRefresh and
     * didRefresh are tracked independently, and nothing here ties a will call to its outcome.
     */
    public static class Email {
        public static void opened(MixpanelAPI mixpanel){
            mixpanel.track(Analytics.PROPERTY.email__opened.toString(), new JSONObject());
        }


        /**
         * Loaded and opened are distinct event names, so the two moments can be counted apart.
         */
        public static void loaded(MixpanelAPI mixpanel){
            mixpanel.track(Analytics.PROPERTY.email__loaded.toString(), new JSONObject());
        }


        public static void replied(MixpanelAPI mixpanel){
            mixpanel.track(Analytics.PROPERTY.email__replied.toString(), new JSONObject());
        }


        public static void archived(MixpanelAPI mixpanel){
            mixpanel.track(Analytics.PROPERTY.email__archived.toString(), new JSONObject());
        }


        public static void deleted(MixpanelAPI mixpanel){
            mixpanel.track(Analytics.PROPERTY.email__deleted.toString(), new JSONObject());
        }


        public static void convertedIntoEvent(MixpanelAPI mixpanel){
            mixpanel.track(Analytics.PROPERTY.email__converted_into_event.toString(), new JSONObject());
        }


        public static void convertedIntoTodo(MixpanelAPI mixpanel){
            mixpanel.track(Analytics.PROPERTY.email__converted_into_todo.toString(), new JSONObject());
        }


        public static void dragged(MixpanelAPI mixpanel){
            mixpanel.track(Analytics.PROPERTY.email__dragged.toString(), new JSONObject());
        }


        public static void willRefresh(MixpanelAPI mixpanel){
            mixpanel.track(Analytics.PROPERTY.email__will_refresh.toString(), new JSONObject());
        }



        public static void didFailToRefresh(MixpanelAPI mixpanel){
            mixpanel.track(Analytics.PROPERTY.email__did_fail_to_refresh.toString(), new JSONObject());
        }


        public static void didRefresh(MixpanelAPI mixpanel){
            mixpanel.track(Analytics.PROPERTY.email__did_refresh.toString(), new JSONObject());
        }

    }

    /**
     * Asset picker events that carry the service name as a Mixpanel property. Each event reads its
     * key name from its own enum, such as Analytics.ASSETS__SELECTOR_OPENED, so renaming a key
     * means editing that event's enum rather than a shared constant.
     */
    public static class Assets {

        /**
         * The service string is stored as given. For example, service "s" produces the
         * selector-opened event with one property set to "s".
         */
        public static void selectorOpened(MixpanelAPI mixpanel, String service){
            try {
                JSONObject mixpanelData = new JSONObject();
                mixpanelData.put(Analytics.ASSETS__SELECTOR_OPENED.service.toString(), service);
                mixpanel.track(Analytics.PROPERTY.assets__selector_opened.toString(), mixpanelData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        /**
         * Both service and error go into one object before the single track call. If either put
         * throws, nothing reaches Mixpanel for this failure, and only the stack trace is printed.
         */
        public static void selectorFailed(MixpanelAPI mixpanel, String service, String error){
            try {
                JSONObject mixpanelData = new JSONObject();
                mixpanelData.put(Analytics.ASSETS__SELECTOR_FAILED.service.toString(), service);
                mixpanelData.put(Analytics.ASSETS__SELECTOR_FAILED.error.toString(), error);

                mixpanel.track(Analytics.PROPERTY.assets__selector_failed.toString(), mixpanelData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        /**
         * Records a cancelled selection with the service only. No error is attached, unlike
         * selectorFailed.
         */
        public static void selectorCanceled(MixpanelAPI mixpanel, String service){
            try {
                JSONObject mixpanelData = new JSONObject();
                mixpanelData.put(Analytics.ASSETS__SELECTOR_CANCELLED.service.toString(), service);

                mixpanel.track(Analytics.PROPERTY.assets__selector_canceled.toString(), mixpanelData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        /**
         * Records a successful selection, keyed by the service under this event's own enum.
         */
        public static void assetsSelected(MixpanelAPI mixpanel, String service){
            try {
                JSONObject mixpanelData = new JSONObject();
                mixpanelData.put(Analytics.ASSETS__SELECTED.service.toString(), service);
                mixpanel.track(Analytics.PROPERTY.assets__seleceted.toString(), mixpanelData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        /**
         * The only asset event without a service property. A deletion is counted but not
         * attributed to a source.
         */
        public static void assetsDeleted(MixpanelAPI mixpanel){
            mixpanel.track(Analytics.PROPERTY.assets__deleted.toString(), new JSONObject());
        }

    }

    /**
     * Per-service authorization events, Mixpanel only. They run from requested, to denied or
     * granted, to deauthorized. All four take the service name, and only denied adds an error
     * string.
     */
    public static class ServiceAuthorization {
        public static void authorizationRequested(MixpanelAPI mixpanel, String service){
            try {
                JSONObject mixpanelData = new JSONObject();
                mixpanelData.put(Analytics.SERVICE_AUTHORIZATION__AUTHORIZATION_REQUESTED.service.toString(), service);

                mixpanel.track(Analytics.PROPERTY.service_authorization__authorization_requested.toString(), mixpanelData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        /**
         * The service and the error are put in that order into one object. A JSONException from
         * either skips the track call altogether.
         */
        public static void authorizationDenied(MixpanelAPI mixpanel, String service, String error){
            try {
                JSONObject mixpanelData = new JSONObject();
                mixpanelData.put(Analytics.SERVICE_AUTHORIZATION__AUTHORIZATION_DENIED.service.toString(), service);
                mixpanelData.put(Analytics.SERVICE_AUTHORIZATION__AUTHORIZATION_DENIED.error.toString(), error);

                mixpanel.track(Analytics.PROPERTY.service_authorization__authorization_denied.toString(), mixpanelData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        public static void authorizationGranted(MixpanelAPI mixpanel, String service){
            try {
                JSONObject mixpanelData = new JSONObject();
                mixpanelData.put(Analytics.SERVICE_AUTHORIZATION__AUTHORIZATION_GRANTED.service.toString(), service);

                mixpanel.track(Analytics.PROPERTY.service_authorization__authorization_granted.toString(), mixpanelData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        /**
         * Tracks removal of a previously granted authorization, with the service name as the only
         * property.
         */
        public static void authorizationDeauthorized(MixpanelAPI mixpanel, String service){
            try {
                JSONObject mixpanelData = new JSONObject();
                mixpanelData.put(Analytics.SERVICE_AUTHORIZATION__AUTHORIZATION_DEAUTHORIZED.service.toString(), service);

                mixpanel.track(Analytics.PROPERTY.service_authorization__deauthorized.toString(), mixpanelData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    public static class TodoSideBar {

        public static void dragged(MixpanelAPI mixpanel){
            mixpanel.track(Analytics.PROPERTY.todo_sidebar__dragged.toString(), new JSONObject());
        }


        public static void todoDragged(MixpanelAPI mixpanel){
            mixpanel.track(Analytics.PROPERTY.todo_sidebar__todo_dragged.toString(), new JSONObject());
        }

        public static void emailDropped(MixpanelAPI mixpanel){
            mixpanel.track(Analytics.PROPERTY.todo_sidebar__email_dropped.toString(), new JSONObject());
        }


        public static void todoDropped(MixpanelAPI mixpanel){
            mixpanel.track(Analytics.PROPERTY.todo_sidebar__todo_dropped.toString(), new JSONObject());
        }

    }

    /**
     * Timeline events, Mixpanel only with empty properties. The create, drop and swipe actions
     * each have their own event name instead of a property, so a new action needs a new
     * Analytics.PROPERTY constant.
     */
    public static class Timeline {

        public static void eventOpened(MixpanelAPI mixpanel){
            mixpanel.track(Analytics.PROPERTY.timeline__event_opened.toString(), new JSONObject());
        }


        public static void todoOpened(MixpanelAPI mixpanel){
            mixpanel.track(Analytics.PROPERTY.timeline__todo_opened.toString(), new JSONObject());
        }


        public static void eventDragged(MixpanelAPI mixpanel){
            mixpanel.track(Analytics.PROPERTY.timeline__event_dragged.toString(), new JSONObject());
        }


        public static void todoDragged(MixpanelAPI mixpanel){
            mixpanel.track(Analytics.PROPERTY.timeline__todo_dragged.toString(), new JSONObject());
        }


        public static void longPressCreateEvent(MixpanelAPI mixpanel){
            mixpanel.track(Analytics.PROPERTY.timeline__long_press_create_event.toString(), new JSONObject());
        }


        public static void longPressCreateTodo(MixpanelAPI mixpanel){
            mixpanel.track(Analytics.PROPERTY.timeline__long_press_create_todo.toString(), new JSONObject());
        }


        public static void emailDropCreateEvent(MixpanelAPI mixpanel){
            mixpanel.track(Analytics.PROPERTY.timeline__email_drop_create_event.toString(), new JSONObject());
        }


        public static void emailDropCreateTodo(MixpanelAPI mixpanel){
            mixpanel.track(Analytics.PROPERTY.timeline__email_drop_create_todo.toString(), new JSONObject());
        }


        public static void emailDroppedOnEvent(MixpanelAPI mixpanel){
            mixpanel.track(Analytics.PROPERTY.timeline__email_dropped_on_event.toString(), new JSONObject());
        }


        public static void emailDroppedOnTodo(MixpanelAPI mixpanel){
            mixpanel.track(Analytics.PROPERTY.timeline__email_dropped_on_todo.toString(), new JSONObject());
        }


        public static void todoDropped(MixpanelAPI mixpanel){
            mixpanel.track(Analytics.PROPERTY.timeline__todo_dropped.toString(), new JSONObject());
        }

        /**
         * Scrolling caused by dragging near an edge is tracked apart from ordinary swipes, which
         * use the two day-swipe methods below.
         */
        public static void dragScroll(MixpanelAPI mixpanel){
            mixpanel.track(Analytics.PROPERTY.timeline__drag_scroll.toString(), new JSONObject());
        }

        /**
         * The previous-day and next-day swipes are separate names. No date is recorded, so only
         * the direction can be counted.
         */
        public static void swipeToPreviousDay(MixpanelAPI mixpanel){
            mixpanel.track(Analytics.PROPERTY.timeline__swipe_to_previous_day.toString(), new JSONObject());
        }

        public static void swipeToNextDay(MixpanelAPI mixpanel){
            mixpanel.track(Analytics.PROPERTY.timeline__swipe_to_next_day.toString(), new JSONObject());
        }

    }

    /**
     * Meeting lifecycle events sent to both services under event_ names from ANALYTICS_EVENTS. The
     * payloads come from Meeting.getFlurryData and getMixpanelData, so the meeting model decides
     * which properties are attached, not this class.
     */
    public static class Meetings {

        /**
         * The meeting must be non-null because both getters are called on it. Created, updated,
         * deleted and the asset methods all share this two-line form and differ only in the event
         * name.
         */
        public static void created(MixpanelAPI mixpanel, Meeting meeting){
            FlurryAgent.logEvent(ANALYTICS_EVENTS.event_created.toString(), meeting.getFlurryData());
            mixpanel.track(ANALYTICS_EVENTS.event_created.toString(), meeting.getMixpanelData());
        }

        public static void updated(MixpanelAPI mixpanel, Meeting meeting){
            FlurryAgent.logEvent(ANALYTICS_EVENTS.event_updated.toString(), meeting.getFlurryData());
            mixpanel.track(ANALYTICS_EVENTS.event_updated.toString(), meeting.getMixpanelData());
        }

        public static void deleted(MixpanelAPI mixpanel, Meeting meeting){
            FlurryAgent.logEvent(ANALYTICS_EVENTS.event_deleted.toString(), meeting.getFlurryData());
            mixpanel.track(ANALYTICS_EVENTS.event_deleted.toString(), meeting.getMixpanelData());
        }

        /**
         * Adding and removing an asset use the same meeting payload. Which asset changed is not
         * recorded unless the model's data includes it.
         */
        public static void assetAdded(MixpanelAPI mixpanel, Meeting meeting){
            FlurryAgent.logEvent(ANALYTICS_EVENTS.event_asset_added.toString(), meeting.getFlurryData());
            mixpanel.track(ANALYTICS_EVENTS.event_asset_added.toString(), meeting.getMixpanelData());
        }

        public static void assetRemoved(MixpanelAPI mixpanel, Meeting meeting){
            FlurryAgent.logEvent(ANALYTICS_EVENTS.event_asset_removed.toString(), meeting.getFlurryData());
            mixpanel.track(ANALYTICS_EVENTS.event_asset_removed.toString(), meeting.getMixpanelData());
        }

        /**
         * Sends event_participant_added with the meeting's data plus an added entry holding the
         * caller's string.
         */
        public static void assigned(MixpanelAPI mixpanel, Meeting meeting, String added){

            // The map returned by getFlurryData is changed in place by this put. The model must
            // therefore return a mutable map: put on an unmodifiable one would throw
            // UnsupportedOperationException, which is not caught here.
            Map<String, String> flurryData = meeting.getFlurryData();
            flurryData.put("added", added);
            FlurryAgent.logEvent(ANALYTICS_EVENTS.event_participant_added.toString(), flurryData);

            try {
                // The same added key is put into the JSON from getMixpanelData. Only this part is
                // guarded, so a JSONException here leaves the Flurry event above as the only
                // record.
                JSONObject mixpanelData = meeting.getMixpanelData();
                mixpanelData.put("added", added);
                mixpanel.track(ANALYTICS_EVENTS.event_participant_added.toString(), mixpanelData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Event detail screen actions. Unlike Meetings, which sends model payloads to both services,
     * these go to Mixpanel only, and all but edit send an empty property object.
     */
    public static class Event {
        /**
         * Instead of one track call, passes the event name and the meeting's getMixpanelDataList
         * result to Analytics.trackList. How many Mixpanel calls follow, and with what content,
         * depends on that list and that helper.
         */
        public static void edit(MixpanelAPI mixpanel, Meeting meeting){
            Analytics.trackList(mixpanel, Analytics.PROPERTY.event__edit.toString(), meeting.getMixpanelDataList());
        }


        /**
         * Expanding and collapsing the options panel are two events, with no record of which
         * options were shown.
         */
        public static void showMoreOptions(MixpanelAPI mixpanel){
            mixpanel.track(Analytics.PROPERTY.event__show_more_options.toString(), new JSONObject());
        }


        public static void showFewerOptions(MixpanelAPI mixpanel){
            mixpanel.track(Analytics.PROPERTY.event__show_fewer_options.toString(), new JSONObject());
        }

        public static void accept(MixpanelAPI mixpanel){
            mixpanel.track(Analytics.PROPERTY.event__accept.toString(), new JSONObject());
        }

        public static void maybe(MixpanelAPI mixpanel){
            mixpanel.track(Analytics.PROPERTY.event__maybe.toString(), new JSONObject());
        }


        public static void decline(MixpanelAPI mixpanel){
            mixpanel.track(Analytics.PROPERTY.event__decline.toString(), new JSONObject());
        }

        /**
         * Cancel, done and delete are tracked as bare names. The meeting being edited is not
         * attached, unlike in edit.
         */
        public static void cancel(MixpanelAPI mixpanel){
            mixpanel.track(Analytics.PROPERTY.event__cancel.toString(), new JSONObject());
        }

        public static void done(MixpanelAPI mixpanel){
            mixpanel.track(Analytics.PROPERTY.event__done.toString(), new JSONObject());
        }

        public static void delete(MixpanelAPI mixpanel){
            mixpanel.track(Analytics.PROPERTY.event__delete.toString(), new JSONObject());
        }

    }

    public static class Todos {

        public static void created(MixpanelAPI mixpanel, se.elvavia.android.models.Todo todo){
            FlurryAgent.logEvent(ANALYTICS_EVENTS.todo_created.toString(), todo.getFlurryData());
            mixpanel.track(ANALYTICS_EVENTS.todo_created.toString(), todo.getMixpanelData());
        }

        public static void updated(MixpanelAPI mixpanel, se.elvavia.android.models.Todo todo){
            FlurryAgent.logEvent(ANALYTICS_EVENTS.todo_updated.toString(), todo.getFlurryData());
            mixpanel.track(ANALYTICS_EVENTS.todo_updated.toString(), todo.getMixpanelData());
        }

        public static void deleted(MixpanelAPI mixpanel, se.elvavia.android.models.Todo todo){
            FlurryAgent.logEvent(ANALYTICS_EVENTS.todo_deleted.toString(), todo.getFlurryData());
            mixpanel.track(ANALYTICS_EVENTS.todo_deleted.toString(), todo.getMixpanelData());
        }

        public static void assetAdded(MixpanelAPI mixpanel, se.elvavia.android.models.Todo todo){
            FlurryAgent.logEvent(ANALYTICS_EVENTS.todo_asset_added.toString(), todo.getFlurryData());
            mixpanel.track(ANALYTICS_EVENTS.todo_asset_added.toString(), todo.getMixpanelData());
        }

        public static void assetRemoved(MixpanelAPI mixpanel, se.elvavia.android.models.Todo todo){
            FlurryAgent.logEvent(ANALYTICS_EVENTS.todo_asset_removed.toString(), todo.getFlurryData());
            mixpanel.track(ANALYTICS_EVENTS.todo_asset_removed.toString(), todo.getMixpanelData());
        }

        public static void assigned(MixpanelAPI mixpanel, se.elvavia.android.models.Todo todo, String assignedTo){
            // As in Meetings.assigned, the map from getFlurryData is modified in place. The model
            // must return a mutable map, or put throws UnsupportedOperationException, which is not
            // caught here.
            Map<String, String> flurryData = todo.getFlurryData();
            flurryData.put("assignedTo", assignedTo);
            FlurryAgent.logEvent(ANALYTICS_EVENTS.todo_user_assigned.toString(), flurryData);

            try {
                // Only this Mixpanel half can hit the JSONException catch. Flurry has already been
                // told by then.
                JSONObject mixpanelData = todo.getMixpanelData();
                mixpanelData.put("assignedTo", assignedTo);
                mixpanel.track(ANALYTICS_EVENTS.todo_user_assigned.toString(), mixpanelData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    public static class Todo {

        public static void edit(MixpanelAPI mixpanel, se.elvavia.android.models.Todo todo){
            Analytics.trackList(mixpanel, Analytics.PROPERTY.todo__edit.toString(), todo.getMixpanelDataList());
        }


        public static void showMoreOptions(MixpanelAPI mixpanel){
            mixpanel.track(Analytics.PROPERTY.todo__show_more_options.toString(), new JSONObject());
        }


        public static void showFewerOptions(MixpanelAPI mixpanel){
            mixpanel.track(Analytics.PROPERTY.todo__show_fewer_options.toString(), new JSONObject());
        }

        /**
         * Only accept and decline exist here, with no maybe variant as in Event.
         */
        public static void accept(MixpanelAPI mixpanel){
            mixpanel.track(Analytics.PROPERTY.todo__accept.toString(), new JSONObject());
        }

        public static void decline(MixpanelAPI mixpanel){
            mixpanel.track(Analytics.PROPERTY.todo__decline.toString(), new JSONObject());
        }

        public static void cancel(MixpanelAPI mixpanel){
            mixpanel.track(Analytics.PROPERTY.todo__cancel.toString(), new JSONObject());
        }

        public static void done(MixpanelAPI mixpanel){
            mixpanel.track(Analytics.PROPERTY.todo__done.toString(), new JSONObject());
        }

        public static void delete(MixpanelAPI mixpanel){
            mixpanel.track(Analytics.PROPERTY.todo__delete.toString(), new JSONObject());
        }

    }

    /**
     * Grant and denial of this data provider, logged to both services with the user id under
     * userid as the only property.
     */
    public static class Dropbox {

        /**
         * A granted result carries nothing beyond userid. For example, userId "u1" sends {userid:
         * "u1"} to each service under data_dropbox_granted.
         */
        public static void dropboxGranted(MixpanelAPI mixpanel, String userId){
            Map<String, String> flurryData = new HashMap<String, String>();
            flurryData.put("userid", userId);
            FlurryAgent.logEvent(ANALYTICS_EVENTS.data_dropbox_granted.toString(), flurryData);

            try {
                JSONObject props = new JSONObject();
                props.put("userid", userId);
                mixpanel.track(ANALYTICS_EVENTS.data_dropbox_granted.toString(), props);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Denial has the same shape as the grant. Only the event name differs.
         */
        public static void dropboxDenied(MixpanelAPI mixpanel, String userId){
            Map<String, String> flurryData = new HashMap<String, String>();
            flurryData.put("userid", userId);
            FlurryAgent.logEvent(ANALYTICS_EVENTS.data_dropbox_denied.toString(), flurryData);

            try {
                JSONObject props = new JSONObject();
                props.put("userid", userId);
                mixpanel.track(ANALYTICS_EVENTS.data_dropbox_denied.toString(), props);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Mail provider events for generic IMAP accounts. A grant records the email address next to
     * the user id, while a denial records only the user id, matching the other mail providers
     * below.
     */
    public static class OtherEmails {
        /**
         * Both the Flurry map and the Mixpanel JSON get userid and email, in that order, under
         * mail_other_imap_granted.
         */
        public static void otherImapGranted(MixpanelAPI mixpanel, String userId, String email){
            Map<String, String> flurryData = new HashMap<String, String>();
            flurryData.put("userid", userId);
            flurryData.put("email", email);
            FlurryAgent.logEvent(ANALYTICS_EVENTS.mail_other_imap_granted.toString(), flurryData);

            try {
                JSONObject props = new JSONObject();
                props.put("userid", userId);
                props.put("email", email);
                mixpanel.track(ANALYTICS_EVENTS.mail_other_imap_granted.toString(), props);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * A denial carries only userid, since no address was connected.
         */
        public static void otherImapDenied(MixpanelAPI mixpanel, String userId){
            Map<String, String> flurryData = new HashMap<String, String>();
            flurryData.put("userid", userId);
            FlurryAgent.logEvent(ANALYTICS_EVENTS.mail_other_imap_denied.toString(), flurryData);

            try {
                JSONObject props = new JSONObject();
                props.put("userid", userId);
                mixpanel.track(ANALYTICS_EVENTS.mail_other_imap_denied.toString(), props);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same grant-with-email and deny-without-email pattern as OtherEmails, under mail_yahoo_
     * names.
     */
    public static class Yahoo {
        public static void yahooGranted(MixpanelAPI mixpanel, String userId, String email){
            Map<String, String> flurryData = new HashMap<String, String>();
            flurryData.put("userid", userId);
            flurryData.put("email", email);
            FlurryAgent.logEvent(ANALYTICS_EVENTS.mail_yahoo_granted.toString(), flurryData);

            try {
                JSONObject props = new JSONObject();
                props.put("userid", userId);
                props.put("email", email);
                mixpanel.track(ANALYTICS_EVENTS.mail_yahoo_granted.toString(), props);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public static void yahooDenied(MixpanelAPI mixpanel, String userId){
            Map<String, String> flurryData = new HashMap<String, String>();
            flurryData.put("userid", userId);
            FlurryAgent.logEvent(ANALYTICS_EVENTS.mail_yahoo_denied.toString(), flurryData);

            try {
                JSONObject props = new JSONObject();
                props.put("userid", userId);
                mixpanel.track(ANALYTICS_EVENTS.mail_yahoo_denied.toString(), props);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Groups three providers in one class. Outlook and exchange are mail events (mail_ names) that
     * record the email on a grant. Onedrive is a data event (data_ name) that records only the
     * user id in both cases.
     */
    public static class Microsoft {

        public static void outlookGranted(MixpanelAPI mixpanel, String userId, String email){
            Map<String, String> flurryData = new HashMap<String, String>();
            flurryData.put("userid", userId);
            flurryData.put("email", email);
            FlurryAgent.logEvent(ANALYTICS_EVENTS.mail_outlook_granted.toString(), flurryData);

            try {
                JSONObject props = new JSONObject();
                props.put("userid", userId);
                props.put("email", email);
                mixpanel.track(ANALYTICS_EVENTS.mail_outlook_granted.toString(), props);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public static void outlookDenied(MixpanelAPI mixpanel, String userId){
            Map<String, String> flurryData = new HashMap<String, String>();
            flurryData.put("userid", userId);
            FlurryAgent.logEvent(ANALYTICS_EVENTS.mail_outlook_denied.toString(), flurryData);

            try {
                JSONObject props = new JSONObject();
                props.put("userid", userId);
                mixpanel.track(ANALYTICS_EVENTS.mail_outlook_denied.toString(), props);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * A onedrive grant has no email parameter, unlike the mail grants in this class, so only
         * userid is sent.
         */
        public static void onedriveGranted(MixpanelAPI mixpanel, String userId){
            Map<String, String> flurryData = new HashMap<String, String>();
            flurryData.put("userid", userId);
            FlurryAgent.logEvent(ANALYTICS_EVENTS.data_onedrive_granted.toString(), flurryData);

            try {
                JSONObject props = new JSONObject();
                props.put("userid", userId);
                mixpanel.track(ANALYTICS_EVENTS.data_onedrive_granted.toString(), props);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public static void onedriveDenied(MixpanelAPI mixpanel, String userId){
            Map<String, String> flurryData = new HashMap<String, String>();
            flurryData.put("userid", userId);
            FlurryAgent.logEvent(ANALYTICS_EVENTS.data_onedrive_denied.toString(), flurryData);

            try {
                JSONObject props = new JSONObject();
                props.put("userid", userId);
                mixpanel.track(ANALYTICS_EVENTS.data_onedrive_denied.toString(), props);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * An exchange grant records userid and email, like outlookGranted, under
         * mail_exchange_granted.
         */
        public static void exchangeGranted(MixpanelAPI mixpanel, String userId, String email){
            Map<String, String> flurryData = new HashMap<String, String>();
            flurryData.put("userid", userId);
            flurryData.put("email", email);
            FlurryAgent.logEvent(ANALYTICS_EVENTS.mail_exchange_granted.toString(), flurryData);

            try {
                JSONObject props = new JSONObject();
                props.put("userid", userId);
                props.put("email", email);
                mixpanel.track(ANALYTICS_EVENTS.mail_exchange_granted.toString(), props);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public static void exchangeDenied(MixpanelAPI mixpanel, String userId){
            Map<String, String> flurryData = new HashMap<String, String>();
            flurryData.put("userid", userId);
            FlurryAgent.logEvent(ANALYTICS_EVENTS.mail_exchange_denied.toString(), flurryData);

            try {
                JSONObject props = new JSONObject();
                props.put("userid", userId);
                mixpanel.track(ANALYTICS_EVENTS.mail_exchange_denied.toString(), props);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Mail and drive grants for one provider. gmail methods use mail_google_ names and record the
     * email on a grant. drive methods use data_google_drive_ names and record an optional username
     * instead.
     */
    public static class Google {
        public static void gmailGranted(MixpanelAPI mixpanel, String userId, String email){
            Map<String, String> flurryData = new HashMap<String, String>();
            flurryData.put("userid", userId);
            flurryData.put("email", email);
            FlurryAgent.logEvent(ANALYTICS_EVENTS.mail_google_granted.toString(), flurryData);

            try {
                JSONObject props = new JSONObject();
                props.put("userid", userId);
                props.put("email", email);
                mixpanel.track(ANALYTICS_EVENTS.mail_google_granted.toString(), props);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public static void gmailDenied(MixpanelAPI mixpanel, String userId){
            Map<String, String> flurryData = new HashMap<String, String>();
            flurryData.put("userid", userId);
            FlurryAgent.logEvent(ANALYTICS_EVENTS.mail_google_denied.toString(), flurryData);

            try {
                JSONObject props = new JSONObject();
                props.put("userid", userId);
                mixpanel.track(ANALYTICS_EVENTS.mail_google_denied.toString(), props);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * The only grant method whose extra property is optional. Both payloads always get userid,
         * and get username only when it passes the check below.
         */
        public static void driveGranted(MixpanelAPI mixpanel, String userId, String username){
            Map<String, String> flurryData = new HashMap<String, String>();
            flurryData.put("userid", userId);
            // StringUtils.isNotEmpty is false for both null and "". So username null or "" yields
            // {userid} alone, while username "u1" yields {userid, username: "u1"}.
            if(StringUtils.isNotEmpty(username)) {
                flurryData.put("username", username);
            }
            FlurryAgent.logEvent(ANALYTICS_EVENTS.data_google_drive_granted.toString(), flurryData);

            try {
                JSONObject props = new JSONObject();
                props.put("userid", userId);
                // The same check is repeated for the Mixpanel JSON so that both services receive
                // the same set of keys.
                if(StringUtils.isNotEmpty(username)) {
                    props.put("username", username);
                }
                mixpanel.track(ANALYTICS_EVENTS.data_google_drive_granted.toString(), props);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * A drive denial carries only userid, like the other denials.
         */
        public static void driveDenied(MixpanelAPI mixpanel, String userId){
            Map<String, String> flurryData = new HashMap<String, String>();
            flurryData.put("userid", userId);
            FlurryAgent.logEvent(ANALYTICS_EVENTS.data_google_drive_denied.toString(), flurryData);

            try {
                JSONObject props = new JSONObject();
                props.put("userid", userId);
                mixpanel.track(ANALYTICS_EVENTS.data_google_drive_denied.toString(), props);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sign-up and sign-in via this provider, logged to both services. Success events send an empty
     * map and an empty JSONObject. Failure events add error only when it is non-null.
     */
    public static class Facebook {
        public static void registerSuccess(MixpanelAPI mixpanel, String token){
            Map<String, String> flurryData = new HashMap<String, String>();
            FlurryAgent.logEvent(ANALYTICS_EVENTS.auth_facebook_register_success.toString(), flurryData);

            // Nothing is put into props, so no JSONException is possible and the success methods
            // need no try block, unlike the failure ones.
            JSONObject props = new JSONObject();
            mixpanel.track(ANALYTICS_EVENTS.auth_facebook_register_success.toString(), props);
        }

        public static void registerFailed(MixpanelAPI mixpanel, String token, String error){
            Map<String, String> flurryData = new HashMap<String, String>();
            // With error null the Flurry map stays empty. With error "e" it holds {error: "e"}.
            // The Mixpanel side below applies the same test, so both payloads match.
            if(error != null) {
                flurryData.put("error", error);
            }
            FlurryAgent.logEvent(ANALYTICS_EVENTS.auth_facebook_register_failed.toString(), flurryData);

            try {
                JSONObject props = new JSONObject();
                if(error != null) {
                    props.put("error", error);
                }
                mixpanel.track(ANALYTICS_EVENTS.auth_facebook_register_failed.toString(), props);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public static void loginSuccess(MixpanelAPI mixpanel, String token){
            Map<String, String> flurryData = new HashMap<String, String>();
            FlurryAgent.logEvent(ANALYTICS_EVENTS.auth_facebook_login_success.toString(), flurryData);

            JSONObject props = new JSONObject();
            mixpanel.track(ANALYTICS_EVENTS.auth_facebook_login_success.toString(), props);
        }

        /**
         * Same shape as registerFailed, under auth_facebook_login_failed.
         */
        public static void loginFailed(MixpanelAPI mixpanel, String token, String error){
            Map<String, String> flurryData = new HashMap<String, String>();
            if(error != null) {
                flurryData.put("error", error);
            }
            FlurryAgent.logEvent(ANALYTICS_EVENTS.auth_facebook_login_failed.toString(), flurryData);

            try {
                JSONObject props = new JSONObject();
                if(error != null) {
                    props.put("error", error);
                }
                mixpanel.track(ANALYTICS_EVENTS.auth_facebook_login_failed.toString(), props);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Mixes two styles. The will/did methods and passwordReset use Analytics.PROPERTY names and go
     * only to Mixpanel, with a service property where one is taken. loginSuccess and the methods
     * after it use ANALYTICS_EVENTS names and log to Flurry as well.
     */
    public static class Auth {
        /**
         * Start of a registration attempt, keyed by service. didFailToRegister or didRegister
         * report the outcome, but nothing here links the two calls.
         */
        public static void willRegister(MixpanelAPI mixpanel, String service){
            try {
                JSONObject mixpanelData = new JSONObject();
                mixpanelData.put(Analytics.AUTH__WILL_REGISTER.service.toString(), service);
                mixpanel.track(Analytics.PROPERTY.auth__will_register.toString(), mixpanelData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        /**
         * Both service and error are put without a null check, unlike the Flurry-backed failure
         * methods further down, which test error before adding it.
         */
        public static void didFailToRegister(MixpanelAPI mixpanel, String service, String error){
            try {
                JSONObject mixpanelData = new JSONObject();
                mixpanelData.put(Analytics.AUTH__DID_FAIL_TO_REGISTER.service.toString(), service);
                mixpanelData.put(Analytics.AUTH__DID_FAIL_TO_REGISTER.error.toString(), error);
                mixpanel.track(Analytics.PROPERTY.auth__did_fail_to_register.toString(), mixpanelData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        public static void didRegister(MixpanelAPI mixpanel, String service){
            try {
                JSONObject mixpanelData = new JSONObject();
                mixpanelData.put(Analytics.AUTH__DID_REGISTER.service.toString(), service);
                mixpanel.track(Analytics.PROPERTY.auth__did_register.toString(), mixpanelData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        /**
         * Sign-in counterpart of the registration trio above: willSignIn, then didFailToSignIn
         * with an error or didSignIn, each keyed by service.
         */
        public static void willSignIn(MixpanelAPI mixpanel, String service){
            try {
                JSONObject mixpanelData = new JSONObject();
                mixpanelData.put(Analytics.AUTH__WILL_SIGN_IN.service.toString(), service);
                mixpanel.track(Analytics.PROPERTY.auth__will_sign_in.toString(), mixpanelData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        public static void didFailToSignIn(MixpanelAPI mixpanel, String service, String error){
            try {
                JSONObject mixpanelData = new JSONObject();
                mixpanelData.put(Analytics.AUTH__DID_FAIL_TO_SIGN_IN.service.toString(), service);
                mixpanelData.put(Analytics.AUTH__DID_FAIL_TO_SIGN_IN.error.toString(), error);
                mixpanel.track(Analytics.PROPERTY.auth__did_fail_to_sign_in.toString(), mixpanelData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        public static void didSignIn(MixpanelAPI mixpanel, String service){
            try {
                JSONObject mixpanelData = new JSONObject();
                mixpanelData.put(Analytics.AUTH__DID_SIGN_IN.service.toString(), service);
                mixpanel.track(Analytics.PROPERTY.auth__did_sign_in.toString(), mixpanelData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        /**
         * Tracks a password reset with no properties. forgotPassword, further down, records the
         * email and logs to Flurry too.
         */
        public static void passwordReset(MixpanelAPI mixpanel){
            mixpanel.track(Analytics.PROPERTY.auth__password_reset.toString(), new JSONObject());
        }

        /**
         * Records username under the key username in both services. No user id is attached, since
         * the login has only just succeeded.
         */
        public static void loginSuccess(MixpanelAPI mixpanel, String username){
            Map<String, String> flurryData = new HashMap<String, String>();
            flurryData.put("username", username);
            FlurryAgent.logEvent(ANALYTICS_EVENTS.auth_login_success.toString(), flurryData);

            try {
                JSONObject props = new JSONObject();
                props.put("username", username);
                mixpanel.track(ANALYTICS_EVENTS.auth_login_success.toString(), props);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * username is always sent, and error only when non-null. For example, error null gives
         * {username}, while error "timeout" gives {username, error: "timeout"}.
         */
        public static void loginFailed(MixpanelAPI mixpanel, String username, String error){
            Map<String, String> flurryData = new HashMap<String, String>();
            flurryData.put("username", username);
            if(error != null){
                flurryData.put("error", error);
            }
            FlurryAgent.logEvent(ANALYTICS_EVENTS.auth_login_failed.toString(), flurryData);

            try {
                JSONObject props = new JSONObject();
                props.put("username", username);
                if(error != null){
                    props.put("error", error);
                }
                mixpanel.track(ANALYTICS_EVENTS.auth_login_failed.toString(), props);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Both payloads come straight from the User model's getters, so the attached fields are
         * defined there.
         */
        public static void registrationSuccess(MixpanelAPI mixpanel, User user){
            FlurryAgent.logEvent(ANALYTICS_EVENTS.auth_flo_register_success.toString(), user.getFlurryData());
            mixpanel.track(ANALYTICS_EVENTS.auth_flo_register_success.toString(), user.getMixpanelData());
        }

        /**
         * Flurry and Mixpanel are fed differently here. Flurry always gets the user's data, plus
         * error when non-null. Mixpanel gets an object holding only error and is tracked only when
         * error is non-null. So error null produces one Flurry event and no Mixpanel event, while
         * error "e" produces both, with Mixpanel carrying only {error: "e"}.
         */
        public static void registrationFailed(MixpanelAPI mixpanel, User user, String error){
            // The map from getFlurryData is changed in place when error is added. The model must
            // return a mutable map.
            Map<String, String> flurryData = user.getFlurryData();
            if(error != null){
                flurryData.put("error", error);
            }
            FlurryAgent.logEvent(ANALYTICS_EVENTS.auth_flo_register_failed.toString(), flurryData);

            try {
                JSONObject props = new JSONObject();
                props.put("error", error);
                if(error != null){
                    mixpanel.track(ANALYTICS_EVENTS.auth_flo_register_failed.toString(), props);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * The key here is userId in camel case, while the Dropbox, mail and drive methods use
         * userid. The two spellings reach Flurry and Mixpanel as distinct properties.
         */
        public static void logout(MixpanelAPI mixpanel, String userId){
            Map<String, String> flurryData = new HashMap<String, String>();
            flurryData.put("userId", userId);
            FlurryAgent.logEvent(ANALYTICS_EVENTS.auth_logout.toString(), flurryData);

            try {
                JSONObject props = new JSONObject();
                props.put("userId", userId);
                mixpanel.track(ANALYTICS_EVENTS.auth_logout.toString(), props);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Records the entered email address under email in both services, under auth_forgot.
         */
        public static void forgotPassword(MixpanelAPI mixpanel, String email){
            Map<String, String> flurryData = new HashMap<String, String>();
            flurryData.put("email", email);
            FlurryAgent.logEvent(ANALYTICS_EVENTS.auth_forgot.toString(), flurryData);

            try {
                JSONObject props = new JSONObject();
                props.put("email", email);
                mixpanel.track(ANALYTICS_EVENTS.auth_forgot.toString(), props);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Binds the given Mixpanel instance to this user. It sets the tracking identity and the
         * People profile to the same getSimplidayId value, fills the profile's email and name
         * fields, and then starts push handling. The Context is used only to read the project
         * number string resource.
         */
        public static void setUserIdentification(Context ctx, MixpanelAPI mixpanel, User user){
            mixpanel.identify(user.getSimplidayId());
            // The People identify uses the same id as the identify above, so profile updates and
            // tracked events refer to one user. Both calls run before the set calls below.
            mixpanel.getPeople().identify(user.getSimplidayId());
            // The dollar-prefixed keys are Mixpanel's reserved profile properties. The names must
            // keep this exact spelling for Mixpanel to treat them as the built-in email and name
            // fields.
            mixpanel.getPeople().set("$email", user.getEmail());
            mixpanel.getPeople().set("$first_name", user.getFirstname());
            mixpanel.getPeople().set("$last_name", user.getSurname());
            String firstname = user.getFirstname();
            String surname = user.getSurname();
            // The display name is firstname, one space, then surname. For example, "Ann" and "Lee"
            // give "Ann Lee". Java string concatenation renders a null part as the text null, so a
            // missing surname gives "Ann null".
            mixpanel.getPeople().set("$name", firstname + " " + surname);
            // Runs last, after the profile has been identified. The sender id is read from
            // R.string.google_project_number through ctx, so ctx must be a usable Context at this
            // point.
            mixpanel.getPeople().initPushHandling(ctx.getString(R.string.google_project_number));
        }

    }
}
