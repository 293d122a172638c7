/*
 * Reports whether the default locale is exactly Japanese-Japan, and returns its language code.
 */
package jp.alvenor.bijinpass.utils;

import java.util.Locale;

public class LocaleCheck {
	public static boolean isJapanLocale() {
		Locale current = Locale.getDefault();
		return current.equals(Locale.JAPAN);
	}
	public static String getLocaleLanguage(){
		return Locale.getDefault().getLanguage();
	}
}
