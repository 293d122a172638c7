package jp.alvenor.bijinpass.utils;

/**
 * カテゴリー選択ダイアログ用
 *
 */
public class CategoryDesc {
	/**
	 * Pairs the category key to preselect with whether the user may change the selection.
	 */
	String selectCategory;
	boolean selectFlg;
	public CategoryDesc(String category, boolean flg) {
        this.selectCategory = category;
        this.selectFlg = flg;
    }
}
