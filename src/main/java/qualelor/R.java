package qualelor;

public final class R {
	public static final class attr {
		public static final int circleCrop=0x7f010037;
		public static final int imageAspectRatio=0x7f010036;
		public static final int imageAspectRatioAdjust=0x7f010035;
	}
	public static final class drawable {
		public static final int common_full_open_on_phone=0x7f02006b;
		public static final int common_ic_googleplayservices=0x7f02006c;
		public static final int common_signin_btn_icon_dark=0x7f02006d;
		public static final int common_signin_btn_icon_disabled_dark=0x7f02006e;
		public static final int common_signin_btn_icon_disabled_focus_dark=0x7f02006f;
		public static final int common_signin_btn_icon_disabled_focus_light=0x7f020070;
		public static final int common_signin_btn_icon_disabled_light=0x7f020071;
		public static final int common_signin_btn_icon_focus_dark=0x7f020072;
		public static final int common_signin_btn_icon_focus_light=0x7f020073;
		public static final int common_signin_btn_icon_light=0x7f020074;
		public static final int common_signin_btn_icon_normal_dark=0x7f020075;
		public static final int common_signin_btn_icon_normal_light=0x7f020076;
		public static final int common_signin_btn_icon_pressed_dark=0x7f020077;
		public static final int common_signin_btn_icon_pressed_light=0x7f020078;
		public static final int common_signin_btn_text_dark=0x7f020079;
		public static final int common_signin_btn_text_disabled_dark=0x7f02007a;
		public static final int common_signin_btn_text_disabled_focus_dark=0x7f02007b;
		public static final int common_signin_btn_text_disabled_focus_light=0x7f02007c;
		public static final int common_signin_btn_text_disabled_light=0x7f02007d;
		public static final int common_signin_btn_text_focus_dark=0x7f02007e;
		public static final int common_signin_btn_text_focus_light=0x7f02007f;
		public static final int common_signin_btn_text_light=0x7f020080;
		public static final int common_signin_btn_text_normal_dark=0x7f020081;
		public static final int common_signin_btn_text_normal_light=0x7f020082;
		public static final int common_signin_btn_text_pressed_dark=0x7f020083;
		public static final int common_signin_btn_text_pressed_light=0x7f020084;
	}
	public static final class string {
		public static final int PACKAGE=0x7f060101;
		public static final int auth_google_play_services_client_facebook_display_name=0x7f060106;
		public static final int auth_google_play_services_client_google_display_name=0x7f060107;
		public static final int common_android_wear_notification_needs_update_text=0x7f06000d;
		public static final int common_android_wear_update_text=0x7f06000e;
		public static final int common_android_wear_update_title=0x7f06000f;
		public static final int common_google_play_services_api_unavailable_text=0x7f060010;
		public static final int common_google_play_services_enable_button=0x7f060011;
		public static final int common_google_play_services_enable_text=0x7f060012;
		public static final int common_google_play_services_enable_title=0x7f060013;
		public static final int common_google_play_services_error_notification_requested_by_msg=0x7f060014;
		public static final int common_google_play_services_install_button=0x7f060015;
		public static final int common_google_play_services_install_text_phone=0x7f060016;
		public static final int common_google_play_services_install_text_tablet=0x7f060017;
		public static final int common_google_play_services_install_title=0x7f060018;
		public static final int common_google_play_services_invalid_account_text=0x7f060019;
		public static final int common_google_play_services_invalid_account_title=0x7f06001a;
		public static final int common_google_play_services_needs_enabling_title=0x7f06001b;
		public static final int common_google_play_services_network_error_text=0x7f06001c;
		public static final int common_google_play_services_network_error_title=0x7f06001d;
		public static final int common_google_play_services_notification_needs_update_title=0x7f06001e;
		public static final int common_google_play_services_notification_ticker=0x7f06001f;
		public static final int common_google_play_services_sign_in_failed_text=0x7f060020;
		public static final int common_google_play_services_sign_in_failed_title=0x7f060021;
		public static final int common_google_play_services_unknown_issue=0x7f060022;
		public static final int common_google_play_services_unsupported_text=0x7f060023;
		public static final int common_google_play_services_unsupported_title=0x7f060024;
		public static final int common_google_play_services_update_button=0x7f060025;
		public static final int common_google_play_services_update_text=0x7f060026;
		public static final int common_google_play_services_update_title=0x7f060027;
		public static final int common_google_play_services_updating_text=0x7f060028;
		public static final int common_google_play_services_updating_title=0x7f060029;
		public static final int common_open_on_phone=0x7f06002a;
		public static final int common_signin_button_text=0x7f060109;
		public static final int common_signin_button_text_long=0x7f06010a;
		public static final int qualelor_sender_id=0x7f06010b;
	}
	public static final class styleable {
		public static final int[] LoadingImageView={
				0x7f010035, 0x7f010036, 0x7f010037
		};
		public static final int LoadingImageView_circleCrop=2;
		public static final int LoadingImageView_imageAspectRatio=1;
		public static final int LoadingImageView_imageAspectRatioAdjust=0;
	}
	public static final class color {
		public static final int common_action_bar_splitter=0x7f0b0014;
		public static final int common_signin_btn_dark_text_default=0x7f0b0015;
		public static final int common_signin_btn_dark_text_disabled=0x7f0b0016;
		public static final int common_signin_btn_dark_text_focused=0x7f0b0017;
		public static final int common_signin_btn_dark_text_pressed=0x7f0b0018;
		public static final int common_signin_btn_default_background=0x7f0b0019;
		public static final int common_signin_btn_light_text_default=0x7f0b001a;
		public static final int common_signin_btn_light_text_disabled=0x7f0b001b;
		public static final int common_signin_btn_light_text_focused=0x7f0b001c;
		public static final int common_signin_btn_light_text_pressed=0x7f0b001d;
		public static final int common_signin_btn_text_dark=0x7f0b0053;
		public static final int common_signin_btn_text_light=0x7f0b0054;
	}
	public static final class integer {
		public static final int google_play_services_version=0x7f0a0004;
	}
	public static final class id {

		public static final int adjust_height=0x7f0d001f;
		public static final int adjust_width=0x7f0d0020;
		public static final int none=0x7f0d0014;
	}
}
