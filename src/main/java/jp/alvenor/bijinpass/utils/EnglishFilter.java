/*
 * Input filter that drops a typed or pasted chunk unless every character is an ASCII letter;
 * deletions arrive as empty sources, get "" back, and so still work.
 */
package jp.alvenor.bijinpass.utils;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * 
 * 	英字フィルター
 * 	
 *	アルファベットのみ入力可能
 *
 */
public class EnglishFilter implements InputFilter {
	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {
		if (!source.toString().matches("^[a-zA-Z]+$")) {
			return "";
		}
		return source;
	}
}
