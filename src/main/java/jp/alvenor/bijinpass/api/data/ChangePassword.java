/*
 * Request body carrying only the new password, in a public field.
 */
package jp.alvenor.bijinpass.api.data;

/**
 * パスワード変更APIのリクエスト
 */
public class ChangePassword {

    public String password;
}
