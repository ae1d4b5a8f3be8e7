package ua.callatix.widget;

/**
 * Resource identifiers.
 */
public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int widget_ink = 0x7f030006;
        public static int widget_muted = 0x7f030007;
        public static int widget_surface = 0x7f030008;
        public static int widget_track = 0x7f030009;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_callatix = 0x7f050006;
        public static int switch_thumb_flat = 0x7f050014;
        public static int widget_bg = 0x7f050015;
    }

    public static final class id {
        private id() {}
        public static int weather_next = 0x7f06004b;
        public static int weather_now = 0x7f06004c;
        public static int widget_chart = 0x7f06004d;
        public static int widget_city = 0x7f06004e;
        public static int widget_headline = 0x7f06004f;
        public static int widget_kind = 0x7f060050;
        public static int widget_legend = 0x7f060051;
        public static int widget_range = 0x7f060052;
        public static int widget_refresh = 0x7f060053;
        public static int widget_root = 0x7f060054;
        public static int widget_title = 0x7f060055;
        public static int widget_tomorrow = 0x7f060056;
        public static int widget_weather = 0x7f060057;
    }

    public static final class layout {
        private layout() {}
        public static int widget_compact = 0x7f080009;
        public static int widget_callatix = 0x7f08000a;
    }

    public static final class raw {
        private raw() {}
        public static int sectigo_dv_r36 = 0x7f090000;
        public static int sectigo_r46_usertrust = 0x7f090001;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0a0001;
        public static int compact_description = 0x7f0a0009;
        public static int widget_description = 0x7f0a000b;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0b0000;
        public static int CallatixAppDark = 0x7f0b0001;
        public static int CallatixAppLight = 0x7f0b0002;
        public static int CallatixDialog = 0x7f0b0003;
        public static int CallatixDialogLight = 0x7f0b0004;
        public static int CallatixFlatButton = 0x7f0b0005;
        public static int CallatixFlatDialogButton = 0x7f0b0006;
        public static int CallatixFlatSwitch = 0x7f0b0007;
    }

    public static final class xml {
        private xml() {}
        public static int compact_widget = 0x7f0d0000;
        public static int data_extraction_rules = 0x7f0d0001;
        public static int share_paths = 0x7f0d0002;
        public static int callatix_widget = 0x7f0d0003;
    }
}
