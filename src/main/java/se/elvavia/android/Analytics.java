package se.elvavia.android;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONObject;

import java.util.List;

/**
 * Mixpanel-only analytics names. Each enum is one event (or one payload shape); a constant's name,
 * through {@code toString()}, is the event name, property key or value sent. The spellings are the
 * ones FloAnalytics, Meeting and Todo use (assets__seleceted, assets__selector_canceled next to
 * ASSETS__SELECTOR_CANCELLED, TODO__EDIT next to EVENT_EDIT) and are reported as written.
 */
public class Analytics {

    /**
     * Tracks one Mixpanel event named eventName for each payload in the list, in list order. An
     * empty list sends nothing.
     */
    public static void trackList(MixpanelAPI mixpanel, String eventName, List<JSONObject> properties) {
        for (JSONObject p : properties) {
            mixpanel.track(eventName, p);
        }
    }

    public enum PROPERTY {
        settings__opened_calendars, settings__opened_wallpaper, settings__opened_data,
        settings__opened_profile, settings__opened_faq, settings__opened_feedback,
        settings__opened_privacy_and_security, settings__opened_user_agreement,
        settings__opened_license_information, settings__opened_app_info,
        settings__calendar__change_default_reminder, settings__calendar__enable_calendar,
        settings__calendar__disable_calendar, settings__wallpaper__photo_selector_opened,
        settings__wallpaper__photo_selector_cancelled, settings__wallpaper__photo_selected,
        settings__wallpaper__use_default, settings__profile__sign_out, main__handle_notification,
        main__show_week_date_picker, main__show_month_date_picker, main__hide_date_picker,
        main__tapped_date_picker_day, main__date_picker_drag, main__open_create_dialog, main__open_settings,
        main__back_to_today, main__open_channels, email__opened, email__loaded, email__replied,
        email__archived, email__deleted, email__converted_into_event, email__converted_into_todo,
        email__dragged, email__will_refresh, email__did_fail_to_refresh, email__did_refresh,
        assets__selector_opened, assets__selector_failed, assets__selector_canceled, assets__seleceted,
        assets__deleted, service_authorization__authorization_requested,
        service_authorization__authorization_denied, service_authorization__authorization_granted,
        service_authorization__deauthorized, todo_sidebar__dragged, todo_sidebar__todo_dragged,
        todo_sidebar__email_dropped, todo_sidebar__todo_dropped, timeline__event_opened,
        timeline__todo_opened, timeline__event_dragged, timeline__todo_dragged,
        timeline__long_press_create_event, timeline__long_press_create_todo,
        timeline__email_drop_create_event, timeline__email_drop_create_todo,
        timeline__email_dropped_on_event, timeline__email_dropped_on_todo, timeline__todo_dropped,
        timeline__drag_scroll, timeline__swipe_to_previous_day, timeline__swipe_to_next_day, event__edit,
        event__show_more_options, event__show_fewer_options, event__accept, event__maybe, event__decline,
        event__cancel, event__done, event__delete, todo__edit, todo__show_more_options,
        todo__show_fewer_options, todo__accept, todo__decline, todo__cancel, todo__done, todo__delete,
        auth__will_register, auth__did_fail_to_register, auth__did_register, auth__will_sign_in,
        auth__did_fail_to_sign_in, auth__did_sign_in, auth__password_reset
    }

    public enum SETTINGS__CALENDAR__CHANGE_DEFAULT_REMINDER {
        value
    }

    public enum SETTINGS__WALLPAPER__USE_DEFAULT {
        index
    }

    public enum ASSETS__SELECTOR_OPENED {
        service
    }

    public enum ASSETS__SELECTOR_FAILED {
        service, error
    }

    public enum ASSETS__SELECTOR_CANCELLED {
        service
    }

    public enum ASSETS__SELECTED {
        service
    }

    public enum SERVICE_AUTHORIZATION__AUTHORIZATION_REQUESTED {
        service
    }

    public enum SERVICE_AUTHORIZATION__AUTHORIZATION_DENIED {
        service, error
    }

    public enum SERVICE_AUTHORIZATION__AUTHORIZATION_GRANTED {
        service
    }

    public enum SERVICE_AUTHORIZATION__AUTHORIZATION_DEAUTHORIZED {
        service
    }

    public enum AUTH__WILL_REGISTER {
        service
    }

    public enum AUTH__DID_FAIL_TO_REGISTER {
        service, error
    }

    public enum AUTH__DID_REGISTER {
        service
    }

    public enum AUTH__WILL_SIGN_IN {
        service
    }

    public enum AUTH__DID_FAIL_TO_SIGN_IN {
        service, error
    }

    public enum AUTH__DID_SIGN_IN {
        service
    }

    public enum EVENT_EDIT {
        field
    }

    public enum EVENT_FIELDS {
        title, calendar, location, startDate, endDate, repeats, reminder, participants, availability, url,
        notes
    }

    public enum TODO__EDIT {
        field
    }

    public enum TODO_FIELDS {
        done, favourite, title, dueDate, assignee, reminder, notes
    }
}
