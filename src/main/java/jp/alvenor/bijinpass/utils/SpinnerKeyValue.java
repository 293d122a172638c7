/*
 * Pairs a stored key with the label a Spinner shows. ArrayAdapter renders each item through
 * toString, so the label appears on screen while getKey gives the value that gets saved.
 */
package jp.alvenor.bijinpass.utils;

/**
 * Spinnerの1行分（キーと表示値）
 */
public class SpinnerKeyValue {

    private String key;

    private String value;

    public SpinnerKeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    /**
     * Spinnerには表示値を出す
     */
    @Override
    public String toString() {
        return value;
    }
}
