package com.google.firebase.firebase_common;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int font = 2130968833;
        public static final int fontProviderAuthority = 2130968835;
        public static final int fontProviderCerts = 2130968836;
        public static final int fontProviderFetchStrategy = 2130968837;
        public static final int fontProviderFetchTimeout = 2130968838;
        public static final int fontProviderPackage = 2130968839;
        public static final int fontProviderQuery = 2130968840;
        public static final int fontStyle = 2130968841;
        public static final int fontWeight = 2130968843;

        private attr() {}
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2131034112;

        private bool() {}
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131099795;
        public static final int notification_icon_bg_color = 2131099796;
        public static final int notification_material_background_media_default_color = 2131099797;
        public static final int primary_text_default_material_dark = 2131099803;
        public static final int ripple_material_light = 2131099808;
        public static final int secondary_text_default_material_dark = 2131099809;
        public static final int secondary_text_default_material_light = 2131099810;

        private color() {}
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131165283;
        public static final int compat_button_inset_vertical_material = 2131165284;
        public static final int compat_button_padding_horizontal_material = 2131165285;
        public static final int compat_button_padding_vertical_material = 2131165286;
        public static final int compat_control_corner_material = 2131165287;
        public static final int notification_action_icon_size = 2131165477;
        public static final int notification_action_text_size = 2131165478;
        public static final int notification_big_circle_margin = 2131165479;
        public static final int notification_content_margin_start = 2131165482;
        public static final int notification_large_icon_height = 2131165483;
        public static final int notification_large_icon_width = 2131165484;
        public static final int notification_main_column_padding_top = 2131165485;
        public static final int notification_media_narrow_margin = 2131165486;
        public static final int notification_right_icon_size = 2131165487;
        public static final int notification_right_side_padding_top = 2131165488;
        public static final int notification_small_icon_background_padding = 2131165489;
        public static final int notification_small_icon_size_as_large = 2131165490;
        public static final int notification_subtext_size = 2131165491;
        public static final int notification_top_pad = 2131165492;
        public static final int notification_top_pad_large_text = 2131165493;

        private dimen() {}
    }

    public static final class drawable {
        public static final int notification_action_background = 2131232487;
        public static final int notification_bg = 2131232488;
        public static final int notification_bg_low = 2131232489;
        public static final int notification_bg_low_normal = 2131232490;
        public static final int notification_bg_low_pressed = 2131232491;
        public static final int notification_bg_normal = 2131232492;
        public static final int notification_bg_normal_pressed = 2131232493;
        public static final int notification_icon_background = 2131232494;
        public static final int notification_template_icon_bg = 2131232495;
        public static final int notification_template_icon_low_bg = 2131232496;
        public static final int notification_tile_bg = 2131232497;
        public static final int notify_panel_notification_icon_bg = 2131232498;

        private drawable() {}
    }

    public static final class id {
        public static final int action0 = 2131296297;
        public static final int action_container = 2131296308;
        public static final int action_divider = 2131296310;
        public static final int action_image = 2131296311;
        public static final int action_text = 2131296317;
        public static final int actions = 2131296318;
        public static final int async = 2131296366;
        public static final int blocking = 2131296387;
        public static final int cancel_action = 2131296421;
        public static final int chronometer = 2131296437;
        public static final int end_padder = 2131296526;
        public static final int forever = 2131296561;
        public static final int icon = 2131296604;
        public static final int icon_group = 2131296605;
        public static final int info = 2131296623;
        public static final int italic = 2131296641;
        public static final int line1 = 2131296672;
        public static final int line3 = 2131296673;
        public static final int media_actions = 2131296703;
        public static final int normal = 2131296814;
        public static final int notification_background = 2131296818;
        public static final int notification_main_column = 2131296820;
        public static final int notification_main_column_container = 2131296821;
        public static final int right_icon = 2131296933;
        public static final int right_side = 2131296934;
        public static final int status_bar_latest_event_content = 2131297011;
        public static final int text = 2131297057;
        public static final int text2 = 2131297058;
        public static final int time = 2131297082;
        public static final int title = 2131297089;

        private id() {}
    }

    public static final class integer {
        public static final int cancel_button_image_alpha = 2131361798;
        public static final int google_play_services_version = 2131361807;
        public static final int status_bar_notification_info_maxnum = 2131361816;

        private integer() {}
    }

    public static final class layout {
        public static final int notification_action = 2131493190;
        public static final int notification_action_tombstone = 2131493191;
        public static final int notification_media_action = 2131493192;
        public static final int notification_media_cancel_action = 2131493193;
        public static final int notification_template_big_media = 2131493194;
        public static final int notification_template_big_media_custom = 2131493195;
        public static final int notification_template_big_media_narrow = 2131493196;
        public static final int notification_template_big_media_narrow_custom = 2131493197;
        public static final int notification_template_custom_big = 2131493198;
        public static final int notification_template_icon_group = 2131493199;
        public static final int notification_template_lines_media = 2131493200;
        public static final int notification_template_media = 2131493201;
        public static final int notification_template_media_custom = 2131493202;
        public static final int notification_template_part_chronometer = 2131493203;
        public static final int notification_template_part_time = 2131493204;

        private layout() {}
    }

    public static final class string {
        public static final int common_google_play_services_unknown_issue = 2131820822;
        public static final int status_bar_notification_info_overflow = 2131821423;

        private string() {}
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131886393;
        public static final int TextAppearance_Compat_Notification_Info = 2131886394;
        public static final int TextAppearance_Compat_Notification_Info_Media = 2131886395;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131886396;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 2131886397;
        public static final int TextAppearance_Compat_Notification_Media = 2131886398;
        public static final int TextAppearance_Compat_Notification_Time = 2131886399;
        public static final int TextAppearance_Compat_Notification_Time_Media = 2131886400;
        public static final int TextAppearance_Compat_Notification_Title = 2131886401;
        public static final int TextAppearance_Compat_Notification_Title_Media = 2131886402;
        public static final int Widget_Compat_NotificationActionContainer = 2131886618;
        public static final int Widget_Compat_NotificationActionText = 2131886619;

        private style() {}
    }

    public static final class styleable {
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] FontFamily = new int[] {
            2130968835, 2130968836, 2130968837, 2130968838,
            2130968839, 2130968840
        };
        public static final int[] FontFamilyFont = new int[] {
            16844082, 16844083, 16844095, 16844143,
            16844144, 2130968833, 2130968841, 2130968842,
            2130968843, 2130969236
        };

        private styleable() {}
    }
}
