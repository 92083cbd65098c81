package com.melvora.userapp;

public final class R {
    private R() {}

    public static final class color {
        public static int bg = 0x7f050021;
        public static int brand_dark = 0x7f050022;
        public static int brand_green = 0x7f050023;
        public static int brand_orange = 0x7f050024;
        public static int brand_orange2 = 0x7f050025;
        public static int cream = 0x7f05003f;
        public static int danger = 0x7f050040;
        public static int line = 0x7f050071;
        public static int muted = 0x7f050305;
        public static int success = 0x7f050316;
        public static int surface = 0x7f050317;

        private color() {}
    }

    public static final class dimen {
        public static int screen_pad = 0x7f06032f;

        private dimen() {}
    }

    public static final class drawable {
        public static int bg_bottom = 0x7f070079;
        public static int bg_bottom_selected = 0x7f07007a;
        public static int bg_brand = 0x7f07007b;
        public static int bg_card = 0x7f07007c;
        public static int bg_card_v4 = 0x7f07007d;
        public static int bg_category = 0x7f07007e;
        public static int bg_chip = 0x7f07007f;
        public static int bg_chip_v4 = 0x7f070080;
        public static int bg_green = 0x7f070081;
        public static int bg_green_soft = 0x7f070082;
        public static int bg_hero = 0x7f070083;
        public static int bg_hero_v4 = 0x7f070084;
        public static int bg_input = 0x7f070085;
        public static int bg_input_v4 = 0x7f070086;
        public static int bg_nav = 0x7f070087;
        public static int bg_orange_button = 0x7f070088;
        public static int bg_outline = 0x7f070089;
        public static int bg_outline_button = 0x7f07008a;
        public static int bg_profile_circle = 0x7f07008b;
        public static int bg_red_soft = 0x7f07008c;
        public static int bg_search_button = 0x7f07008d;
        public static int bg_soft_green = 0x7f07008e;
        public static int bg_soft_orange = 0x7f07008f;
        public static int ic_add = 0x7f0700b2;
        public static int ic_cart = 0x7f0700bb;
        public static int ic_close = 0x7f0700be;
        public static int ic_grid = 0x7f0700bf;
        public static int ic_home = 0x7f0700c0;
        public static int ic_location = 0x7f0700c2;
        public static int ic_logo = 0x7f0700c3;
        public static int ic_notify_category = 0x7f0700cb;
        public static int ic_notify_confirmed = 0x7f0700cc;
        public static int ic_notify_delivered = 0x7f0700cd;
        public static int ic_notify_delivery = 0x7f0700ce;
        public static int ic_notify_generic = 0x7f0700cf;
        public static int ic_notify_new_food = 0x7f0700d0;
        public static int ic_notify_preparing = 0x7f0700d1;
        public static int ic_notify_price_down = 0x7f0700d2;
        public static int ic_notify_price_up = 0x7f0700d3;
        public static int ic_notify_ready = 0x7f0700d4;
        public static int ic_notify_restaurant = 0x7f0700d5;
        public static int ic_notify_unavailable = 0x7f0700d6;
        public static int ic_orders = 0x7f0700d7;
        public static int ic_profile = 0x7f0700d8;
        public static int ic_remove = 0x7f0700d9;
        public static int ic_search = 0x7f0700da;
        public static int ic_tracking_delivery = 0x7f0700dd;
        public static int ic_tracking_home = 0x7f0700de;
        public static int notification_action_bg = 0x7f07012f;
        public static int notification_detail_bg = 0x7f070136;
        public static int notification_header_bg = 0x7f070137;
        public static int notification_icon_blue_circle = 0x7f070139;
        public static int notification_icon_circle = 0x7f07013a;
        public static int notification_icon_green_circle = 0x7f07013b;
        public static int notification_icon_orange_circle = 0x7f07013c;
        public static int notification_icon_purple_circle = 0x7f07013d;
        public static int notification_icon_red_circle = 0x7f07013e;
        public static int notification_panel_bg = 0x7f070140;
        public static int order_status_delivery_art = 0x7f070145;
        public static int payment_qr_preview = 0x7f070146;
        public static int rasoi_mitra_food_app_icon = 0x7f070147;
        public static int rasoi_mitra_food_launcher_foreground = 0x7f070148;
        public static int rasoi_mitra_food_logo = 0x7f070149;

        private drawable() {}
    }

    public static final class id {
        public static int btnCenter = 0x7f08005f;
        public static int btnZoomIn = 0x7f080060;
        public static int btnZoomOut = 0x7f080061;
        public static int detailCard = 0x7f080093;
        public static int heroIconFrame = 0x7f0800d1;
        public static int heroRow = 0x7f0800d2;
        public static int ivBigIcon = 0x7f0800eb;
        public static int ivBigLogo = 0x7f0800ec;
        public static int ivCompactIcon = 0x7f0800ed;
        public static int ivCompactLogo = 0x7f0800ee;
        public static int line1 = 0x7f0800f8;
        public static int line2 = 0x7f0800f9;
        public static int line3 = 0x7f0800fa;
        public static int line4 = 0x7f0800fb;
        public static int mapView = 0x7f080102;
        public static int node1 = 0x7f080148;
        public static int node2 = 0x7f080149;
        public static int node3 = 0x7f08014a;
        public static int node4 = 0x7f08014b;
        public static int node5 = 0x7f08014c;
        public static int notificationHeader = 0x7f08014f;
        public static int notificationRoot = 0x7f080150;
        public static int statusStrip = 0x7f0801bf;
        public static int timeline1 = 0x7f0801e6;
        public static int timeline2 = 0x7f0801e7;
        public static int timeline3 = 0x7f0801e8;
        public static int timeline4 = 0x7f0801e9;
        public static int timeline5 = 0x7f0801ea;
        public static int trackingHeader = 0x7f0801f2;
        public static int tvAction = 0x7f0801fe;
        public static int tvBigBrand = 0x7f0801ff;
        public static int tvBigMessage = 0x7f080200;
        public static int tvBigNow = 0x7f080201;
        public static int tvBigTagline = 0x7f080202;
        public static int tvBigTitle = 0x7f080203;
        public static int tvBottomMessage = 0x7f080204;
        public static int tvCompactBody = 0x7f080205;
        public static int tvCompactBrand = 0x7f080206;
        public static int tvCompactTitle = 0x7f080207;
        public static int tvDetail1 = 0x7f080208;
        public static int tvDetail2 = 0x7f080209;
        public static int tvDetail3 = 0x7f08020a;
        public static int tvDetail4 = 0x7f08020b;
        public static int tvDetail5 = 0x7f08020c;
        public static int tvDistance = 0x7f08020d;
        public static int tvEta = 0x7f08020e;
        public static int tvHint = 0x7f08020f;
        public static int tvLive = 0x7f080210;
        public static int tvOrder = 0x7f080211;
        public static int tvPartner = 0x7f080212;
        public static int tvRoute = 0x7f080213;
        public static int tvStatus = 0x7f080214;

        private id() {}
    }

    public static final class layout {
        public static int activity_delivery_tracking = 0x7f0b001c;
        public static int notification_big = 0x7f0b0067;
        public static int notification_compact = 0x7f0b0068;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {}
    }

    public static final class raw {
        public static int accept = 0x7f0f0000;
        public static int delivered = 0x7f0f0001;
        public static int order_placed = 0x7f0f0002;
        public static int out_for_delivery = 0x7f0f0004;
        public static int pick_up = 0x7f0f0005;
        public static int preparing = 0x7f0f0006;
        public static int ready = 0x7f0f0007;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 0x7f10001c;
        public static int maptiler_api_key = 0x7f100060;

        private string() {}
    }

    public static final class style {
        public static int Theme_MelvoRa = 0x7f110275;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f130000;

        private xml() {}
    }
}
