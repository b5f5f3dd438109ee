package it.rallavia.apksend;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int launcher_background = 0x7f020002;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher = 0x7f040000;
        public static int ic_launcher_foreground = 0x7f040001;
        public static int ic_launcher_legacy = 0x7f040002;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;
    }

    public static final class string {
        private string() {
        }

        public static int apk_added = 0x7f0a0000;
        public static int apk_sent_to_tv = 0x7f0a0001;
        public static int app_added_split = 0x7f0a0002;
        public static int app_name = 0x7f0a0003;
        public static int cancel_transfer = 0x7f0a0004;
        public static int cancelling_transfer = 0x7f0a0005;
        public static int cannot_read_app = 0x7f0a0006;
        public static int cannot_read_file = 0x7f0a0007;
        public static int cannot_search_receiver = 0x7f0a0008;
        public static int changelog = 0x7f0a0009;
        public static int changelog_empty = 0x7f0a000a;
        public static int changelog_failed = 0x7f0a000b;
        public static int changelog_title = 0x7f0a000c;
        public static int checking_updates = 0x7f0a000d;
        public static int choose_apk = 0x7f0a000e;
        public static int choose_before_sending = 0x7f0a000f;
        public static int choose_installed_app = 0x7f0a0010;
        public static int choose_tv_box = 0x7f0a0011;
        public static int close = 0x7f0a0012;
        public static int connect_phone_to_network = 0x7f0a0013;
        public static int download_complete = 0x7f0a0014;
        public static int download_failed = 0x7f0a0015;
        public static int download_install = 0x7f0a0016;
        public static int download_invalid_url = 0x7f0a0017;
        public static int download_started = 0x7f0a0018;
        public static int find_tv_send = 0x7f0a0019;
        public static int install = 0x7f0a001a;
        public static int installed_apps = 0x7f0a001b;
        public static int later = 0x7f0a001c;
        public static int menu_title = 0x7f0a001d;
        public static int network_required = 0x7f0a001e;
        public static int no_file_selected = 0x7f0a001f;
        public static int open_receiver_first = 0x7f0a0020;
        public static int phone_network_ready = 0x7f0a0021;
        public static int powered_by_rallavia = 0x7f0a0022;
        public static int preparing_transfer = 0x7f0a0023;
        public static int receiver_hint = 0x7f0a0024;
        public static int receiver_not_found = 0x7f0a0025;
        public static int receiver_search_failed = 0x7f0a0026;
        public static int receiver_search_unavailable = 0x7f0a0027;
        public static int screen_subtitle = 0x7f0a0028;
        public static int screen_title = 0x7f0a0029;
        public static int search_app_hint = 0x7f0a002a;
        public static int searching_receiver = 0x7f0a002b;
        public static int selected_apps = 0x7f0a002c;
        public static int send_complete_confirm_tv = 0x7f0a002d;
        public static int send_failed = 0x7f0a002e;
        public static int sending_progress = 0x7f0a002f;
        public static int sending_to = 0x7f0a0030;
        public static int switch_to_dark = 0x7f0a0032;
        public static int switch_to_light = 0x7f0a0033;
        public static int transfer_cancelled = 0x7f0a0034;
        public static int transfer_failed = 0x7f0a0035;
        public static int transfer_waiting_receiver = 0x7f0a0036;
        public static int tv_address_unavailable = 0x7f0a0037;
        public static int up_to_date = 0x7f0a0038;
        public static int update_available = 0x7f0a0039;
        public static int update_check_failed = 0x7f0a003a;
        public static int updates = 0x7f0a003b;
        public static int updates_title = 0x7f0a003c;
    }
}
