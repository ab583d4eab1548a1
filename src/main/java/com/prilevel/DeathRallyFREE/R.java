package com.prilevel.DeathRallyFREE;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int billing_not_supported_message=0x7f040002;
        public static final int billing_not_supported_title=0x7f040001;
        public static final int failed_to_restore_transactions=0x7f040004;
        public static final int game_offers_unavailable=0x7f040007;
        public static final int hardware_not_supported_message=0x7f040006;
        public static final int hardware_not_supported_title=0x7f040005;
        public static final int restoring_transactions=0x7f040003;
    }
}
