/*
 * Parsed reply of the sign-in call, holding the access token and its scope as strings.
 */
package jp.alvenor.bijinpass.api.data;

/**
 * 認証APIのレスポンス
 */
public class Auth {

    private String access_token;

    private String scope;

    public String getAccess_token() {
        return access_token;
    }

    public String getScope() {
        return scope;
    }
}
