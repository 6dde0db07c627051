package com.tnkfactory.ad.pub;

/**
 * Resource identifiers.
 */
public final class R {

    private R() { }

    public static final class attr {
        private attr() { }
        public static final int placement_id = 0x7f040364;
    }

    public static final class drawable {
        private drawable() { }

        public final static int btn_close_shape = 0x7f080119;
        public final static int btn_close_timer = 0x7f08011a;

        public static final int btn_video_play = 0x7f080121;
        public static final int btn_video_volume = 0x7f080122;

        public static final int btn_vol_off = 0x7f080123;
        public static final int btn_vol_on  = 0x7f080124;

        public static final int btn_play = 0x7f08011c;
        public static final int btn_pause = 0x7f08011b;
    }

    public static final class string {
        private string() { }
        public static final int app_name = 0x7f120220;
    }

    public static final class styleable {
        private styleable() { }

        public static final int[] AdView = {
                0x7f040364
        };

        /**
         * Offset of the {@link R.attr#placement_id} attribute's value in the {@link #AdView} array.
         */
        public static final int AdView_placement_id = 0;
    }
}
