package com.kd128.base;

public final class R {
    public static final class drawable {
        public static final int ic_launcher=0x7f020084;
        public static final int download                =0x7f020077;
        public static final int myprogressbar           =0x7f0200a6;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f060000;
        public static final int activity_vertical_margin=0x7f060001;
    }
    public static final class string {
        public static final int downloading             =0x7f070003;
        public static final int findnewversion          =0x7f070000;
        public static final int nexttime                =0x7f070002;
        public static final int upgradenow              =0x7f070001;
    }
    public static final class id {
        public static final int progressBar             = 0x7f0a006c;
        public static final int progressText            = 0x7f0a006d;
        public static final int title                   = 0x7f0a002d;
    }
    public static final class layout {
      public static final int app_upgrade_notification  = 0x7f03001a;
    }
}
