/*
 * Parsed banner reply, holding a list of banner items.
 */
package jp.alvenor.bijinpass.api.data;

import java.util.List;

/**
 * バナーAPIのレスポンス
 */
public class Banner {

    private List<BannerItems> items;

    public List<BannerItems> getItems() {
        return items;
    }
}
