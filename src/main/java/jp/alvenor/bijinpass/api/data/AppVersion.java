/*
 * Parsed reply of an app version lookup: a nested object holding the latest Android version and
 * its release date.
 */
package jp.alvenor.bijinpass.api.data;

/**
 * アプリバージョンAPIのレスポンス
 */
public class AppVersion {

    private Android android;

    public Android getAndroid() {
        return android;
    }

    /**
     * Android版の最新バージョン
     */
    public static class Android {

        /** バージョンコード */
        private String version;

        /** 公開日（yyyy-MM-dd） */
        private String date;

        /**
         * The version is a string, so it must be parsed before any numeric comparison.
         */
        public String getVersion() {
            return version;
        }

        public String getDate() {
            return date;
        }
    }
}
