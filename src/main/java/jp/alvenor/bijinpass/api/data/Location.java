/*
 * One area entry: its division, full name and short label, all read as strings from the reply.
 */
package jp.alvenor.bijinpass.api.data;

/**
 * 地域APIのレスポンス
 */
public class Location {

    private String division;

    private String name;

    private String label_short;

    public String getDivision() {
        return division;
    }

    public String getName() {
        return name;
    }

    public String getLabel_short() {
        return label_short;
    }
}
