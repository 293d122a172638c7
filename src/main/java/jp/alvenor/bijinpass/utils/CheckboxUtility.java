/*
 * Builds groups of checkboxes from two parallel string-array resources, label i shown and data i
 * stored as the box's tag. It can also read the checked tags back from the same layouts. Builders
 * inflate one child layout per entry into one LinearLayout or, alternately, into a left and a
 * right one. Boxes whose data appears in selectedData start checked. The Etc variants treat the
 * last data entry as the "other" choice and show or hide a separate layout whenever it is checked.
 * That hook is how the two halves connect: each click calls getCheckValues on the same parent ids,
 * so those ids must stay the ones the boxes were added to.
 */
package jp.alvenor.bijinpass.utils;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.alvenor.bijinpass.R;

public class CheckboxUtility {

	private CheckboxUtility() {
	}

	/**
	 * チェックボックスを生成する（単一カラム用）。
	 */
	public static void createSingleColumnCheckbox(Context context, View view,
			int parentLayoutId, int childLayoutId, int labelListId, int dataListId, List<String> selectedData) {
		// The child layout must contain R.id.checkbox, plus R.id.right_label and R.id.bottom_label
		// whenever labels use an arrow. New rows are appended, so calling this twice on one parent
		// duplicates every box.
		LayoutInflater inflater = LayoutInflater.from(context);
		LinearLayout parent = (LinearLayout) view.findViewById(parentLayoutId);

		// ラベルリストとデータリストを取得する
		final String[] labelList = context.getResources().getStringArray(labelListId);
		final String[] dataList = context.getResources().getStringArray(dataListId);

		// Iteration follows the data array, so the label array must be at least as long or
		// labelList[i] throws.
		for (int i = 0; i < dataList.length; i++) {

			String label = labelList[i];
			String data = dataList[i];

			// 子ビューを生成してチェックボックスを追加
			View childView = inflater.inflate(childLayoutId, parent, false);
			CheckBox checkBox = (CheckBox) childView.findViewById(R.id.checkbox);
			// ラベルが矢印を含む場合はラベルを2分割
			if (label.contains("→")) {
				// The left of the arrow becomes the checkbox text and the right goes in the extra
				// label. A label ending in the arrow splits into one part and strings[1] throws;
				// with a second arrow, the text after it is dropped.
				String[] strings = label.split("→");
				TextView textView = (TextView) childView.findViewById(R.id.right_label);
				textView.setVisibility(View.VISIBLE);
				checkBox.setText(strings[0]);
				textView.setText(strings[1]);
			} else if (label.contains("↓")) {
				String[] strings = label.split("↓");
				TextView textView = (TextView) childView.findViewById(R.id.bottom_label);
				textView.setVisibility(View.VISIBLE);
				checkBox.setText(strings[0]);
				textView.setText(strings[1]);
			} else {
				checkBox.setText(label);
			}

			// The tag carries the data value that getCheckValues later returns, independent of the
			// displayed label.
			checkBox.setTag(data);
			// 送信済みチェックを行う
			if (selectedData != null) {
				// Only exact string matches check a box; repeated selected entries just check it
				// again.
				for (String selected : selectedData) {
					if (data.equals(selected)) {
						checkBox.setChecked(true);
					}
				}
			}

			parent.addView(childView);
		}
	}
	/**
	 * チェックボックスを生成する（2カラム用）。
	 */
	public static void createTwoColumnCheckbox(Context context, View view,
			int leftParentLayoutId, int rightParentLayoutId, int childLayoutId, int labelListId, int dataListId, List<String> selectedData) {
		LayoutInflater inflater = LayoutInflater.from(context);
		LinearLayout leftParent = (LinearLayout) view.findViewById(leftParentLayoutId);
		LinearLayout rightParent = (LinearLayout) view.findViewById(rightParentLayoutId);

		// ラベルリストとデータリストを取得する
		final String[] labelList = context.getResources().getStringArray(labelListId);
		final String[] dataList = context.getResources().getStringArray(dataListId);

		// Even indices go to the left column and odd ones to the right, so entries 0 to 4 land as
		// 0, 2, 4 left and 1, 3 right.
		for (int i = 0; i < dataList.length; i++) {

			LinearLayout parent;
			if (i % 2 == 0) {
				parent = leftParent;
			} else {
				parent = rightParent;
			}

			String label = labelList[i];
			String data = dataList[i];

			// 子ビューを生成してチェックボックスを追加
			View childView = inflater.inflate(childLayoutId, parent, false);
			CheckBox checkBox = (CheckBox) childView.findViewById(R.id.checkbox);
			// ラベルが矢印を含む場合はラベルを2分割
			if (label.contains("→")) {
				String[] strings = label.split("→");
				TextView textView = (TextView) childView.findViewById(R.id.right_label);
				textView.setVisibility(View.VISIBLE);
				checkBox.setText(strings[0]);
				textView.setText(strings[1]);
			} else if (label.contains("↓")) {
				String[] strings = label.split("↓");
				TextView textView = (TextView) childView.findViewById(R.id.bottom_label);
				textView.setVisibility(View.VISIBLE);
				checkBox.setText(strings[0]);
				textView.setText(strings[1]);
			} else {
				checkBox.setText(label);
			}

			checkBox.setTag(data);
			// 送信済みチェックを行う
			if (selectedData != null) {
				for (String selected : selectedData) {
					if (data.equals(selected)) {
						checkBox.setChecked(true);
					}
				}
			}

			parent.addView(childView);
		}
	}
	/**
	 * その他入力のあるチェックボックスを生成する（単一カラム用）。
	 */
	public static void createSingleColumnCheckboxEtc(final Context context, final View view,
			final int parentLayoutId, int childLayoutId, int labelListId, int dataListId, List<String> selectedData, final View visibilieLayout) {
		LayoutInflater inflater = LayoutInflater.from(context);
		LinearLayout parent = (LinearLayout) view.findViewById(parentLayoutId);

		// ラベルリストとデータリストを取得する
		final String[] labelList = context.getResources().getStringArray(labelListId);
		final String[] dataList = context.getResources().getStringArray(dataListId);
		// The last data entry is treated as the "other" choice that controls visibilieLayout. An
		// empty array throws here.
		final String[] valueArray = context.getResources().getStringArray(dataListId);
		final String lastValue = valueArray[valueArray.length -1];
		// Each box gets its own listener, but all of them share lastValue and visibilieLayout.
		for (int i = 0; i < dataList.length; i++) {

			String label = labelList[i];
			String data = dataList[i];
			// 子ビューを生成してチェックボックスを追加
			View childView = inflater.inflate(childLayoutId, parent, false);
			final CheckBox checkBox = (CheckBox) childView.findViewById(R.id.checkbox);
			// The size is in scaled pixels, so these boxes get 10sp text, unlike the plain
			// builders, which keep the layout's size.
			checkBox.setTextSize(TypedValue.COMPLEX_UNIT_SP,10);
			checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The whole parent is rescanned on each click, so unchecking the "other" box
					// hides the layout again, and clicks on other boxes leave it as set.
					List<String> values = CheckboxUtility.getCheckValues(context, view, parentLayoutId);
					if(values.contains(lastValue)){
						visibilieLayout.setVisibility(View.VISIBLE);
					 }else{
						 visibilieLayout.setVisibility(View.GONE);
					 }
				}
			});
			// ラベルが矢印を含む場合はラベルを2分割
			if (label.contains("→")) {
				String[] strings = label.split("→");
				TextView textView = (TextView) childView.findViewById(R.id.right_label);
				textView.setVisibility(View.VISIBLE);
				checkBox.setText(strings[0]);
				textView.setText(strings[1]);
			} else if (label.contains("↓")) {
				String[] strings = label.split("↓");
				TextView textView = (TextView) childView.findViewById(R.id.bottom_label);
				textView.setVisibility(View.VISIBLE);
				checkBox.setText(strings[0]);
				textView.setText(strings[1]);
			} else {
				checkBox.setText(label);
			}

			checkBox.setTag(data);
			// 送信済みチェックを行う
			if (selectedData != null) {
				for (String selected : selectedData) {
					if (data.equals(selected)) {
						checkBox.setChecked(true);
						 // Visibility is only touched when a preselected value matches an entry.
						 // With no match, or a null selectedData, the layout keeps whatever
						 // visibility it already had. The test is a substring check against
						 // lastValue.
						 if(selected.contains(lastValue)){
							 visibilieLayout.setVisibility(View.VISIBLE);
						 }else{
							 visibilieLayout.setVisibility(View.GONE);
						 }
					}
				}
			}

			parent.addView(childView);
		}
	}
	/**
	 * その他入力のあるチェックボックスを生成する （2カラム用）
	 */
		public static void createTwoColumnCheckboxEtc(final Context context, final View view,
				final int leftParentLayoutId, final int rightParentLayoutId, int childLayoutId, int labelListId, int dataListId, List<String> selectedData, final View visibilieLayout) {
			LayoutInflater inflater = LayoutInflater.from(context);
			LinearLayout leftParent = (LinearLayout) view.findViewById(leftParentLayoutId);
			LinearLayout rightParent = (LinearLayout) view.findViewById(rightParentLayoutId);
			// ラベルリストとデータリストを取得する
			final String[] labelList = context.getResources().getStringArray(labelListId);
			final String[] dataList = context.getResources().getStringArray(dataListId);

			for (int i = 0; i < dataList.length; i++) {
				LinearLayout parent;
				if (i % 2 == 0) {
					parent = leftParent;
				} else {
					parent = rightParent;
				}

				String label = labelList[i];
				String data = dataList[i];
				// The same array is re-read on every pass; lastValue is identical for each box.
				final String[] valueArray = context.getResources().getStringArray(dataListId);
				final String lastValue = valueArray[valueArray.length -1];
				// 子ビューを生成してチェックボックスを追加
				View childView = inflater.inflate(childLayoutId, parent, false);
				final CheckBox checkBox = (CheckBox) childView.findViewById(R.id.checkbox);
				checkBox.setTextSize(TypedValue.COMPLEX_UNIT_SP,10);
				checkBox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Both columns are scanned, since the "other" box may sit in either one
						// depending on the parity of its index.
						List<String> values = CheckboxUtility.getCheckValues(context, view, leftParentLayoutId, rightParentLayoutId);
						 if(values.contains(lastValue)){
							 visibilieLayout.setVisibility(View.VISIBLE);
						 }else{
							 visibilieLayout.setVisibility(View.GONE);
						 }
					}
				});
				// ラベルが矢印を含む場合はラベルを2分割
				if (label.contains("→")) {
					String[] strings = label.split("→");
					TextView textView = (TextView) childView.findViewById(R.id.right_label);
					textView.setVisibility(View.VISIBLE);
					checkBox.setText(strings[0]);
					textView.setText(strings[1]);
				} else if (label.contains("↓")) {
					String[] strings = label.split("↓");
					TextView textView = (TextView) childView.findViewById(R.id.bottom_label);
					textView.setVisibility(View.VISIBLE);
					checkBox.setText(strings[0]);
					textView.setText(strings[1]);
				} else {
					checkBox.setText(label);
				}
				checkBox.setTag(data);
				// 送信済みチェックを行う
				if (selectedData != null) {
					for (String selected : selectedData) {
						if (data.equals(selected)) {
							checkBox.setChecked(true);
							 if(selected.contains(lastValue)){
								 visibilieLayout.setVisibility(View.VISIBLE);
							 }else{
								 visibilieLayout.setVisibility(View.GONE);
							 }
						}
					}
				}
				parent.addView(childView);
			}
		}
	/**
	 * チェックされたデータリストを取得する（単一カラム用）。
	 */
	public static List<String> getCheckValues(Context context, View view, int parentLayoutId) {
		List<String> values = new ArrayList<String>();

		LinearLayout parent = (LinearLayout) view.findViewById(parentLayoutId);
		// A missing parent id yields an empty list instead of a NullPointerException.
		if (parent == null) {
			return values;
		}

		int childCount = parent.getChildCount();

		for (int i = 0; i < childCount; i++) {
			View childView = parent.getChildAt(i);
			// Children without R.id.checkbox are skipped, so other views may share the parent.
			CheckBox checkBox = (CheckBox) childView.findViewById(R.id.checkbox);
			if (checkBox != null && checkBox.isChecked()) {
				// The tag must be a String, as the builders set it; any other type would throw
				// ClassCastException.
				values.add((String) checkBox.getTag());
			}
		}

		return values;
	}
	/**
	 * チェックされたデータリストを取得する（2カラム用）。
	 */
	public static List<String> getCheckValues(Context context, View view, int leftParentLayoutId, int rightParentLayoutId) {
		List<String> values = new ArrayList<String>();

		// All left-column values come before all right-column ones, so checked entries 0, 1 and 2
		// come back as 0, 2, 1.
		values.addAll(getCheckValues(context, view, leftParentLayoutId));
		values.addAll(getCheckValues(context, view, rightParentLayoutId));

		return values;
	}
}
