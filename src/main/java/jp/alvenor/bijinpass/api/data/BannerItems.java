/*
 * One banner: an image URL, a link target, and lists used to choose who sees it by area, pass
 * level, prefecture and gender.
 */
package jp.alvenor.bijinpass.api.data;

import java.util.List;

/**
 * バナー1件
 */
public class BannerItems {

    private String image_url;

    private String link;

    /** 表示するエリア（nullなら全エリア） */
    private List<String> area;

    /**
     * Kept as raw strings; nothing in this class checks or matches them.
     */
    private List<String> passLevelList;

    private List<String> prefectureList;

    private String gender;

    public String getImage_url() {
        return image_url;
    }

    public String getLink() {
        return link;
    }

    public List<String> getArea() {
        return area;
    }

    public List<String> getPassLevelList() {
        return passLevelList;
    }

    public List<String> getPrefectureList() {
        return prefectureList;
    }

    public String getGender() {
        return gender;
    }
}
