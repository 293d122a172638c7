/*
 * Parsed error body: an error code string and its readable description, either of which may be
 * null.
 */
package jp.alvenor.bijinpass.api.data;

/**
 * APIのエラーレスポンス
 */
public class ErrorInfo {

    private String error;

    private String error_description;

    public String getError() {
        return error;
    }

    public String getError_description() {
        return error_description;
    }
}
