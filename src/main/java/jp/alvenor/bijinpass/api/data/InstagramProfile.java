/*
 * Parsed user reply whose nested data object holds only the user id.
 */
package jp.alvenor.bijinpass.api.data;

/**
 * InstagramのユーザーAPIのレスポンス
 */
public class InstagramProfile {

    public Data data;

    /**
     * ユーザー情報
     */
    public static class Data {

        public String id;
    }
}
