package com.evribex.bhapticsmanger;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int coordinatorLayoutStyle = 2130837507;
        public static final int font = 2130837508;
        public static final int fontProviderAuthority = 2130837509;
        public static final int fontProviderCerts = 2130837510;
        public static final int fontProviderFetchStrategy = 2130837511;
        public static final int fontProviderFetchTimeout = 2130837512;
        public static final int fontProviderPackage = 2130837513;
        public static final int fontProviderQuery = 2130837514;
        public static final int fontStyle = 2130837515;
        public static final int fontWeight = 2130837516;
        public static final int keylines = 2130837519;
        public static final int layout_anchor = 2130837520;
        public static final int layout_anchorGravity = 2130837521;
        public static final int layout_behavior = 2130837522;
        public static final int layout_dodgeInsetEdges = 2130837523;
        public static final int layout_insetEdge = 2130837524;
        public static final int layout_keyline = 2130837525;
        public static final int statusBarBackground = 2130837527;

        private attr() {
        }
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2130903040;

        private bool() {
        }
    }

    public static final class color {
        public static final int notification_action_color_filter = 2130968587;
        public static final int notification_icon_bg_color = 2130968588;
        public static final int primary_text_default_material_dark = 2130968590;
        public static final int ripple_material_light = 2130968591;
        public static final int secondary_text_default_material_dark = 2130968592;
        public static final int secondary_text_default_material_light = 2130968593;

        private color() {
        }
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131034112;
        public static final int compat_button_inset_vertical_material = 2131034113;
        public static final int compat_button_padding_horizontal_material = 2131034114;
        public static final int compat_button_padding_vertical_material = 2131034115;
        public static final int compat_control_corner_material = 2131034116;
        public static final int notification_action_icon_size = 2131034117;
        public static final int notification_action_text_size = 2131034118;
        public static final int notification_big_circle_margin = 2131034119;
        public static final int notification_content_margin_start = 2131034120;
        public static final int notification_large_icon_height = 2131034121;
        public static final int notification_large_icon_width = 2131034122;
        public static final int notification_main_column_padding_top = 2131034123;
        public static final int notification_media_narrow_margin = 2131034124;
        public static final int notification_right_icon_size = 2131034125;
        public static final int notification_right_side_padding_top = 2131034126;
        public static final int notification_small_icon_background_padding = 2131034127;
        public static final int notification_small_icon_size_as_large = 2131034128;
        public static final int notification_subtext_size = 2131034129;
        public static final int notification_top_pad = 2131034130;
        public static final int notification_top_pad_large_text = 2131034131;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int notification_action_background = 2131099675;
        public static final int notification_bg = 2131099676;
        public static final int notification_bg_low = 2131099677;
        public static final int notification_bg_low_normal = 2131099678;
        public static final int notification_bg_low_pressed = 2131099679;
        public static final int notification_bg_normal = 2131099680;
        public static final int notification_bg_normal_pressed = 2131099681;
        public static final int notification_icon_background = 2131099682;
        public static final int notification_template_icon_bg = 2131099683;
        public static final int notification_template_icon_low_bg = 2131099684;
        public static final int notification_tile_bg = 2131099685;
        public static final int notify_panel_notification_icon_bg = 2131099686;

        private drawable() {
        }
    }

    public static final class id {
        public static final int action_container = 2131165185;
        public static final int action_divider = 2131165186;
        public static final int action_image = 2131165187;
        public static final int action_text = 2131165188;
        public static final int actions = 2131165189;
        public static final int async = 2131165195;
        public static final int blocking = 2131165197;
        public static final int bottom = 2131165198;
        public static final int chronometer = 2131165205;
        public static final int end = 2131165211;
        public static final int forever = 2131165216;
        public static final int icon = 2131165217;
        public static final int icon_group = 2131165218;
        public static final int info = 2131165220;
        public static final int italic = 2131165221;
        public static final int left = 2131165222;
        public static final int line1 = 2131165224;
        public static final int line3 = 2131165225;
        public static final int none = 2131165227;
        public static final int normal = 2131165228;
        public static final int notification_background = 2131165230;
        public static final int notification_main_column = 2131165231;
        public static final int notification_main_column_container = 2131165232;
        public static final int right = 2131165243;
        public static final int right_icon = 2131165244;
        public static final int right_side = 2131165245;
        public static final int start = 2131165247;
        public static final int tag_transition_group = 2131165250;
        public static final int text = 2131165251;
        public static final int text2 = 2131165252;
        public static final int time = 2131165255;
        public static final int title = 2131165257;
        public static final int top = 2131165258;

        private id() {
        }
    }

    public static final class integer {
        public static final int cancel_button_image_alpha = 2131230720;
        public static final int status_bar_notification_info_maxnum = 2131230722;

        private integer() {
        }
    }

    public static final class layout {
        public static final int notification_action = 2131296257;
        public static final int notification_action_tombstone = 2131296258;
        public static final int notification_template_custom_big = 2131296265;
        public static final int notification_template_icon_group = 2131296266;
        public static final int notification_template_part_chronometer = 2131296270;
        public static final int notification_template_part_time = 2131296271;

        private layout() {
        }
    }

    public static final class string {
        public static final int app_name = 2131361804;
        public static final int status_bar_notification_info_overflow = 2131361844;

        private string() {
        }
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131427333;
        public static final int TextAppearance_Compat_Notification_Info = 2131427334;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131427336;
        public static final int TextAppearance_Compat_Notification_Time = 2131427339;
        public static final int TextAppearance_Compat_Notification_Title = 2131427341;
        public static final int Widget_Compat_NotificationActionContainer = 2131427345;
        public static final int Widget_Compat_NotificationActionText = 2131427346;
        public static final int Widget_Support_CoordinatorLayout = 2131427347;

        private style() {
        }
    }

    public static final class styleable {
        public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static final int CoordinatorLayout_Layout_layout_anchor = 1;
        public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static final int CoordinatorLayout_Layout_layout_behavior = 3;
        public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static final int CoordinatorLayout_Layout_layout_keyline = 6;
        public static final int CoordinatorLayout_keylines = 0;
        public static final int CoordinatorLayout_statusBarBackground = 1;
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] CoordinatorLayout = {2130837519, 2130837527};
        public static final int[] CoordinatorLayout_Layout = {16842931, 2130837520, 2130837521, 2130837522, 2130837523, 2130837524, 2130837525};
        public static final int[] FontFamily = {2130837509, 2130837510, 2130837511, 2130837512, 2130837513, 2130837514};
        public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 2130837508, 2130837515, 2130837516};

        private styleable() {
        }
    }
}
