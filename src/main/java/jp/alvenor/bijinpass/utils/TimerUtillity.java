/*
 * Throttles clicks across the whole app: isClickEvent returns true and records the time only when
 * at least 500 ms have passed since the last accepted call. For example, calls at t, t+300 and
 * t+600 ms return true, false, true.
 */
package jp.alvenor.bijinpass.utils;

/*
 * タイマークリック 時間指定クリック時間設定処理
 *
 */
public class TimerUtillity {

	private static final long CLICK_DELAY = 500;
	private static long     mOldClickTime = 0;

	public static boolean isClickEvent(){
		boolean retResult = false;
		//クリックタイマー
		long nowTime = System.currentTimeMillis();

		if (nowTime - mOldClickTime < CLICK_DELAY) {
			//時間内 = falseを返す
			retResult = false;
		}else{
			//押して良い時間なのでtrueを返す
			mOldClickTime = nowTime;
			retResult = true;
		}
		return retResult;
	}
}
