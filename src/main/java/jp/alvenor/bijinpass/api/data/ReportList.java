/*
 * One page of reports: the page's offset and requested size, how many models came back, the
 * overall total, and the models themselves.
 */
package jp.alvenor.bijinpass.api.data;

import java.util.List;

/**
 * 通報一覧APIのレスポンス
 */
public class ReportList {

    private int offset;

    private int request_size;

    private int size;

    private int total;

    private List<ReportModels> models;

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

    public List<ReportModels> getModels() {
        return models;
    }
}
