package com.norritra.feedback;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int shape_base_btn_bg = 2131165377;
        public static final int shape_feedback_bg = 2131165392;

        private drawable() {
        }
    }

    public static final class layout {
        public static final int activity_send_feedback = 2131427373;

        private layout() {
        }
    }

    public static final class id {
        public static final int callText = 2131230871;
        public static final int inputText = 2131231050;
        public static final int multiImageView = 2131231142;
        public static final int sendFeedback = 2131231277;
        public static final int textCount = 2131231381;

        private id() {
        }
    }
}
