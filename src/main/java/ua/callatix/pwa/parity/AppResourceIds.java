/*
 * Maps resource names to the integer ids that Android resource lookups take, with one nested
 * holder class for each resource kind: color, drawable, view id, layout, string, style and xml. A
 * caller reads a field such as drawable.pwa_icon and passes the number to a Resources, Context,
 * View or RemoteViews method, which resolves it to the real color, image, view, layout, text,
 * theme or parser. Nothing is computed here. Every value is a fixed literal assigned when its
 * holder class is initialised, and the holders have no methods besides private constructors.
 */
package ua.callatix.pwa.parity;

/**
 * Every field is public static int but not final, so none is a compile-time constant. An id cannot
 * be a case label in a switch, and branching on ids needs if-else chains or a map built at run
 * time.
 */
public final class AppResourceIds {
	/**
	 * Private, so the class cannot be instantiated; it only acts as a namespace for the nested
	 * holders.
	 */
	private AppResourceIds() {
	}

	/**
	 * Holds color resource ids; each value names a color resource and is not itself an ARGB color
	 * value.
	 */
	public static final class color {
		/**
		 * Passing this number straight to a method that expects a color would paint whatever color
		 * its bits happen to form. Resolve it first with ContextCompat.getColor or
		 * Resources.getColor(id, theme), which also picks any configuration-specific variant of
		 * the resource, such as a night one.
		 */
		public static int pwa_system_navigation = 2131099739;

		/**
		 * Each nested holder repeats this private constructor, so none of them can be instantiated
		 * either.
		 */
		private color() {
		}
	}

	/**
	 * Drawable ids listed in ascending name order, with values that rise in the same order. An id
	 * is resolved with ContextCompat.getDrawable, or handed as is to ImageView.setImageResource or
	 * RemoteViews.setImageViewResource, which load the image themselves.
	 */
	public static final class drawable {
		/**
		 * Two standalone ids outside the ic_family_ pairs; because values follow alphabetical
		 * order, ic_dial_next (2131230843) is one below ic_dial_previous (2131230844).
		 */
		public static int ic_dial_next = 2131230843;
		public static int ic_dial_previous = 2131230844;
		/**
		 * From here the ic_family_ ids come in _full and _line pairs. In most pairs the _line id
		 * is the _full id plus one, as alert_artillery shows with 2131230845 and 2131230846.
		 */
		public static int ic_family_alert_artillery_full = 2131230845;
		public static int ic_family_alert_artillery_line = 2131230846;
		public static int ic_family_alert_chemical_full = 2131230847;
		public static int ic_family_alert_chemical_line = 2131230848;
		public static int ic_family_alert_map_full = 2131230849;
		public static int ic_family_alert_map_line = 2131230850;
		public static int ic_family_alert_radiation_full = 2131230851;
		public static int ic_family_alert_radiation_line = 2131230852;
		public static int ic_family_alert_red_full = 2131230853;
		public static int ic_family_alert_red_line = 2131230854;
		public static int ic_family_alert_urban_full = 2131230855;
		public static int ic_family_alert_urban_line = 2131230856;
		public static int ic_family_arrow_left_full = 2131230857;
		public static int ic_family_arrow_left_line = 2131230858;
		public static int ic_family_arrow_right_full = 2131230859;
		public static int ic_family_arrow_right_line = 2131230860;
		/**
		 * Values follow name order, not meaning, so related icons can sit far apart: battery_full
		 * is 2131230861 while charging_full is 2131230883.
		 */
		public static int ic_family_battery_full = 2131230861;
		public static int ic_family_battery_line = 2131230862;
		public static int ic_family_bell_full = 2131230863;
		public static int ic_family_bell_line = 2131230864;
		public static int ic_family_bell_off_full = 2131230865;
		public static int ic_family_bell_off_line = 2131230866;
		public static int ic_family_bulb_off_full = 2131230867;
		public static int ic_family_bulb_off_line = 2131230868;
		public static int ic_family_bulb_on_full = 2131230869;
		public static int ic_family_bulb_on_line = 2131230870;
		public static int ic_family_calendar_add_full = 2131230871;
		public static int ic_family_calendar_add_line = 2131230872;
		public static int ic_family_calendar_full = 2131230873;
		public static int ic_family_calendar_line = 2131230874;
		public static int ic_family_camera_full = 2131230875;
		public static int ic_family_camera_line = 2131230876;
		public static int ic_family_camera_off_full = 2131230877;
		public static int ic_family_camera_off_line = 2131230878;
		public static int ic_family_cart_full = 2131230879;
		public static int ic_family_cart_line = 2131230880;
		public static int ic_family_cash_full = 2131230881;
		public static int ic_family_cash_line = 2131230882;
		public static int ic_family_charging_full = 2131230883;
		public static int ic_family_charging_line = 2131230884;
		public static int ic_family_check_full = 2131230885;
		public static int ic_family_check_line = 2131230886;
		/**
		 * The four chevron directions take 2131230887 to 2131230894 in down, left, right, up
		 * order, the alphabetical order of their names, not a clockwise or screen order.
		 */
		public static int ic_family_chevron_down_full = 2131230887;
		public static int ic_family_chevron_down_line = 2131230888;
		public static int ic_family_chevron_left_full = 2131230889;
		public static int ic_family_chevron_left_line = 2131230890;
		public static int ic_family_chevron_right_full = 2131230891;
		public static int ic_family_chevron_right_line = 2131230892;
		public static int ic_family_chevron_up_full = 2131230893;
		public static int ic_family_chevron_up_line = 2131230894;
		public static int ic_family_clock_full = 2131230895;
		public static int ic_family_clock_line = 2131230896;
		public static int ic_family_close_full = 2131230897;
		public static int ic_family_close_line = 2131230898;
		public static int ic_family_cloud_full = 2131230899;
		public static int ic_family_cloud_line = 2131230900;
		public static int ic_family_coffee_full = 2131230901;
		public static int ic_family_coffee_line = 2131230902;
		public static int ic_family_copy_full = 2131230903;
		public static int ic_family_copy_line = 2131230904;
		public static int ic_family_coupon_full = 2131230905;
		public static int ic_family_coupon_line = 2131230906;
		public static int ic_family_delete_full = 2131230907;
		public static int ic_family_delete_line = 2131230908;
		public static int ic_family_delivery_full = 2131230909;
		public static int ic_family_delivery_line = 2131230910;
		public static int ic_family_download_full = 2131230911;
		public static int ic_family_download_line = 2131230912;
		public static int ic_family_drizzle_full = 2131230913;
		public static int ic_family_drizzle_line = 2131230914;
		public static int ic_family_edit_full = 2131230915;
		public static int ic_family_edit_line = 2131230916;
		public static int ic_family_emergency_full = 2131230917;
		public static int ic_family_emergency_line = 2131230918;
		public static int ic_family_external_link_full = 2131230919;
		public static int ic_family_external_link_line = 2131230920;
		public static int ic_family_filter_full = 2131230921;
		public static int ic_family_filter_line = 2131230922;
		public static int ic_family_fog_full = 2131230923;
		public static int ic_family_fog_line = 2131230924;
		public static int ic_family_fuel_map_full = 2131230925;
		public static int ic_family_fuel_map_line = 2131230926;
		public static int ic_family_fuel_pump_full = 2131230927;
		public static int ic_family_fuel_pump_line = 2131230928;
		public static int ic_family_fullscreen_exit_full = 2131230929;
		public static int ic_family_fullscreen_exit_line = 2131230930;
		public static int ic_family_fullscreen_full = 2131230931;
		public static int ic_family_fullscreen_line = 2131230932;
		public static int ic_family_heart_full = 2131230933;
		public static int ic_family_heart_line = 2131230934;
		public static int ic_family_history_full = 2131230935;
		public static int ic_family_history_line = 2131230936;
		public static int ic_family_home_full = 2131230937;
		public static int ic_family_home_line = 2131230938;
		public static int ic_family_humidity_full = 2131230939;
		public static int ic_family_humidity_line = 2131230940;
		public static int ic_family_info_full = 2131230941;
		public static int ic_family_info_line = 2131230942;
		public static int ic_family_key_full = 2131230943;
		public static int ic_family_key_line = 2131230944;
		public static int ic_family_keyboard_full = 2131230945;
		public static int ic_family_keyboard_line = 2131230946;
		public static int ic_family_layers_full = 2131230947;
		public static int ic_family_layers_line = 2131230948;
		public static int ic_family_link_full = 2131230949;
		public static int ic_family_link_line = 2131230950;
		public static int ic_family_list_full = 2131230951;
		public static int ic_family_list_line = 2131230952;
		public static int ic_family_locate_full = 2131230953;
		public static int ic_family_locate_line = 2131230954;
		public static int ic_family_login_full = 2131230955;
		public static int ic_family_login_line = 2131230956;
		public static int ic_family_map_full = 2131230957;
		public static int ic_family_map_line = 2131230958;
		public static int ic_family_minus_full = 2131230959;
		public static int ic_family_minus_line = 2131230960;
		public static int ic_family_moon_full = 2131230961;
		public static int ic_family_moon_line = 2131230962;
		public static int ic_family_news_full = 2131230963;
		public static int ic_family_news_line = 2131230964;
		public static int ic_family_notification_group_full = 2131230965;
		public static int ic_family_notification_group_line = 2131230966;
		public static int ic_family_order_full = 2131230967;
		public static int ic_family_order_line = 2131230968;
		public static int ic_family_partly_cloudy_full = 2131230969;
		public static int ic_family_partly_cloudy_line = 2131230970;
		public static int ic_family_pause_full = 2131230971;
		public static int ic_family_pause_line = 2131230972;
		public static int ic_family_payment_full = 2131230973;
		public static int ic_family_payment_line = 2131230974;
		public static int ic_family_phone_full = 2131230975;
		public static int ic_family_phone_line = 2131230976;
		public static int ic_family_pin_full = 2131230977;
		public static int ic_family_pin_line = 2131230978;
		public static int ic_family_play_full = 2131230979;
		public static int ic_family_play_line = 2131230980;
		public static int ic_family_plug_linked_full = 2131230981;
		public static int ic_family_plug_linked_line = 2131230982;
		public static int ic_family_plug_unlinked_full = 2131230983;
		public static int ic_family_plug_unlinked_line = 2131230984;
		public static int ic_family_plus_full = 2131230985;
		public static int ic_family_plus_line = 2131230986;
		public static int ic_family_possible_full = 2131230987;
		public static int ic_family_possible_line = 2131230988;
		public static int ic_family_power_off_full = 2131230989;
		public static int ic_family_power_off_line = 2131230990;
		public static int ic_family_power_on_full = 2131230991;
		public static int ic_family_power_on_line = 2131230992;
		public static int ic_family_power_unknown_full = 2131230993;
		public static int ic_family_power_unknown_line = 2131230994;
		public static int ic_family_price_full = 2131230995;
		public static int ic_family_price_line = 2131230996;
		public static int ic_family_privacy_full = 2131230997;
		public static int ic_family_privacy_line = 2131230998;
		public static int ic_family_product_full = 2131230999;
		public static int ic_family_product_line = 2131231000;
		public static int ic_family_qr_scan_full = 2131231001;
		public static int ic_family_qr_scan_line = 2131231002;
		public static int ic_family_question_full = 2131231003;
		public static int ic_family_question_line = 2131231004;
		public static int ic_family_rain_full = 2131231005;
		public static int ic_family_rain_line = 2131231006;
		public static int ic_family_refresh_full = 2131231007;
		public static int ic_family_refresh_line = 2131231008;
		public static int ic_family_restore_full = 2131231009;
		public static int ic_family_restore_line = 2131231010;
		public static int ic_family_return_full = 2131231011;
		public static int ic_family_return_line = 2131231012;
		public static int ic_family_route_full = 2131231013;
		public static int ic_family_route_line = 2131231014;
		public static int ic_family_scan_frame_full = 2131231015;
		public static int ic_family_scan_frame_line = 2131231016;
		public static int ic_family_schedule_unknown_full = 2131231017;
		public static int ic_family_schedule_unknown_line = 2131231018;
		public static int ic_family_search_full = 2131231019;
		public static int ic_family_search_line = 2131231020;
		/**
		 * The sensor_ state pairs run from 2131231021 (connect_full) to 2131231040 (warning_line).
		 * The plain sensor pair lands in the middle at 2131231029 and 2131231030 because
		 * "sensor_full" sorts after "sensor_disconnect".
		 */
		public static int ic_family_sensor_connect_full = 2131231021;
		public static int ic_family_sensor_connect_line = 2131231022;
		public static int ic_family_sensor_connected_full = 2131231023;
		public static int ic_family_sensor_connected_line = 2131231024;
		public static int ic_family_sensor_connecting_full = 2131231025;
		public static int ic_family_sensor_connecting_line = 2131231026;
		public static int ic_family_sensor_disconnect_full = 2131231027;
		public static int ic_family_sensor_disconnect_line = 2131231028;
		public static int ic_family_sensor_full = 2131231029;
		public static int ic_family_sensor_line = 2131231030;
		public static int ic_family_sensor_lost_full = 2131231031;
		public static int ic_family_sensor_lost_line = 2131231032;
		public static int ic_family_sensor_paused_full = 2131231033;
		public static int ic_family_sensor_paused_line = 2131231034;
		public static int ic_family_sensor_powered_full = 2131231035;
		public static int ic_family_sensor_powered_line = 2131231036;
		public static int ic_family_sensor_waiting_full = 2131231037;
		public static int ic_family_sensor_waiting_line = 2131231038;
		public static int ic_family_sensor_warning_full = 2131231039;
		public static int ic_family_sensor_warning_line = 2131231040;
		/**
		 * Here the plus-one rule breaks: settings_full is 2131231041 and settings_line is
		 * 2131231044, with the settings_gear pair at 2131231042 and 2131231043 between them. A
		 * _line id must therefore always be read from its own field, never derived by adding to a
		 * _full id.
		 */
		public static int ic_family_settings_full = 2131231041;
		public static int ic_family_settings_gear_full = 2131231042;
		public static int ic_family_settings_gear_line = 2131231043;
		public static int ic_family_settings_line = 2131231044;
		public static int ic_family_share_full = 2131231045;
		public static int ic_family_share_line = 2131231046;
		public static int ic_family_showers_full = 2131231047;
		public static int ic_family_showers_line = 2131231048;
		public static int ic_family_siren_full = 2131231049;
		public static int ic_family_siren_line = 2131231050;
		public static int ic_family_sleet_full = 2131231051;
		public static int ic_family_sleet_line = 2131231052;
		public static int ic_family_snow_cloud_full = 2131231053;
		public static int ic_family_snow_cloud_line = 2131231054;
		public static int ic_family_snow_full = 2131231055;
		public static int ic_family_snow_line = 2131231056;
		public static int ic_family_sort_full = 2131231057;
		public static int ic_family_sort_line = 2131231058;
		public static int ic_family_sound_off_full = 2131231059;
		public static int ic_family_sound_off_line = 2131231060;
		public static int ic_family_sound_on_full = 2131231061;
		public static int ic_family_sound_on_line = 2131231062;
		public static int ic_family_store_full = 2131231063;
		public static int ic_family_store_line = 2131231064;
		public static int ic_family_sun_full = 2131231065;
		public static int ic_family_sun_line = 2131231066;
		public static int ic_family_support_full = 2131231067;
		public static int ic_family_support_line = 2131231068;
		public static int ic_family_temperature_full = 2131231069;
		public static int ic_family_temperature_line = 2131231070;
		public static int ic_family_threat_drone_full = 2131231071;
		public static int ic_family_threat_drone_line = 2131231072;
		public static int ic_family_threat_drone_mass_full = 2131231073;
		public static int ic_family_threat_drone_mass_line = 2131231074;
		public static int ic_family_threat_missile_full = 2131231075;
		public static int ic_family_threat_missile_line = 2131231076;
		public static int ic_family_thunderstorm_full = 2131231077;
		public static int ic_family_thunderstorm_line = 2131231078;
		public static int ic_family_timer_full = 2131231079;
		public static int ic_family_timer_line = 2131231080;
		public static int ic_family_unlink_full = 2131231081;
		public static int ic_family_unlink_line = 2131231082;
		public static int ic_family_user_add_full = 2131231083;
		public static int ic_family_user_add_line = 2131231084;
		public static int ic_family_user_full = 2131231085;
		public static int ic_family_user_line = 2131231086;
		public static int ic_family_users_full = 2131231087;
		public static int ic_family_users_line = 2131231088;
		public static int ic_family_warranty_full = 2131231089;
		public static int ic_family_warranty_line = 2131231090;
		public static int ic_family_wc_full = 2131231091;
		public static int ic_family_wc_line = 2131231092;
		public static int ic_family_widget_full = 2131231093;
		public static int ic_family_widget_line = 2131231094;
		public static int ic_family_wifi_full = 2131231095;
		public static int ic_family_wifi_line = 2131231096;
		public static int ic_family_wind_full = 2131231097;
		public static int ic_family_wind_line = 2131231098;
		/**
		 * The ic_notification_ ids have no _full/_line split: each name has a single id, from
		 * 2131231099 for address_emergency to 2131231118 for sensor_on.
		 */
		public static int ic_notification_address_emergency = 2131231099;
		public static int ic_notification_alert_air_raid = 2131231100;
		public static int ic_notification_alert_alert_red = 2131231101;
		public static int ic_notification_alert_artillery_shelling = 2131231102;
		public static int ic_notification_alert_chemical = 2131231103;
		public static int ic_notification_alert_clear = 2131231104;
		public static int ic_notification_alert_nuclear = 2131231105;
		public static int ic_notification_alert_threat_drone = 2131231106;
		public static int ic_notification_alert_threat_drone_mass = 2131231107;
		public static int ic_notification_alert_threat_missile = 2131231108;
		public static int ic_notification_alert_unknown = 2131231109;
		public static int ic_notification_alert_urban_fights = 2131231110;
		public static int ic_notification_alert_yellow = 2131231111;
		public static int ic_notification_change = 2131231112;
		public static int ic_notification_publication = 2131231113;
		public static int ic_notification_reminder = 2131231114;
		public static int ic_notification_restoration = 2131231115;
		public static int ic_notification_sensor_lost = 2131231116;
		public static int ic_notification_sensor_off = 2131231117;
		public static int ic_notification_sensor_on = 2131231118;
		/**
		 * The values jump from 2131231118 to 2131231122 here. Icons cannot be enumerated by
		 * looping over a numeric range, because some numbers in such a range have no field in this
		 * class.
		 */
		public static int ic_widget_bolt_accent = 2131231122;
		public static int ic_widget_bolt_emergency = 2131231123;
		public static int ic_widget_bolt_hourly = 2131231124;
		public static int ic_widget_bolt_ink = 2131231125;
		public static int ic_widget_bolt_muted = 2131231126;
		public static int ic_widget_bolt_planned = 2131231127;
		public static int ic_widget_bolt_unplanned = 2131231128;
		public static int ic_widget_home = 2131231129;
		public static int ic_widget_next = 2131231130;
		public static int ic_widget_previous = 2131231131;
		public static int ic_widget_refresh = 2131231132;
		/**
		 * The widget weather ids run without gaps from 2131231133 to 2131231143, one id for each
		 * condition name and no _full/_line split.
		 */
		public static int ic_widget_weather_cloud = 2131231133;
		public static int ic_widget_weather_drizzle = 2131231134;
		public static int ic_widget_weather_fog = 2131231135;
		public static int ic_widget_weather_moon = 2131231136;
		public static int ic_widget_weather_partly_cloudy = 2131231137;
		public static int ic_widget_weather_question = 2131231138;
		public static int ic_widget_weather_rain = 2131231139;
		public static int ic_widget_weather_showers = 2131231140;
		public static int ic_widget_weather_snow_cloud = 2131231141;
		public static int ic_widget_weather_sun = 2131231142;
		public static int ic_widget_weather_thunderstorm = 2131231143;
		/**
		 * The preview ids start at 2131231157, after the last weather id of 2131231143. Their six
		 * suffixes match the layout.widget_preview_* names, but a drawable id and a layout id
		 * point to different kinds of resource and cannot be swapped.
		 */
		public static int preview_compact = 2131231157;
		public static int preview_detailed = 2131231158;
		public static int preview_dial = 2131231159;
		public static int preview_events = 2131231160;
		public static int preview_mini = 2131231161;
		public static int preview_status = 2131231162;
		public static int pwa_icon = 2131231163;
		public static int switch_thumb_flat = 2131231164;
		/**
		 * widget_access_background is 2131231167, three above switch_thumb_flat at 2131231164,
		 * which shows again that values are not consecutive across names.
		 */
		public static int widget_access_background = 2131231167;
		public static int widget_dark_bg = 2131231168;
		public static int widget_dial_mascot = 2131231169;

		private drawable() {
		}
	}

	/**
	 * View ids. Each number tags a view inside an inflated layout, so it finds something only in a
	 * hierarchy whose layout declares that id; View.findViewById returns null otherwise.
	 */
	public static final class id {
		/**
		 * The eight address_ ids are contiguous in name order, from 2131296315 to 2131296322.
		 */
		public static int address_action = 2131296315;
		public static int address_chart = 2131296316;
		public static int address_content = 2131296317;
		public static int address_marker = 2131296318;
		public static int address_meta = 2131296319;
		public static int address_name = 2131296320;
		public static int address_queue = 2131296321;
		public static int address_row = 2131296322;
		/**
		 * The detail_ group starts at 2131296351 rather than 2131296323. View ids are not one
		 * dense sequence and cannot directly index an array.
		 */
		public static int detail_axis = 2131296351;
		public static int detail_body = 2131296352;
		public static int detail_empty = 2131296353;
		public static int detail_footer = 2131296354;
		public static int detail_footer_row = 2131296355;
		public static int detail_header = 2131296356;
		public static int detail_heading = 2131296357;
		public static int detail_legend = 2131296358;
		/**
		 * The stacked variants have ids separate from detail_legend and detail_refresh, so an
		 * update aimed at one view leaves the other unchanged.
		 */
		public static int detail_legend_stacked = 2131296359;
		public static int detail_list = 2131296360;
		public static int detail_next = 2131296361;
		public static int detail_pager = 2131296362;
		public static int detail_previous = 2131296363;
		public static int detail_refresh = 2131296364;
		public static int detail_refresh_stacked = 2131296365;
		public static int detail_rows = 2131296366;
		public static int detail_weather = 2131296367;
		/**
		 * The dial_ ids (2131296368 to 2131296370) follow straight after detail_weather at
		 * 2131296367.
		 */
		public static int dial_image = 2131296368;
		public static int dial_next = 2131296369;
		public static int dial_previous = 2131296370;
		public static int weather_next = 2131296482;
		public static int weather_now = 2131296483;
		/**
		 * The widget_ ids run from 2131296485 to 2131296501. The three widget_access_ ids sort
		 * first because "access" precedes every other widget_ suffix.
		 */
		public static int widget_access_message = 2131296485;
		public static int widget_access_open = 2131296486;
		public static int widget_access_root = 2131296487;
		public static int widget_chart = 2131296488;
		public static int widget_city = 2131296489;
		public static int widget_footer = 2131296490;
		public static int widget_footer_divider = 2131296491;
		public static int widget_header_divider = 2131296492;
		public static int widget_headline = 2131296493;
		public static int widget_kind = 2131296494;
		public static int widget_legend = 2131296495;
		public static int widget_preview_image = 2131296496;
		public static int widget_range = 2131296497;
		public static int widget_refresh = 2131296498;
		public static int widget_root = 2131296499;
		public static int widget_title = 2131296500;
		public static int widget_weather = 2131296501;

		private id() {
		}
	}

	/**
	 * Layout ids are passed to LayoutInflater.inflate or to the RemoteViews(packageName, layoutId)
	 * constructor. A view id from the id holder only resolves inside a layout that declares it.
	 */
	public static final class layout {
		public static int widget_access_locked = 2131492908;
		public static int widget_address_row = 2131492909;
		public static int widget_address_stacked = 2131492910;
		public static int widget_compact = 2131492911;
		public static int widget_compact_card = 2131492912;
		public static int widget_detailed = 2131492913;
		public static int widget_detailed_compact = 2131492914;
		public static int widget_dial = 2131492915;
		public static int widget_mini_card = 2131492916;
		/**
		 * The widget_preview_ layouts share their suffixes with the drawable.preview_* ids but are
		 * separate resources with different values, for example 2131492918 for the compact layout
		 * against 2131231157 for the compact drawable.
		 */
		public static int widget_preview = 2131492917;
		public static int widget_preview_compact = 2131492918;
		public static int widget_preview_detailed = 2131492919;
		public static int widget_preview_dial = 2131492920;
		public static int widget_preview_events = 2131492921;
		public static int widget_preview_mini = 2131492922;
		public static int widget_preview_status = 2131492923;
		public static int widget_small_card = 2131492924;

		private layout() {
		}
	}

	/**
	 * String resource ids. The text itself is not stored here and is read at run time through
	 * Context.getString or Resources.getString, which also pick the variant for the current
	 * locale.
	 */
	public static final class string {
		public static int app_name = 2131623966;
		public static int asset_statements = 2131623967;
		public static int compact_description = 2131623993;
		/**
		 * These ids resolve to text like any other string resource; code that needs the value must
		 * read it through Resources rather than use the int.
		 */
		public static int gcm_defaultSenderId = 2131624008;
		public static int google_api_key = 2131624012;
		public static int google_app_id = 2131624013;
		public static int project_id = 2131624014;
		public static int start_url = 2131624016;
		public static int widget_description = 2131624018;

		private string() {
		}
	}

	/**
	 * Style ids. A theme id given to Activity.setTheme takes effect only if set before the
	 * activity's views are inflated; a later call does not restyle views that already exist.
	 */
	public static final class style {
		/**
		 * The dark and light variants are separate ids, so the caller chooses one at run time. The
		 * choice is not encoded in the value.
		 */
		public static int CallatixAppDark = 2131689660;
		public static int CallatixAppLight = 2131689661;
		public static int CallatixDialog = 2131689662;
		public static int CallatixDialogLight = 2131689663;
		public static int CallatixEmbeddedBase = 2131689664;
		public static int CallatixEmbeddedPlatform = 2131689665;
		public static int CallatixEmbeddedTheme = 2131689666;
		public static int CallatixFlatButton = 2131689667;
		public static int CallatixFlatDialogButton = 2131689668;
		public static int CallatixFlatSwitch = 2131689669;

		private style() {
		}
	}

	/**
	 * Ids of raw XML resources, which Resources.getXml opens as an XmlResourceParser. The parser
	 * must be closed after use.
	 */
	public static final class xml {
		public static int compact_widget = 2131820545;
		public static int dial_widget = 2131820546;
		public static int events_widget = 2131820547;
		public static int mini_widget = 2131820549;
		public static int play_data_extraction_rules = 2131820550;
		public static int status_widget = 2131820551;
		public static int callatix_widget = 2131820552;

		private xml() {
		}
	}
}
