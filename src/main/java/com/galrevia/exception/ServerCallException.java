/*
 * Unchecked base for server-call failures, so callers need no throws clause. Subclasses narrow the
 * cause, and the four constructors simply forward message and cause to RuntimeException.
 */
package com.galrevia.exception;

/**
 * サーバとの通信に失敗した場合に発生する例外です。
 * <p>
 * サーバ上での処理失敗や、サーバへの接続失敗、不正なレスポンスが返ってきた場合に発生します。
 * 個別の原因を特定したい場合は、この例外を継承する別の例外を用いてください。
 * </p>
 */
public class ServerCallException extends RuntimeException {
    /**
     * SerialVersionUID
     */
    private static final long serialVersionUID = 1L;

    public ServerCallException() {
        super();
    }

    public ServerCallException(String message) {
        super(message);
    }

    public ServerCallException(String message, Throwable cause) {
        super(message, cause);
    }

    public ServerCallException(Throwable cause) {
        super(cause);
    }
}
