package com.telnolin.myutils;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int isBright = 2130903523;
        public static final int title = 2130904080;
        public static final int titleTextSize = 2130904093;

        private attr() {
        }
    }

    public static final class drawable {

        public static final int ic_white_1 = 2131165306;
        public static final int shape_base_no = 2131165378;
        public static final int shape_base_yes = 2131165379;
        public static final int shape_bg_dialog_myutils = 2131165380;

        public static final int shape_round_white = 2131165415;
        public static final int shape_un_lock = 2131165422;
        public static final int shape_white_11 = 2131165426;

        private drawable() {
        }
    }

    public static final class id {
        public static final int actionBarView = 2131230777;
        public static final int agreementContent = 2131230801;
        public static final int agreementTitle = 2131230802;
        public static final int dialogMsg = 2131230933;

        public static final int goBack = 2131231007;

        public static final int ll_guide_detail_loading = 2131231081;

        public static final int no = 2131231157;

        public static final int titleText = 2131231402;

        public static final int yes = 2131231480;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_agreement_content = 2131427357;

        public static final int dialog_agreement_new = 2131427398;

        public static final int dialog_loading_myutils = 2131427400;

        public static final int item_action_bar2_myutils = 2131427414;
        public static final int item_action_bar_myutils = 2131427415;
        public static final int item_action_bar_no_padding_myutils = 2131427416;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int ic_back_myutils = 2131558413;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int userAgreement = 2131689633;

        private string() {
        }
    }

    public static final class xml {
        public static final int my_utils_file_paths = 2131886082;

        private xml() {
        }
    }

    public static final class styleable {
        public static final int[] ActionBar = {2130903101, 2130903108, 2130903109, 2130903283, 2130903284, 2130903285, 2130903286, 2130903287, 2130903288, 2130903328, 2130903346, 2130903347, 2130903379, 2130903485, 2130903492, 2130903498, 2130903499, 2130903503, 2130903515, 2130903523, 2130903539, 2130903656, 2130903750, 2130903796, 2130903803, 2130903804, 2130903964, 2130903968, 2130904080, 2130904093, 2130904094};
        public static final int ActionBar_background = 0;
        public static final int ActionBar_backgroundSplit = 1;
        public static final int ActionBar_backgroundStacked = 2;
        public static final int ActionBar_contentInsetEnd = 3;
        public static final int ActionBar_contentInsetEndWithActions = 4;
        public static final int ActionBar_contentInsetLeft = 5;
        public static final int ActionBar_contentInsetRight = 6;
        public static final int ActionBar_contentInsetStart = 7;
        public static final int ActionBar_contentInsetStartWithNavigation = 8;
        public static final int ActionBar_customNavigationLayout = 9;
        public static final int ActionBar_displayOptions = 10;
        public static final int ActionBar_divider = 11;
        public static final int ActionBar_elevation = 12;
        public static final int ActionBar_height = 13;
        public static final int ActionBar_hideOnContentScroll = 14;
        public static final int ActionBar_homeAsUpIndicator = 15;
        public static final int ActionBar_homeLayout = 16;
        public static final int ActionBar_icon = 17;
        public static final int ActionBar_indeterminateProgressStyle = 18;
        public static final int ActionBar_isBright = 19;
        public static final int ActionBar_itemPadding = 20;
        public static final int ActionBar_logo = 21;
        public static final int ActionBar_navigationMode = 22;
        public static final int ActionBar_popupTheme = 23;
        public static final int ActionBar_progressBarPadding = 24;
        public static final int ActionBar_progressBarStyle = 25;
        public static final int ActionBar_subtitle = 26;
        public static final int ActionBar_subtitleTextStyle = 27;
        public static final int ActionBar_title = 28;
        public static final int ActionBar_titleTextSize = 29;
        public static final int ActionBar_titleTextStyle = 30;

        private styleable() {
        }
    }
}
