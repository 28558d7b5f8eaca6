package com.android.gallery;

public final class R {

	private R() {

	}

	public static final class xml {

		private xml() {

		}

		public static final int file_paths = 0x7f0e0008;
	}

	public static final class styleable {

		private styleable() {

		}

		public static final int CalendarView_cv_dateTextAppearance = 0;
		public static final int CalendarView_cv_dividerHorizontal = 1;
		public static final int CalendarView_cv_firstDayOfWeek = 2;
		public static final int CalendarView_cv_focusedMonthDateColor = 3;
		public static final int CalendarView_cv_maxDate = 4;
		public static final int CalendarView_cv_minDate = 5;
		public static final int CalendarView_cv_selectedDateVerticalBar = 6;
		public static final int CalendarView_cv_selectedWeekBackgroundColor = 7;
		public static final int CalendarView_cv_showWeekNumber = 8;
		public static final int CalendarView_cv_shownWeekCount = 9;
		public static final int CalendarView_cv_unfocusedMonthDateColor = 10;
		public static final int CalendarView_cv_weekDayTextAppearance = 11;
		public static final int CalendarView_cv_weekNumberColor = 12;
		public static final int CalendarView_cv_weekSeparatorLineColor = 13;
		public static final int[] CalendarView = {0x7f030004, 0x7f030005,
				0x7f030006, 0x7f030007, 0x7f030008, 0x7f030009, 0x7f03000a,
				0x7f03000b, 0x7f03000c, 0x7f03000d, 0x7f03000e, 0x7f03000f,
				0x7f030010, 0x7f030011};
		public static final int CropImageView_highlightColor = 0;
		public static final int CropImageView_showCircle = 1;
		public static final int CropImageView_showHandles = 2;
		public static final int CropImageView_showThirds = 3;
		public static final int[] CropImageView = {0x7f03001b, 0x7f03003a,
				0x7f03003b, 0x7f03003c};
		public static final int DatePicker_dp_calendarViewShown = 0;
		public static final int DatePicker_dp_endYear = 1;
		public static final int DatePicker_dp_internalLayout = 2;
		public static final int DatePicker_dp_maxDate = 3;
		public static final int DatePicker_dp_minDate = 4;
		public static final int DatePicker_dp_spinnersShown = 5;
		public static final int DatePicker_dp_startYear = 6;
		public static final int[] DatePicker = {0x7f030014, 0x7f030015,
				0x7f030016, 0x7f030017, 0x7f030018, 0x7f030019, 0x7f03001a};
		public static final int NumberPicker_internalLayout = 0;
		public static final int NumberPicker_internalMaxHeight = 1;
		public static final int NumberPicker_internalMaxWidth = 2;
		public static final int NumberPicker_internalMinHeight = 3;
		public static final int NumberPicker_internalMinWidth = 4;
		public static final int NumberPicker_selectionDivider = 5;
		public static final int NumberPicker_selectionDividerHeight = 6;
		public static final int NumberPicker_selectionDividersDistance = 7;
		public static final int NumberPicker_solidColor = 8;
		public static final int NumberPicker_virtualButtonPressedDrawable = 9;
		public static final int[] NumberPicker = {0x7f03001c, 0x7f03001d,
				0x7f03001e, 0x7f03001f, 0x7f030020, 0x7f030037, 0x7f030038,
				0x7f030039, 0x7f03003d, 0x7f030041};
		public static final int PullToRefresh_ptrAdapterViewBackground = 0;
		public static final int PullToRefresh_ptrAnimationStyle = 1;
		public static final int PullToRefresh_ptrDrawable = 2;
		public static final int PullToRefresh_ptrDrawableBottom = 3;
		public static final int PullToRefresh_ptrDrawableEnd = 4;
		public static final int PullToRefresh_ptrDrawableStart = 5;
		public static final int PullToRefresh_ptrDrawableTop = 6;
		public static final int PullToRefresh_ptrHeaderBackground = 7;
		public static final int PullToRefresh_ptrHeaderSubTextColor = 8;
		public static final int PullToRefresh_ptrHeaderTextAppearance = 9;
		public static final int PullToRefresh_ptrHeaderTextColor = 10;
		public static final int PullToRefresh_ptrListViewExtrasEnabled = 11;
		public static final int PullToRefresh_ptrMode = 12;
		public static final int PullToRefresh_ptrOverScroll = 13;
		public static final int PullToRefresh_ptrRefreshableViewBackground = 14;
		public static final int PullToRefresh_ptrRotateDrawableWhilePulling = 15;
		public static final int PullToRefresh_ptrScrollingWhileRefreshingEnabled = 16;
		public static final int PullToRefresh_ptrShowIndicator = 17;
		public static final int PullToRefresh_ptrSubHeaderTextAppearance = 18;
		public static final int[] PullToRefresh = {0x7f030022, 0x7f030023,
				0x7f030024, 0x7f030025, 0x7f030026, 0x7f030027, 0x7f030028,
				0x7f030029, 0x7f03002a, 0x7f03002b, 0x7f03002c, 0x7f03002d,
				0x7f03002e, 0x7f03002f, 0x7f030030, 0x7f030031, 0x7f030032,
				0x7f030033, 0x7f030034};
		public static final int RoundAngleImageView_roundHeight = 0;
		public static final int RoundAngleImageView_roundWidth = 1;
		public static final int[] RoundAngleImageView = {0x7f030035, 0x7f030036};
		public static final int TextAppearanceCompatStyleable_android_textSize = 0;
		public static final int[] TextAppearanceCompatStyleable = {0x01010095};
		public static final int Title_backBtnBg = 0;
		public static final int Title_titleBg = 1;
		public static final int Title_titleTextColor = 2;
		public static final int[] Title = {0x7f030000, 0x7f03003f, 0x7f030040};
		public static final int XCheckBox_checkedRes = 0;
		public static final int XCheckBox_defRes = 1;
		public static final int[] XCheckBox = {0x7f030002, 0x7f030013};
		
	}

	public static final class style {

		private style() {

		}

		public static final int AppBaseTheme = 0x7f0c0000;
		public static final int AppTheme = 0x7f0c0001;
		public static final int Crop = 0x7f0c0002;
		public static final int Crop_ActionButton = 0x7f0c0003;
		public static final int Crop_ActionButtonText = 0x7f0c0004;
		public static final int Crop_ActionButtonText_Cancel = 0x7f0c0005;
		public static final int Crop_ActionButtonText_Done = 0x7f0c0006;
		public static final int Crop_DoneCancelBar = 0x7f0c0007;
		public static final int DatePickerDialog = 0x7f0c0008;
		public static final int NPWidget = 0x7f0c0009;
		public static final int NPWidget_Holo_Light_NumberPicker = 0x7f0c000a;
		public static final int NPWidget_Holo_NumberPicker = 0x7f0c000b;
		public static final int NPWidget_NumberPicker = 0x7f0c000c;
		public static final int OnscreenActionIcon = 0x7f0c000d;
		public static final int TextAppearance_Holo_CalendarViewWeekDayView = 0x7f0c000e;
		public static final int TextAppearance_Holo_Light_CalendarViewWeekDayView = 0x7f0c000f;
		public static final int TextAppearance_Small_CalendarViewWeekDayView = 0x7f0c0010;
		public static final int Theme_DeleteImageDialog = 0x7f0c0011;
		public static final int Theme_Dialog_Alert = 0x7f0c0012;
		public static final int UnreadMessageCount = 0x7f0c0013;
		public static final int Widget = 0x7f0c0014;
		public static final int Widget_CalendarView = 0x7f0c0015;
		public static final int Widget_DatePicker = 0x7f0c0016;
		public static final int Widget_Holo_CalendarView = 0x7f0c0017;
		public static final int Widget_Holo_DatePicker = 0x7f0c0018;
		public static final int Widget_Holo_Light_CalendarView = 0x7f0c0019;
		public static final int Widget_Holo_Light_DatePicker = 0x7f0c001a;
		public static final int app_title = 0x7f0c001d;
		public static final int dialog = 0x7f0c001e;
		public static final int divide_line_1 = 0x7f0c0020;
		public static final int divide_line_2 = 0x7f0c0021;
		public static final int text_gray = 0x7f0c0022;
		public static final int text_white = 0x7f0c0024;
		public static final int update_dialog = 0x7f0c0025;
		public static final int xb_activity = 0x7f0c0026;
		public static final int xb_popup_animtion = 0x7f0c0027;
	}

	public static final class string {

		private string() {

		}

		public static final int account_file_authority = 0x7f0b0000;
		public static final int add_friend_confirm = 0x7f0b0002;
		public static final int add_friend_success = 0x7f0b0003;
		public static final int add_friend_verify_dialog_message = 0x7f0b0004;
		public static final int add_friend_verify_dialog_title = 0x7f0b0005;
		public static final int add_you_friend = 0x7f0b0006;
		public static final int addressbooks_search_friend = 0x7f0b0007;
		public static final int app_name = 0x7f0b0008;
		public static final int apply_add_you_friend = 0x7f0b0009;
		public static final int avatar = 0x7f0b000a;
		public static final int back = 0x7f0b000b;
		public static final int blacklist_title = 0x7f0b000c;
		public static final int bottom_load_fail = 0x7f0b000d;
		public static final int bottom_load_loading = 0x7f0b000e;
		public static final int bottom_load_loadmore = 0x7f0b000f;
		public static final int bottom_load_nomore = 0x7f0b0010;
		public static final int cancel = 0x7f0b0015;
		public static final int choose_from_albums = 0x7f0b0017;
		public static final int click_look = 0x7f0b0018;
		public static final int complete = 0x7f0b0019;
		public static final int connecting = 0x7f0b001a;
		public static final int copymessage = 0x7f0b001b;
		public static final int crop = 0x7f0b001c;
		public static final int crop__cancel = 0x7f0b001d;
		public static final int crop__done = 0x7f0b001e;
		public static final int crop__pick_error = 0x7f0b001f;
		public static final int crop__saving = 0x7f0b0020;
		public static final int crop__wait = 0x7f0b0021;
		public static final int date_picker_decrement_day_button = 0x7f0b0024;
		public static final int date_picker_decrement_month_button = 0x7f0b0025;
		public static final int date_picker_decrement_year_button = 0x7f0b0026;
		public static final int date_picker_dialog_title = 0x7f0b0027;
		public static final int date_picker_increment_day_button = 0x7f0b0028;
		public static final int date_picker_increment_month_button = 0x7f0b0029;
		public static final int date_picker_increment_year_button = 0x7f0b002a;
		public static final int dateformat_md = 0x7f0b002b;
		public static final int dateformat_mdhm = 0x7f0b002c;
		public static final int dateformat_ymd = 0x7f0b002d;
		public static final int delete = 0x7f0b002f;
		public static final int delete_friend = 0x7f0b0030;
		public static final int delete_group = 0x7f0b0031;
		public static final int delete_record = 0x7f0b0032;
		public static final int deletemessage = 0x7f0b0033;
		public static final int df_hm_ymd = 0x7f0b0034;
		public static final int df_md = 0x7f0b0035;
		public static final int df_ym = 0x7f0b0036;
		public static final int df_ymd = 0x7f0b0037;
		public static final int df_ymdhm = 0x7f0b0038;
		public static final int dialog_msg_forward = 0x7f0b003c;
		public static final int dialog_msg_resend = 0x7f0b003d;
		public static final int dialogmessage_login_failure = 0x7f0b003e;
		public static final int dialogmessage_logout = 0x7f0b003f;
		public static final int dialogmessage_pwd_error = 0x7f0b0040;
		public static final int disconnect = 0x7f0b0041;
		public static final int edit = 0x7f0b0053;
		public static final int file = 0x7f0b0054;
		public static final int file_size = 0x7f0b0055;
		public static final int foceground_notification = 0x7f0b0058;
		public static final int forwardmessage = 0x7f0b0059;
		public static final int friend_verify_msg = 0x7f0b005a;
		public static final int friend_verify_notice = 0x7f0b005b;
		public static final int friendask_added = 0x7f0b005c;
		public static final int friendask_apply_add_friend = 0x7f0b005d;
		public static final int friendask_nothandled = 0x7f0b005e;
		public static final int friends = 0x7f0b005f;
		public static final int gallery_album = 0x7f0b0060;
		public static final int gallery_all = 0x7f0b0061;
		public static final int gallery_app_name = 0x7f0b0062;
		public static final int gallery_choose = 0x7f0b0063;
		public static final int gallery_delete_media_tip = 0x7f0b0064;
		public static final int gallery_executelaw_record = 0x7f0b0065;
		public static final int gallery_footer_tip_image = 0x7f0b0066;
		public static final int gallery_footer_tip_video = 0x7f0b0067;
		public static final int gallery_footer_tip_video_iamge = 0x7f0b0068;
		public static final int gallery_image = 0x7f0b0069;
		public static final int gallery_no_image_locked_1 = 0x7f0b006a;
		public static final int gallery_no_image_locked_2 = 0x7f0b006b;
		public static final int gallery_no_media = 0x7f0b006c;
		public static final int gallery_other = 0x7f0b006d;
		public static final int gallery_picker = 0x7f0b006e;
		public static final int gallery_use = 0x7f0b006f;
		public static final int gallery_video = 0x7f0b0070;
		public static final int gallery_video_error = 0x7f0b0071;
		public static final int group_member = 0x7f0b0073;
		public static final int group_prompt_added_group = 0x7f0b0074;
		public static final int group_prompt_changed_group_name = 0x7f0b0075;
		public static final int group_prompt_had = 0x7f0b0076;
		public static final int group_prompt_invite_you = 0x7f0b0077;
		public static final int group_prompt_quited_group = 0x7f0b0078;
		public static final int group_prompt_removed_group = 0x7f0b0079;
		public static final int group_prompt_removed_member = 0x7f0b007a;
		public static final int group_prompt_you_been_removed = 0x7f0b007b;
		public static final int group_prompt_you_changed_group_name = 0x7f0b007c;
		public static final int group_prompt_you_had = 0x7f0b007d;
		public static final int group_prompt_you_invite = 0x7f0b007e;
		public static final int groups = 0x7f0b007f;
		public static final int has_push_message = 0x7f0b0082;
		public static final int invite = 0x7f0b008e;
		public static final int law_app_name = 0x7f0b0094;
		public static final int load_fail = 0x7f0b0095;
		public static final int location = 0x7f0b0096;
		public static final int location_city = 0x7f0b0097;
		public static final int location_district = 0x7f0b0098;
		public static final int location_mock_dialog_msg = 0x7f0b0099;
		public static final int location_mock_dialog_reboot_msg = 0x7f0b009a;
		public static final int location_mock_dialog_title = 0x7f0b009b;
		public static final int location_mock_dialog_uninstall_msg = 0x7f0b009c;
		public static final int location_mock_go_setup = 0x7f0b009d;
		public static final int location_province = 0x7f0b009e;
		public static final int logining = 0x7f0b00be;
		public static final int map_fragment_name = 0x7f0b00c1;
		public static final int message_nonrecognition = 0x7f0b00c2;
		public static final int message_notify_new_message_notify = 0x7f0b00c3;
		public static final int message_notify_new_message_shake_notify = 0x7f0b00c4;
		public static final int message_notify_new_message_voice_notify = 0x7f0b00c5;
		public static final int message_notify_title = 0x7f0b00c6;
		public static final int message_video_big_tip = 0x7f0b00c7;
		public static final int more = 0x7f0b00c8;
		public static final int msg_receive_fail = 0x7f0b00c9;
		public static final int nearby = 0x7f0b00cd;
		public static final int no = 0x7f0b00ce;
		public static final int no_result_addressbooks = 0x7f0b00cf;
		public static final int no_result_recentchat = 0x7f0b00d0;
		public static final int ok = 0x7f0b00d1;
		public static final int people = 0x7f0b00d2;
		public static final int photo = 0x7f0b00d3;
		public static final int photograph = 0x7f0b00d4;
		public static final int picture = 0x7f0b00d5;
		public static final int popup_connect_connecting = 0x7f0b00d6;
		public static final int popup_connect_disconnect = 0x7f0b00d7;
		public static final int popup_connect_will_connect = 0x7f0b00d8;
		public static final int prompt_record_fail = 0x7f0b00d9;
		public static final int prompt_sdcard_full = 0x7f0b00da;
		public static final int prompt_sdcard_unavailable = 0x7f0b00db;
		public static final int pull_refresh = 0x7f0b00dc;
		public static final int pull_refresh_last_update = 0x7f0b00dd;
		public static final int pull_refresh_refreshing = 0x7f0b00de;
		public static final int pull_refresh_release_refresh = 0x7f0b00df;
		public static final int pull_to_refresh_fail = 0x7f0b00e0;
		public static final int pull_to_refresh_from_bottom_pull_label = 0x7f0b00e1;
		public static final int pull_to_refresh_from_bottom_refreshing_label = 0x7f0b00e2;
		public static final int pull_to_refresh_from_bottom_release_label = 0x7f0b00e3;
		public static final int pull_to_refresh_pull_label = 0x7f0b00e4;
		public static final int pull_to_refresh_refreshing_label = 0x7f0b00e5;
		public static final int pull_to_refresh_release_label = 0x7f0b00e6;
		public static final int quit_group = 0x7f0b00e8;
		public static final int receive = 0x7f0b00eb;
		public static final int receiving = 0x7f0b00ec;
		public static final int refresh = 0x7f0b00ef;
		public static final int region = 0x7f0b00f0;
		public static final int region_info = 0x7f0b00f1;
		public static final int retry = 0x7f0b00f2;
		public static final int save = 0x7f0b00f4;
		public static final int save_fail = 0x7f0b00f5;
		public static final int save_success = 0x7f0b00f6;
		public static final int screen = 0x7f0b00f7;
		public static final int search = 0x7f0b00f8;
		public static final int send = 0x7f0b00f9;
		public static final int send_message = 0x7f0b00fa;
		public static final int sending = 0x7f0b00fb;
		public static final int setup = 0x7f0b00fd;
		public static final int shoot_video = 0x7f0b00fe;
		public static final int statusbar_multi_contact_notify = 0x7f0b0100;
		public static final int statusbar_multidiscussionnotify = 0x7f0b0101;
		public static final int statusbar_multigroupnotify = 0x7f0b0102;
		public static final int statusbar_single_contact_multimsg_notify = 0x7f0b0103;
		public static final int statusbar_single_contact_text_notify = 0x7f0b0104;
		public static final int statusbar_single_contact_voice_notify = 0x7f0b0105;
		public static final int success = 0x7f0b0107;
		public static final int sure = 0x7f0b0108;
		public static final int time_picker_decrement_hour_button = 0x7f0b0109;
		public static final int time_picker_decrement_minute_button = 0x7f0b010a;
		public static final int time_picker_decrement_set_am_button = 0x7f0b010b;
		public static final int time_picker_dialog_title = 0x7f0b010c;
		public static final int time_picker_increment_hour_button = 0x7f0b010d;
		public static final int time_picker_increment_minute_button = 0x7f0b010e;
		public static final int time_picker_increment_set_pm_button = 0x7f0b010f;
		public static final int time_picker_separator = 0x7f0b0110;
		public static final int toast_add_group_chat_member_fail = 0x7f0b0111;
		public static final int toast_audio_record_permission_forbid = 0x7f0b0112;
		public static final int toast_camera_photo_error = 0x7f0b0113;
		public static final int toast_cannot_add_friend = 0x7f0b0114;
		public static final int toast_cannot_create_file_on_sdcard = 0x7f0b0115;
		public static final int toast_cannot_create_file_on_sdcard_reboot = 0x7f0b0116;
		public static final int toast_cannot_open_file = 0x7f0b0117;
		public static final int toast_cannot_send_emoji = 0x7f0b0118;
		public static final int toast_cannot_send_photo = 0x7f0b0119;
		public static final int toast_choose_pic_max_count = 0x7f0b011a;
		public static final int toast_create_group_chat_fail = 0x7f0b011b;
		public static final int toast_delete_friend_fail = 0x7f0b011c;
		public static final int toast_delete_group_fail_by_permission = 0x7f0b011d;
		public static final int toast_disconnect = 0x7f0b011e;
		public static final int toast_joinroom_fail_by_max = 0x7f0b011f;
		public static final int toast_no_browser = 0x7f0b0120;
		public static final int toast_no_camera = 0x7f0b0121;
		public static final int toast_open_camera_fail = 0x7f0b0122;
		public static final int toast_out_of_memory = 0x7f0b0123;
		public static final int toast_pass_verify_fail = 0x7f0b0124;
		public static final int toast_pic_is_downloading = 0x7f0b0125;
		public static final int toast_please_fill_full = 0x7f0b0126;
		public static final int toast_pull_to_refresh_fail = 0x7f0b0127;
		public static final int toast_send_verify_fail = 0x7f0b0128;
		public static final int toast_server_error = 0x7f0b0129;
		public static final int today = 0x7f0b012a;
		public static final int update_background = 0x7f0b012b;
		public static final int update_content = 0x7f0b012c;
		public static final int update_download = 0x7f0b012e;
		public static final int update_install_ready_title = 0x7f0b012f;
		public static final int update_last_version = 0x7f0b0130;
		public static final int update_next_time = 0x7f0b0131;
		public static final int update_not_need = 0x7f0b0132;
		public static final int update_now_install = 0x7f0b0133;
		public static final int update_progress = 0x7f0b0134;
		public static final int update_retry_content = 0x7f0b0135;
		public static final int use_multi_dex = 0x7f0b0138;
		public static final int video = 0x7f0b013a;
		public static final int viewpicture_title = 0x7f0b016c;
		public static final int voice = 0x7f0b016d;
		public static final int window_permission_denied = 0x7f0b016e;
		public static final int yes = 0x7f0b0193;
		public static final int yesterday = 0x7f0b0194;
		public static final int you = 0x7f0b0195;
	}

	public static final class layout {

		private layout() {

		}

		public static final int activity_simple_pulltorefresh = 0x7f080002;
		public static final int activity_tabpage = 0x7f080004;
		public static final int calendar_view = 0x7f080007;
		public static final int crop__activity_crop = 0x7f08000c;
		public static final int crop__layout_done_cancel = 0x7f08000d;
		public static final int crop_activity = 0x7f08000e;
		public static final int date_picker_dialog = 0x7f08000f;
		public static final int date_picker_holo = 0x7f080010;
		public static final int gallery_activity_execute_law = 0x7f080013;
		public static final int gallery_activity_tab_picker = 0x7f080014;
		public static final int gallery_activity_video = 0x7f080015;
		public static final int gallery_activity_view = 0x7f080016;
		public static final int gallery_choose_bottom = 0x7f080017;
		public static final int gallery_dialog = 0x7f080018;
		public static final int gallery_footer = 0x7f080019;
		public static final int gallery_no_image = 0x7f08001a;
		public static final int gallery_no_image_locked = 0x7f08001b;
		public static final int gallery_pick_image = 0x7f08001c;
		public static final int gallery_picker_item = 0x7f08001d;
		public static final int gallery_popup_list_vertical = 0x7f08001e;
		public static final int gallery_stickytime = 0x7f08001f;
		public static final int gallery_view_image = 0x7f080020;
		public static final int gallery_view_media = 0x7f080021;
		public static final int gallery_view_title = 0x7f080022;
		public static final int gallery_view_video = 0x7f080023;
		public static final int layout_tab_text = 0x7f08002a;
		public static final int message_common_left = 0x7f080030;
		public static final int message_common_right = 0x7f080031;
		public static final int message_content_file = 0x7f080032;
		public static final int message_content_imgtext = 0x7f080033;
		public static final int message_content_location = 0x7f080034;
		public static final int message_content_photo = 0x7f080035;
		public static final int message_content_text = 0x7f080036;
		public static final int message_content_video = 0x7f080037;
		public static final int message_content_voice_left = 0x7f080038;
		public static final int message_content_voice_right = 0x7f080039;
		public static final int message_friendverifynotice = 0x7f08003a;
		public static final int message_time = 0x7f08003b;
		public static final int number_picker_with_selector_wheel = 0x7f08003d;
		public static final int pull_to_refresh_header_horizontal = 0x7f08003e;
		public static final int pull_to_refresh_header_vertical = 0x7f08003f;
		public static final int simple_media = 0x7f080043;
		public static final int simple_media_choose = 0x7f080044;
		public static final int simple_menu_text = 0x7f080045;
		public static final int simple_tab_layout = 0x7f080046;
		public static final int time_picker_dialog = 0x7f080048;
		public static final int time_picker_holo = 0x7f080049;
		public static final int xlibrary_activity_addressbooks = 0x7f080052;
		public static final int xlibrary_activity_camera = 0x7f080053;
		public static final int xlibrary_activity_chat = 0x7f080054;
		public static final int xlibrary_activity_choosepicture = 0x7f080055;
		public static final int xlibrary_activity_friendverifychat = 0x7f080056;
		public static final int xlibrary_activity_groupmember = 0x7f080057;
		public static final int xlibrary_activity_lookphotos = 0x7f080058;
		public static final int xlibrary_activity_messagenotify = 0x7f080059;
		public static final int xlibrary_activity_serverchatrecord = 0x7f08005a;
		public static final int xlibrary_adapter_adb = 0x7f08005b;
		public static final int xlibrary_adapter_adb_section = 0x7f08005c;
		public static final int xlibrary_adapter_blacklist = 0x7f08005d;
		public static final int xlibrary_adapter_choosepicture = 0x7f08005e;
		public static final int xlibrary_adapter_forward_recentchat = 0x7f08005f;
		public static final int xlibrary_adapter_imgroup_member = 0x7f080060;
		public static final int xlibrary_adapter_imlookphoto_item = 0x7f080061;
		public static final int xlibrary_adapter_recentchat = 0x7f080062;
		public static final int xlibrary_adapter_sendplugin = 0x7f080063;
		public static final int xlibrary_chatedit = 0x7f080064;
		public static final int xlibrary_chatlist_header = 0x7f080065;
		public static final int xlibrary_chatroom_bar = 0x7f080066;
		public static final int xlibrary_choose_region_activity = 0x7f080067;
		public static final int xlibrary_choose_region_section_divider = 0x7f080068;
		public static final int xlibrary_choose_region_textview_region = 0x7f080069;
		public static final int xlibrary_editview_qqexpression = 0x7f08006a;
		public static final int xlibrary_footer_bottomload = 0x7f08006b;
		public static final int xlibrary_footer_pulltorefresh = 0x7f08006c;
		public static final int xlibrary_footer_serverchat = 0x7f08006d;
		public static final int xlibrary_menuitem = 0x7f08006e;
		public static final int xlibrary_menuitem_footer = 0x7f08006f;
		public static final int xlibrary_prompt_connection = 0x7f080070;
		public static final int xlibrary_recordprompt = 0x7f080071;
		public static final int xlibrary_refreshview = 0x7f080072;
		public static final int xlibrary_refreshview_loadmoremessage = 0x7f080073;
		public static final int xlibrary_textview_subtitle = 0x7f080074;
		public static final int xlibrary_textview_title = 0x7f080075;
		public static final int xlibrary_textview_titleright = 0x7f080076;
		public static final int xlibrary_title = 0x7f080077;
		public static final int xlibrary_update_dialog = 0x7f080078;
		public static final int xlibrary_update_dialog_download = 0x7f080079;
		public static final int xlibrary_view_fail = 0x7f08007a;
		public static final int xlibrary_view_no_search_result = 0x7f08007b;
		public static final int xlibrary_xprogress = 0x7f08007c;
	}

	public static final class id {

		private id() {

		}

		public static final int album = 0x7f070000;
		public static final int always = 0x7f070001;
		public static final int amPm = 0x7f070002;
		public static final int bgCover = 0x7f070006;
		public static final int btn = 0x7f070009;
		public static final int btnAdd = 0x7f07000a;
		public static final int btnBack = 0x7f07000b;
		public static final int btnBackground = 0x7f07000c;
		public static final int btnCancel = 0x7f07000d;
		public static final int btnChoose = 0x7f07000e;
		public static final int btnDelete = 0x7f07000f;
		public static final int btnExpression = 0x7f070010;
		public static final int btnLeave = 0x7f070011;
		public static final int btnNo = 0x7f070012;
		public static final int btnOK = 0x7f070013;
		public static final int btnOk = 0x7f070014;
		public static final int btnPlay = 0x7f070015;
		public static final int btnPressTalk = 0x7f070016;
		public static final int btnRecord = 0x7f070017;
		public static final int btnRight = 0x7f070018;
		public static final int btnSend = 0x7f070019;
		public static final int btnSwitch = 0x7f07001a;
		public static final int btn_cancel = 0x7f07001b;
		public static final int btn_done = 0x7f07001c;
		public static final int calendar_view = 0x7f07001d;
		public static final int cb = 0x7f070024;
		public static final int cbNew_message_notification = 0x7f070025;
		public static final int cbNew_message_shake_notification = 0x7f070026;
		public static final int cbNew_message_voice_notification = 0x7f070027;
		public static final int changing = 0x7f070029;
		public static final int chatEditView = 0x7f07002a;
		public static final int crop_image = 0x7f07002c;
		public static final int cv_day_names = 0x7f07002e;
		public static final int cv_divider = 0x7f07002f;
		public static final int cv_month_name = 0x7f070030;
		public static final int datePicker = 0x7f070031;
		public static final int day = 0x7f070032;
		public static final int divider = 0x7f070034;
		public static final int etSearch = 0x7f070037;
		public static final int etTalk = 0x7f070038;
		public static final int fl_inner = 0x7f07003a;
		public static final int gridview = 0x7f070042;
		public static final int gv = 0x7f070043;
		public static final int hour = 0x7f070044;
		public static final int icon = 0x7f070045;
		public static final int imageView = 0x7f070046;
		public static final int indicator = 0x7f070047;
		public static final int iv = 0x7f070048;
		public static final int ivAvatar = 0x7f070049;
		public static final int ivCheck = 0x7f07004a;
		public static final int ivChoose = 0x7f07004b;
		public static final int ivClear = 0x7f07004c;
		public static final int ivIcon = 0x7f07004d;
		public static final int ivImage = 0x7f07004e;
		public static final int ivPhoto = 0x7f07004f;
		public static final int ivPic = 0x7f070050;
		public static final int ivPlay = 0x7f070051;
		public static final int ivPullArrow = 0x7f070052;
		public static final int ivVideo = 0x7f070053;
		public static final int ivVoice = 0x7f070054;
		public static final int ivWarning = 0x7f070055;
		public static final int layoutBottom = 0x7f070058;
		public static final int layoutIndicator = 0x7f07005a;
		public static final int layoutOk = 0x7f07005b;
		public static final int layoutTab = 0x7f07005d;
		public static final int layoutTitle = 0x7f07005e;
		public static final int layoutVideo = 0x7f070060;
		public static final int lv = 0x7f07006a;
		public static final int minute = 0x7f07006d;
		public static final int month = 0x7f07006e;
		public static final int never = 0x7f070072;
		public static final int np__decrement = 0x7f070073;
		public static final int np__increment = 0x7f070074;
		public static final int np__numberpicker_input = 0x7f070075;
		public static final int pageIndicator = 0x7f070076;
		public static final int pb = 0x7f070078;
		public static final int pbDownload = 0x7f070079;
		public static final int pbRefresh = 0x7f07007a;
		public static final int pbSending = 0x7f07007b;
		public static final int piMore = 0x7f07007d;
		public static final int pickers = 0x7f07007e;
		public static final int prlv = 0x7f070080;
		public static final int progressBar = 0x7f070081;
		public static final int pull_to_refresh_image = 0x7f070087;
		public static final int pull_to_refresh_progress = 0x7f070088;
		public static final int pull_to_refresh_sub_text = 0x7f070089;
		public static final int pull_to_refresh_text = 0x7f07008a;
		public static final int rootView = 0x7f070098;
		public static final int sb = 0x7f07009a;
		public static final int scrollview = 0x7f07009b;
		public static final int si = 0x7f07009c;
		public static final int sv = 0x7f0700a2;
		public static final int tab = 0x7f0700a7;
		public static final int textView = 0x7f0700a8;
		public static final int thumbnail = 0x7f0700ad;
		public static final int timePicker = 0x7f0700ae;
		public static final int title = 0x7f0700af;
		public static final int touchView = 0x7f0700b1;
		public static final int tv = 0x7f0700b2;
		public static final int tvContent = 0x7f0700b5;
		public static final int tvCurrentTime = 0x7f0700b6;
		public static final int tvDetail = 0x7f0700b7;
		public static final int tvFail = 0x7f0700b8;
		public static final int tvGroupTime = 0x7f0700b9;
		public static final int tvInfo = 0x7f0700ba;
		public static final int tvLetter = 0x7f0700bb;
		public static final int tvLocation = 0x7f0700bc;
		public static final int tvMessage = 0x7f0700bd;
		public static final int tvName = 0x7f0700be;
		public static final int tvNickname = 0x7f0700bf;
		public static final int tvNumber = 0x7f0700c0;
		public static final int tvPb = 0x7f0700c1;
		public static final int tvRefresh = 0x7f0700c3;
		public static final int tvStatus = 0x7f0700c6;
		public static final int tvSubTitle = 0x7f0700c7;
		public static final int tvTab = 0x7f0700c8;
		public static final int tvText = 0x7f0700c9;
		public static final int tvTime = 0x7f0700ca;
		public static final int tvTitle = 0x7f0700cb;
		public static final int tvTotleTime = 0x7f0700cc;
		public static final int tvVoice = 0x7f0700ce;
		public static final int videoView = 0x7f0700d4;
		public static final int view = 0x7f0700d6;
		public static final int viewBackground = 0x7f0700d7;
		public static final int viewChatRoomBar = 0x7f0700d9;
		public static final int viewClick = 0x7f0700da;
		public static final int viewConnecting = 0x7f0700db;
		public static final int viewContent = 0x7f0700dc;
		public static final int viewDivider = 0x7f0700dd;
		public static final int viewExpressionContent = 0x7f0700de;
		public static final int viewExpressionSet = 0x7f0700df;
		public static final int viewExpressionTab = 0x7f0700e0;
		public static final int viewFooter = 0x7f0700e1;
		public static final int viewInfo = 0x7f0700e2;
		public static final int viewInput = 0x7f0700e3;
		public static final int viewLoad = 0x7f0700e4;
		public static final int viewMoreSet = 0x7f0700e5;
		public static final int viewNew_message_notification = 0x7f0700e6;
		public static final int viewNew_message_shake_notification = 0x7f0700e7;
		public static final int viewNew_message_voice_notification = 0x7f0700e8;
		public static final int viewNormal = 0x7f0700e9;
		public static final int viewPullToRefreshFooter = 0x7f0700ea;
		public static final int viewTitle = 0x7f0700eb;
		public static final int vp = 0x7f0700ed;
		public static final int vpExpression = 0x7f0700ee;
		public static final int vpMore = 0x7f0700ef;
		public static final int webview = 0x7f0700f0;
		public static final int year = 0x7f0700f1;
	}

	public static final class drawable {

		private drawable() {

		}

		public static final int animlist_play_voice = 0x7f060001;
		public static final int animlist_prompt_connection = 0x7f060002;
		public static final int arrow = 0x7f060004;
		public static final int avatar_user = 0x7f060007;
		public static final int background_divider_region = 0x7f060009;
		public static final int background_prompt_connection = 0x7f06000a;
		public static final int background_unreadmessagecount = 0x7f06000b;
		public static final int bottom = 0x7f06000d;
		public static final int bottom_p = 0x7f06000f;
		public static final int btn_arrow_region = 0x7f060011;
		public static final int btn_arrow_region_expand = 0x7f060012;
		public static final int btn_delete = 0x7f060014;
		public static final int btn_video_capture_send = 0x7f060020;
		public static final int camera_crop = 0x7f060022;
		public static final int chat_bubble_left = 0x7f060026;
		public static final int chat_bubble_right = 0x7f060027;
		public static final int chat_img = 0x7f060028;
		public static final int chat_img_loading = 0x7f060029;
		public static final int chat_img_loading_bg = 0x7f06002a;
		public static final int chat_img_wrong = 0x7f06002b;
		public static final int chat_time = 0x7f06002c;
		public static final int clip_point = 0x7f06002d;
		public static final int contact_category_bar = 0x7f06002e;
		public static final int content_frame = 0x7f06002f;
		public static final int crop__divider = 0x7f060030;
		public static final int crop__ic_cancel = 0x7f060031;
		public static final int crop__ic_done = 0x7f060032;
		public static final int crop__selectable_background = 0x7f060033;
		public static final int crop__texture = 0x7f060034;
		public static final int crop__tile = 0x7f060035;
		public static final int day_picker_week_view_dayline_holo = 0x7f060036;
		public static final int default_ptr_rotate = 0x7f060037;
		public static final int emotion_del = 0x7f060038;
		public static final int gallery_gen_toast_bg = 0x7f06003c;
		public static final int gallery_seekbar_video = 0x7f06003d;
		public static final int gallery_selector_btn_no = 0x7f06003e;
		public static final int gallery_selector_btn_ok = 0x7f06003f;
		public static final int gallery_selector_btn_press = 0x7f060040;
		public static final int gallery_selector_check = 0x7f060041;
		public static final int gallery_selector_tab_bg = 0x7f060042;
		public static final int gallery_selector_tab_icon = 0x7f060043;
		public static final int gallery_shape_btn_press = 0x7f060044;
		public static final int gallery_shape_default_load = 0x7f060045;
		public static final int gallery_shape_radius_app = 0x7f060046;
		public static final int gallery_shape_radius_blue_left = 0x7f060047;
		public static final int gallery_shape_radius_blue_right = 0x7f060048;
		public static final int gallery_shape_radius_dialog = 0x7f060049;
		public static final int gallery_shape_radius_gray = 0x7f06004a;
		public static final int gallery_shape_radius_red = 0x7f06004b;
		public static final int gallery_shape_radius_top_popup = 0x7f06004c;
		public static final int gallery_shape_radius_white = 0x7f06004d;
		public static final int gallery_top_bg = 0x7f06004e;
		public static final int gallery_top_pulldown = 0x7f06004f;
		public static final int gallery_top_pullup = 0x7f060050;
		public static final int gen_btn_l = 0x7f060051;
		public static final int gen_btn_l_p = 0x7f060052;
		public static final int gen_btn_r = 0x7f060055;
		public static final int gen_btn_r_p = 0x7f060056;
		public static final int gen_check = 0x7f060057;
		public static final int gen_checked = 0x7f060058;
		public static final int gen_default = 0x7f060059;
		public static final int gen_light = 0x7f06005b;
		public static final int gen_light_p = 0x7f06005c;
		public static final int gen_list_withe = 0x7f06005d;
		public static final int gen_list_withe_p = 0x7f06005e;
		public static final int gen_play = 0x7f060067;
		public static final int gen_play1 = 0x7f060068;
		public static final int gen_toast_bg_shadow = 0x7f06006f;
		public static final int ic_dialog_alert = 0x7f060073;
		public static final int ic_launcher = 0x7f060075;
		public static final int ic_launcher_gallery = 0x7f060077;
		public static final int icon_check_blue = 0x7f060079;
		public static final int image_pulltorefresh_gray = 0x7f06007c;
		public static final int image_pulltorefresh_white = 0x7f06007d;
		public static final int image_talkcancel = 0x7f06007e;
		public static final int image_talklong = 0x7f06007f;
		public static final int image_talkshort = 0x7f060080;
		public static final int image_talkstart_1 = 0x7f060081;
		public static final int image_talkstart_2 = 0x7f060082;
		public static final int image_talkstart_3 = 0x7f060083;
		public static final int image_talkstart_4 = 0x7f060084;
		public static final int image_talkstart_5 = 0x7f060085;
		public static final int image_unconnection_1 = 0x7f060086;
		public static final int image_unconnection_2 = 0x7f060087;
		public static final int indicator_arrow = 0x7f060088;
		public static final int indicator_bg_bottom = 0x7f060089;
		public static final int indicator_bg_top = 0x7f06008a;
		public static final int item_background_holo_dark = 0x7f06008b;
		public static final int item_background_holo_light = 0x7f06008c;
		public static final int layer_progress_photodownload = 0x7f060090;
		public static final int list_divider_holo_dark = 0x7f060096;
		public static final int list_divider_holo_light = 0x7f060097;
		public static final int list_focused_holo = 0x7f060098;
		public static final int list_longpressed_holo = 0x7f060099;
		public static final int list_pressed_holo_dark = 0x7f06009a;
		public static final int list_pressed_holo_light = 0x7f06009b;
		public static final int list_selector_background_transition_holo_dark = 0x7f06009c;
		public static final int list_selector_background_transition_holo_light = 0x7f06009d;
		public static final int list_selector_disabled_holo_dark = 0x7f06009e;
		public static final int list_selector_disabled_holo_light = 0x7f06009f;
		public static final int loading_bg = 0x7f0600a1;
		public static final int msg_bar_bg = 0x7f0600a7;
		public static final int msg_bar_emotion = 0x7f0600a8;
		public static final int msg_bar_input_android = 0x7f0600a9;
		public static final int msg_bar_input_sent_android = 0x7f0600aa;
		public static final int msg_bar_more = 0x7f0600ab;
		public static final int msg_bar_talking = 0x7f0600ac;
		public static final int msg_bar_text = 0x7f0600ad;
		public static final int msg_bar_voice = 0x7f0600ae;
		public static final int msg_btn_gray = 0x7f0600af;
		public static final int msg_btn_green = 0x7f0600b0;
		public static final int msg_more_bg = 0x7f0600b1;
		public static final int msg_video = 0x7f0600b2;
		public static final int msg_video_default = 0x7f0600b3;
		public static final int msg_wrong = 0x7f0600b4;
		public static final int nav_bg = 0x7f0600b5;
		public static final int nav_btn = 0x7f0600b6;
		public static final int nav_image_back = 0x7f0600b7;
		public static final int np_numberpicker_selection_divider = 0x7f0600b8;
		public static final int search_bg = 0x7f0600be;
		public static final int search_clear = 0x7f0600bf;
		public static final int search_icon = 0x7f0600c0;
		public static final int search_input = 0x7f0600c1;
		public static final int selector_indicator_region = 0x7f0600c6;
		public static final int selector_list_item_bg = 0x7f0600c7;
		public static final int smiley_0 = 0x7f0600d1;
		public static final int smiley_1 = 0x7f0600d2;
		public static final int smiley_10 = 0x7f0600d3;
		public static final int smiley_11 = 0x7f0600d4;
		public static final int smiley_12 = 0x7f0600d5;
		public static final int smiley_13 = 0x7f0600d6;
		public static final int smiley_14 = 0x7f0600d7;
		public static final int smiley_15 = 0x7f0600d8;
		public static final int smiley_16 = 0x7f0600d9;
		public static final int smiley_17 = 0x7f0600da;
		public static final int smiley_18 = 0x7f0600db;
		public static final int smiley_19 = 0x7f0600dc;
		public static final int smiley_2 = 0x7f0600dd;
		public static final int smiley_20 = 0x7f0600de;
		public static final int smiley_21 = 0x7f0600df;
		public static final int smiley_22 = 0x7f0600e0;
		public static final int smiley_23 = 0x7f0600e1;
		public static final int smiley_24 = 0x7f0600e2;
		public static final int smiley_25 = 0x7f0600e3;
		public static final int smiley_26 = 0x7f0600e4;
		public static final int smiley_27 = 0x7f0600e5;
		public static final int smiley_28 = 0x7f0600e6;
		public static final int smiley_29 = 0x7f0600e7;
		public static final int smiley_3 = 0x7f0600e8;
		public static final int smiley_30 = 0x7f0600e9;
		public static final int smiley_31 = 0x7f0600ea;
		public static final int smiley_32 = 0x7f0600eb;
		public static final int smiley_33 = 0x7f0600ec;
		public static final int smiley_34 = 0x7f0600ed;
		public static final int smiley_35 = 0x7f0600ee;
		public static final int smiley_36 = 0x7f0600ef;
		public static final int smiley_37 = 0x7f0600f0;
		public static final int smiley_38 = 0x7f0600f1;
		public static final int smiley_39 = 0x7f0600f2;
		public static final int smiley_4 = 0x7f0600f3;
		public static final int smiley_40 = 0x7f0600f4;
		public static final int smiley_41 = 0x7f0600f5;
		public static final int smiley_42 = 0x7f0600f6;
		public static final int smiley_43 = 0x7f0600f7;
		public static final int smiley_44 = 0x7f0600f8;
		public static final int smiley_45 = 0x7f0600f9;
		public static final int smiley_46 = 0x7f0600fa;
		public static final int smiley_47 = 0x7f0600fb;
		public static final int smiley_48 = 0x7f0600fc;
		public static final int smiley_49 = 0x7f0600fd;
		public static final int smiley_5 = 0x7f0600fe;
		public static final int smiley_50 = 0x7f0600ff;
		public static final int smiley_51 = 0x7f060100;
		public static final int smiley_52 = 0x7f060101;
		public static final int smiley_53 = 0x7f060102;
		public static final int smiley_54 = 0x7f060103;
		public static final int smiley_55 = 0x7f060104;
		public static final int smiley_56 = 0x7f060105;
		public static final int smiley_57 = 0x7f060106;
		public static final int smiley_58 = 0x7f060107;
		public static final int smiley_59 = 0x7f060108;
		public static final int smiley_6 = 0x7f060109;
		public static final int smiley_60 = 0x7f06010a;
		public static final int smiley_61 = 0x7f06010b;
		public static final int smiley_62 = 0x7f06010c;
		public static final int smiley_63 = 0x7f06010d;
		public static final int smiley_64 = 0x7f06010e;
		public static final int smiley_65 = 0x7f06010f;
		public static final int smiley_66 = 0x7f060110;
		public static final int smiley_67 = 0x7f060111;
		public static final int smiley_68 = 0x7f060112;
		public static final int smiley_69 = 0x7f060113;
		public static final int smiley_7 = 0x7f060114;
		public static final int smiley_70 = 0x7f060115;
		public static final int smiley_71 = 0x7f060116;
		public static final int smiley_72 = 0x7f060117;
		public static final int smiley_73 = 0x7f060118;
		public static final int smiley_74 = 0x7f060119;
		public static final int smiley_75 = 0x7f06011a;
		public static final int smiley_76 = 0x7f06011b;
		public static final int smiley_77 = 0x7f06011c;
		public static final int smiley_78 = 0x7f06011d;
		public static final int smiley_79 = 0x7f06011e;
		public static final int smiley_8 = 0x7f06011f;
		public static final int smiley_80 = 0x7f060120;
		public static final int smiley_81 = 0x7f060121;
		public static final int smiley_82 = 0x7f060122;
		public static final int smiley_83 = 0x7f060123;
		public static final int smiley_84 = 0x7f060124;
		public static final int smiley_85 = 0x7f060125;
		public static final int smiley_86 = 0x7f060126;
		public static final int smiley_87 = 0x7f060127;
		public static final int smiley_88 = 0x7f060128;
		public static final int smiley_89 = 0x7f060129;
		public static final int smiley_9 = 0x7f06012a;
		public static final int tip_error_network = 0x7f06012c;
		public static final int top_arrow = 0x7f060131;
		public static final int top_btn_dark = 0x7f060135;
		public static final int top_btn_red = 0x7f060137;
		public static final int top_delete = 0x7f060139;
		public static final int top_pullup_bg = 0x7f060143;
		public static final int top_pullup_p = 0x7f060144;
		public static final int video_fb = 0x7f06014c;
		public static final int video_ff = 0x7f06014d;
		public static final int video_pause = 0x7f060150;
		public static final int video_play_play = 0x7f060152;

		public static final int video_playshaft = 0x7f060153;
		public static final int video_recorder_recording_btn = 0x7f060154;
		public static final int video_recorder_start_btn_nor = 0x7f060155;
		public static final int video_recorder_start_btn_press = 0x7f060156;
		public static final int video_seekbar_handle = 0x7f060158;
		public static final int voice_played = 0x7f06015c;
		public static final int voice_playing_1 = 0x7f06015d;
		public static final int voice_playing_2 = 0x7f06015e;
		public static final int voice_playing_3 = 0x7f06015f;
		public static final int voice_playing_unplay = 0x7f060160;
	}

	public static final class dimen {

		private dimen() {

		}

		public static final int chat_avatar_size = 0x7f050002;
		public static final int chat_contentview_marginleft = 0x7f050003;
		public static final int chat_contentview_margintop = 0x7f050004;
		public static final int chat_item_height = 0x7f050005;
		public static final int chat_message_divider = 0x7f050006;
		public static final int chat_nickname_marginleft = 0x7f050007;
		public static final int chat_nickname_textsize = 0x7f050008;
		public static final int crop__bar_height = 0x7f050009;
		public static final int header_footer_left_right_padding = 0x7f05000a;
		public static final int header_footer_top_bottom_padding = 0x7f05000b;
		public static final int indicator_corner_radius = 0x7f05000c;
		public static final int indicator_internal_padding = 0x7f05000d;
		public static final int indicator_right_padding = 0x7f05000e;
		public static final int normal_text_size = 0x7f05000f;
		public static final int tab_height = 0x7f050010;
		public static final int title_height = 0x7f050011;
		public static final int title_text_min_margin = 0x7f050012;
	}

	public static final class color {

		private color() {

		}

		public static final int app_color = 0x7f040000;
		public static final int bg_color = 0x7f040001;
		public static final int black = 0x7f040003;
		public static final int blue = 0x7f040004;
		public static final int bubble_dark_background = 0x7f040005;
		public static final int crop__button_bar = 0x7f040009;
		public static final int crop__button_text = 0x7f04000a;
		public static final int crop__selector_focused = 0x7f04000b;
		public static final int crop__selector_pressed = 0x7f04000c;
		public static final int gallery_dialog_text_cancel = 0x7f04000e;
		public static final int gallery_dialog_text_ok = 0x7f04000f;
		public static final int gray = 0x7f040010;
		public static final int normal_black = 0x7f040012;
		public static final int orange_red = 0x7f040013;
		public static final int selector_tab_menu = 0x7f040017;
		public static final int selector_tab_text = 0x7f040018;
		public static final int text_gary = 0x7f04001b;
		public static final int text_white = 0x7f04001e;
		public static final int transparent = 0x7f040020;
		public static final int window_bg_color = 0x7f040023;
	}

	public static final class attr {

		private attr() {

		}

		public static final int backBtnBg = 0x7f030000;
		public static final int calendarViewStyle = 0x7f030001;
		public static final int checkedRes = 0x7f030002;
		public static final int cropImageStyle = 0x7f030003;
		public static final int cv_dateTextAppearance = 0x7f030004;
		public static final int cv_dividerHorizontal = 0x7f030005;
		public static final int cv_firstDayOfWeek = 0x7f030006;
		public static final int cv_focusedMonthDateColor = 0x7f030007;
		public static final int cv_maxDate = 0x7f030008;
		public static final int cv_minDate = 0x7f030009;
		public static final int cv_selectedDateVerticalBar = 0x7f03000a;
		public static final int cv_selectedWeekBackgroundColor = 0x7f03000b;
		public static final int cv_showWeekNumber = 0x7f03000c;
		public static final int cv_shownWeekCount = 0x7f03000d;
		public static final int cv_unfocusedMonthDateColor = 0x7f03000e;
		public static final int cv_weekDayTextAppearance = 0x7f03000f;
		public static final int cv_weekNumberColor = 0x7f030010;
		public static final int cv_weekSeparatorLineColor = 0x7f030011;
		public static final int datePickerStyle = 0x7f030012;
		public static final int defRes = 0x7f030013;
		public static final int dp_calendarViewShown = 0x7f030014;
		public static final int dp_endYear = 0x7f030015;
		public static final int dp_internalLayout = 0x7f030016;
		public static final int dp_maxDate = 0x7f030017;
		public static final int dp_minDate = 0x7f030018;
		public static final int dp_spinnersShown = 0x7f030019;
		public static final int dp_startYear = 0x7f03001a;
		public static final int highlightColor = 0x7f03001b;
		public static final int internalLayout = 0x7f03001c;
		public static final int internalMaxHeight = 0x7f03001d;
		public static final int internalMaxWidth = 0x7f03001e;
		public static final int internalMinHeight = 0x7f03001f;
		public static final int internalMinWidth = 0x7f030020;
		public static final int numberPickerStyle = 0x7f030021;
		public static final int ptrAdapterViewBackground = 0x7f030022;
		public static final int ptrAnimationStyle = 0x7f030023;
		public static final int ptrDrawable = 0x7f030024;
		public static final int ptrDrawableBottom = 0x7f030025;
		public static final int ptrDrawableEnd = 0x7f030026;
		public static final int ptrDrawableStart = 0x7f030027;
		public static final int ptrDrawableTop = 0x7f030028;
		public static final int ptrHeaderBackground = 0x7f030029;
		public static final int ptrHeaderSubTextColor = 0x7f03002a;
		public static final int ptrHeaderTextAppearance = 0x7f03002b;
		public static final int ptrHeaderTextColor = 0x7f03002c;
		public static final int ptrListViewExtrasEnabled = 0x7f03002d;
		public static final int ptrMode = 0x7f03002e;
		public static final int ptrOverScroll = 0x7f03002f;
		public static final int ptrRefreshableViewBackground = 0x7f030030;
		public static final int ptrRotateDrawableWhilePulling = 0x7f030031;
		public static final int ptrScrollingWhileRefreshingEnabled = 0x7f030032;
		public static final int ptrShowIndicator = 0x7f030033;
		public static final int ptrSubHeaderTextAppearance = 0x7f030034;
		public static final int roundHeight = 0x7f030035;
		public static final int roundWidth = 0x7f030036;
		public static final int selectionDivider = 0x7f030037;
		public static final int selectionDividerHeight = 0x7f030038;
		public static final int selectionDividersDistance = 0x7f030039;
		public static final int showCircle = 0x7f03003a;
		public static final int showHandles = 0x7f03003b;
		public static final int showThirds = 0x7f03003c;
		public static final int solidColor = 0x7f03003d;
		public static final int timePickerStyle = 0x7f03003e;
		public static final int titleBg = 0x7f03003f;
		public static final int titleTextColor = 0x7f030040;
		public static final int virtualButtonPressedDrawable = 0x7f030041;
	}

	public static final class array {

		private array() {

		}

		public static final int expression_coding = 0x7f020000;
		public static final int fileEndingAudio = 0x7f020001;
		public static final int fileEndingExcel = 0x7f020002;
		public static final int fileEndingImage = 0x7f020003;
		public static final int fileEndingPPT = 0x7f020004;
		public static final int fileEndingPackage = 0x7f020005;
		public static final int fileEndingPdf = 0x7f020006;
		public static final int fileEndingText = 0x7f020007;
		public static final int fileEndingVideo = 0x7f020008;
		public static final int fileEndingWebText = 0x7f020009;
		public static final int fileEndingWord = 0x7f02000a;
		public static final int location_nearbys = 0x7f02000b;
		public static final int set_avatar = 0x7f02000e;
		public static final int sexes = 0x7f02000f;
	}

	public static final class anim {

		private anim() {

		}

		public static final int gallery_popup_enter = 0x7f010000;
		public static final int gallery_popup_exit = 0x7f010001;
		public static final int slide_in_from_bottom = 0x7f010002;
		public static final int slide_in_from_top = 0x7f010003;
		public static final int slide_out_to_bottom = 0x7f010004;
		public static final int slide_out_to_top = 0x7f010005;
	}
}
