package com.allavel.ralrilor;

public final class Manifest {
    public static final class permission {
        /**
         * Permission name kept as a plain string so code can refer to it as a constant.
         */
        public static final java.lang.String DEVICE_POWER="android.permission.DEVICE_POWER";
        public static final java.lang.String SHARE_ANSWER="com.allavel.ralrilor.permission.SHARE_ANSWER";
    }
}
