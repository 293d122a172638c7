/*
 * One report as read from the server, with its text, classification, image, tags and three
 * timestamps, all held as strings. It implements Serializable so the whole object can be
 * serialized.
 */
package jp.alvenor.bijinpass.api.data;

import java.io.Serializable;
import java.util.List;

/**
 * 通報（レポート）1件
 */
public class ReportModels implements Serializable {

    /**
     * The fixed version id keeps serialized copies readable while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private String hash;

    private String author;

    private String title;

    private String body;

    private String status;

    private String theme;

    private String category;

    /**
     * category_ja is a separate string next to category; nothing in this class derives one from
     * the other.
     */
    private String category_ja;

    private String group;

    private String division;

    private String image;

    /**
     * The runtime list must be serializable for Java serialization of the whole report to succeed.
     */
    private List<String> tags;

    /**
     * All three timestamps are raw strings, with no parsing or time zone handling in this class.
     */
    private String published_at;

    private String created_at;

    private String updated_at;

    public String getHash() {
        return hash;
    }

    public String getAuthor() {
        return author;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getStatus() {
        return status;
    }

    public String getTheme() {
        return theme;
    }

    public String getCategory() {
        return category;
    }

    public String getCategory_ja() {
        return category_ja;
    }

    public String getGroup() {
        return group;
    }

    public String getDivision() {
        return division;
    }

    public String getImage() {
        return image;
    }

    public List<String> getTags() {
        return tags;
    }

    public String getPublished_at() {
        return published_at;
    }

    public String getCreated_at() {
        return created_at;
    }

    public String getUpdated_at() {
        return updated_at;
    }
}
