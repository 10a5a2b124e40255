package com.valtevik.tv;

public final class R {

    private R() {
    }

    public static final class string {

        private string() {
        }

        public static int app_name = 0x7f10001d;

        public static int brand_red = 0x7f10001f;

        public static int brand_force = 0x7f10001e;

        public static int search_hint = 0x7f100071;

        public static int search = 0x7f100070;

        public static int live_tv = 0x7f10005f;

        public static int movies = 0x7f100067;

        public static int series = 0x7f100075;

        public static int resume = 0x7f10006e;

        public static int play = 0x7f10006c;

        public static int signed_in_as = 0x7f100078;

        public static int channels_count = 0x7f100027;

        public static int movies_count = 0x7f100068;

        public static int series_count = 0x7f100076;

        public static int all = 0x7f10001b;

        public static int logout = 0x7f100066;

        public static int offline = 0x7f10006b;

        public static int loading = 0x7f100060;

        public static int no_content = 0x7f10006a;

        public static int search_no_results = 0x7f100073;

        public static int search_prompt = 0x7f100074;

        public static int signing_in = 0x7f100079;

        public static int retry = 0x7f10006f;

        public static int timeshift = 0x7f10007b;

        public static int connecting = 0x7f100029;

        public static int prev_episode = 0x7f10006d;

        public static int next_episode = 0x7f100069;

        public static int up_next = 0x7f10007c;

        public static int settings = 0x7f100077;

        public static int login_title = 0x7f100065;

        public static int login_hint_user = 0x7f100064;

        public static int login_hint_pass = 0x7f100063;

        public static int login_button = 0x7f100061;

        public static int login_error = 0x7f100062;

        public static int checking_update = 0x7f100028;

        public static int last_update = 0x7f10005e;

        public static int update_title = 0x7f100083;

        public static int update_message = 0x7f100082;

        public static int update_version = 0x7f100084;

        public static int update_download = 0x7f10007f;

        public static int update_close = 0x7f10007e;

        public static int update_downloading = 0x7f100080;

        public static int update_allow_install = 0x7f10007d;

        public static int update_failed = 0x7f100081;
    }

    public static final class color {

        private color() {
        }

        public static int brand_red = 0x7f060025;

        public static int bg_deep = 0x7f060023;

        public static int bg_deep2 = 0x7f060024;

        public static int surface = 0x7f060062;

        public static int card = 0x7f060030;

        public static int accent = 0x7f060019;

        public static int accent_dim = 0x7f06001a;

        public static int card_live = 0x7f060031;

        public static int focus_stroke = 0x7f06003f;

        public static int ic_launcher_background = 0x7f060044;

        public static int scrim = 0x7f06005d;

        public static int surface_focused = 0x7f060063;

        public static int text_muted = 0x7f06006a;

        public static int text_primary = 0x7f06006b;

        public static int text_secondary = 0x7f06006c;
    }

    public static final class mipmap {

        private mipmap() {
        }

        public static int ic_launcher = 0x7f0e0000;

        public static int ic_launcher_foreground = 0x7f0e0001;

        public static int ic_launcher_round = 0x7f0e0002;
    }

    public static final class dimen {

        private dimen() {
        }

        public static int poster_width = 0x7f07009f;

        public static int poster_height = 0x7f07009e;

        public static int poster_gap = 0x7f07009d;

        public static int screen_margin_h = 0x7f0700a0;

        public static int screen_margin_v = 0x7f0700a1;

        public static int text_body = 0x7f0700a2;

        public static int text_small = 0x7f0700a3;

        public static int channel_tile = 0x7f070051;

        public static int home_card_gap = 0x7f070088;

        public static int home_card_height = 0x7f070089;

        public static int home_card_width = 0x7f07008a;

        public static int title_brand = 0x7f0700a4;

        public static int title_card = 0x7f0700a5;
    }

    public static final class drawable {

        private drawable() {
        }

        public static int bg_home = 0x7f080053;

        public static int ic_weather = 0x7f0800c3;

        public static int ic_movies = 0x7f0800b7;

        public static int app_banner = 0x7f08004f;

        public static int bg_channel_banner = 0x7f080050;

        public static int bg_channel_menu = 0x7f080051;

        public static int bg_gradient = 0x7f080052;

        public static int bg_number_badge = 0x7f080054;

        public static int bg_number_input = 0x7f080055;

        public static int bg_player_scrim = 0x7f080056;

        public static int ic_live_tv = 0x7f0800b6;

        public static int ic_pause = 0x7f0800b8;

        public static int ic_play = 0x7f0800b9;

        public static int ic_poster_placeholder = 0x7f0800ba;

        public static int ic_profile = 0x7f0800bb;

        public static int ic_search = 0x7f0800bc;

        public static int ic_series = 0x7f0800bd;

        public static int ic_settings = 0x7f0800be;

        public static int ic_skip_next = 0x7f0800bf;

        public static int ic_skip_prev = 0x7f0800c0;

        public static int ic_timeshift = 0x7f0800c1;

        public static int ic_tv_placeholder = 0x7f0800c2;

        public static int selector_button = 0x7f0800d1;

        public static int selector_button_danger = 0x7f0800d2;

        public static int selector_card = 0x7f0800d3;

        public static int selector_card_live = 0x7f0800d4;

        public static int selector_chip = 0x7f0800d5;

        public static int selector_circle = 0x7f0800d6;

        public static int selector_menu_row = 0x7f0800d7;

        public static int selector_poster = 0x7f0800d8;

        public static int selector_scrubber = 0x7f0800d9;

        public static int selector_tile = 0x7f0800da;

        public static int shape_button = 0x7f0800db;

        public static int shape_button_danger = 0x7f0800dc;

        public static int shape_button_danger_focus = 0x7f0800dd;

        public static int shape_button_focus = 0x7f0800de;

        public static int shape_card = 0x7f0800df;

        public static int shape_card_focus = 0x7f0800e0;

        public static int shape_card_live = 0x7f0800e1;

        public static int shape_chip = 0x7f0800e2;

        public static int shape_chip_focus = 0x7f0800e3;

        public static int shape_chip_selected = 0x7f0800e4;

        public static int shape_circle = 0x7f0800e5;

        public static int shape_dialog_card = 0x7f0800e6;

        public static int shape_input = 0x7f0800e7;

        public static int shape_menu_row_focus = 0x7f0800e8;

        public static int shape_pill = 0x7f0800e9;

        public static int shape_poster = 0x7f0800ea;

        public static int shape_poster_focus = 0x7f0800eb;

        public static int shape_tile = 0x7f0800ec;

        public static int shape_tile_focus = 0x7f0800ed;
    }

    public static final class id {

        private id() {
        }

        public static int brand = 0x7f0a0062;

        public static int clock = 0x7f0a0086;

        public static int buttonRow = 0x7f0a0070;

        public static int cardsRow = 0x7f0a0076;

        public static int path = 0x7f0a013c;

        public static int btnPlayPause = 0x7f0a006a;

        public static int btnPrev = 0x7f0a006b;

        public static int btnNext = 0x7f0a0068;

        public static int btnNextEpisode = 0x7f0a0069;

        public static int introOverlay = 0x7f0a0107;

        public static int inUser = 0x7f0a0104;
        public static int inPass = 0x7f0a0103;
        public static int btnLogin = 0x7f0a0066;

        public static int status = 0x7f0a0181;

        public static int cardLive = 0x7f0a0073;
        public static int cardMovies = 0x7f0a0074;
        public static int cardSeries = 0x7f0a0075;

        public static int grid = 0x7f0a00f2;

        public static int error = 0x7f0a00b2;

        public static int progress = 0x7f0a0146;

        public static int empty = 0x7f0a00af;

        public static int channels = 0x7f0a0081;
        public static int categories = 0x7f0a0078;
        public static int channelList = 0x7f0a007f;

        public static int years = 0x7f0a01c2;
        public static int backdrop = 0x7f0a0054;
        public static int meta = 0x7f0a011f;

        public static int vodTitle = 0x7f0a01b9;
        public static int vodControls = 0x7f0a01b8;
        public static int introPlayer = 0x7f0a0108;

        public static int player = 0x7f0a0141;
        public static int buffering = 0x7f0a006e;
        public static int scrubber = 0x7f0a0157;
        public static int timeCurrent = 0x7f0a019c;
        public static int timeTotal = 0x7f0a019d;
        public static int channelBanner = 0x7f0a007e;
        public static int number = 0x7f0a0130;
        public static int name = 0x7f0a0125;
        public static int poster = 0x7f0a0145;
        public static int numberInput = 0x7f0a0131;

        public static int btnProfile = 0x7f0a006c;
        public static int username = 0x7f0a01ac;
        public static int logo = 0x7f0a011b;
        public static int version = 0x7f0a01ad;
        public static int trace = 0x7f0a01a4;
        public static int libraries = 0x7f0a0112;
        public static int bottomBar = 0x7f0a005d;
        public static int liveTitle = 0x7f0a0119;
        public static int liveCount = 0x7f0a0118;
        public static int liveUpdated = 0x7f0a011a;
        public static int moviesCount = 0x7f0a0122;
        public static int moviesUpdated = 0x7f0a0123;
        public static int seriesCount = 0x7f0a0164;
        public static int seriesUpdated = 0x7f0a0165;
        public static int playRow = 0x7f0a0140;
        public static int playLabel = 0x7f0a013f;
        public static int channelMenu = 0x7f0a0080;
        public static int dateText = 0x7f0a0093;

        public static int title = 0x7f0a019e;
        public static int chip = 0x7f0a0084;
        public static int query = 0x7f0a0149;
        public static int episodes = 0x7f0a00b1;
        public static int btnClose = 0x7f0a0063;
        public static int btnContinue = 0x7f0a0064;
        public static int overview = 0x7f0a0137;
        public static int btnDownload = 0x7f0a0065;
        public static int thumb = 0x7f0a019a;
        public static int seasons = 0x7f0a0162;
        public static int message = 0x7f0a011e;
        public static int btnSearch = 0x7f0a006d;
        public static int btnLogout = 0x7f0a0067;
    }

    public static final class layout {

        private layout() {
        }

        public static int activity_home = 0x7f0d001f;
        public static int activity_live = 0x7f0d0020;
        public static int activity_login = 0x7f0d0021;
        public static int activity_catalog = 0x7f0d001c;
        public static int activity_detail = 0x7f0d001e;
        public static int activity_player = 0x7f0d0022;
        public static int activity_splash = 0x7f0d0024;
        public static int activity_search = 0x7f0d0023;
        public static int activity_crash = 0x7f0d001d;
        public static int activity_update = 0x7f0d0025;
        public static int dialog_profile = 0x7f0d0027;
        public static int item_poster = 0x7f0d0038;
        public static int item_episode = 0x7f0d0037;
        public static int item_chip = 0x7f0d0036;
        public static int item_channel = 0x7f0d0034;
        public static int item_channel_menu = 0x7f0d0035;
    }

    public static final class style {

        private style() {
        }

        public static int CardSub = 0x7f1100a1;

        public static int CardTitle = 0x7f1100a2;

        public static int Theme_ValteVik = 0x7f11012c;

        public static int Theme_ValteVik_Splash = 0x7f11012d;
    }

    public static final class xml {

        private xml() {
        }

        public static int file_paths = 0x7f130000;

        public static int network_security_config = 0x7f130001;
    }
}
