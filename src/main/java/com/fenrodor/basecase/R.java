package com.fenrodor.basecase;

public final class R {
    public static final class drawable {
        public static final int ike = 2130771969;
        public static final int ic_launcher_foreground = 2130771968;
    }

    public static final class mipmap {
        public static final int ic_launcher = 2130837504;
        public static final int ic_launcher_ike = 2130837505;
        public static final int ic_launcher_round = 2130837506;
    }

    public static final class xml {
        public static final int backup_confirm_a11y = 2130903040;
    }
}
