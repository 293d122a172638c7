/*
 * Request body carrying only the new mail address, in a public field.
 */
package jp.alvenor.bijinpass.api.data;

/**
 * メールアドレス変更APIのリクエスト
 */
public class ChangeMail {

    public String address;
}
