package com.example.widgetwavetrand;

public final class R {
    private R() {}
    public static final class animator {
        private animator() {}
        public static int portfolio_refresh_rotation = 0x7f020000;
    }
    public static final class anim {
        private anim() {}
        public static int rotate_anim = 0x7f010000;
    }
    public static final class color {
        private color() {}
        public static int black = 0x7f050002;
        public static int purple_200 = 0x7f050007;
        public static int purple_500 = 0x7f050008;
        public static int purple_700 = 0x7f050009;
        public static int teal_200 = 0x7f05000a;
        public static int teal_700 = 0x7f05000b;
        public static int white = 0x7f05000e;
    }
    public static final class drawable {
        private drawable() {}
        public static int bg_percent_caret = 0x7f070000;
        public static int dialog_bg = 0x7f070001;
        public static int ic_arrow_down = 0x7f070002;
        public static int ic_arrow_flat = 0x7f070003;
        public static int ic_arrow_up = 0x7f070004;
        public static int ic_launcher_background = 0x7f07000b;
        public static int ic_launcher_foreground = 0x7f07000c;
        public static int ic_refresh = 0x7f07000d;
        public static int portfolio_refresh_icon = 0x7f07001b;
        public static int portfolio_refresh_loading = 0x7f07001c;
        public static int widget_bg = 0x7f07001d;
    }
    public static final class id {
        private id() {}
        public static int alphaValue = 0x7f080026;
        public static int btnApply = 0x7f08002a;
        public static int btnClassic = 0x7f08002b;
        public static int btnModern = 0x7f08002c;
        public static int btnPortfolioSettings = 0x7f08002d;
        public static int chkShowChart = 0x7f08002e;
        public static int chkShowCoins = 0x7f08002f;
        public static int chkShowDescription = 0x7f080030;
        public static int chkShowEma = 0x7f080031;
        public static int chkShowRefresh = 0x7f080032;
        public static int chkShowSample = 0x7f080033;
        public static int coinsBlock = 0x7f080035;
        public static int colorPreview = 0x7f080036;
        public static int descriptionText = 0x7f080039;
        public static int emaBlock = 0x7f08003c;
        public static int emaPercentText = 0x7f08003d;
        public static int percentText = 0x7f08004e;
        public static int portfolioClassic = 0x7f080050;
        public static int portfolioConnect = 0x7f080051;
        public static int portfolioConnectionStatus = 0x7f080052;
        public static int portfolioDisconnect = 0x7f080053;
        public static int portfolioEmpty = 0x7f080054;
        public static int portfolioKey = 0x7f080055;
        public static int portfolioList = 0x7f080056;
        public static int portfolioModern = 0x7f080057;
        public static int portfolioOpacity = 0x7f080058;
        public static int portfolioPreview = 0x7f080059;
        public static int portfolioPreviewIcon = 0x7f08005a;
        public static int portfolioRefresh = 0x7f08005b;
        public static int portfolioRefreshIcon = 0x7f08005c;
        public static int portfolioRefreshSpinner = 0x7f08005d;
        public static int portfolioRoot = 0x7f08005e;
        public static int portfolioSettingsRoot = 0x7f08005f;
        public static int portfolioShowIcons = 0x7f080060;
        public static int portfolioSort = 0x7f080061;
        public static int portfolioSummary = 0x7f080062;
        public static int portfolioTitle = 0x7f080063;
        public static int portfolioTotalPercent = 0x7f080064;
        public static int portfolioTotalPnl = 0x7f080065;
        public static int positionIcon = 0x7f080066;
        public static int positionNumbers = 0x7f080067;
        public static int positionPnl = 0x7f080068;
        public static int positionRow = 0x7f080069;
        public static int positionSymbol = 0x7f08006a;
        public static int sampleBlock = 0x7f08006e;
        public static int seekAlpha = 0x7f08006f;
        public static int trendText = 0x7f080081;
        public static int waveChart = 0x7f080086;
        public static int waveCoinsLabel = 0x7f080087;
        public static int waveDescriptionBlock = 0x7f080088;
        public static int waveDividerOne = 0x7f080089;
        public static int waveDividerTwo = 0x7f08008a;
        public static int waveEmaLabel = 0x7f08008b;
        public static int waveMetrics = 0x7f08008c;
        public static int waveRefresh = 0x7f08008d;
        public static int waveRefreshIcon = 0x7f08008e;
        public static int waveRefreshSpinner = 0x7f08008f;
        public static int waveSampleLabel = 0x7f080090;
        public static int waveSampleValue = 0x7f080091;
        public static int waveSettingsRoot = 0x7f080092;
        public static int widgetRoot = 0x7f080093;
    }
    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0a0000;
        public static int activity_portfolio_settings = 0x7f0a0001;
        public static int dialog_color = 0x7f0a0003;
        public static int portfolio_sort_item = 0x7f0a000c;
        public static int portfolio_widget = 0x7f0a000d;
        public static int portfolio_widget_row = 0x7f0a000e;
        public static int wave_widget = 0x7f0a000f;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0b0000;
        public static int ic_launcher_foreground = 0x7f0b0001;
        public static int ic_launcher_round = 0x7f0b0002;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f0c0001;
        public static int breadth_bar = 0x7f0c0002;
        public static int description_placeholder = 0x7f0c000e;
        public static int load_error = 0x7f0c0012;
        public static int percent_label = 0x7f0c004e;
        public static int percent_placeholder = 0x7f0c004f;
        public static int portfolio_sort_losses = 0x7f0c0050;
        public static int portfolio_sort_profit = 0x7f0c0051;
        public static int portfolio_sort_return = 0x7f0c0052;
        public static int portfolio_sort_symbol = 0x7f0c0053;
        public static int portfolio_sort_title = 0x7f0c0054;
        public static int portfolio_sort_value = 0x7f0c0055;
        public static int progress_bar = 0x7f0c0056;
        public static int trend_label = 0x7f0c0063;
        public static int trend_placeholder = 0x7f0c0064;
    }
    public static final class style {
        private style() {}
        public static int Theme_WidgetWaveTrand = 0x7f0d000a;
    }
    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f0f0000;
        public static int data_extraction_rules = 0x7f0f0001;
        public static int portfolio_widget_info = 0x7f0f0002;
        public static int wave_widget_info = 0x7f0f0003;
    }
}
