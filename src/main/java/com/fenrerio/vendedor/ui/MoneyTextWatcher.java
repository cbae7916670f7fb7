/*
 * Reformats a text field as a peso amount on each edit: the typed characters, stripped of currency
 * marks, are read as a count of cents and written back in currency format. The watcher detaches
 * itself around its own setText and reattaches afterwards.
 */
package com.fenrerio.vendedor.ui;

import android.text.Editable;
import android.text.TextWatcher;

import com.google.android.material.textfield.TextInputEditText;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

public class MoneyTextWatcher implements TextWatcher {

    /**
     * Weak so the watcher does not keep the field alive; once the field is gone the edit is
     * ignored.
     */
    private final WeakReference<TextInputEditText> editTextWeakReference;

    public MoneyTextWatcher(TextInputEditText editText) {
        editTextWeakReference = new WeakReference<>(editText);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        TextInputEditText editText = editTextWeakReference.get();
        if (editText == null){
            return;
        }else
            {
                String editTextDigits = editable.toString();
                // An emptied field is left empty rather than formatted as zero.
                if (editTextDigits.isEmpty()) return;
                // setText would call afterTextChanged again and repeat the formatting, so the
                // listener is off while it runs.
                editText.removeTextChangedListener(this);
                String digitsWithoutSpecialCharacters = editTextDigits.replaceAll("[$,.]","");
                // Example: "$12.34" plus a typed 5 becomes "12345", and 12345 / 100 gives 123.45,
                // formatted as pesos like every amount in the app, whatever the device's locale, so
                // only "$", "," and "." are ever stripped here and the order form can read it back.
                BigDecimal parsedValue = new BigDecimal(digitsWithoutSpecialCharacters).setScale(2, BigDecimal.ROUND_FLOOR)
                        .divide(new BigDecimal(100), BigDecimal.ROUND_FLOOR);
                String formattedCurrency = NumberFormat.getCurrencyInstance(new Locale("es", "mx")).format(parsedValue);

                editText.setText(formattedCurrency);
                // Keeps the cursor after the last digit so the next digit is appended.
                editText.setSelection(formattedCurrency.length());
                editText.addTextChangedListener(this);
            }

    }
}
