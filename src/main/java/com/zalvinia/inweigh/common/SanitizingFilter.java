/*
 * Checks only the inserted range from start to end; one surrogate or other-symbol character makes
 * it return "", so the whole insertion is dropped, while null keeps it unchanged.
 */
package com.zalvinia.inweigh.common;

import android.text.InputFilter;
import android.text.Spanned;

// Rejects input containing surrogate or other-symbol characters (e.g. emoji)
public class SanitizingFilter implements InputFilter {
    @Override
    public CharSequence filter(CharSequence sequence, int start, int end, Spanned dest, int dstart, int dend) {
        for (int i = start; i < end; i++) {
            int type = Character.getType(sequence.charAt(i));
            if (type == Character.SURROGATE
                    || type == Character.OTHER_SYMBOL) {
                return "";
            }
        }
        return null;
    }
}
