/*
 * Server-call failure that also keeps the response code the server returned. Each constructor
 * mirrors one parent constructor and adds the code. The code is final, so callers read it through
 * getResponseCode to tell one rejected response from another.
 */
package com.galrevia.exception;

public class BadResponseCodeException extends ServerCallException {
    /**
     * SerialVersionUID
     */
    private static final long serialVersionUID = 1L;
    /** レスポンスコード */
    protected final int responseCode;

    public BadResponseCodeException(int responseCode) {
        this.responseCode = responseCode;
    }

    public BadResponseCodeException(String message, int responseCode) {
        super(message);
        this.responseCode = responseCode;
    }

    public BadResponseCodeException(String message, Throwable cause, int responseCode) {
        super(message, cause);
        this.responseCode = responseCode;
    }

    public BadResponseCodeException(Throwable cause, int responseCode) {
        super(cause);
        this.responseCode = responseCode;
    }

    /**
     * レスポンスコードを取得します。
     * 
     * @return レスポンスコード
     */
    public int getResponseCode() {
        return responseCode;
    }
}
