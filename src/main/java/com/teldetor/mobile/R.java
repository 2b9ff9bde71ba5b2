package com.teldetor.mobile;

public final class R {
	public static final class array {
		public static final int connection_mode_labels=0x7f090000;
		public static final int connection_mode_values=0x7f090001;
	}
	public static final class attr {
		public static final int state_called=0x7f010001;
		public static final int state_online=0x7f010000;
		public static final int state_waiting=0x7f010002;
	}
	public static final class drawable {
		public static final int button_answer=0x7f020000;
		public static final int button_camera_cross=0x7f020001;
		public static final int button_camera_flash=0x7f020002;
		public static final int button_camera_gallery=0x7f020003;
		public static final int button_camera_hangup=0x7f020004;
		public static final int button_camera_photo=0x7f020005;
		public static final int button_camera_speaker=0x7f020006;
		public static final int button_speaker=0x7f020007;
		public static final int camera_cross=0x7f020008;
		public static final int camera_cross_focused=0x7f020009;
		public static final int camera_flash_off=0x7f02000a;
		public static final int camera_flash_off_focused=0x7f02000b;
		public static final int camera_flash_on=0x7f02000c;
		public static final int camera_flash_on_focused=0x7f02000d;
		public static final int camera_gallery=0x7f02000e;
		public static final int camera_gallery_focused=0x7f02000f;
		public static final int camera_hangup=0x7f020010;
		public static final int camera_hangup_focused=0x7f020011;
		public static final int camera_photo=0x7f020012;
		public static final int camera_photo_focused=0x7f020013;
		public static final int camera_photo_full=0x7f020014;
		public static final int camera_photo_full_focused=0x7f020015;
		public static final int camera_speaker_off=0x7f020016;
		public static final int camera_speaker_off_focused=0x7f020017;
		public static final int camera_speaker_on=0x7f020018;
		public static final int camera_speaker_on_focused=0x7f020019;
		public static final int email_off=0x7f02001a;
		public static final int email_on=0x7f02001b;
		public static final int icon=0x7f02001c;
		public static final int icon_email=0x7f02001d;
		public static final int icon_twilio=0x7f02001e;
		public static final int icon_visio=0x7f02001f;
		public static final int logo=0x7f020020;
		public static final int plus=0x7f020021;
		public static final int speaker_off=0x7f020022;
		public static final int speaker_off_focused=0x7f020023;
		public static final int speaker_on=0x7f020024;
		public static final int speaker_on_focused=0x7f020025;
		public static final int twilio_off=0x7f020026;
		public static final int twilio_on=0x7f020027;
		public static final int visio_off=0x7f020028;
		public static final int visio_on=0x7f020029;
		public static final int welcome_called=0x7f02002a;
		public static final int welcome_called_focused=0x7f02002b;
		public static final int welcome_hangup=0x7f02002c;
		public static final int welcome_hangup_focused=0x7f02002d;
		public static final int welcome_offline=0x7f02002e;
		public static final int welcome_offline_focused=0x7f02002f;
		public static final int welcome_online=0x7f020030;
		public static final int welcome_online_focused=0x7f020031;
	}
	public static final class id {
		public static final int about=0x7f0b0051;
		public static final int accept=0x7f0b0043;
		public static final int add_contact=0x7f0b0025;
		public static final int buttons_layout=0x7f0b0018;
		public static final int call=0x7f0b004a;
		public static final int cancel=0x7f0b0030;
		public static final int comments=0x7f0b0021;
		public static final int contact=0x7f0b004c;
		public static final int contact_item_email=0x7f0b0028;
		public static final int contact_item_login=0x7f0b0029;
		public static final int contact_item_name=0x7f0b0026;
		public static final int contact_item_phonenumber=0x7f0b0027;
		public static final int content=0x7f0b002b;
		public static final int content_scroll=0x7f0b002a;
		public static final int cross=0x7f0b0038;
		public static final int delete=0x7f0b0059;
		public static final int dialog_about_app_build_date=0x7f0b0008;
		public static final int dialog_about_app_package=0x7f0b0007;
		public static final int dialog_about_app_version=0x7f0b0006;
		public static final int dialog_about_icon=0x7f0b0002;
		public static final int dialog_about_layout_author=0x7f0b0005;
		public static final int dialog_about_layout_title=0x7f0b0001;
		public static final int dialog_about_layout_title_text=0x7f0b0003;
		public static final int dialog_about_license=0x7f0b000c;
		public static final int dialog_about_support=0x7f0b000a;
		public static final int dialog_about_text=0x7f0b000b;
		public static final int dialog_about_title=0x7f0b0004;
		public static final int dialog_about_twilio_version=0x7f0b0009;
		public static final int dialog_bookmark_main=0x7f0b0032;
		public static final int edit=0x7f0b0058;
		public static final int email=0x7f0b002f;
		public static final int error=0x7f0b002e;
		public static final int flash=0x7f0b0019;
		public static final int footerlayout=0x7f0b0048;
		public static final int gallery=0x7f0b001b;
		public static final int hang_up=0x7f0b0052;
		public static final int hangup=0x7f0b001d;
		public static final int input_surface=0x7f0b0017;
		public static final int input_view=0x7f0b0016;
		public static final int label=0x7f0b002d;
		public static final int labelEmail=0x7f0b003d;
		public static final int labelLogin=0x7f0b003f;
		public static final int labelName=0x7f0b003b;
		public static final int labelPhoneNumber=0x7f0b003e;
		public static final int layout=0x7f0b0020;
		public static final int license=0x7f0b0041;
		public static final int license_refused=0x7f0b0042;
		public static final int licenses=0x7f0b000d;
		public static final int list_header_title=0x7f0b0046;
		public static final int listviewlayout=0x7f0b0047;
		public static final int login=0x7f0b0040;
		public static final int login_message=0x7f0b0033;
		public static final int logo=0x7f0b001f;
		public static final int logo_layout=0x7f0b001e;
		public static final int main_photo=0x7f0b0037;
		public static final int menu=0x7f0b0050;
		public static final int message=0x7f0b004f;
		public static final int name=0x7f0b003c;
		public static final int ok=0x7f0b0031;
		public static final int output_surface1=0x7f0b000f;
		public static final int output_surface2=0x7f0b0011;
		public static final int output_surface3=0x7f0b0013;
		public static final int output_surface4=0x7f0b0015;
		public static final int output_view1=0x7f0b000e;
		public static final int output_view2=0x7f0b0010;
		public static final int output_view3=0x7f0b0012;
		public static final int output_view4=0x7f0b0014;
		public static final int password=0x7f0b0036;
		public static final int phone_number=0x7f0b0034;
		public static final int photo=0x7f0b001a;
		public static final int progress=0x7f0b0055;
		public static final int quit=0x7f0b0045;
		public static final int refuse=0x7f0b0044;
		public static final int reject=0x7f0b0022;
		public static final int reply=0x7f0b0056;
		public static final int scrollView1=0x7f0b0000;
		public static final int search=0x7f0b0049;
		public static final int send=0x7f0b002c;
		public static final int send_batch=0x7f0b0024;
		public static final int send_email=0x7f0b004b;
		public static final int spacer1=0x7f0b0054;
		public static final int spacer2=0x7f0b0057;
		public static final int speaker=0x7f0b001c;
		public static final int speaker_spacer=0x7f0b0053;
		public static final int take_another_photo=0x7f0b0023;
		public static final int thumbnails=0x7f0b0039;
		public static final int twilio=0x7f0b004d;
		public static final int username=0x7f0b0035;
		public static final int visio=0x7f0b004e;
		public static final int webView=0x7f0b003a;
	}
	public static final class layout {
		public static final int about=0x7f030000;
		public static final int camera=0x7f030001;
		public static final int capture=0x7f030002;
		public static final int contacts=0x7f030003;
		public static final int contacts_item=0x7f030004;
		public static final int debug=0x7f030005;
		public static final int dialog_contacts=0x7f030006;
		public static final int dialog_email=0x7f030007;
		public static final int dialog_login=0x7f030008;
		public static final int dialog_phone_number=0x7f030009;
		public static final int dialog_photos=0x7f03000a;
		public static final int dialog_web=0x7f03000b;
		public static final int edit_contact=0x7f03000c;
		public static final int license=0x7f03000d;
		public static final int list_header=0x7f03000e;
		public static final int photos_item=0x7f03000f;
		public static final int visio_contacts=0x7f030010;
		public static final int visio_contacts_item=0x7f030011;
		public static final int visio_folders_item=0x7f030012;
		public static final int welcome=0x7f030013;
	}
	public static final class menu {
		public static final int contacts_context=0x7f0a0000;
	}
	public static final class plurals {
		public static final int enable_debug=0x7f070000;
	}
	public static final class raw {
		public static final int disconnect=0x7f050000;
		public static final int incoming=0x7f050001;
		public static final int license_boost=0x7f050002;
		public static final int license_openssl=0x7f050003;
		public static final int license_speex=0x7f050004;
		public static final int license_x264=0x7f050005;
		public static final int license_xvid=0x7f050006;
		public static final int outgoing=0x7f050007;
		public static final int rootcertificate=0x7f050008;
	}
	public static final class string {
		public static final int about=0x7f060000;
		public static final int about_author=0x7f060060;
		public static final int about_build_date=0x7f060001;
		public static final int about_license=0x7f060002;
		public static final int about_library=0x7f060017;
		public static final int about_package=0x7f06003b;
		public static final int about_revision=0x7f060003;
		public static final int about_support=0x7f060061;
		public static final int about_text=0x7f060004;
		public static final int about_twilio_version=0x7f060018;
		public static final int about_version=0x7f060005;
		public static final int accept=0x7f060006;
		public static final int add_contact=0x7f06003c;
		public static final int app_build_date=0x7f060062;
		public static final int app_name=0x7f060063;
		public static final int autofocus_timeout=0x7f06003d;
		public static final int back_camera=0x7f060019;
		public static final int call=0x7f06001a;
		public static final int call_and_send_email=0x7f06003e;
		public static final int cancel=0x7f06001b;
		public static final int cant_send_log=0x7f06003f;
		public static final int comments=0x7f06001c;
		public static final int confirm_delete_contact=0x7f060040;
		public static final int connect=0x7f06001d;
		public static final int connecting=0x7f060007;
		public static final int connection_error=0x7f060008;
		public static final int contacts=0x7f060041;
		public static final int delete=0x7f060042;
		public static final int dialog_confirm_title=0x7f060043;
		public static final int disconnection_error=0x7f060009;
		public static final int disconnection_error_call=0x7f06001e;
		public static final int edit=0x7f060044;
		public static final int email=0x7f06001f;
		public static final int email_error=0x7f060020;
		public static final int email_label=0x7f060021;
		public static final int email_label_default=0x7f060022;
		public static final int email_sent=0x7f060023;
		public static final int error=0x7f06000a;
		public static final int finish=0x7f060024;
		public static final int front_camera=0x7f060025;
		public static final int gps_settings=0x7f060045;
		public static final int hang_up=0x7f06000b;
		public static final int icon=0x7f060026;
		public static final int input_email=0x7f060027;
		public static final int license=0x7f06000c;
		public static final int license_refused=0x7f06000d;
		public static final int license_refused_phonenumber=0x7f060046;
		public static final int licenses_waiting=0x7f06000e;
		public static final int local_contacts=0x7f060047;
		public static final int log_waiting=0x7f060048;
		public static final int login=0x7f060028;
		public static final int login_default=0x7f060029;
		public static final int login_display=0x7f06002a;
		public static final int login_error=0x7f06002b;
		public static final int login_message=0x7f060049;
		public static final int logo=0x7f06002c;
		public static final int long_press=0x7f06004a;
		public static final int menu=0x7f06004b;
		public static final int message=0x7f06000f;
		public static final int message_call=0x7f06002d;
		public static final int name=0x7f06004c;
		public static final int no_contact=0x7f06004d;
		public static final int or=0x7f06004e;
		public static final int password=0x7f06002e;
		public static final int phone_number=0x7f06002f;
		public static final int phone_number_default=0x7f060010;
		public static final int phone_number_error=0x7f060011;
		public static final int phone_number_not_found=0x7f060012;
		public static final int phone_number_optional=0x7f06004f;
		public static final int phonenumber_validation=0x7f060030;
		public static final int photo=0x7f060031;
		public static final int please_turn_on_gps=0x7f060050;
		public static final int preference_camera_label=0x7f060051;
		public static final int preference_category_audio_video_label=0x7f060052;
		public static final int preference_category_network=0x7f060053;
		public static final int preference_connection_mode_label=0x7f060054;
		public static final int preference_disable_certificate_validation_default=0x7f060064;
		public static final int preference_disable_certificate_validation_label=0x7f060055;
		public static final int preference_endpoint_default=0x7f060065;
		public static final int preference_endpoint_label=0x7f060056;
		public static final int preference_keep_alive_label=0x7f060057;
		public static final int preference_use_android_h264_encoder_label=0x7f060058;
		public static final int preference_video_port_label=0x7f060059;
		public static final int preference_whiteboard_port_label=0x7f06005a;
		public static final int quit=0x7f060013;
		public static final int refuse=0x7f060014;
		public static final int reject=0x7f060032;
		public static final int remember_password=0x7f060033;
		public static final int remote_contacts=0x7f06005b;
		public static final int search=0x7f06005c;
		public static final int send=0x7f06005d;
		public static final int send_batch=0x7f060034;
		public static final int send_email=0x7f060035;
		public static final int sending_photo=0x7f060015;
		public static final int settings=0x7f060036;
		public static final int speaker=0x7f06005e;
		public static final int support_phonenumber=0x7f06005f;
		public static final int take_another_photo=0x7f060037;
		public static final int taking_photo=0x7f060038;
		public static final int unknown=0x7f060039;
		public static final int welcome_offline=0x7f06003a;
		public static final int your_phone_number=0x7f060016;
	}
	public static final class style {
		public static final int Theme_NoTitleBar=0x7f080000;
	}
	public static final class styleable {
		public static final int[] AnswerButtonStates={
			0x7f010000, 0x7f010001
		};
		public static final int AnswerButtonStates_state_called=1;
		public static final int AnswerButtonStates_state_online=0;
		public static final int[] CameraPhotoButton={
			0x7f010002
		};
		public static final int CameraPhotoButton_state_waiting=0;
	}
	public static final class xml {
		public static final int preferences=0x7f040000;
	}
}
