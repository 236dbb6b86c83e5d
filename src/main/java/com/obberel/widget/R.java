package com.obberel.widget;

public final class R {
    public static final class array {
        public static final int bg_colors=0x7f060001;
        public static final int header_type=0x7f060002;
        public static final int update_values=0x7f060000;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int arrow_refresh=0x7f020000;
        public static final int arrow_refresh_press=0x7f020001;
        public static final int bg_black=0x7f020002;
        public static final int bg_blue=0x7f020003;
        public static final int bg_green=0x7f020004;
        public static final int bg_orange=0x7f020005;
        public static final int bg_red=0x7f020006;
        public static final int bg_white=0x7f020007;
        public static final int bg_yellow=0x7f020008;
        public static final int btn_refresh=0x7f020009;
        public static final int btn_setup=0x7f02000a;
        public static final int bullet_green=0x7f02000b;
        public static final int bullet_red=0x7f02000c;
        public static final int cog=0x7f02000d;
        public static final int cog_press=0x7f02000e;
        public static final int default_map=0x7f02000f;
        public static final int icon=0x7f020010;
        public static final int lock=0x7f020011;
        public static final int lock_open=0x7f020012;
        public static final int logo=0x7f020013;
    }
    public static final class id {
        public static final int LinearLayout01=0x7f07000a;
        public static final int RelativeLayout1=0x7f07001b;
        public static final int TextView01=0x7f07000b;
        public static final int btnReady=0x7f07000e;
        public static final int btnSettings=0x7f07001c;
        public static final int btnUpdate=0x7f07001d;
        public static final int cbUpdateImage=0x7f07000d;
        public static final int etAddress=0x7f070002;
        public static final int etPort=0x7f070003;
        public static final int ivBg=0x7f070011;
        public static final int ivLogo=0x7f070000;
        public static final int ivMap=0x7f070016;
        public static final int ivOnline=0x7f07001f;
        public static final int ivPass=0x7f070020;
        public static final int linearLayout3=0x7f07001e;
        public static final int llBg=0x7f070007;
        public static final int llContainer=0x7f070012;
        public static final int llUpdate=0x7f070004;
        public static final int main_layout=0x7f070013;
        public static final int rlMain=0x7f070010;
        public static final int rlMap=0x7f070015;
        public static final int spBgColor=0x7f070009;
        public static final int spHeader=0x7f07000c;
        public static final int spUpdateInterval=0x7f070006;
        public static final int textView1=0x7f070005;
        public static final int textView2=0x7f070008;
        public static final int textView3=0x7f070001;
        public static final int textView4=0x7f07000f;
        public static final int tvGame=0x7f070014;
        public static final int tvMap=0x7f070017;
        public static final int tvPass=0x7f07001a;
        public static final int tvPlayers=0x7f070018;
        public static final int tvStatus=0x7f070019;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int widget=0x7f030001;
    }
    public static final class string {
        public static final int address=0x7f050005;
        public static final int app_name=0x7f050000;
        public static final int background_image=0x7f050003;
        public static final int copyright=0x7f050012;
        public static final int done=0x7f050007;
        public static final int header=0x7f050008;
        public static final int info=0x7f050011;
        public static final int is_online=0x7f05000d;
        public static final int loading=0x7f05000a;
        public static final int network_error=0x7f050010;
        public static final int no_pass=0x7f05000c;
        public static final int not_found_tag=0x7f05000e;
        public static final int ok=0x7f05000b;
        public static final int port=0x7f050006;
        public static final int server_not_found=0x7f05000f;
        public static final int title=0x7f050001;
        public static final int update_image=0x7f050004;
        public static final int update_interval=0x7f050002;
        public static final int wait=0x7f050009;
    }
    public static final class xml {
        public static final int widget_provider=0x7f040000;
    }
}
