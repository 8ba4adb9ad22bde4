package com.samsung.android.nearby.mediaserver;

/**
 * Class providing access to the project's resources.
 */
public final class R {
    public static final class style {
        public static final int AppBaseTheme=0x7f050000;
        public static final int AppTheme=0x7f050001;
        public static final int mainTheme=0x7f050002;
    }

    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int photos=0x7f040001;
        public static final int videos=0x7f040002;
        public static final int music=0x7f040003;

        public static final int button_ok=0x7f040004;
        public static final int button_cancel=0x7f040005;
        public static final int noti_subtitle=0x7f040006;
        public static final int noti_receiving=0x7f040007;
        public static final int noti_complete=0x7f040008;
        public static final int popup_cancel=0x7f040009;
        public static final int allshare_nearby=0x7f04000a;
        public static final int popup_allow_access=0x7f04000b;
        public static final int wifi_disconnected=0x7f04000c;
        public static final int upload_accept=0x7f04000d;

        public static final int accepted_device_exceed=0x7f04000e;
        public static final int add_to_allowed_list=0x7f04000f;
        public static final int add_to_not_allowed_list=0x7f040010;
        public static final int restart_file_sharing=0x7f040011;
        public static final int update_media_db=0x7f040012;
        public static final int content_changed_restart=0x7f040013;

        public static final int noti_received_summary=0x7f040014;
        public static final int settings=0x7f040015;

        public static final int cancel=0x7f040016;
        public static final int request_permission_rationale=0x7f040017;
        public static final int unknown=0x7f040018;
        public static final int stms_version=0x7f040019;
        public static final int stms_appgroup=0x7f04001a;

    }

    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
        public static final int stat_sys_allshare=0x7f020001;
        public static final int stat_sys_allshare_app=0x7f020002;
        public static final int stat_sys_allshare_tablet=0x7f020003;
    }

    public static final class raw {
        public static final int cds=0x7f030000;
        public static final int cms=0x7f030001;
        public static final int description=0x7f030002;
        public static final int ic_dsc_micro=0x7f030003;
        public static final int ic_dsc_small=0x7f030004;
        public static final int ic_hhp_micro=0x7f030005;
        public static final int ic_hhp_small=0x7f030006;
        public static final int ic_stb_micro=0x7f030007;
        public static final int ic_stb_small=0x7f030008;
        public static final int ic_tbl_micro=0x7f030009;
        public static final int ic_tbl_small=0x7f03000a;
    }

    public static final class attr {
    }
}
