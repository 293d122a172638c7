/*
 * A TextWatcher that rewrites an EditText's content after every edit. Each non-digit is dropped,
 * and once more than three digits remain, a hyphen follows the third. The watcher holds the field
 * only weakly and does nothing once that field is gone.
 */
package jp.alvenor.bijinpass.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.lang.ref.WeakReference;

/**
 * 郵便番号の入力を数字だけにし、3桁目の後にハイフンを入れる（1234567 → 123-4567）
 */
public class UsPhoneNumberFormatter implements TextWatcher {

    /**
     * A weak reference, so the watcher does not keep a destroyed screen's EditText alive.
     */
    private WeakReference<EditText> _editText;

    public UsPhoneNumberFormatter(WeakReference<EditText> editText) {
        _editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        EditText editText = _editText.get();
        if (editText == null) {
            return;
        }
        String digits = s.toString().replaceAll("[^0-9]", "");
        // For example, "12a34" gives the digits "1234" and then "123-4"; "123" stays without a
        // hyphen; any digits after the third all go after the hyphen.
        String formatted = (digits.length() > 3)
                ? digits.substring(0, 3) + "-" + digits.substring(3) : digits;
        // Setting the same text again would call this watcher without end, so only a change is set.
        if (!formatted.equals(s.toString())) {
            editText.setText(formatted);
            // setText moves the cursor, so it is put back at the end and typing continues after
            // the last digit.
            editText.setSelection(editText.getText().length());
        }
    }
}
