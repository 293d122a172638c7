/*
 * Server-call failure marking that the device was offline. It adds no state, and each constructor
 * only passes message and cause up, so callers can catch this case separately.
 */
package com.galrevia.exception;

/**
 * 端末がオフラインのためサーバ通信に失敗した場合に発生する例外です。
 */
public class OfflineServerCallException extends ServerCallException {
    /**
     * SerialVersionUID
     */
    private static final long serialVersionUID = 1L;

    public OfflineServerCallException() {
        super();
    }

    public OfflineServerCallException(String message) {
        super(message);
    }

    public OfflineServerCallException(String message, Throwable cause) {
        super(message, cause);
    }

    public OfflineServerCallException(Throwable cause) {
        super(cause);
    }
}
