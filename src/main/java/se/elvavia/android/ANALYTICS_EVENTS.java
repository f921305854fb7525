package se.elvavia.android;

/**
 * Event names sent to both Flurry and Mixpanel by FloAnalytics. The constant name is the event name
 * ({@code toString()}); the feature_*_asset_* constants are also the values of the "feature" key.
 */
public enum ANALYTICS_EVENTS {
    auth_facebook_login_failed, auth_facebook_login_success, auth_facebook_register_failed,
    auth_facebook_register_success, auth_flo_register_failed, auth_flo_register_success, auth_forgot,
    auth_login_failed, auth_login_success, auth_logout, data_dropbox_denied, data_dropbox_granted,
    data_google_drive_denied, data_google_drive_granted, data_onedrive_denied, data_onedrive_granted,
    event_asset_added, event_asset_removed, event_created, event_deleted, event_participant_added,
    event_updated, feature_camera_photo_asset_create, feature_dropbox_asset_picking,
    feature_google_drive_asset_picking, feature_one_drive_asset_picking, feature_photo_library_asset_picking,
    feature_used, mail_exchange_denied, mail_exchange_granted, mail_google_denied, mail_google_granted,
    mail_other_imap_denied, mail_other_imap_granted, mail_outlook_denied, mail_outlook_granted,
    mail_yahoo_denied, mail_yahoo_granted, todo_asset_added, todo_asset_removed, todo_created, todo_deleted,
    todo_updated, todo_user_assigned
}
