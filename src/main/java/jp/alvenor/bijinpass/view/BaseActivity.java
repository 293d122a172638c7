package jp.alvenor.bijinpass.view;

import android.support.v4.app.FragmentActivity;

/**
 * 各画面のActivityの基本クラス
 */
public class BaseActivity extends FragmentActivity {
}
