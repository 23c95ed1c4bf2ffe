package com.belrofen.app;

public final class R {
    public static final class color {
        public static int black = 2130903042;
        public static int gray_dark = 2130903045;
        public static int gray_light = 2130903046;
        public static int gray_medium = 2130903047;
        public static int green = 2130903048;
        public static int green_light = 2130903049;
        public static int white = 2130903054;
        public static int widgetStatusDown = 2130903055;
        public static int widgetStatusOk = 2130903056;
        public static int zapp_red = 2130903057;
        public static int zapp_red_dark = 2130903058;
        public static int zapp_red_light = 2130903059;
        private color() {}
    }
    public static final class drawable {
        public static int ic_warning = 2131034118;
        public static int ic_website_placeholder = 2131034119;
        public static int logo_alb = 2131034120;
        public static int widget_background = 2131034134;
        public static int widget_card_background = 2131034135;
        public static int widget_icon_background = 2131034136;
        public static int widget_value_card = 2131034137;
        private drawable() {}
    }
    public static final class id {
        public static int btnOpenInvoices = 2131099689;
        public static int btnRefresh = 2131099690;
        public static int cardContainer = 2131099691;
        public static int ivFavicon = 2131099706;
        public static int tvInvoice1 = 2131099735;
        public static int tvInvoice2 = 2131099736;
        public static int tvInvoice3 = 2131099737;
        public static int tvInvoicesUpdated = 2131099738;
        public static int tvLastChecked = 2131099739;
        public static int tvLatency = 2131099740;
        public static int tvSiteTitle = 2131099741;
        public static int tvStatus = 2131099742;
        public static int tvUrl = 2131099743;
        public static int widgetInvoicesRoot = 2131099748;
        public static int widgetRoot = 2131099749;
        private id() {}
    }
    public static final class layout {
        public static int widget_invoices = 2131230729;
        public static int widget_site_monitor = 2131230730;
        private layout() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 2131296256;
        public static int ic_launcher_adaptive_back = 2131296257;
        public static int ic_launcher_adaptive_fore = 2131296258;
        private mipmap() {}
    }
    public static final class string {
        public static int actions = 2131361792;
        public static int active = 2131361793;
        public static int active_services = 2131361794;
        public static int app_name = 2131361796;
        public static int configure = 2131361811;
        public static int dashboard = 2131361812;
        public static int date = 2131361813;
        public static int domains = 2131361848;
        public static int domains_label = 2131361849;
        public static int financial = 2131361852;
        public static int free_hosting_desc = 2131361853;
        public static int free_hosting_title = 2131361854;
        public static int name = 2131361858;
        public static int order_id = 2131361863;
        public static int package_label = 2131361864;
        public static int profile_completion = 2131361865;
        public static int services = 2131361870;
        public static int services_count = 2131361871;
        public static int services_label = 2131361872;
        public static int site_security = 2131361873;
        public static int start_now = 2131361875;
        public static int status = 2131361876;
        public static int support = 2131361879;
        public static int support_tickets = 2131361880;
        public static int total = 2131361898;
        public static int unpaid_invoices = 2131361899;
        public static int widget_config_error = 2131361900;
        public static int widget_config_save = 2131361901;
        public static int widget_config_title = 2131361902;
        public static int widget_config_url_hint = 2131361903;
        public static int widget_config_wifi_only = 2131361904;
        public static int widget_invoice_placeholder = 2131361905;
        public static int widget_invoices_title = 2131361906;
        public static int widget_last_checked_never = 2131361907;
        public static int widget_latency_error = 2131361908;
        public static int widget_latency_label = 2131361909;
        public static int widget_latency_ms = 2131361910;
        public static int widget_latency_unknown = 2131361911;
        public static int widget_latency_waiting = 2131361912;
        public static int widget_open_invoices = 2131361913;
        public static int widget_refresh = 2131361914;
        public static int widget_site_not_configured = 2131361915;
        public static int widget_status_down = 2131361916;
        public static int widget_status_label = 2131361917;
        public static int widget_status_pending = 2131361918;
        public static int widget_status_up = 2131361919;
        public static int widget_tap_to_configure = 2131361920;
        private string() {}
    }
    public static final class style {
        public static int Theme_BelroFen = 2131427336;
        private style() {}
    }
    public static final class xml {
        public static int backup_rules = 2131558400;
        public static int data_extraction_rules = 2131558401;
        public static int invoices_widget_info = 2131558402;
        public static int site_monitor_widget_info = 2131558403;
        private xml() {}
    }
    private R() {}
}
