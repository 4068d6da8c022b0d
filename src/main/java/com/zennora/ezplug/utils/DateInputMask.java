package com.zennora.ezplug.utils;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Keeps a date field as dd/mm/yyyy while typing: digits only, slashes after day and month,
 * day 01-31, month 01-12, eight digits at most.
 */
public class DateInputMask implements TextWatcher {
    private boolean editing = false;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (editing) {
            return;
        }
        String digits = s.toString().replaceAll("[^0-9]", "");
        if (digits.length() > 8) {
            digits = digits.substring(0, 8);
        }
        if (digits.length() >= 2) {
            digits = clamp(digits, 0, 31);
        }
        if (digits.length() >= 4) {
            digits = clamp(digits, 2, 12);
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            if (i == 2 || i == 4) {
                text.append('/');
            }
            text.append(digits.charAt(i));
        }
        if (!text.toString().equals(s.toString())) {
            editing = true;
            s.replace(0, s.length(), text.toString());
            editing = false;
        }
    }

    private static String clamp(String digits, int start, int max) {
        int value = Integer.parseInt(digits.substring(start, start + 2));
        value = Math.max(1, Math.min(max, value));
        return digits.substring(0, start) + (value < 10 ? "0" : "") + value + digits.substring(start + 2);
    }
}
