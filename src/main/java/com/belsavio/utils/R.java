package com.belsavio.utils;

public final class R {

    public static final class xml {
        public static final int gafilepaths = 2131558400;
    }

    public static final class string {
        public static final int ga_res_unzip_content = 2131362017;
        public static final int ga_res_unzip_title = 2131362018;
        public static final int ga_sure_exit_app = 2131362020;
        public static final int ga_text_cancel = 2131362021;
        public static final int ga_text_ok = 2131362022;
        public static final int permission_cancel = 2131362042;
        public static final int permission_message_permission_failed = 2131362043;
        public static final int permission_message_permission_rationale = 2131362044;
        public static final int permission_notice_content = 2131362045;
        public static final int permission_notice_ok = 2131362046;
        public static final int permission_notice_title = 2131362047;
        public static final int permission_resume = 2131362048;
        public static final int permission_setting = 2131362049;
        public static final int permission_title_permission_failed = 2131362050;
        public static final int permission_title_permission_rationale = 2131362051;
    }
}
