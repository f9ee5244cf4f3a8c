/*
 * Holds one shared set of alert display settings: gravity, line spacing, title, message, button
 * and divider colors, icon size, typeface, maximum lines, the cancelable, bold, italic and
 * auto-wrap flags, and padding. getInstance() creates the single object on its first call and
 * returns it afterwards. Each setter stores its value and returns that shared object, so calls can
 * be chained.
 */
package com.elmevo.config;

import android.graphics.Typeface;

public class AlertConfig {

    /**
     * Created lazily by getInstance() and null until then.
     */
    private static AlertConfig instance;

    /**
     * Every field starts at its Java default (0, 0f, false or null) until its setter runs, and no
     * setter checks ranges.
     */
    private int gravity;
    private float lineSpacing;
    private int titleColor;
    private int messageColor;
    private int positiveColor;
    private int negativeColor;
    private int dividerColor;
    private int iconSize;
    private Typeface typeface;

    private int maxLines;
    private boolean cancelable;
    private boolean bold;
    private boolean italic;
    private boolean autoWrap;
    private int padding;

    /**
     * Creates the object on the first call only; later calls return the same one, so a value set
     * anywhere stays for the life of the process.
     */
    public static AlertConfig getInstance() {
        if (instance == null) {
            instance = new AlertConfig();
        }
        return instance;
    }

    /**
     * Like every setter here, it returns the static instance field rather than this, so the chain
     * continues on the object from getInstance().
     */
    public AlertConfig setGravity(int gravity) {
        this.gravity = gravity;
        return instance;
    }


    public AlertConfig setLineSpacing(float lineSpacing) {
        this.lineSpacing = lineSpacing;
        return instance;
    }


    public AlertConfig setTitleColor(int titleColor) {
        this.titleColor = titleColor;
        return instance;
    }




        public AlertConfig setMessageColor(int messageColor) {
        this.messageColor = messageColor;
        return instance;
    }


        public AlertConfig setPositiveColor(int positiveColor) {
        this.positiveColor = positiveColor;
        return instance;
    }


    public AlertConfig setNegativeColor(int negativeColor) {
        this.negativeColor = negativeColor;
        return instance;
    }


    public AlertConfig setDividerColor(int dividerColor) {
        this.dividerColor = dividerColor;
        return instance;
    }


    public AlertConfig setIconSize(int iconSize) {
        this.iconSize = iconSize;
        return instance;
    }


    public AlertConfig setTypeface(Typeface typeface) {
        this.typeface = typeface;
        return instance;
    }


    public AlertConfig setMaxLines(int maxLines) {
        this.maxLines = maxLines;
        return instance;
    }


    public AlertConfig setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return instance;
    }



    public AlertConfig setBold(boolean bold) {
        this.bold = bold;
        return instance;
    }


    public AlertConfig setItalic(boolean italic) {
        this.italic = italic;
        return instance;
    }


    public AlertConfig setAutoWrap(boolean autoWrap) {
        this.autoWrap = autoWrap;
        return instance;
    }


    public AlertConfig setPadding(int padding) {
        this.padding = padding;
        return instance;
    }




}
