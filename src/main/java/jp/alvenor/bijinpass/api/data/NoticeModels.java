/*
 * One notice with a title, a link and an update time; NoticeAPI opens the link only when it is
 * non-empty.
 */
package jp.alvenor.bijinpass.api.data;

/**
 * お知らせ1件
 */
public class NoticeModels {

    private String title;

    private String url;

    private String updated_at;

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getUpdated_at() {
        return updated_at;
    }
}
