/*
 * Binds a list of SpinnerKeyValue items to a Spinner with plain ArrayAdapter behaviour, so each
 * row's text comes from the item's toString.
 */
package jp.alvenor.bijinpass.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

import jp.alvenor.bijinpass.utils.SpinnerKeyValue;

/**
 * キーと表示値を持つSpinner用のAdapter
 */
public class SpinnerAdapter extends ArrayAdapter<SpinnerKeyValue> {

    public SpinnerAdapter(Context context, int textViewResourceId, List<SpinnerKeyValue> objects) {
        super(context, textViewResourceId, objects);
    }
}
