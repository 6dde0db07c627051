package com.galvivo.ui;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int OffAnimation = 2130968578;
        public static final int OnAnimation = 2130968579;
        public static final int authv4AdultConfirmCloseBtnDown = 2130968649;
        public static final int authv4AdultConfirmCloseBtnUp = 2130968650;
        public static final int authv4AdultConfirmGobackBtnDown = 2130968651;
        public static final int authv4AdultConfirmGobackBtnUp = 2130968652;
        public static final int authv4AdultConfirmGobackDeactiveBtnDown = 2130968653;
        public static final int authv4AdultConfirmGobackDeactiveBtnUp = 2130968654;
        public static final int authv4CloseBtnDown = 2130968655;
        public static final int authv4CloseBtnUp = 2130968656;
        public static final int bgColor = 2130968697;
        public static final int bgDim = 2130968698;
        public static final int bgPages = 2130968699;
        public static final int bgPopup = 2130968700;
        public static final int btnPagesActive = 2130968722;
        public static final int btnPagesInActive = 2130968723;
        public static final int btnPagesSubRed = 2130968724;
        public static final int btnPopupActive = 2130968725;
        public static final int btnPopupInActive = 2130968726;
        public static final int btnPopupSubRed = 2130968727;
        public static final int commonBlack = 2130968869;
        public static final int commonWhite = 2130968870;
        public static final int fontPagesBlue = 2130969056;
        public static final int fontPagesMain = 2130969057;
        public static final int fontPagesRed = 2130969058;
        public static final int fontPagesSub = 2130969059;
        public static final int fontPopupBlue = 2130969060;
        public static final int fontPopupMain = 2130969061;
        public static final int fontPopupRed = 2130969062;
        public static final int fontPopupSub = 2130969063;
        public static final int forceLineBreak = 2130969075;
        public static final int hiveDefaultPopupBackground = 2130969115;
        public static final int hiveDefaultPopupMainButton = 2130969116;
        public static final int hiveDefaultPopupScrollbar = 2130969117;
        public static final int hiveDefaultPopupSubButton = 2130969118;
        public static final int hiveDefaultPopupSubDisableButton = 2130969119;
        public static final int maxHeight = 2130969322;
        public static final int sl_cornerRadius = 2130969556;
        public static final int sl_dx = 2130969557;
        public static final int sl_dy = 2130969558;
        public static final int sl_shadowColor = 2130969559;
        public static final int sl_shadowRadius = 2130969560;
        public static final int syncLineHeight = 2130969621;

        private attr() {
        }
    }

    public static final class dimen {
        public static final int authv4_adult_confirm_dialog_close_btn_margin = 2131165275;
        public static final int authv4_adult_confirm_dialog_close_btn_size = 2131165276;
        public static final int authv4_dialog_close_btn_margin = 2131165289;
        public static final int authv4_dialog_close_btn_size = 2131165290;
        public static final int authv4_signinapple_dialog_close_btn_margin_right = 2131165291;
        public static final int authv4_signinapple_dialog_close_btn_margin_top = 2131165292;
        public static final int com_galvivo_sdk_default_btn_corner_radius = 2131165321;
        public static final int com_galvivo_sdk_default_corner_radius = 2131165322;
        public static final int com_galvivo_sdk_default_popup_2btn_width = 2131165323;
        public static final int com_galvivo_sdk_default_popup_bottom_margin = 2131165324;
        public static final int com_galvivo_sdk_default_popup_btn_height = 2131165325;
        public static final int com_galvivo_sdk_default_popup_btn_layout_width = 2131165326;
        public static final int com_galvivo_sdk_default_popup_btn_space_width = 2131165327;
        public static final int com_galvivo_sdk_default_popup_btn_text_padding = 2131165328;
        public static final int com_galvivo_sdk_default_popup_btn_text_size = 2131165329;
        public static final int com_galvivo_sdk_default_popup_button_area_horizontal_margin = 2131165330;
        public static final int com_galvivo_sdk_default_popup_button_area_vertical_margin = 2131165331;
        public static final int com_galvivo_sdk_default_popup_button_area_vertical_margin_bottom = 2131165332;
        public static final int com_galvivo_sdk_default_popup_close_btn_size = 2131165333;
        public static final int com_galvivo_sdk_default_popup_close_padding = 2131165334;
        public static final int com_galvivo_sdk_default_popup_close_right_margin = 2131165335;
        public static final int com_galvivo_sdk_default_popup_close_start_margin = 2131165336;
        public static final int com_galvivo_sdk_default_popup_close_top_margin = 2131165337;
        public static final int com_galvivo_sdk_default_popup_inner_width = 2131165338;
        public static final int com_galvivo_sdk_default_popup_margin_horizontal = 2131165339;
        public static final int com_galvivo_sdk_default_popup_message_bottom_margin = 2131165340;
        public static final int com_galvivo_sdk_default_popup_message_text_size = 2131165341;
        public static final int com_galvivo_sdk_default_popup_message_top_margin = 2131165342;
        public static final int com_galvivo_sdk_default_popup_scroll_max_height = 2131165343;
        public static final int com_galvivo_sdk_default_popup_scroll_spare_margin = 2131165344;
        public static final int com_galvivo_sdk_default_popup_shadow_radius = 2131165345;
        public static final int com_galvivo_sdk_default_popup_shadow_y = 2131165346;
        public static final int com_galvivo_sdk_default_popup_size_10 = 2131165347;
        public static final int com_galvivo_sdk_default_popup_size_20 = 2131165348;
        public static final int com_galvivo_sdk_default_popup_size_8 = 2131165349;
        public static final int com_galvivo_sdk_default_popup_timer_bottom_margin = 2131165350;
        public static final int com_galvivo_sdk_default_popup_timer_text_size = 2131165351;
        public static final int com_galvivo_sdk_default_popup_title_end_margin = 2131165352;
        public static final int com_galvivo_sdk_default_popup_title_text_size = 2131165353;
        public static final int com_galvivo_sdk_default_popup_top_margin = 2131165354;
        public static final int com_galvivo_sdk_default_popup_width = 2131165355;
        public static final int com_galvivo_sdk_default_shadow_radius = 2131165356;
        public static final int com_galvivo_sdk_exit_popup_button_layout_margin_top = 2131165357;
        public static final int com_galvivo_sdk_exit_popup_text_margin_top = 2131165358;
        public static final int com_galvivo_sdk_permission_content_margin = 2131165359;
        public static final int com_galvivo_sdk_permission_content_text_size = 2131165360;
        public static final int com_galvivo_sdk_permission_popup_btn_width = 2131165361;
        public static final int com_galvivo_sdk_permission_popup_inner_width = 2131165362;
        public static final int com_galvivo_sdk_permission_popup_shadow_radius = 2131165363;
        public static final int com_galvivo_sdk_permission_popup_shadow_y = 2131165364;
        public static final int com_galvivo_sdk_permission_popup_width = 2131165365;
        public static final int com_galvivo_sdk_permission_scroll_max_height = 2131165366;
        public static final int com_galvivo_sdk_permission_scroll_text_width = 2131165367;
        public static final int com_galvivo_sdk_permission_title_text_size = 2131165368;

        private dimen() {
        }
    }

    public static final class color {
        public static final int BlackchestnutOak = 2131099648;
        public static final int MaximumRed = 2131099649;
        public static final int TrueBlue = 2131099650;
        public static final int colorAccent = 2131099744;
        public static final int colorPrimary = 2131099745;
        public static final int colorPrimaryDark = 2131099746;
        public static final int colorWhite = 2131099747;
        public static final int com_galvivo_sdk_default_popup_scrollbar_color = 2131099772;
        public static final int com_galvivo_sdk_default_popup_shadow_color = 2131099773;
        public static final int com_galvivo_sdk_default_shadow_color = 2131099774;
        public static final int hiveBlack = 2131099862;
        public static final int hiveBlackDim = 2131099863;
        public static final int hiveBlueGrey = 2131099864;
        public static final int hiveCommonBlack = 2131099865;
        public static final int hiveCommonWhite = 2131099866;
        public static final int hiveCoral = 2131099867;
        public static final int hiveDarkBgColor = 2131099868;
        public static final int hiveDarkBlack = 2131099869;
        public static final int hiveDarkErrorMessageFontColor = 2131099870;
        public static final int hiveDarkHintTextColor = 2131099871;
        public static final int hiveDarkNavy = 2131099872;
        public static final int hiveDefaultPopupSubDisableButton = 2131099879;
        public static final int hiveDefaultPopupSubDisableButton_dark = 2131099880;
        public static final int hiveGreyBlue = 2131099881;
        public static final int hiveLightBgColor = 2131099882;
        public static final int hiveLightCoral = 2131099883;
        public static final int hiveLightErrorMessageFontColor = 2131099884;
        public static final int hiveLightGrey = 2131099885;
        public static final int hiveLightHintTextColor = 2131099886;
        public static final int hiveLightRed = 2131099893;
        public static final int hiveMainWaterBlue = 2131099894;
        public static final int hiveRed = 2131099895;
        public static final int hiveSkyBlue = 2131099896;
        public static final int hiveSkyGrey = 2131099897;
        public static final int hiveSubRed = 2131099898;
        public static final int hiveSubWaterBlue = 2131099899;
        public static final int hiveTranslucentBlack = 2131099900;
        public static final int hiveWaterBlue = 2131099901;
        public static final int hiveWaterGrey = 2131099902;
        public static final int hiveWhiteDim = 2131099903;
        public static final int hiveblueGrey = 2131099904;

        private color() {
        }
    }

    public static final class drawable {
        public static final int authv4_adult_confirm_close_btn_down = 2131230985;
        public static final int authv4_adult_confirm_close_btn_up = 2131230986;
        public static final int authv4_adult_confirm_goback_btn_down = 2131230987;
        public static final int authv4_adult_confirm_goback_btn_up = 2131230988;
        public static final int authv4_adult_confirm_goback_deactive_btn_down = 2131230989;
        public static final int authv4_adult_confirm_goback_deactive_btn_up = 2131230990;
        public static final int authv4_social_close_btn_down_to_up = 2131230991;
        public static final int authv4_social_close_btn_down_to_up_dark = 2131230992;
        public static final int authv4_social_close_btn_up_to_down = 2131230993;
        public static final int authv4_social_close_btn_up_to_down_dark = 2131230994;
        public static final int hive_default_popup_btn_close_down = 2131231153;
        public static final int hive_default_popup_btn_close_down_dark = 2131231154;
        public static final int hive_default_popup_btn_close_up = 2131231155;
        public static final int hive_default_popup_btn_close_up_dark = 2131231156;
        public static final int hive_default_popup_round_background = 2131231157;
        public static final int hive_default_popup_round_background_dark = 2131231158;
        public static final int hive_default_popup_round_main_button = 2131231159;
        public static final int hive_default_popup_round_main_button_dark = 2131231160;
        public static final int hive_default_popup_round_sub_button = 2131231161;
        public static final int hive_default_popup_round_sub_button_dark = 2131231162;
        public static final int hive_default_popup_round_sub_disable_button = 2131231163;
        public static final int hive_default_popup_round_sub_disable_button_dark = 2131231164;
        public static final int hive_default_popup_scrollbar = 2131231165;
        public static final int hive_default_popup_scrollbar_dark = 2131231166;
        public static final int hive_fullscreen_webview_close_btn_down_to_up = 2131231167;
        public static final int hive_fullscreen_webview_close_btn_up_to_down = 2131231168;
        public static final int hive_popup_border = 2131231170;
        public static final int hive_popup_round_button_box = 2131231171;
        public static final int hive_popup_round_top = 2131231172;
        public static final int hive_popup_round_touch_box = 2131231173;
        public static final int hive_view_close_btn_down_to_up = 2131231189;
        public static final int hive_view_close_btn_up_to_down = 2131231190;

        private drawable() {
        }
    }

    public static final class id {
        public static final int hive_default_popup_dialog_close = 2131362188;
        public static final int hive_default_popup_dialog_main_button = 2131362189;
        public static final int hive_default_popup_dialog_message = 2131362190;
        public static final int hive_default_popup_dialog_sub_button = 2131362191;
        public static final int hive_default_popup_dialog_timer = 2131362192;
        public static final int hive_default_popup_dialog_title = 2131362193;
        public static final int hive_default_popup_scroll_view = 2131362194;
        public static final int popupLayout = 2131362427;
        public static final int socialv4_layout = 2131362579;

        private id() {
        }
    }

    public static final class layout {
        public static final int hive_default_popup = 2131558483;
        public static final int hive_socialv4_ui = 2131558494;

        private layout() {
        }
    }

    public static final class raw {
        public static final int hive_error_embed = 2131820550;
        public static final int hive_error_embed_v2 = 2131820551;

        private raw() {
        }
    }

    public static final class style {
        public static final int Base_HiveNonClearTheme = 2131951633;
        public static final int Base_HiveTheme = 2131951634;
        public static final int Base_Theme_Hive_AppCompat_Translucent = 2131951704;
        public static final int HiveColorDark = 2131951888;
        public static final int HiveColorLight = 2131951892;
        public static final int HiveNonClearTheme = 2131951896;
        public static final int HiveNonClearTheme_v28 = 2131951897;
        public static final int HiveNonClearTheme_v30 = 2131951898;
        public static final int HiveTheme = 2131951899;
        public static final int HiveTheme_v28 = 2131951900;
        public static final int HiveTheme_v30 = 2131951901;
        public static final int Theme_Hive_AppCompat_Translucent = 2131952126;
        public static final int Theme_Hive_AppCompat_Translucent_v26 = 2131952127;
        public static final int Theme_Hive_AppCompat_Translucent_v27 = 2131952128;
        public static final int closeButton = 2131952439;

        private style() {
        }
    }

    public static final class string {
        public static final int hive_auth_getlogintype_call = 2131886777;
        public static final int hive_auth_initialize_call = 2131886778;
        public static final int hive_authv4helper_dialog_cancel = 2131886779;
        public static final int hive_authv4helper_dialog_conflictmsg1 = 2131886780;
        public static final int hive_authv4helper_dialog_conflictmsg2 = 2131886781;
        public static final int hive_authv4helper_dialog_conflictmsg_guest = 2131886782;
        public static final int hive_authv4helper_dialog_ok = 2131886783;
        public static final int hive_authv4impl_provider_type_facebook = 2131886784;
        public static final int hive_authv4impl_provider_type_google = 2131886785;
        public static final int hive_authv4impl_provider_type_googleplay = 2131886786;
        public static final int hive_authv4impl_provider_type_hive = 2131886787;
        public static final int hive_authv4impl_provider_type_huawei = 2131886788;
        public static final int hive_authv4impl_provider_type_line = 2131886789;
        public static final int hive_authv4impl_provider_type_qq = 2131886790;
        public static final int hive_authv4impl_provider_type_signinwithapple = 2131886791;
        public static final int hive_authv4impl_provider_type_steam = 2131886792;
        public static final int hive_authv4impl_provider_type_telegram = 2131886793;
        public static final int hive_authv4impl_provider_type_vk = 2131886794;
        public static final int hive_authv4impl_provider_type_wechat = 2131886795;
        public static final int hive_authv4impl_provider_type_weibo = 2131886796;
        public static final int hive_authv4impl_provider_type_weverse = 2131886797;
        public static final int hive_authv4impl_provider_type_x = 2131886798;
        public static final int hive_language_ar = 2131886809;
        public static final int hive_language_de = 2131886810;
        public static final int hive_language_en = 2131886811;
        public static final int hive_language_es = 2131886812;
        public static final int hive_language_fr = 2131886813;
        public static final int hive_language_id = 2131886814;
        public static final int hive_language_it = 2131886815;
        public static final int hive_language_ja = 2131886816;
        public static final int hive_language_ko = 2131886817;
        public static final int hive_language_ms = 2131886818;
        public static final int hive_language_pt = 2131886819;
        public static final int hive_language_ru = 2131886820;
        public static final int hive_language_th = 2131886821;
        public static final int hive_language_tr = 2131886822;
        public static final int hive_language_vi = 2131886823;
        public static final int hive_language_zh_Hans = 2131886824;
        public static final int hive_language_zh_Hant = 2131886825;
        public static final int hive_logincenter_select_dialog_loading = 2131886826;
        public static final int hive_permission_calendar_desc = 2131886827;
        public static final int hive_permission_calendar_title = 2131886828;
        public static final int hive_permission_camera_desc = 2131886829;
        public static final int hive_permission_camera_title = 2131886830;
        public static final int hive_permission_common_desc = 2131886831;
        public static final int hive_permission_common_title = 2131886832;
        public static final int hive_permission_contacts_desc = 2131886833;
        public static final int hive_permission_contacts_title = 2131886834;
        public static final int hive_permission_get_address = 2131886835;
        public static final int hive_permission_location_desc = 2131886836;
        public static final int hive_permission_location_title = 2131886837;
        public static final int hive_permission_microphone_desc = 2131886838;
        public static final int hive_permission_microphone_title = 2131886839;
        public static final int hive_permission_ok = 2131886840;
        public static final int hive_permission_phone_desc = 2131886841;
        public static final int hive_permission_phone_title = 2131886842;
        public static final int hive_permission_read_phone_state = 2131886843;
        public static final int hive_permission_remind_address = 2131886844;
        public static final int hive_permission_request = 2131886845;
        public static final int hive_permission_request1 = 2131886846;
        public static final int hive_permission_request10 = 2131886847;
        public static final int hive_permission_request11 = 2131886848;
        public static final int hive_permission_request12 = 2131886849;
        public static final int hive_permission_request13 = 2131886850;
        public static final int hive_permission_request14 = 2131886851;
        public static final int hive_permission_request15 = 2131886852;
        public static final int hive_permission_request16 = 2131886853;
        public static final int hive_permission_request17 = 2131886854;
        public static final int hive_permission_request2 = 2131886855;
        public static final int hive_permission_request3 = 2131886856;
        public static final int hive_permission_request4 = 2131886857;
        public static final int hive_permission_request5 = 2131886858;
        public static final int hive_permission_request6 = 2131886859;
        public static final int hive_permission_request7 = 2131886860;
        public static final int hive_permission_request8 = 2131886861;
        public static final int hive_permission_request9 = 2131886862;
        public static final int hive_permission_request_allow = 2131886863;
        public static final int hive_permission_request_contacts = 2131886864;
        public static final int hive_permission_request_permission = 2131886865;
        public static final int hive_permission_request_phone = 2131886866;
        public static final int hive_permission_request_phone_contacts = 2131886867;
        public static final int hive_permission_sensors_desc = 2131886868;
        public static final int hive_permission_sensors_title = 2131886869;
        public static final int hive_permission_settings = 2131886870;
        public static final int hive_permission_skip = 2131886871;
        public static final int hive_permission_sms_desc = 2131886872;
        public static final int hive_permission_sms_title = 2131886873;
        public static final int hive_permission_storage_desc = 2131886874;
        public static final int hive_permission_storage_title = 2131886875;
        public static final int hive_permission_ui_ok = 2131886876;
        public static final int hive_permission_ui_title = 2131886877;
        public static final int hive_permission_write_external_storage = 2131886878;
        public static final int hive_remotelogging_validation_content = 2131886903;
        public static final int hive_remotelogging_validation_title = 2131886904;
        public static final int hive_social_allow_camera_album = 2131886912;
        public static final int hive_social_back_to_game = 2131886913;
        public static final int hive_social_check_name_dialog_message = 2131886914;
        public static final int hive_social_check_name_dialog_no_btn_message = 2131886915;
        public static final int hive_social_check_name_dialog_yes_btn_message = 2131886916;
        public static final int hive_useragree_dialog_backkey = 2131886917;
        public static final int hive_useragree_dialog_loading = 2131886918;
        public static final int hive_useragree_dialog_msg = 2131886919;
        public static final int hive_useragree_dialog_quit = 2131886920;
        public static final int hive_useragree_dialog_retry = 2131886921;
        public static final int hive_useragree_dialog_title = 2131886922;

        private string() {
        }
    }

    public static final class styleable {
        public static final int HiveAnimationButton_OffAnimation = 0;
        public static final int HiveAnimationButton_OnAnimation = 1;
        public static final int HiveTextView_forceLineBreak = 0;
        public static final int HiveTextView_syncLineHeight = 1;
        public static final int MaxHeightScrollView_maxHeight = 0;
        public static final int ShadowLayout_sl_cornerRadius = 0;
        public static final int ShadowLayout_sl_dx = 1;
        public static final int ShadowLayout_sl_dy = 2;
        public static final int ShadowLayout_sl_shadowColor = 3;
        public static final int ShadowLayout_sl_shadowRadius = 4;
        public static final int[] HiveAnimationButton = {2130968578, 2130968579};
        public static final int[] HiveTextView = {2130969075, 2130969621};
        public static final int[] MaxHeightScrollView = {2130969322};
        public static final int[] ShadowLayout = {2130969556, 2130969557, 2130969558, 2130969559, 2130969560};

        private styleable() {
        }
    }
}
