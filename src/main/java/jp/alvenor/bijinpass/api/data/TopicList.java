/*
 * One page of topics, with the same paging fields as the report list: offset, requested size,
 * returned size, overall total and the models.
 */
package jp.alvenor.bijinpass.api.data;

import java.util.List;

/**
 * トピック一覧APIのレスポンス
 */
public class TopicList {

    private int offset;

    private int request_size;

    private int size;

    private int total;

    private List<TopicModels> models;

    public int getOffset() {
        return offset;
    }

    public int getRequest_size() {
        return request_size;
    }

    public int getSize() {
        return size;
    }

    public int getTotal() {
        return total;
    }

    public List<TopicModels> getModels() {
        return models;
    }
}
