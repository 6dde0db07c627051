package com.galvivo.promotion;

public final class R {

    private R() {}

    public static final class attr {

        public static final int facebookIcVector1 = 0x7f0401be;

        public static final int facebookIcVector2 = 0x7f0401bf;

        public static final int facebookMessengerIcVector1 = 0x7f0401c0;

        public static final int facebookMessengerIcVector2 = 0x7f0401c1;

        public static final int hivePromotionCustomReviewBodyTextColor = 0x7f040220;

        public static final int hivePromotionCustomReviewButton = 0x7f040221;

        public static final int hivePromotionCustomReviewLeftButton = 0x7f040222;

        public static final int hivePromotionCustomReviewLeftButtonTextColor = 0x7f040223;

        public static final int hivePromotionCustomReviewRightButton = 0x7f040224;

        public static final int newsBannerFooterIcon = 0x7f040327;

        public static final int newsBottomBarOutline = 0x7f040328;

        public static final int newsBottomBarPlane = 0x7f040329;

        public static final int newsCloseBtnVector1 = 0x7f04032a;

        public static final int newsCloseBtnVector2 = 0x7f04032b;

        public static final int newsCloseBtnVector3 = 0x7f04032c;

        public static final int newsCloseBtnVector4 = 0x7f04032d;

        public static final int newsForceOffBtnVectorIn = 0x7f04032e;

        public static final int newsForceOffBtnVectorOut = 0x7f04032f;

        public static final int newsForceOnBtnVectorIn = 0x7f040330;

        public static final int newsForceOnBtnVectorOut = 0x7f040331;

        public static final int newsMainOutline = 0x7f040332;

        public static final int newsMainPage = 0x7f040333;

        public static final int newsOffColor = 0x7f040334;

        public static final int newsOnColor = 0x7f040335;

        public static final int newsSubOutline = 0x7f040336;

        public static final int newsSubPage = 0x7f040337;

        public static final int newsTabBackground = 0x7f040338;

        public static final int round = 0x7f040399;

        public static final int xIcVector1 = 0x7f0404c4;

        public static final int xIcVector2 = 0x7f0404c5;

        private attr() {}
    }

    public static final class bool {

        public static final int com_galvivo_sdk_ui_is_portrait = 0x7f050002;

        public static final int com_galvivo_sdk_ui_is_tablet = 0x7f050003;

        private bool() {}
    }

    public static final class color {

        public static final int com_galvivo_sdk_promotion_banner_force_text_off_color = 0x7f06007f;

        public static final int com_galvivo_sdk_promotion_banner_force_text_on_color = 0x7f060080;

        public static final int com_galvivo_sdk_promotion_banner_remain_time_text_color = 0x7f060081;

        public static final int com_galvivo_sdk_promotion_banner_remain_time_title_text_color = 0x7f060082;

        public static final int com_galvivo_sdk_promotion_dialog_background_color = 0x7f060083;

        public static final int com_galvivo_sdk_promotion_news_activity_background_color = 0x7f060084;

        public static final int com_galvivo_sdk_promotion_news_tab_item_off_color = 0x7f060085;

        public static final int com_galvivo_sdk_promotion_news_tab_item_on_color = 0x7f060086;

        public static final int hiveDarkNewsBottomBarOutline = 0x7f0600e1;

        public static final int hiveDarkNewsBottomBarPlane = 0x7f0600e2;

        public static final int hiveDarkNewsMainOutline = 0x7f0600e3;

        public static final int hiveDarkNewsMainPage = 0x7f0600e4;

        public static final int hiveDarkNewsSubOutline = 0x7f0600e5;

        public static final int hiveDarkNewsSubPage = 0x7f0600e6;

        public static final int hiveLightNewsBottomBarOutline = 0x7f0600ef;

        public static final int hiveLightNewsBottomBarPlane = 0x7f0600f0;

        public static final int hiveLightNewsMainOutline = 0x7f0600f1;

        public static final int hiveLightNewsMainPage = 0x7f0600f2;

        public static final int hiveLightNewsSubOutline = 0x7f0600f3;

        public static final int hiveLightNewsSubPage = 0x7f0600f4;

        private color() {}
    }

    public static final class dimen {

        public static final int com_galvivo_sdk_progress_max_bar_height = 0x7f0700b9;

        public static final int com_galvivo_sdk_promotion_customview_v2_banner_bottom_height = 0x7f0700ba;

        public static final int com_galvivo_sdk_promotion_customview_v2_banner_button_horizontal_margin = 0x7f0700bb;

        public static final int com_galvivo_sdk_promotion_customview_v2_banner_button_margin = 0x7f0700bc;

        public static final int com_galvivo_sdk_promotion_customview_v2_banner_button_width = 0x7f0700bd;

        public static final int com_galvivo_sdk_promotion_customview_v2_banner_horizontal_margin = 0x7f0700be;

        public static final int com_galvivo_sdk_promotion_customview_v2_banner_vertical_margin = 0x7f0700bf;

        public static final int com_galvivo_sdk_promotion_customview_v2_full_bottom_height = 0x7f0700c0;

        public static final int com_galvivo_sdk_promotion_customview_v2_full_button_horizontal_margin = 0x7f0700c1;

        public static final int com_galvivo_sdk_promotion_customview_v2_full_button_margin = 0x7f0700c2;

        public static final int com_galvivo_sdk_promotion_customview_v2_full_button_width = 0x7f0700c3;

        public static final int com_galvivo_sdk_promotion_customview_v2_full_progress_bar_height = 0x7f0700c4;

        public static final int com_galvivo_sdk_promotion_review_popup_button_area_top_margin = 0x7f0700c5;

        public static final int com_galvivo_sdk_promotion_review_popup_message_text_size = 0x7f0700c6;

        public static final int com_galvivo_sdk_promotion_review_popup_message_top_margin = 0x7f0700c7;

        public static final int com_galvivo_sdk_promotion_review_popup_title_line_spacing = 0x7f0700c8;

        public static final int com_galvivo_sdk_promotion_review_popup_top_margin = 0x7f0700c9;

        public static final int com_galvivo_sdk_ua_share_2btn_area_left_margin = 0x7f0700e5;

        public static final int com_galvivo_sdk_ua_share_2btn_left_margin = 0x7f0700e6;

        public static final int com_galvivo_sdk_ua_share_3btn_area_left_margin = 0x7f0700e7;

        public static final int com_galvivo_sdk_ua_share_3btn_left_margin = 0x7f0700e8;

        public static final int com_galvivo_sdk_ua_share_btn_area_top_margin = 0x7f0700e9;

        public static final int com_galvivo_sdk_ua_share_btn_size = 0x7f0700ea;

        public static final int com_galvivo_sdk_ua_share_popup_3btn_width = 0x7f0700eb;

        public static final int com_galvivo_sdk_ua_share_popup_4btn_width = 0x7f0700ec;

        public static final int com_galvivo_sdk_ua_share_popup_5btn_width = 0x7f0700ed;

        public static final int com_galvivo_sdk_ua_share_popup_bottom_margin = 0x7f0700ee;

        public static final int com_galvivo_sdk_ua_share_popup_middle_margin = 0x7f0700ef;

        public static final int com_galvivo_sdk_ua_share_popup_title_text_size = 0x7f0700f0;

        public static final int promotion_news_banner_footer_item_height_percent = 0x7f070292;

        public static final int promotion_news_banner_frame_view_bottom_content_height_percent = 0x7f070293;

        public static final int promotion_news_banner_frame_view_margin_start_end = 0x7f070294;

        public static final int promotion_news_banner_frame_view_margin_top_bottom = 0x7f070295;

        public static final int promotion_news_banner_item_badge_inner_icon_image_percent = 0x7f070296;

        public static final int promotion_news_banner_item_badge_inner_text_font_size = 0x7f070297;

        public static final int promotion_news_banner_item_badge_inner_text_percent = 0x7f070298;

        public static final int promotion_news_banner_item_badge_margin_left_percent = 0x7f070299;

        public static final int promotion_news_banner_item_gift_imageView_width_percent = 0x7f07029a;

        public static final int promotion_news_banner_item_height_percent = 0x7f07029b;

        public static final int promotion_news_banner_item_imageView_round_percent = 0x7f07029c;

        public static final int promotion_news_banner_item_margin = 0x7f07029d;

        public static final int promotion_news_banner_item_marginTop_percent = 0x7f07029e;

        public static final int promotion_news_force_layout_height_percent = 0x7f07029f;

        public static final int promotion_news_force_textView_height_percent = 0x7f0702a0;

        public static final int promotion_news_frame_view_force_btn_size = 0x7f0702a1;

        public static final int promotion_news_tab_item_badge_marginStart = 0x7f0702a2;

        public static final int promotion_news_tab_item_badge_marginTop = 0x7f0702a3;

        public static final int promotion_news_tab_item_badge_size = 0x7f0702a4;

        public static final int promotion_news_tab_item_content_size = 0x7f0702a5;

        public static final int promotion_news_tab_item_height_percent = 0x7f0702a6;

        public static final int promotion_news_tab_item_icon_size = 0x7f0702a7;

        public static final int promotion_news_tab_item_marginEnd = 0x7f0702a8;

        public static final int promotion_news_tab_item_marginStart = 0x7f0702a9;

        public static final int promotion_news_tab_item_marginTop = 0x7f0702aa;

        public static final int promotion_news_tab_item_radius = 0x7f0702ab;

        public static final int promotion_news_tab_item_text_min_size_percent = 0x7f0702ac;

        public static final int promotion_news_tab_item_text_size_percent = 0x7f0702ad;

        public static final int promotion_news_tab_item_text_spacing_percent = 0x7f0702ae;

        public static final int promotion_news_tab_list_margin = 0x7f0702af;

        public static final int promotion_news_view_back_btn_margin = 0x7f0702b0;

        public static final int promotion_news_view_back_btn_size = 0x7f0702b1;

        public static final int promotion_news_view_close_btn_size = 0x7f0702b2;

        private dimen() {}
    }

    public static final class drawable {

        public static final int hive_progress_bar = 0x7f0801c6;

        public static final int hive_promotion_btn_native_x = 0x7f0801c7;

        public static final int hive_promotion_custom_review_left_button = 0x7f0801c8;

        public static final int hive_promotion_custom_review_left_button_dark = 0x7f0801c9;

        public static final int hive_promotion_custom_review_right_button = 0x7f0801ca;

        public static final int hive_promotion_custom_review_right_button_dark = 0x7f0801cb;

        public static final int hive_promotion_offerwall_btn_x = 0x7f0801cc;

        public static final int hive_promotion_review_popup_btn_close = 0x7f0801cd;

        public static final int hive_promotion_review_star = 0x7f0801ce;

        public static final int promotion_1_box_check_d_flat = 0x7f080238;

        public static final int promotion_1_box_check_s_flat = 0x7f080239;

        public static final int promotion_banner_close_from_down_to_up = 0x7f08023a;

        public static final int promotion_banner_close_from_up_to_down = 0x7f08023b;

        public static final int promotion_banner_force_from_off_to_on = 0x7f08023c;

        public static final int promotion_banner_force_from_on_to_off = 0x7f08023d;

        public static final int promotion_banner_remain_time_layout = 0x7f08023e;

        public static final int promotion_banner_timer_vector = 0x7f08023f;

        public static final int promotion_custom_review_close_btn_dark = 0x7f080240;

        public static final int promotion_custom_review_close_btn_light = 0x7f080241;

        public static final int promotion_customview_btn_close_vector = 0x7f080242;

        public static final int promotion_customview_btn_next_vector = 0x7f080243;

        public static final int promotion_customview_btn_prev_vector = 0x7f080244;

        public static final int promotion_customview_btn_refresh_vector = 0x7f080245;

        public static final int promotion_customview_rounded_shape = 0x7f080246;

        public static final int promotion_news_banner_badge_border = 0x7f080247;

        public static final int promotion_news_banner_footer_icon = 0x7f080248;

        public static final int promotion_news_banner_footer_icon_dark = 0x7f080249;

        public static final int promotion_news_force_from_off_to_on = 0x7f08024a;

        public static final int promotion_news_force_from_on_to_off = 0x7f08024b;

        public static final int promotion_news_frame = 0x7f08024c;

        public static final int promotion_news_frame_close_from_down_to_up = 0x7f08024d;

        public static final int promotion_news_frame_close_from_up_to_down = 0x7f08024e;

        public static final int promotion_news_fullscreen_back_btn_from_down_to_up = 0x7f08024f;

        public static final int promotion_news_fullscreen_back_btn_from_up_to_down = 0x7f080250;

        public static final int promotion_news_fullscreen_close_from_down_to_up = 0x7f080251;

        public static final int promotion_news_fullscreen_close_from_up_to_down = 0x7f080252;

        public static final int promotion_news_tab_item_background = 0x7f080253;

        public static final int promotion_news_tab_item_background_dark = 0x7f080254;

        public static final int promotion_news_tab_item_default_icon = 0x7f080255;

        public static final int promotion_news_tab_item_overlay_background = 0x7f080256;

        public static final int promotion_news_tab_item_overlay_background_land = 0x7f080257;

        public static final int promotion_news_v2_back_btn = 0x7f080258;

        public static final int promotion_news_v2_badge = 0x7f080259;

        public static final int promotion_news_v2_badge_gift_icon = 0x7f08025a;

        public static final int promotion_news_v2_badge_time_icon = 0x7f08025b;

        public static final int promotion_news_v2_force_btn = 0x7f08025c;

        public static final int promotion_news_v2_frame_bottom = 0x7f08025d;

        public static final int promotion_news_v2_frame_close_btn = 0x7f08025e;

        public static final int promotion_news_v2_fullscreen_close_btn = 0x7f08025f;

        public static final int promotion_news_v2_gift_icon = 0x7f080260;

        public static final int promotion_ua_share_btn_facebook = 0x7f080261;

        public static final int promotion_ua_share_btn_kakao = 0x7f080262;

        public static final int promotion_ua_share_btn_line = 0x7f080263;

        public static final int promotion_ua_share_btn_messenger = 0x7f080264;

        public static final int promotion_ua_share_btn_sms = 0x7f080265;

        public static final int promotion_ua_share_btn_telegram = 0x7f080266;

        public static final int promotion_ua_share_btn_url = 0x7f080267;

        public static final int promotion_ua_share_btn_wechat = 0x7f080268;

        public static final int promotion_ua_share_btn_whatsapp = 0x7f080269;

        public static final int promotion_ua_share_btn_x = 0x7f08026a;

        private drawable() {}
    }

    public static final class id {

        public static final int back_imageView = 0x7f0a0087;

        public static final int bannerItem_layout = 0x7f0a0088;

        public static final int bodyTextView = 0x7f0a0094;

        public static final int buttonLayout = 0x7f0a00a2;

        public static final int buttonSpace = 0x7f0a00a4;

        public static final int close_imageView = 0x7f0a00bf;

        public static final int close_image_space = 0x7f0a00c0;

        public static final int content = 0x7f0a00d6;

        public static final int contentLayout = 0x7f0a00d7;

        public static final int contentLayout_bottom = 0x7f0a00d8;

        public static final int contentLayout_marginBottom = 0x7f0a00d9;

        public static final int contentLayout_marginEnd = 0x7f0a00da;

        public static final int contentLayout_marginStart = 0x7f0a00db;

        public static final int contentLayout_marginTop = 0x7f0a00dc;

        public static final int contentLayout_round = 0x7f0a00dd;

        public static final int contentLayout_top = 0x7f0a00de;

        public static final int contentViewLayout = 0x7f0a00e0;

        public static final int content_marginBottom = 0x7f0a00e1;

        public static final int content_marginEnd = 0x7f0a00e2;

        public static final int content_marginStart = 0x7f0a00e3;

        public static final int content_marginTop = 0x7f0a00e4;

        public static final int contents = 0x7f0a00e5;

        public static final int footerItem_layout = 0x7f0a015e;

        public static final int forceBtn = 0x7f0a015f;

        public static final int forceBtn_marginStart = 0x7f0a0160;

        public static final int forceLayout = 0x7f0a0161;

        public static final int forceTextView = 0x7f0a0162;

        public static final int forceTextView_marginStart = 0x7f0a0163;

        public static final int frameLayout = 0x7f0a0166;

        public static final int frameLayout_frameLayout = 0x7f0a0167;

        public static final int frameLayout_imageView = 0x7f0a0168;

        public static final int frame_close_btn = 0x7f0a0169;

        public static final int fullscreen_frameLayout = 0x7f0a016b;

        public static final int hive_default_popup_dialog_close = 0x7f0a018c;

        public static final int hive_default_popup_dialog_main_button = 0x7f0a018d;

        public static final int hive_default_popup_dialog_message = 0x7f0a018e;

        public static final int hive_default_popup_dialog_sub_button = 0x7f0a018f;

        public static final int hive_default_popup_dialog_timer = 0x7f0a0190;

        public static final int hive_default_popup_dialog_title = 0x7f0a0191;

        public static final int hive_default_popup_scroll_view = 0x7f0a0192;

        public static final int hive_default_popup_top_margin = 0x7f0a0193;

        public static final int hive_promotion_review_popup_star = 0x7f0a019f;

        public static final int imageView = 0x7f0a01e2;

        public static final int iv_promotion_view_full_close_button = 0x7f0a01f1;

        public static final int leftButton = 0x7f0a01f8;

        public static final int linearLayout = 0x7f0a0200;

        public static final int news_frameView_layout = 0x7f0a0259;

        public static final int popupLayout = 0x7f0a027b;

        public static final int promotion_banner_remain_time_layout = 0x7f0a0288;

        public static final int promotion_banner_remain_time_layout_padding_left = 0x7f0a0289;

        public static final int promotion_banner_remain_time_layout_padding_right = 0x7f0a028a;

        public static final int promotion_customview_v2_bg = 0x7f0a028b;

        public static final int promotion_customview_v2_bottom = 0x7f0a028c;

        public static final int promotion_customview_v2_btn_close = 0x7f0a028d;

        public static final int promotion_customview_v2_btn_next = 0x7f0a028e;

        public static final int promotion_customview_v2_btn_prev = 0x7f0a028f;

        public static final int promotion_customview_v2_btn_refresh = 0x7f0a0290;

        public static final int promotion_customview_v2_loadingbar = 0x7f0a0291;

        public static final int promotion_customview_v2_root = 0x7f0a0292;

        public static final int promotion_customview_v2_webview = 0x7f0a0293;

        public static final int promotion_dialog = 0x7f0a0294;

        public static final int promotion_news_banner_badge_marginBottom = 0x7f0a0295;

        public static final int promotion_news_banner_badge_marginLeft = 0x7f0a0296;

        public static final int promotion_news_banner_item_badge_icon_image = 0x7f0a0297;

        public static final int promotion_news_banner_item_badge_inner_marginCenter = 0x7f0a0298;

        public static final int promotion_news_banner_item_badge_inner_marginLeft = 0x7f0a0299;

        public static final int promotion_news_banner_item_badge_inner_marginRight = 0x7f0a029a;

        public static final int promotion_news_banner_item_badge_layout = 0x7f0a029b;

        public static final int promotion_news_banner_item_badge_layout_background = 0x7f0a029c;

        public static final int promotion_news_banner_item_badge_text = 0x7f0a029d;

        public static final int promotion_news_banner_item_gift_imageView = 0x7f0a029e;

        public static final int promotion_news_banner_item_imageView = 0x7f0a029f;

        public static final int promotion_news_banner_item_imageView_marginBottom = 0x7f0a02a0;

        public static final int promotion_news_banner_item_imageView_marginEnd = 0x7f0a02a1;

        public static final int promotion_news_banner_item_imageView_marginStart = 0x7f0a02a2;

        public static final int promotion_news_banner_item_imageView_round = 0x7f0a02a3;

        public static final int promotion_news_banner_listView = 0x7f0a02a4;

        public static final int promotion_ua_root = 0x7f0a02a5;

        public static final int promotion_ua_share_bottom_body = 0x7f0a02a6;

        public static final int promotion_ua_share_bottom_body_row1 = 0x7f0a02a7;

        public static final int promotion_ua_share_bottom_body_row2 = 0x7f0a02a8;

        public static final int promotion_ua_share_bottom_body_row3 = 0x7f0a02a9;

        public static final int promotion_ua_share_btn_close_image = 0x7f0a02aa;

        public static final int promotion_ua_share_button = 0x7f0a02ab;

        public static final int promotion_ua_share_button_000 = 0x7f0a02ac;

        public static final int promotion_ua_share_textview_share = 0x7f0a02ad;

        public static final int promotion_view_banner_child_layout = 0x7f0a02ae;

        public static final int promotion_view_banner_child_layout_top = 0x7f0a02af;

        public static final int promotion_view_banner_close_btn = 0x7f0a02b0;

        public static final int promotion_view_banner_force_btn = 0x7f0a02b1;

        public static final int promotion_view_banner_force_btn_margin_left = 0x7f0a02b2;

        public static final int promotion_view_banner_force_layout = 0x7f0a02b3;

        public static final int promotion_view_banner_force_textview = 0x7f0a02b4;

        public static final int promotion_view_banner_force_textview_margin_left = 0x7f0a02b5;

        public static final int promotion_view_banner_margin_bottom = 0x7f0a02b6;

        public static final int promotion_view_banner_margin_end = 0x7f0a02b7;

        public static final int promotion_view_banner_margin_start = 0x7f0a02b8;

        public static final int promotion_view_banner_margin_top = 0x7f0a02b9;

        public static final int promotion_view_banner_parent = 0x7f0a02ba;

        public static final int promotion_view_banner_root = 0x7f0a02bb;

        public static final int promotion_view_custom_imageview = 0x7f0a02bc;

        public static final int promotion_view_custom_webview = 0x7f0a02bd;

        public static final int promotion_view_footer_layout = 0x7f0a02be;

        public static final int promotion_view_footer_layout_margin_bottom = 0x7f0a02bf;

        public static final int promotion_view_full_loadingbar = 0x7f0a02c0;

        public static final int promotion_view_full_root = 0x7f0a02c1;

        public static final int promotion_view_full_webview = 0x7f0a02c2;

        public static final int promotion_view_spinner = 0x7f0a02c3;

        public static final int refreshButton = 0x7f0a02c9;

        public static final int remain_time_icon = 0x7f0a02ca;

        public static final int remain_time_textView = 0x7f0a02cb;

        public static final int remain_time_textView_margin_left = 0x7f0a02cc;

        public static final int remain_time_tile_textView_margin_left = 0x7f0a02cd;

        public static final int remain_time_title_textView = 0x7f0a02ce;

        public static final int rightButton = 0x7f0a02d5;

        public static final int rootLayout_paddingBottom = 0x7f0a02da;

        public static final int root_layout = 0x7f0a02db;

        public static final int rounded_corner = 0x7f0a02dd;

        public static final int tabItem_background = 0x7f0a0332;

        public static final int tabItem_badge = 0x7f0a0333;

        public static final int tabItem_badge_marginStart = 0x7f0a0334;

        public static final int tabItem_badge_marginTop = 0x7f0a0335;

        public static final int tabItem_icon = 0x7f0a0336;

        public static final int tabItem_icon_marginEnd = 0x7f0a0337;

        public static final int tabItem_icon_marginStart = 0x7f0a0338;

        public static final int tabItem_icon_marginTop = 0x7f0a0339;

        public static final int tabItem_layout = 0x7f0a033a;

        public static final int tabItem_overlay_background = 0x7f0a033b;

        public static final int tabItem_textView = 0x7f0a033c;

        public static final int tabItem_textView_layout = 0x7f0a033d;

        public static final int tabItem_textView_layout_marginEnd = 0x7f0a033e;

        public static final int tabItem_textView_marginEnd = 0x7f0a033f;

        public static final int tabLayout = 0x7f0a0340;

        public static final int tabLayout_marginTop = 0x7f0a0341;

        public static final int tabList = 0x7f0a0342;

        public static final int titleTextView = 0x7f0a036c;

        public static final int uiLayout = 0x7f0a037b;

        public static final int uiLayout_marginBottom = 0x7f0a037c;

        public static final int uiLayout_marginEnd = 0x7f0a037d;

        public static final int uiLayout_marginStart = 0x7f0a037e;

        public static final int uiLayout_marginTop = 0x7f0a037f;

        public static final int webView = 0x7f0a0391;

        private id() {}
    }

    public static final class integer {

        public static final int com_galvivo_sdk_promotion_customview_v2_banner_bottom_button_height = 0x7f0b0008;

        public static final int com_galvivo_sdk_promotion_customview_v2_banner_bottom_vertical_margin = 0x7f0b0009;

        public static final int com_galvivo_sdk_promotion_customview_v2_banner_button_center_space = 0x7f0b000a;

        public static final int com_galvivo_sdk_promotion_customview_v2_banner_height = 0x7f0b000b;

        public static final int com_galvivo_sdk_promotion_customview_v2_banner_progress_bar_bottom_margin = 0x7f0b000c;

        public static final int com_galvivo_sdk_promotion_customview_v2_banner_progress_bar_height = 0x7f0b000d;

        public static final int com_galvivo_sdk_promotion_customview_v2_banner_progress_bar_top_margin = 0x7f0b000e;

        public static final int com_galvivo_sdk_promotion_customview_v2_banner_webview_height = 0x7f0b000f;

        public static final int com_galvivo_sdk_promotion_customview_v2_banner_width = 0x7f0b0010;

        public static final int com_galvivo_sdk_promotion_customview_v2_full_bottom_button_height = 0x7f0b0011;

        public static final int com_galvivo_sdk_promotion_customview_v2_full_bottom_vertical_margin = 0x7f0b0012;

        public static final int com_galvivo_sdk_promotion_customview_v2_full_button_center_space = 0x7f0b0013;

        public static final int com_galvivo_sdk_promotion_customview_v2_full_webview_height = 0x7f0b0014;

        private integer() {}
    }

    public static final class layout {

        public static final int activity_promotion_news_v2 = 0x7f0d001c;

        public static final int hive_promotion_custom_review = 0x7f0d0057;

        public static final int hive_promotion_custom_review_contents = 0x7f0d0058;

        public static final int hive_promotion_review_popup = 0x7f0d0059;

        public static final int news_banner_fragment = 0x7f0d00ae;

        public static final int news_frame_view = 0x7f0d00af;

        public static final int news_v2_fullscreen_view = 0x7f0d00b0;

        public static final int news_web_fragment = 0x7f0d00b1;

        public static final int promotion_customview_v2_banner = 0x7f0d00d2;

        public static final int promotion_customview_v2_full = 0x7f0d00d3;

        public static final int promotion_dialog = 0x7f0d00d4;

        public static final int promotion_news_banner_footer_item = 0x7f0d00d5;

        public static final int promotion_news_banner_item = 0x7f0d00d6;

        public static final int promotion_news_tab_item = 0x7f0d00d7;

        public static final int promotion_ua_dialog = 0x7f0d00d8;

        public static final int promotion_ua_dialog_btn = 0x7f0d00d9;

        public static final int promotion_view_banner = 0x7f0d00da;

        public static final int promotion_view_frame = 0x7f0d00db;

        public static final int promotion_view_full = 0x7f0d00dc;

        private layout() {}
    }

    public static final class string {

        public static final int hive_promotion_banner_remain_time_timer = 0x7f12031f;

        public static final int hive_promotion_banner_remain_time_title = 0x7f120320;

        public static final int hive_promotion_custom_review_body = 0x7f120321;

        public static final int hive_promotion_custom_review_button_left = 0x7f120322;

        public static final int hive_promotion_custom_review_button_right = 0x7f120323;

        public static final int hive_promotion_custom_review_title = 0x7f120324;

        public static final int hive_promotion_in_progress = 0x7f120325;

        public static final int hive_promotion_news_banner_item_badge = 0x7f120326;

        public static final int hive_promotion_news_tab_item = 0x7f120327;

        public static final int hive_promotion_review_button_left = 0x7f120328;

        public static final int hive_promotion_review_button_right = 0x7f120329;

        public static final int hive_promotion_review_time = 0x7f12032a;

        public static final int hive_promotion_share_clipboard = 0x7f12032b;

        public static final int hive_promotion_share_selectapp = 0x7f12032c;

        public static final int hive_promotion_share_title = 0x7f12032d;

        public static final int hive_promotion_style_banner = 0x7f12032e;

        public static final int hive_promotion_style_banner_dont_show_again_period_1 = 0x7f12032f;

        public static final int hive_promotion_style_banner_dont_show_again_period_2 = 0x7f120330;

        public static final int hive_promotion_style_banner_dont_show_again_period_3 = 0x7f120331;

        public static final int hive_promotion_style_banner_dont_show_again_period_4 = 0x7f120332;

        public static final int hive_promotion_style_banner_dont_show_again_period_5 = 0x7f120333;

        public static final int hive_promotion_style_banner_dont_show_again_period_6 = 0x7f120334;

        public static final int hive_promotion_style_banner_dont_show_again_period_7 = 0x7f120335;

        public static final int hive_promotion_ue_errordialog_message = 0x7f120336;

        public static final int promotion_news_banner_footer_item_imageView_ratio = 0x7f1203ac;

        public static final int promotion_news_banner_item_badge_inner_margin_center_ratio = 0x7f1203ad;

        public static final int promotion_news_banner_item_badge_inner_margin_left_ratio = 0x7f1203ae;

        public static final int promotion_news_banner_item_badge_inner_margin_right_ratio = 0x7f1203af;

        public static final int promotion_news_banner_item_badge_margin_bottom_ratio = 0x7f1203b0;

        public static final int promotion_news_banner_item_margin_bottom_ratio = 0x7f1203b1;

        public static final int promotion_news_frame_view_force_btn_marginStart = 0x7f1203b2;

        public static final int promotion_news_frame_view_force_textView_marginStart = 0x7f1203b3;

        public static final int promotion_news_tab_icon_marginEnd_ratio = 0x7f1203b4;

        public static final int promotion_news_tab_icon_marginStart_ratio = 0x7f1203b5;

        public static final int promotion_news_tab_item_paddingBottom = 0x7f1203b6;

        public static final int promotion_news_tab_item_textView_marginEnd_ratio = 0x7f1203b7;

        private string() {}
    }

    public static final class style {

        public static final int HiveColorDark_Promotion = 0x7f130112;

        public static final int HiveColorLight_Promotion = 0x7f130116;

        public static final int Theme_Hive_Promotion_News = 0x7f130201;

        private style() {}
    }

    public static final class styleable {

        public static final int[] NewsColorStyle = {0x7f040334, 0x7f040335};

        public static final int[] PromotionViewRoundedCorner = {0x7f040399};

        public static final int NewsColorStyle_newsOffColor = 0x00000000;

        public static final int NewsColorStyle_newsOnColor = 0x00000001;

        public static final int PromotionViewRoundedCorner_round = 0x00000000;

        private styleable() {}
    }
}
