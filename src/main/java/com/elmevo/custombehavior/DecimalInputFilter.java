package com.elmevo.custombehavior;

import android.text.InputFilter;
import android.text.Spanned;

public class DecimalInputFilter implements InputFilter {

    private int maxDecimals = -1, minValue = 0, maxValue = 0;

    public DecimalInputFilter(int maxDecimals, int minValue, int maxValue) {
        this.maxDecimals = maxDecimals;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        CharSequence result;
        try {
            // The text as it would read: the new text replaces dstart..dend of the old one.
            String amount = String.valueOf(dest.subSequence(0, dstart).toString() + source.subSequence(start, end).toString()
                    + dest.subSequence(dend, dest.length()).toString());
            if (amount.isEmpty())
                return "";
            if (amount.indexOf('.') != amount.lastIndexOf('.'))
                return "";
            if (minValue != maxValue) {
                float input = Float.parseFloat(amount);
                if (isInRange(minValue, maxValue, input)) {
                    result = checkDecimalPlaces(source, dest, dstart, dend, amount);
                } else {
                    result = "";
                }
            } else {
                if (maxDecimals == -1) {
                    result = checkDecimalPlaces(source, dest, dstart, dend, amount);
                } else {
                    result = checkDecimalPlaces(source, dest, dstart, dend, amount);
                }
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private CharSequence checkDecimalPlaces(CharSequence source, Spanned dest, int dstart, int dend, String amount) {
        int dotPos = -1;
        int len = dest.length();
        for (int i = 0; i < len; i++) {
            char c = dest.charAt(i);
            // A dot inside the replaced text dstart..dend is gone once it is replaced.
            if ((c == '.' || c == ',') && (i < dstart || i >= dend)) {
                dotPos = i;
                break;
            }
        }

        if (dotPos >= 0) {
            if (source.equals(".") || source.equals(","))
                return "";
            if (dend <= dotPos)
                return null;
            // The decimals of the text as it will read; the dot stands before dstart, where it stood.
            if (amount.length() - 1 - dotPos > maxDecimals)
                return "";
        } else if (amount.indexOf('.') >= 0) {
            // The new text brings the dot: what follows it in the text as it will read are decimals.
            if (amount.length() - 1 - amount.indexOf('.') > maxDecimals)
                return "";
        }
        return null;
    }

    private boolean isInRange(int min, int max, float value) {
        return max > min ? value >= min && value <= max : value >= max && value <= min;
    }
}
