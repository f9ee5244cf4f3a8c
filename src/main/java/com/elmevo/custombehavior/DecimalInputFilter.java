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
            String amount = String.valueOf(dest.toString() + source.toString());
            if (amount.isEmpty())
                return "";
            if (dest.toString().contains(".") && source.toString().equals("."))
                return "";
            if (minValue != maxValue) {
                float input = Float.parseFloat(dest.toString() + source.toString());
                if (isInRange(minValue, maxValue, input)) {
                    result = checkDecimalPlaces(source, dest, dend);
                } else {
                    result = "";
                }
            } else {
                if (maxDecimals == -1) {
                    result = checkDecimalPlaces(source, dest, dend);
                } else {
                    result = checkDecimalPlaces(source, dest, dend);
                }
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private CharSequence checkDecimalPlaces(CharSequence source, Spanned dest, int dend) {
        int dotPos = -1;
        int len = dest.length();
        for (int i = 0; i < len; i++) {
            char c = dest.charAt(i);
            if (c == '.' || c == ',') {
                dotPos = i;
                break;
            }
        }

        if (dotPos >= 0) {
            if (source.equals(".") || source.equals(","))
                return "";
            if (dend <= dotPos)
                return null;
            if (len - dotPos > maxDecimals)
                return "";
        }
        return null;
    }

    private boolean isInRange(int a, int b, float c) {
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }
}
