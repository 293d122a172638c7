package jp.alvenor.bijinpass.utils;

/**
 * カテゴリー選択ダイアログ用
 *
 */
public class CategoryDesc {
	/**
	 * Pairs a category label with whether it is selected.
	 */
	String selectCategory;
	boolean selectFlg;
	public CategoryDesc(String category, boolean flg) {
        this.selectCategory = category;
        this.selectFlg = flg;
    }
}
