package jp.alvenor.bijinpass;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        /**
         * Package-scoped permission name used for cloud-to-device messaging.
         */
        public static final String C2D_MESSAGE="jp.alvenor.bijinpass.permission.C2D_MESSAGE";
    }
}
