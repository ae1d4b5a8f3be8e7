/*
 * Maps string icon ids to packaged drawable resource handles for two icon sets: a line/full family
 * chosen per id, and a single-variant set of widget weather icons. Both lookups are exact,
 * case-sensitive string matches, and neither throws; an id with no branch falls back to a question
 * icon instead. The weather lookup takes its id from IconFamily.weatherId, so both files must
 * agree on the same id spellings. Ids use hyphens where the resource names use underscores, so
 * "plug-linked" pairs with ic_family_plug_linked_line and ic_family_plug_linked_full.
 */
package ua.callatix.pwa.parity

import ua.callatix.widget.IconFamily
import ua.callatix.pwa.parity.AppResourceIds as Res

/**
 * Holds no state and only returns constants, so its functions can be called in any order and from
 * any caller without setup.
 */
object PackagedIcons {
  /**
   * Each family id has two drawables, and full picks the _full variant over the default _line one,
   * so resource("alert-map") gives ic_family_alert_map_line and resource("alert-map", full = true)
   * gives ic_family_alert_map_full. The else branch always returns the line question icon and
   * ignores full, so resource("nope", true) gives ic_family_question_line while
   * resource("question", true) gives ic_family_question_full. An empty id, a different case such
   * as "Sun", or an underscore spelling such as "alert_map" also lands in else. To add an icon,
   * add both drawables and one branch; the branch order does not matter because no id repeats.
   */
  fun resource(id: String, full: Boolean = false): Int = when (id) {
    "sensor-paused" -> if (full) Res.drawable.ic_family_sensor_paused_full else Res.drawable.ic_family_sensor_paused_line
    "alert-urban" -> if (full) Res.drawable.ic_family_alert_urban_full else Res.drawable.ic_family_alert_urban_line
    "camera-off" -> if (full) Res.drawable.ic_family_camera_off_full else Res.drawable.ic_family_camera_off_line
    "thunderstorm" -> if (full) Res.drawable.ic_family_thunderstorm_full else Res.drawable.ic_family_thunderstorm_line
    "support" -> if (full) Res.drawable.ic_family_support_full else Res.drawable.ic_family_support_line
    "sound-off" -> if (full) Res.drawable.ic_family_sound_off_full else Res.drawable.ic_family_sound_off_line
    "arrow-left" -> if (full) Res.drawable.ic_family_arrow_left_full else Res.drawable.ic_family_arrow_left_line
    "alert-chemical" -> if (full) Res.drawable.ic_family_alert_chemical_full else Res.drawable.ic_family_alert_chemical_line
    "alert-map" -> if (full) Res.drawable.ic_family_alert_map_full else Res.drawable.ic_family_alert_map_line
    "alert-red" -> if (full) Res.drawable.ic_family_alert_red_full else Res.drawable.ic_family_alert_red_line
    "threat-missile" -> if (full) Res.drawable.ic_family_threat_missile_full else Res.drawable.ic_family_threat_missile_line
    "camera" -> if (full) Res.drawable.ic_family_camera_full else Res.drawable.ic_family_camera_line
    "bulb-off" -> if (full) Res.drawable.ic_family_bulb_off_full else Res.drawable.ic_family_bulb_off_line
    "coffee" -> if (full) Res.drawable.ic_family_coffee_full else Res.drawable.ic_family_coffee_line
    "coupon" -> if (full) Res.drawable.ic_family_coupon_full else Res.drawable.ic_family_coupon_line
    "delete" -> if (full) Res.drawable.ic_family_delete_full else Res.drawable.ic_family_delete_line
    "filter" -> if (full) Res.drawable.ic_family_filter_full else Res.drawable.ic_family_filter_line
    "question" -> if (full) Res.drawable.ic_family_question_full else Res.drawable.ic_family_question_line
    "schedule-unknown" -> if (full) Res.drawable.ic_family_schedule_unknown_full else Res.drawable.ic_family_schedule_unknown_line
    "layers" -> if (full) Res.drawable.ic_family_layers_full else Res.drawable.ic_family_layers_line
    "locate" -> if (full) Res.drawable.ic_family_locate_full else Res.drawable.ic_family_locate_line
    "return" -> if (full) Res.drawable.ic_family_return_full else Res.drawable.ic_family_return_line
    "search" -> if (full) Res.drawable.ic_family_search_full else Res.drawable.ic_family_search_line
    "sensor" -> if (full) Res.drawable.ic_family_sensor_full else Res.drawable.ic_family_sensor_line
    "plug-linked" -> if (full) Res.drawable.ic_family_plug_linked_full else Res.drawable.ic_family_plug_linked_line
    "unlink" -> if (full) Res.drawable.ic_family_unlink_full else Res.drawable.ic_family_unlink_line
    "widget" -> if (full) Res.drawable.ic_family_widget_full else Res.drawable.ic_family_widget_line
    "payment" -> if (full) Res.drawable.ic_family_payment_full else Res.drawable.ic_family_payment_line
    "chevron-right" -> if (full) Res.drawable.ic_family_chevron_right_full else Res.drawable.ic_family_chevron_right_line
    "settings-gear" -> if (full) Res.drawable.ic_family_settings_gear_full else Res.drawable.ic_family_settings_gear_line
    "chevron-up" -> if (full) Res.drawable.ic_family_chevron_up_full else Res.drawable.ic_family_chevron_up_line
    "sensor-powered" -> if (full) Res.drawable.ic_family_sensor_powered_full else Res.drawable.ic_family_sensor_powered_line
    "fullscreen-exit" -> if (full) Res.drawable.ic_family_fullscreen_exit_full else Res.drawable.ic_family_fullscreen_exit_line
    "partly-cloudy" -> if (full) Res.drawable.ic_family_partly_cloudy_full else Res.drawable.ic_family_partly_cloudy_line
    "threat-drone" -> if (full) Res.drawable.ic_family_threat_drone_full else Res.drawable.ic_family_threat_drone_line
    "calendar-add" -> if (full) Res.drawable.ic_family_calendar_add_full else Res.drawable.ic_family_calendar_add_line
    "battery" -> if (full) Res.drawable.ic_family_battery_full else Res.drawable.ic_family_battery_line
    "privacy" -> if (full) Res.drawable.ic_family_privacy_full else Res.drawable.ic_family_privacy_line
    "product" -> if (full) Res.drawable.ic_family_product_full else Res.drawable.ic_family_product_line
    "user-add" -> if (full) Res.drawable.ic_family_user_add_full else Res.drawable.ic_family_user_add_line
    "plug-unlinked" -> if (full) Res.drawable.ic_family_plug_unlinked_full else Res.drawable.ic_family_plug_unlinked_line
    "calendar" -> if (full) Res.drawable.ic_family_calendar_full else Res.drawable.ic_family_calendar_line
    "external-link" -> if (full) Res.drawable.ic_family_external_link_full else Res.drawable.ic_family_external_link_line
    "wc" -> if (full) Res.drawable.ic_family_wc_full else Res.drawable.ic_family_wc_line
    "fog" -> if (full) Res.drawable.ic_family_fog_full else Res.drawable.ic_family_fog_line
    "key" -> if (full) Res.drawable.ic_family_key_full else Res.drawable.ic_family_key_line
    "map" -> if (full) Res.drawable.ic_family_map_full else Res.drawable.ic_family_map_line
    "pin" -> if (full) Res.drawable.ic_family_pin_full else Res.drawable.ic_family_pin_line
    "sun" -> if (full) Res.drawable.ic_family_sun_full else Res.drawable.ic_family_sun_line
    "bell" -> if (full) Res.drawable.ic_family_bell_full else Res.drawable.ic_family_bell_line
    "cart" -> if (full) Res.drawable.ic_family_cart_full else Res.drawable.ic_family_cart_line
    "cash" -> if (full) Res.drawable.ic_family_cash_full else Res.drawable.ic_family_cash_line
    "copy" -> if (full) Res.drawable.ic_family_copy_full else Res.drawable.ic_family_copy_line
    "edit" -> if (full) Res.drawable.ic_family_edit_full else Res.drawable.ic_family_edit_line
    "home" -> if (full) Res.drawable.ic_family_home_full else Res.drawable.ic_family_home_line
    "info" -> if (full) Res.drawable.ic_family_info_full else Res.drawable.ic_family_info_line
    "link" -> if (full) Res.drawable.ic_family_link_full else Res.drawable.ic_family_link_line
    "list" -> if (full) Res.drawable.ic_family_list_full else Res.drawable.ic_family_list_line
    "moon" -> if (full) Res.drawable.ic_family_moon_full else Res.drawable.ic_family_moon_line
    "news" -> if (full) Res.drawable.ic_family_news_full else Res.drawable.ic_family_news_line
    "play" -> if (full) Res.drawable.ic_family_play_full else Res.drawable.ic_family_play_line
    "plus" -> if (full) Res.drawable.ic_family_plus_full else Res.drawable.ic_family_plus_line
    "rain" -> if (full) Res.drawable.ic_family_rain_full else Res.drawable.ic_family_rain_line
    "snow" -> if (full) Res.drawable.ic_family_snow_full else Res.drawable.ic_family_snow_line
    "sort" -> if (full) Res.drawable.ic_family_sort_full else Res.drawable.ic_family_sort_line
    "user" -> if (full) Res.drawable.ic_family_user_full else Res.drawable.ic_family_user_line
    "wifi" -> if (full) Res.drawable.ic_family_wifi_full else Res.drawable.ic_family_wifi_line
    "wind" -> if (full) Res.drawable.ic_family_wind_full else Res.drawable.ic_family_wind_line
    "check" -> if (full) Res.drawable.ic_family_check_full else Res.drawable.ic_family_check_line
    "clock" -> if (full) Res.drawable.ic_family_clock_full else Res.drawable.ic_family_clock_line
    "close" -> if (full) Res.drawable.ic_family_close_full else Res.drawable.ic_family_close_line
    "cloud" -> if (full) Res.drawable.ic_family_cloud_full else Res.drawable.ic_family_cloud_line
    "heart" -> if (full) Res.drawable.ic_family_heart_full else Res.drawable.ic_family_heart_line
    "login" -> if (full) Res.drawable.ic_family_login_full else Res.drawable.ic_family_login_line
    "minus" -> if (full) Res.drawable.ic_family_minus_full else Res.drawable.ic_family_minus_line
    "order" -> if (full) Res.drawable.ic_family_order_full else Res.drawable.ic_family_order_line
    "pause" -> if (full) Res.drawable.ic_family_pause_full else Res.drawable.ic_family_pause_line
    "phone" -> if (full) Res.drawable.ic_family_phone_full else Res.drawable.ic_family_phone_line
    "price" -> if (full) Res.drawable.ic_family_price_full else Res.drawable.ic_family_price_line
    "route" -> if (full) Res.drawable.ic_family_route_full else Res.drawable.ic_family_route_line
    "share" -> if (full) Res.drawable.ic_family_share_full else Res.drawable.ic_family_share_line
    "siren" -> if (full) Res.drawable.ic_family_siren_full else Res.drawable.ic_family_siren_line
    "sleet" -> if (full) Res.drawable.ic_family_sleet_full else Res.drawable.ic_family_sleet_line
    "store" -> if (full) Res.drawable.ic_family_store_full else Res.drawable.ic_family_store_line
    "fullscreen" -> if (full) Res.drawable.ic_family_fullscreen_full else Res.drawable.ic_family_fullscreen_line
    "timer" -> if (full) Res.drawable.ic_family_timer_full else Res.drawable.ic_family_timer_line
    "users" -> if (full) Res.drawable.ic_family_users_full else Res.drawable.ic_family_users_line
    "alert-radiation" -> if (full) Res.drawable.ic_family_alert_radiation_full else Res.drawable.ic_family_alert_radiation_line
    "bulb-on" -> if (full) Res.drawable.ic_family_bulb_on_full else Res.drawable.ic_family_bulb_on_line
    "temperature" -> if (full) Res.drawable.ic_family_temperature_full else Res.drawable.ic_family_temperature_line
    "warranty" -> if (full) Res.drawable.ic_family_warranty_full else Res.drawable.ic_family_warranty_line
    "keyboard" -> if (full) Res.drawable.ic_family_keyboard_full else Res.drawable.ic_family_keyboard_line
    "qr-scan" -> if (full) Res.drawable.ic_family_qr_scan_full else Res.drawable.ic_family_qr_scan_line
    "chevron-down" -> if (full) Res.drawable.ic_family_chevron_down_full else Res.drawable.ic_family_chevron_down_line
    "chevron-left" -> if (full) Res.drawable.ic_family_chevron_left_full else Res.drawable.ic_family_chevron_left_line
    "humidity" -> if (full) Res.drawable.ic_family_humidity_full else Res.drawable.ic_family_humidity_line
    "sensor-connecting" -> if (full) Res.drawable.ic_family_sensor_connecting_full else Res.drawable.ic_family_sensor_connecting_line
    "fuel-pump" -> if (full) Res.drawable.ic_family_fuel_pump_full else Res.drawable.ic_family_fuel_pump_line
    "possible" -> if (full) Res.drawable.ic_family_possible_full else Res.drawable.ic_family_possible_line
    "arrow-right" -> if (full) Res.drawable.ic_family_arrow_right_full else Res.drawable.ic_family_arrow_right_line
    "sensor-connect" -> if (full) Res.drawable.ic_family_sensor_connect_full else Res.drawable.ic_family_sensor_connect_line
    "delivery" -> if (full) Res.drawable.ic_family_delivery_full else Res.drawable.ic_family_delivery_line
    "power-off" -> if (full) Res.drawable.ic_family_power_off_full else Res.drawable.ic_family_power_off_line
    "power-on" -> if (full) Res.drawable.ic_family_power_on_full else Res.drawable.ic_family_power_on_line
    "history" -> if (full) Res.drawable.ic_family_history_full else Res.drawable.ic_family_history_line
    "sensor-waiting" -> if (full) Res.drawable.ic_family_sensor_waiting_full else Res.drawable.ic_family_sensor_waiting_line
    "sensor-warning" -> if (full) Res.drawable.ic_family_sensor_warning_full else Res.drawable.ic_family_sensor_warning_line
    "threat-drone-mass" -> if (full) Res.drawable.ic_family_threat_drone_mass_full else Res.drawable.ic_family_threat_drone_mass_line
    "refresh" -> if (full) Res.drawable.ic_family_refresh_full else Res.drawable.ic_family_refresh_line
    "restore" -> if (full) Res.drawable.ic_family_restore_full else Res.drawable.ic_family_restore_line
    "fuel-map" -> if (full) Res.drawable.ic_family_fuel_map_full else Res.drawable.ic_family_fuel_map_line
    "notification-group" -> if (full) Res.drawable.ic_family_notification_group_full else Res.drawable.ic_family_notification_group_line
    "download" -> if (full) Res.drawable.ic_family_download_full else Res.drawable.ic_family_download_line
    "settings" -> if (full) Res.drawable.ic_family_settings_full else Res.drawable.ic_family_settings_line
    "charging" -> if (full) Res.drawable.ic_family_charging_full else Res.drawable.ic_family_charging_line
    "sensor-lost" -> if (full) Res.drawable.ic_family_sensor_lost_full else Res.drawable.ic_family_sensor_lost_line
    "emergency" -> if (full) Res.drawable.ic_family_emergency_full else Res.drawable.ic_family_emergency_line
    "bell-off" -> if (full) Res.drawable.ic_family_bell_off_full else Res.drawable.ic_family_bell_off_line
    "snow-cloud" -> if (full) Res.drawable.ic_family_snow_cloud_full else Res.drawable.ic_family_snow_cloud_line
    "alert-artillery" -> if (full) Res.drawable.ic_family_alert_artillery_full else Res.drawable.ic_family_alert_artillery_line
    "sound-on" -> if (full) Res.drawable.ic_family_sound_on_full else Res.drawable.ic_family_sound_on_line
    "sensor-connected" -> if (full) Res.drawable.ic_family_sensor_connected_full else Res.drawable.ic_family_sensor_connected_line
    "sensor-disconnect" -> if (full) Res.drawable.ic_family_sensor_disconnect_full else Res.drawable.ic_family_sensor_disconnect_line
    "drizzle" -> if (full) Res.drawable.ic_family_drizzle_full else Res.drawable.ic_family_drizzle_line
    "showers" -> if (full) Res.drawable.ic_family_showers_full else Res.drawable.ic_family_showers_line
    "scan-frame" -> if (full) Res.drawable.ic_family_scan_frame_full else Res.drawable.ic_family_scan_frame_line
    "power-unknown" -> if (full) Res.drawable.ic_family_power_unknown_full else Res.drawable.ic_family_power_unknown_line
    else -> Res.drawable.ic_family_question_line
  }

  /**
   * Converts the numeric weather code and the day flag into an id through IconFamily.weatherId,
   * then maps that id to the single-variant ic_widget_weather_* drawable rather than to the
   * line/full family. Only eleven ids have a branch here. Any other id, for example "snow",
   * "sleet" or "wind", which do exist in resource(), returns ic_widget_weather_question just like
   * an explicit "question". A new id that weatherId can return therefore needs a matching branch
   * and drawable here, or it will appear as the question icon.
   */
  fun weather(code: Int, day: Boolean = true): Int = when (IconFamily.weatherId(code, day)) {
    "thunderstorm" -> Res.drawable.ic_widget_weather_thunderstorm
    "question" -> Res.drawable.ic_widget_weather_question
    "partly-cloudy" -> Res.drawable.ic_widget_weather_partly_cloudy
    "fog" -> Res.drawable.ic_widget_weather_fog
    "sun" -> Res.drawable.ic_widget_weather_sun
    "moon" -> Res.drawable.ic_widget_weather_moon
    "rain" -> Res.drawable.ic_widget_weather_rain
    "cloud" -> Res.drawable.ic_widget_weather_cloud
    "snow-cloud" -> Res.drawable.ic_widget_weather_snow_cloud
    "drizzle" -> Res.drawable.ic_widget_weather_drizzle
    "showers" -> Res.drawable.ic_widget_weather_showers
    else -> Res.drawable.ic_widget_weather_question
  }
}
