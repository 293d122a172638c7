/*
 * Fills a spinner with rows built from a JSON object and preselects the configured category. Rows
 * are appended to listKeyValue, which is created if null. An empty row goes first when no category
 * is selected. An adapter over that list is then set on the spinner.
 */
package jp.alvenor.bijinpass.utils;

import android.content.Context;
import android.view.View;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.alvenor.bijinpass.adapter.SpinnerAdapter;

import org.apache.http.util.TextUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Spinner作成の共通処理
 */
public class SpinnerUtility {
	
	/**
	 * スピナーの作成処理を行う
	 */
	public void createSpinner(final Context context, final View view, final SpinnerDesc spinnerDesc, JSONObject jsonObject, List<SpinnerKeyValue> listKeyValue){
		Spinner spinner = (Spinner)view.findViewById(spinnerDesc.spinnerID);
		if (listKeyValue == null) {
			listKeyValue = new ArrayList<SpinnerKeyValue>();
		}

		String selectCategory = spinnerDesc.categoryDesc.selectCategory;

		// カテゴリが設定されていない場合のみ、一番上の行に空データを表示する
		if(TextUtils.isEmpty(selectCategory)){
			 // The empty row is added only when no category is selected, so no key matches and
			 // result stays 0, which selects this row.
			 listKeyValue.add(new SpinnerKeyValue("", spinnerDesc.noneItemName));
		}

		int index = 0;
		int result = 0;
		@SuppressWarnings("unchecked")
		Iterator<String> iterator = jsonObject.keys();
		while(iterator.hasNext()){
			String key = iterator.next();

			// A Japanese locale shows each JSON value as the label; any other locale shows the key
			// itself.
			if (LocaleCheck.isJapanLocale()) {
				try {
					// One unreadable value returns before the adapter is set, leaving the spinner
					// as it was while listKeyValue keeps the rows already added.
					String value = jsonObject.getString(key);
					listKeyValue.add(new SpinnerKeyValue(key, value));
				} catch (JSONException e) {
					// 値が取得できない場合はSpinnerを作成せずに終了
					return;
				}
			}else{
				listKeyValue.add(new SpinnerKeyValue(key, key));
			}

			if (key.equals(selectCategory)) {
				// result counts JSON keys from 0, e.g. keys a, b, c with selectCategory "b" give
				// 1; rows already in a passed-in list are not counted.
				result = index;
			}

			index++;
		}

		//Adapterを作成
		SpinnerAdapter adapter = new SpinnerAdapter(context, spinnerDesc.spinnerItemLayout,listKeyValue);
		adapter.setDropDownViewResource(spinnerDesc.spinnerDropDown);
		spinner.setAdapter(adapter);
		// Selection is by position in the adapter list, so it lines up with result only when the
		// list started empty.
		spinner.setSelection(result);//初期位置の指定
	
		//選択不可の場合は表示のみ
		if(!spinnerDesc.categoryDesc.selectFlg){
			//Spinnerを選択できない状態にする
			spinner.setClickable(false);
		}
	}
}
