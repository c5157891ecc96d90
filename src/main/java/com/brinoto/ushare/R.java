package com.brinoto.ushare;

public final class R {
    public static final class color {
        public static final int umeng_socialize_color_group = 2131296303;
        public static final int umeng_socialize_comments_bg = 2131296304;
        public static final int umeng_socialize_divider = 2131296305;
        public static final int umeng_socialize_edit_bg = 2131296306;
        public static final int umeng_socialize_grid_divider_line = 2131296307;
        public static final int umeng_socialize_list_item_bgcolor = 2131296308;
        public static final int umeng_socialize_list_item_textcolor = 2131296309;
        public static final int umeng_socialize_shareactivity = 2131296310;
        public static final int umeng_socialize_shareactivitydefault = 2131296311;
        public static final int umeng_socialize_text_friends_list = 2131296312;
        public static final int umeng_socialize_text_share_content = 2131296313;
        public static final int umeng_socialize_text_time = 2131296314;
        public static final int umeng_socialize_text_title = 2131296315;
        public static final int umeng_socialize_text_ucenter = 2131296316;
        public static final int umeng_socialize_ucenter_bg = 2131296317;
        public static final int umeng_socialize_web_bg = 2131296318;
    }

    public static final class dimen {
        public static final int alphabet_size = 2131165214;
        public static final int umeng_socialize_pad_window_height = 2131165228;
        public static final int umeng_socialize_pad_window_width = 2131165229;
    }

    public static final class drawable {
        public static final int umeng_socialize_back_icon = 2130837745;
        public static final int umeng_socialize_btn_bg = 2130837746;
        public static final int umeng_socialize_copy = 2130837747;
        public static final int umeng_socialize_copyurl = 2130837748;
        public static final int umeng_socialize_delete = 2130837749;
        public static final int umeng_socialize_edit_bg = 2130837750;
        public static final int umeng_socialize_fav = 2130837751;
        public static final int umeng_socialize_menu_default = 2130837752;
        public static final int umeng_socialize_more = 2130837753;
        public static final int umeng_socialize_qq = 2130837754;
        public static final int umeng_socialize_qzone = 2130837755;
        public static final int umeng_socialize_share_music = 2130837756;
        public static final int umeng_socialize_share_video = 2130837757;
        public static final int umeng_socialize_share_web = 2130837758;
        public static final int umeng_socialize_wechat = 2130837759;
        public static final int umeng_socialize_wxcircle = 2130837760;
    }

    public static final class id {
        public static final int progress_bar_parent = 2131427757;
        public static final int socialize_image_view = 2131427709;
        public static final int socialize_text_view = 2131427710;
        public static final int umeng_back = 2131427752;
        public static final int umeng_share_btn = 2131427753;
        public static final int umeng_socialize_follow = 2131427754;
        public static final int umeng_socialize_follow_check = 2131427755;
        public static final int umeng_socialize_titlebar = 2131427750;
        public static final int umeng_title = 2131427751;
        public static final int webView = 2131427756;
    }

    public static final class layout {
        public static final int socialize_share_menu_item = 2130903093;
        public static final int umeng_socialize_oauth_dialog = 2130903102;
    }

    public static final class string {
        public static final int app_name = 2131099675;
        public static final int umeng_example_home_btn_plus = 2131100138;
        public static final int umeng_socialize_cancel_btn_str = 2131100139;
        public static final int umeng_socialize_content_hint = 2131100140;
        public static final int umeng_socialize_female = 2131100141;
        public static final int umeng_socialize_mail = 2131100142;
        public static final int umeng_socialize_male = 2131100143;
        public static final int umeng_socialize_send_btn_str = 2131100144;
        public static final int umeng_socialize_share = 2131100145;
        public static final int umeng_socialize_sina = 2131100146;
        public static final int umeng_socialize_sms = 2131100147;
        public static final int umeng_socialize_text_add_custom_platform = 2131100148;
        public static final int umeng_socialize_text_alipay_key = 2131100149;
        public static final int umeng_socialize_text_dingding_key = 2131100150;
        public static final int umeng_socialize_text_douban_key = 2131100151;
        public static final int umeng_socialize_text_dropbox_key = 2131100152;
        public static final int umeng_socialize_text_evernote_key = 2131100153;
        public static final int umeng_socialize_text_facebook_key = 2131100154;
        public static final int umeng_socialize_text_facebookmessager_key = 2131100155;
        public static final int umeng_socialize_text_flickr_key = 2131100156;
        public static final int umeng_socialize_text_foursquare_key = 2131100157;
        public static final int umeng_socialize_text_googleplus_key = 2131100158;
        public static final int umeng_socialize_text_instagram_key = 2131100159;
        public static final int umeng_socialize_text_kakao_key = 2131100160;
        public static final int umeng_socialize_text_laiwangdynamic_key = 2131100161;
        public static final int umeng_socialize_text_line_key = 2131100162;
        public static final int umeng_socialize_text_linkedin_key = 2131100163;
        public static final int umeng_socialize_text_more_key = 2131100164;
        public static final int umeng_socialize_text_pinterest_key = 2131100165;
        public static final int umeng_socialize_text_pocket_key = 2131100166;
        public static final int umeng_socialize_text_qq_key = 2131100167;
        public static final int umeng_socialize_text_qq_zone_key = 2131100168;
        public static final int umeng_socialize_text_renren_key = 2131100169;
        public static final int umeng_socialize_text_sina_key = 2131100170;
        public static final int umeng_socialize_text_tencent_key = 2131100171;
        public static final int umeng_socialize_text_tumblr_key = 2131100172;
        public static final int umeng_socialize_text_twitter_key = 2131100173;
        public static final int umeng_socialize_text_vkontakte_key = 2131100174;
        public static final int umeng_socialize_text_waitting_share = 2131100175;
        public static final int umeng_socialize_text_weixin_circle_key = 2131100176;
        public static final int umeng_socialize_text_weixin_fav_key = 2131100177;
        public static final int umeng_socialize_text_weixin_key = 2131100178;
        public static final int umeng_socialize_text_wenxin_fav = 2131100179;
        public static final int umeng_socialize_text_whatsapp_key = 2131100180;
        public static final int umeng_socialize_text_ydnote_key = 2131100181;
        public static final int umeng_socialize_text_yixin_key = 2131100182;
        public static final int umeng_socialize_text_yixincircle_key = 2131100183;
    }

    public static final class style {
        public static final int ACPLDialog = 2131361792;
        public static final int Theme_UMDefault = 2131361796;
        public static final int Theme_UMDialog = 2131361797;
        public static final int umeng_socialize_action_bar_item_im = 2131361821;
        public static final int umeng_socialize_action_bar_item_tv = 2131361822;
        public static final int umeng_socialize_action_bar_itemlayout = 2131361823;
        public static final int umeng_socialize_divider = 2131361824;
        public static final int umeng_socialize_edit_padding = 2131361825;
        public static final int umeng_socialize_list_item = 2131361826;
        public static final int umeng_socialize_popup_dialog = 2131361827;
    }
}
