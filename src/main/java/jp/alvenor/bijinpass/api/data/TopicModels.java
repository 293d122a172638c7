/*
 * Read-only record for one topic. Its ten fields are private, and no setter or constructor assigns
 * them, so they are filled only by reflection-based or Java deserialization and read through plain
 * getters. Implementing Serializable lets a topic travel through Java serialization, for example
 * inside a Bundle.
 */
package jp.alvenor.bijinpass.api.data;

import java.io.Serializable;
import java.util.List;

/**
 * トピック1件
 */
public class TopicModels implements Serializable {

    /**
     * Kept fixed, because changing it makes earlier serialized forms fail to read back.
     */
    private static final long serialVersionUID = 1L;

    private String hash;

    private String status;

    private String title;

    private String description;

    private String category;

    private String division;

    private String group;

    private List<String> tags;

    private String created_at;

    private String updated_at;

    public String getHash() {
        return hash;
    }

    public String getStatus() {
        return status;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getCategory() {
        return category;
    }

    public String getDivision() {
        return division;
    }

    public String getGroup() {
        return group;
    }

    public List<String> getTags() {
        return tags;
    }

    public String getCreated_at() {
        return created_at;
    }

    public String getUpdated_at() {
        return updated_at;
    }
}
