/*
 * Stateless checks on form input, each returning true when the string passes. Most compose a
 * pattern match with a length rule, and the birthday check adds a strict calendar parse plus a
 * not-in-the-future test. Only checkBlank tolerates null; the others call methods on target and
 * throw NullPointerException for it.
 */
package jp.alvenor.bijinpass.utils;

import android.text.TextUtils;
import android.util.Patterns;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 入力チェック用ユーティリティクラス.
 */
public class CheckUtil {

	private static final String NGWORD_REPLACE_CHAR = "*";

	private CheckUtil() {
	}

	/**
	 * 必須チェック。
	 * @return true:未入力なし、false:未入力あり
	 */
	public static boolean checkBlank(String target) {
		return !TextUtils.isEmpty(target);
	}
	/**
	 * 文字数チェック。
	 * @return true:制限内の文字数、false:制限外の文字数
	 */
	public static boolean checkLength(String target, int length) {
		// A null target throws; an empty one passes any length of zero or more.
		return target.length() <= length;
	}
	/**
	 * メールアドレスの形式チェック。
	 * @return true:メールアドレスの形式、false:メールアドレスの形式ではない
	 */
	public static boolean isMailAddress(String target) {
		return Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}
	/**
	 * 半角英数字チェック。
	 * @return true:半角英数字のみ、false:半角英数字以外の文字が含まれる
	 */
	public static boolean isHalfWidthAlphanumeric(String target) {
		// The + makes an empty string fail this and every other pattern check below.
		return target.matches("[0-9a-zA-Z]+");
	}
	/**
	 * 半角数字のみかのチェック。
	 * @return true:半角数字のみ、false:半角数字以外の文字が含まれる
	 */
	public static boolean isHalfWidthNumeric(String target) {
		return target.matches("[0-9]+");
	}
	/**
	 * 全角カタカナかのチェック。
	 * @return true:全角カタカナのみ、false:全角カタカナ以外の文字が含まれる
	 */
	public static boolean isKana(String target) {
		// The range runs from small ァ through ヶ in the katakana block; the long-vowel mark ー and
		// spaces fall outside it and fail.
		return target.matches("[ァ-ヶ]+");
	}
	/**
	 * 範囲チェック。
	 * @param target 対象文字列
	 * @param min 範囲最小値
	 * @param max 範囲最大値
	 * @return true:範囲内、false:範囲外
	 */
	public static boolean isRange(String target, int min, int max) {
		// Both bounds are exclusive: with min 2 and max 5, lengths 3 and 4 pass and lengths 2 and
		// 5 fail.
		return target.length() > min && target.length() < max;
	}
	/**
	 * 電話番号の形式かのチェック。
	 * @return true:電話番号の形式、false:電話番号の形式ではない
	 */
	public static boolean isTelno(String target) {
		// Digits only, 10 or 11 of them; hyphens fail the numeric check.
		return isHalfWidthNumeric(target) && (target.length() == 10 || target.length() == 11);
	}
	/**
	 * 誕生日かのチェック。
	 * @return true:誕生日の形式、false:誕生日の形式ではない
	 */
	public static boolean isBirthday(String target) {
		boolean result = false;
		if (isHalfWidthNumeric(target)) {
			// 半角数字のみである場合にチェックする
			try {
				SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
				// Non-lenient parsing throws on a month of 13 or a day of 32 instead of rolling
				// over into the next month or year.
				formatter.setLenient(false);// 厳密に形式を確認する
				Date date = formatter.parse(target);
				// 未来日ではないかチェック
				Date nowDate = new Date();
				// The parsed value is midnight of that day, so today's date passes, and only a
				// later day is rejected.
				if (!date.after(nowDate)) {
					result = true;
				}
			} catch (ParseException e) {
			}
		}
		return result;
	}
	/**
	 * 郵便番号の形式かのチェック。
	 * true:郵便番号の形式、false:郵便番号の形式ではない
	 */
	public static boolean isZipcode(String target) {
		return isHalfWidthNumeric(target) && target.length() == 7;
	}
}
