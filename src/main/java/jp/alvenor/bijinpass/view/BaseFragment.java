/*
 * Base fragment with shared helpers that look up views in the host activity by id and fill, read
 * or validate them: text fields, two-button radio pairs, tag-keyed radio groups, resource-backed
 * spinners and a scroll helper. onStart sends a Google Analytics screen view named after the
 * subclass. The getters return "" or null when nothing is found or selected. The three require
 * checks show an alert and return true when input is missing, so callers treat true as a failed
 * check. Every helper calls getActivity(), so the fragment must be attached to an activity.
 */
package jp.alvenor.bijinpass.view;

import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import jp.alvenor.bijinpass.R;
import jp.alvenor.bijinpass.utils.AlertDialogUtil;
import jp.alvenor.bijinpass.utils.LogUtil;
import jp.alvenor.bijinpass.utils.StringUtil;

public class BaseFragment extends Fragment{


	public static final String BIJIN_PASS_LEVEL_ENTRY = "entry";
	public static final String BIJIN_PASS_LEVEL_BEGINNER = "beginner";
	public static final String BIJIN_PASS_LEVEL_REGULAR = "regular";
	public static final String BIJIN_PASS_LEVEL_PREMIUM = "premium";

	public String bijinPassLevel;


	@Override
	public void onStart() {

		super.onStart();

		// Getting a Tracker
		Tracker mTracker = EasyTracker.getInstance(getActivity().getApplicationContext());
		//スクリーン名を設定
		String className = this.getClass().getSimpleName();
		// The screen name is the simple class name cut at "Fragment": "ProfileFragment" gives
		// "Profile", while a name that starts with "Fragment" (index 0) or lacks it (-1) is sent
		// whole.
		int lastIndex = className.indexOf("Fragment");
		// "&cd" is the screen-name field, so the screen view sent next is recorded under this
		// name.
		mTracker.set("&cd", (lastIndex > 0) ? className.substring(0, lastIndex) : className);
		// スクリーンビューを送信
		mTracker.send(MapBuilder.createAppView().build());


		LogUtil.d("BaseFragment", "Google Analyticsを実行 " + ((lastIndex > 0) ? className.substring(0, lastIndex) : className));
	}


	/**
	 * TextViewのセッター
	 * @param id ID
	 * @param str 設定内容
	 */
	public void commonSetTextView(int id, String str){
		TextView inputText = (TextView)getActivity().findViewById(id);
		// When the id is not in the activity's layout, the call does nothing.
		if(inputText != null)
			inputText.setText(str);
	}

	/**
	 * EditTextのセッター
	 * @param id ID
	 * @param str 設定内容
	 */
	public void commonSetEditText(int id, String str){
		EditText inputText = (EditText) getActivity().findViewById(id);
		if(inputText != null)
			inputText.setText(str);
	}

	/**
	 * LinearLayoutの表示・非表示
	 * @param id ID
	 * @param visibile 表示・非表示
	 */
	public void commonVisibilityLinearLayout(int id, Boolean visibile){
		LinearLayout linear = (LinearLayout) getActivity().findViewById(id);
		if(linear != null) {
			if(visibile) {
				linear.setVisibility(View.VISIBLE);
			} else {
				// GONE hides the layout and also removes the space it takes up.
				linear.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * RadionButtonのセッター
	 * @param str
	 * @param id1
	 * @param id2
	 * @param defStr
	 */
	public void commonSetRadionButton(String str, String radiobuttonValue,int id1, int id2,String defStr){
		RadioButton radio1 = (RadioButton)getActivity().findViewById(id1);
		RadioButton radio2 = (RadioButton)getActivity().findViewById(id2);

		// A blank str falls back to defStr before the choice is made, so defStr sets the default
		// selection.
		if(StringUtil.isBlank(str))
			str = defStr;

		// Nothing is checked unless both buttons are found.
		if(radio1 != null && radio2 != null){
			// radio2 is checked only when str equals radiobuttonValue; an empty or any other value
			// checks radio1. For example, with radiobuttonValue "yes", str "yes" checks radio2,
			// while "no" or "" checks radio1.
			if(TextUtils.isEmpty(str)){
				radio1.setChecked(true);
				radio2.setChecked(false);
			}else if(str.equals(radiobuttonValue)){
				radio1.setChecked(false);
				radio2.setChecked(true);
			}else{
				radio1.setChecked(true);
				radio2.setChecked(false);
			}
		}
	}

	/**
	 * RadioButtonにより、非表示レイアウトをセットする
	 */
	public void commonSetRadionButtonVisibilieLayout(
			final FragmentActivity _activity,
			String str,final String radiobuttonValue,
			int id1, int id2,String defStr,final View visibilieLayout){
		// Applies the same selection rule as commonSetRadionButton. It also shows visibilieLayout
		// only while radio2 is checked, and clears whichever view holds window focus each time the
		// state is applied.
		final RadioButton radio1 = (RadioButton)getActivity().findViewById(id1);
		final RadioButton radio2 = (RadioButton)getActivity().findViewById(id2);

		if(StringUtil.isBlank(str))
			str = defStr;

		if(radio1 != null && radio2 != null){
			if(TextUtils.isEmpty(str)){
				radio1.setChecked(true);
				radio2.setChecked(false);
				if(_activity.getWindow().getCurrentFocus()!=null){
					_activity.getWindow().getCurrentFocus().clearFocus();
				}
				visibilieLayout.setVisibility(View.GONE);
			}else if(str.equals(radiobuttonValue)){
				radio1.setChecked(false);
				radio2.setChecked(true);
				if(_activity.getWindow().getCurrentFocus()!=null)
				{
					_activity.getWindow().getCurrentFocus().clearFocus();
				}
				visibilieLayout.setVisibility(View.VISIBLE);
			}else{
				radio1.setChecked(true);
				radio2.setChecked(false);
				if(_activity.getWindow().getCurrentFocus()!=null)
				{
					_activity.getWindow().getCurrentFocus().clearFocus();
				}
				visibilieLayout.setVisibility(View.GONE);
			}
		}

		// ラジオボタンにリスナーを追加
		radio1.setOnClickListener(new View.OnClickListener() {
			// On a click the pair is read again through commonGetRadioButton with "" for radio1.
			// With a non-empty radiobuttonValue, selectItem matches only when radio2 is checked,
			// and the check state and layout visibility are then applied again.
			@Override
			public void onClick(View v) {
				// 選択されているRadioButtonの取得
				String selectItem = commonGetRadioButton(
										id1,"",
										id2,radiobuttonValue);
				if(selectItem.equals(radiobuttonValue)){
					radio1.setChecked(false);
					radio2.setChecked(true);
					if(_activity.getWindow().getCurrentFocus()!=null)
					{
						_activity.getWindow().getCurrentFocus().clearFocus();
					}
					visibilieLayout.setVisibility(View.VISIBLE);
				}else{
					radio1.setChecked(true);
					radio2.setChecked(false);
					if(_activity.getWindow().getCurrentFocus()!=null)
					{
						_activity.getWindow().getCurrentFocus().clearFocus();
					}
					visibilieLayout.setVisibility(View.GONE);
				}
			}
		});

		// ラジオボタンにリスナーを追加
		radio2.setOnClickListener(new View.OnClickListener() {
			// radio2 gets the same handler, so clicking either button applies the same rule.
			@Override
			public void onClick(View v) {
				// 選択されているRadioButtonの取得
				String selectItem = commonGetRadioButton(
										id1,"",
										id2,radiobuttonValue);
				if(selectItem.equals(radiobuttonValue)){
					radio1.setChecked(false);
					radio2.setChecked(true);
					if(_activity.getWindow().getCurrentFocus()!=null)
					{
						_activity.getWindow().getCurrentFocus().clearFocus();
					}
					visibilieLayout.setVisibility(View.VISIBLE);
				}else{
					radio1.setChecked(true);
					radio2.setChecked(false);
					if(_activity.getWindow().getCurrentFocus()!=null)
					{
						_activity.getWindow().getCurrentFocus().clearFocus();
					}
					visibilieLayout.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * EditTextをリターンする
	 * @param id
	 * @return EditText
	 */
	public String commonGetEditText(int id){
		EditText returnId = (EditText) getActivity().findViewById(id);
		if(returnId != null){
			// Returns the field text, or null when no view has that id.
			return returnId.getText().toString();
		} else {
			return null;
		}
	}

	/**
	 * ArraySpinnerを取得する
	 * @param spinnerId スピナーバー
	 * @param arrayId 配列
	 * @return 選択位置に対応する配列の値
	 */
	public String commonGetArraySpinner(int spinnerId, int arrayId){

		// 画面項目の取得
		Spinner getSpinner = (Spinner) getActivity().findViewById(spinnerId);
		String getStr = null;
		// getStr stays null if the spinner is not found.
		if(getSpinner != null){
			// SpinnerのGETSET
			getStr = (String)getSpinner.getSelectedItem();

			// A fresh adapter is built from the array resource to look up the selected position.
			// The value returned is therefore the arrayId entry at that position, not the
			// spinner's own item, so the spinner's entries must be in the same order as the array.
			ArrayAdapter<CharSequence> typeItem = ArrayAdapter.createFromResource(getActivity(),
					arrayId,
					R.layout.text_item);

			String response = "";

			//　選択しているIndexを返す
			int pos = getSpinner.getSelectedItemPosition();
			//　選択しているIndex分取得する
			response = (String)typeItem.getItem(pos);

			getStr = response;
		}

		return getStr;
	}


	public String commonGetRadioButton(int id1,String radioValue1,
													int id2,String radioValue2){

		// 判定処理
		String response = "";

		// radio1 is tested first, so radioValue1 is returned when it is checked. "" is returned
		// when neither button is checked or found.
		RadioButton selectRadio1 = (RadioButton) getActivity().findViewById(id1);
		if(selectRadio1 != null && selectRadio1.isChecked()){
			response = radioValue1;
		}else{
			RadioButton selectRadio2 = (RadioButton) getActivity().findViewById(id2);
			if(selectRadio2 != null && selectRadio2.isChecked()){
				response = radioValue2;
			}
		}

		return response;
	}


	/**
	 * 動的生成されたRadioGroupにおいて、取得したタグと一致する項目を選択する
	 * @param radioGroupId
	 * @param str
	 */
	public void commonSetDynamicRadioButton(int radioGroupId,String str){
		// RadioGroupを取得する
		RadioGroup yearsGroup = (RadioGroup)getActivity().findViewById(radioGroupId);
		if(yearsGroup != null){
			int radioItemCount = yearsGroup.getChildCount();
			for(int i=0; i < radioItemCount; i++){
				// Every child is cast to RadioButton, so the group must hold only radio buttons.
				RadioButton radioButton = (RadioButton) yearsGroup.getChildAt(i);

				// A tagged button is checked only when its tag equals str and is unchecked
				// otherwise; untagged children keep their state.
				if(radioButton.getTag() != null)
					radioButton.setChecked(radioButton.getTag().equals(str));

			}
		}
	}

	/**
	 * 動的生成されたRadioGroupにおいて、選択されている項目のタグを返す
	 * @param radioGroupId RadioGroupのID
	 * @return 選択されている項目のタグ
	 */
	public String commonGetDynamicRadioButton(int radioGroupId,int arrayId){

		// RadioGroupを取得する
		String response = "";
		RadioGroup yearsGroup = (RadioGroup)getActivity().findViewById(radioGroupId);
		if(yearsGroup != null){
			int radioItemCount = yearsGroup.getChildCount();
			for(int i=0; i < radioItemCount; i++){
				RadioButton radioButton = (RadioButton) yearsGroup.getChildAt(i);

				// Returns the tag of the first checked child, or "" when the group is missing or
				// no child is checked.
				if(radioButton.isChecked()){
					response = (String)radioButton.getTag();
					break;
				}
			}
		}
		return response;
	}

	/**
	 * 指定したArraySpinnerを設定する
	 * @param spinnerId スピナーバー
	 * @param arrayId 配列
	 */
	public void setRequestArraySpinner(String str,int spinnerId, int arrayId){

		//　選択しているスピナーに配列設定
		Spinner typeSpinner = (Spinner) getActivity().findViewById(spinnerId);

		// データが含まれる場合のみ処理する
		if(typeSpinner != null){

			// 配列設定
			ArrayAdapter<CharSequence> typeItem = ArrayAdapter.createFromResource(getActivity(),
					arrayId,
					R.layout.text_item);

			// Spinnerの中の全項目から一致を行う
			for(int i=0; i<typeItem.getCount(); i++){
				// 値が一致するかどうかを判断する
				String valueStr = typeItem.getItem(i).toString();
				// The first entry equal to str is selected; if none matches, the spinner keeps its
				// current selection.
				if(valueStr.equals(str)){
					typeSpinner.setSelection(i);
					break;
				}

			}
		}
	}

	/**
	 * 単独チェック(入力チェック)
	 * @param ID
	 * @param ErrorID
	 * @param ErrorStringID
	 * @return
	 */
	public boolean simpleRequireCheck(int ID,int ErrorID,int ErrorStringID){
		// ErrorID is a format string that receives the text of ErrorStringID as its single
		// argument.
		boolean validated = false;

		// This reads the view without a null check, so the id must exist in the layout.
		String targetValue =((EditText)getActivity().findViewById(ID)).getText().toString();

		// 入力された結果チェックする。
		if(TextUtils.isEmpty(targetValue)){
			// エラー
			validated = true;

			// アラートを表示する
			AlertDialogUtil.showSimpleOkDialog(
					getActivity(),
					getActivity().getString(R.string.validation_title),
					getActivity().getString(ErrorID,getActivity().getString(ErrorStringID)),
					null);
		}
		// True means the field was empty and the alert was shown; false means the check passed.
		return validated;
	}

	/**
	 * 単独チェック（スピナーの値チェック）
	 * @param ID
	 * @param ErrorStringID
	 * @return
	 */
	public boolean simpleRequireArraySpinnerCheck(int ID,int ErrorStringID){
		boolean validated = false;

		int targetValue =((Spinner)getActivity().findViewById(ID)).getSelectedItemPosition();

		// Position 0 counts as nothing chosen, so the first array entry acts as a placeholder.
		if((targetValue) == 0){
			// エラー
			validated = true;

			// アラートを表示する
			AlertDialogUtil.showSimpleOkDialog(
					getActivity(),
					getActivity().getString(R.string.validation_title),
					getActivity().getString(R.string.validation_not_select,getString(ErrorStringID)),
					null);
		}
		return validated;
	}

	/**
	 * 単独チェック(ラジオボタンのチェック)
	 * @param ID
	 * @param ErrorID
	 * @param ErrorStringID
	 * @return
	 */
	public boolean simpleRequireArrayRadioGroupCheck(int ID,int ErrorID,int ErrorStringID){
		boolean validated = false;

		String targetValue = null;
		// RadioGroupを取得する
		RadioGroup typeGroup = (RadioGroup)getActivity().findViewById(ID);
		if(typeGroup != null){
			int childCount = typeGroup.getChildCount();
			for(int i=0; i < childCount; i++){
				View v = typeGroup.getChildAt(i);
				// The loop does not stop early, so with several checked children the last one's
				// tag wins. A missing group or no checked child leaves targetValue null, which
				// counts as empty.
				if(((RadioButton)v).isChecked()){
					targetValue = (String)v.getTag();
				}
			}
		}

		// 入力された結果チェックする。
		if(TextUtils.isEmpty(targetValue)){
			// エラー
			validated = true;

			// アラートを表示する
			AlertDialogUtil.showSimpleOkDialog(
					getActivity(),
					getActivity().getString(R.string.validation_title),
					getActivity().getString(ErrorID,getActivity().getString(ErrorStringID)),
					null);
		}
		return validated;
	}

	/*
	 * 選択した項目を画面に表示するためのスクロールメソッド
	 */
	public void scrollAndFocus(int id){
		// The layout must contain edit_scroll_view.
		ScrollView scv = (ScrollView) getActivity().findViewById(R.id.edit_scroll_view);
		View target = getActivity().findViewById(id);
		Rect rect = new Rect();
		// Scrolling happens only when no part of the target is on screen; a partly visible target
		// is not moved or focused.
		if(!target.getGlobalVisibleRect(rect)) {
			// The target's place inside the scroll view's content.
			target.getDrawingRect(rect);
			// Converts the target's own rectangle into the scroll view's coordinates, so
			// smoothScrollTo can bring its top-left corner into view.
			scv.offsetDescendantRectToMyCoords(target, rect);
			scv.smoothScrollTo(rect.left, rect.top);
			target.requestFocus();
		}
	}

}
