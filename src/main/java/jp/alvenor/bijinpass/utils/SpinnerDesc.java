/*
 * Groups what createSpinner needs to fill one spinner: the view ID to find it, the item and
 * drop-down layouts, the category selection state, and the label of the empty first row.
 */
package jp.alvenor.bijinpass.utils;

public class SpinnerDesc {
    /* Spinner描画に必要なパラメータまとまり */

    //Spinner ID
    public int spinnerID;

    //Spinnerアイテムレイアウト情報
    public int spinnerItemLayout;

    //Spinnerドロップダウンレイアウト情報
    public int spinnerDropDown;

    //カテゴリ情報
    public CategoryDesc categoryDesc;

    //Spinner未選択時の項目 初期値は空
    public String noneItemName= "";

    // コンストラクタ
    public SpinnerDesc(String noneItemName,int spinnerID,int spinnerItemLayout,int spinnerDropDown,CategoryDesc categoryDesc){
        this.spinnerID = spinnerID;
        this.spinnerItemLayout = spinnerItemLayout;
        this.spinnerDropDown = spinnerDropDown;
        this.categoryDesc = categoryDesc;
        this.noneItemName = noneItemName;
    }
}
