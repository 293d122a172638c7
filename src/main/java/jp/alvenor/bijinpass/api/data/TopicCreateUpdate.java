/*
 * Body for creating or updating a topic, filled through setters. Only theme has a getter, so the
 * other fields can be reached only by serializing the object.
 */
package jp.alvenor.bijinpass.api.data;

import java.util.List;

/**
 * 通報の作成・更新で送る内容
 */
public class TopicCreateUpdate {

    private String status;

    private String title;

    private String body;

    private String subbody;

    private String category;

    private String image;

    private String theme;

    /**
     * The list is stored as given, not copied, so later changes to the caller's list show up in
     * this object.
     */
    private List<String> tags;

    private String division;

    private String group;

    /**
     * Fields whose setters are never called stay null.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setSubbody(String subbody) {
        this.subbody = subbody;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getTheme() {
        return theme;
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public void setDivision(String division) {
        this.division = division;
    }

    public void setGroup(String group) {
        this.group = group;
    }
}
