package com.EvviRex.AppClient;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 2130837506;
        public static int ic_launcher_background = 2130837509;
        public static int purple_200 = 2130837512;
        public static int purple_500 = 2130837513;
        public static int purple_700 = 2130837514;
        public static int teal_200 = 2130837515;
        public static int teal_700 = 2130837516;
        public static int white = 2130837519;
    }

    public static final class drawable {
        private drawable() {}

        public static int logo = 2130968586;
    }

    public static final class font {
        private font() {}

        public static int inter_bold = 2131034112;
        public static int inter_medium = 2131034113;
        public static int inter_regular = 2131034114;
        public static int inter_semibold = 2131034115;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131296256;
        public static int ic_launcher_round = 2131296257;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131361793;
    }

    public static final class style {
        private style() {}

        public static int Theme_EvviRex = 2131427344;
        public static int Theme_EvviRex_Splash = 2131427345;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131558400;
        public static int data_extraction_rules = 2131558401;
        public static int network_security_config = 2131558402;
    }
}
