package com.velnozo.multiple_image;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int addDrawable = 2130903077;
        public static final int deleteDrawable = 2130903339;
        public static final int editable = 2130903378;
        public static final int imageLayoutMode = 2130903513;
        public static final int max = 2130903701;
        public static final int ratio = 2130903813;
        public static final int space = 2130903873;
        public static final int span = 2130903874;

        private attr() {
        }
    }

    public static final class drawable {
        public static final int ic_multiple_image_view_add = 2131165302;
        public static final int ic_multiple_image_view_delete = 2131165303;

        private drawable() {
        }
    }

    public static final class id {
        public static final int DYNAMIC = 2131230724;
        public static final int STATIC = 2131230735;

        private id() {
        }
    }

    public static final class styleable {
        public static final int MultiPictureView_addDrawable = 0;
        public static final int MultiPictureView_deleteDrawable = 1;
        public static final int MultiPictureView_editable = 2;
        public static final int MultiPictureView_imageLayoutMode = 3;
        public static final int MultiPictureView_max = 4;
        public static final int MultiPictureView_ratio = 5;
        public static final int MultiPictureView_space = 6;
        public static final int MultiPictureView_span = 7;
        public static final int[] MultiPictureView = {2130903077, 2130903339, 2130903378, 2130903513, 2130903701, 2130903813, 2130903873, 2130903874};

        private styleable() {
        }
    }
}
