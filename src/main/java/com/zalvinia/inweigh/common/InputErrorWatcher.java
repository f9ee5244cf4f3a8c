/*
 * Watches a CustomEditText inside a TextInputLayout: each change clears the layout's error, sets
 * errorMessage once the text reaches errorThreshold characters, and keeps a fixed prefix at the
 * start. beforeTextChanged saves the text without the prefix so onTextChanged can restore it when
 * an edit damages the prefix. Corrections call setText from inside onTextChanged, which re-enters
 * the watcher; the rebuilt text starts with the prefix and so returns early. setTextSilently sets
 * a flag so that, while a prefix is in force, the next change gets the prefix put in front of it.
 */
package com.zalvinia.inweigh.common;

import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

public class InputErrorWatcher implements TextWatcher {

    private CustomEditText editText;
    private TextInputLayout inputLayout;
    private int editTextId;
    private int errorThreshold = -1;
    private String errorMessage = "";
    private String prefix = "";
    private String rawInput = "";
    private boolean ignoreChange = false;
    private boolean prefixEnabled = true;
    private TextChangeListener listener;

    /**
     * With this constructor editText stays null, so onTextChanged returns at once.
     */
    public InputErrorWatcher() {

    }

    /**
     * The layout's EditText must be a CustomEditText, or the cast throws.
     */
    public InputErrorWatcher(TextInputLayout inputLayout) {
        editText = (CustomEditText) inputLayout.getEditText();
        this.inputLayout = inputLayout;
        editTextId = editText.getId();
    }

    public InputErrorWatcher(TextInputLayout inputLayout, TextChangeListener listener) {
        editText = (CustomEditText) inputLayout.getEditText();
        this.inputLayout = inputLayout;
        editTextId = editText.getId();
        this.listener = listener;
    }

    /**
     * When prefixes are enabled, this replaces the whole text with the prefix and puts the cursor
     * after it, discarding current input.
     */
    public void setPrefix(String prefix) {
        this.prefix = prefix;

        if (prefixEnabled) {
            editText.setText(this.prefix);
            editText.setSelection(editText.getText().toString().length());
        }
    }

    @Override
    public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
        // Every occurrence of the prefix is removed, e.g. prefix "+" and text "+12" give "12".
        rawInput = sequence.toString().replace(prefix, "");
    }

    @Override
    public void onTextChanged(CharSequence sequence, int start, int before, int count) {
        if (editText == null) {
            return;
        }
        if (editText.getId() == editTextId) {
            inputLayout.setError(null);
            inputLayout.setErrorEnabled(false);
            editText.requestFocus();
        }
        // errorThreshold-1 != -1 holds for any threshold but 0, and length > threshold-1 means at
        // least threshold characters, e.g. threshold 10 shows the error from the tenth character.
        // An empty message never shows.
        if(errorThreshold-1 != -1 && !errorMessage.isEmpty() && sequence.length() > (errorThreshold-1)) {
            if(editText.getId() == editTextId) {
                inputLayout.setError(errorMessage);
            }
        }

        if (getPrefixEnabled()) {
            enforcePrefix(sequence);
        }

        if(listener != null) {
            listener.onInput(editText, sequence);
        }

    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    public String getPrefix() {
        return prefix;
    }

    public boolean getPrefixEnabled() {
        return prefixEnabled;
    }

    public void setPrefixEnabled(boolean status) {
        prefixEnabled = status;
    }

    private void enforcePrefix(CharSequence sequence) {

        if (prefix.isEmpty()) {
            return;
        }

        if (ignoreChange) {
            ignoreChange = false;
            // Puts the prefix in front of the silently set text.
            sequence = prefix + sequence;
            editText.setText(sequence);
            if (!sequence.toString().trim().isEmpty()) {
                editText.setSelection(sequence.length());
            }
            return;
        }

        String input = sequence.toString();
        int length = prefix.length();

        // text shorter than the prefix: reset it to the prefix
        if (input.length() < length) {

            String safeText = prefix;
            editText.setText(safeText);
            editText.setSelection(safeText.length());
            return;
        }

        // text already starts with the prefix
        String leadingText = input.substring(0, length);
        if (leadingText.equals(prefix)) {
            return;
        }

        // text matches the prefix pattern: rebuild it behind the prefix
        if (input.matches(escapeRegex(prefix))) {

            input = prefix + input.replace(prefix, "");
            editText.setText(input);
            editText.setSelection(input.length());
            return;
        }

        // otherwise restore the input saved before the change
        input = prefix + rawInput;
        editText.setText(input);
        editText.setSelection(input.length());
    }

    public void setTextSilently(String input) {
        ignoreChange = true;
        editText.setText(input);
    }

    /**
     * Escapes only +, $, ^, * and ?, so matches treats those prefix characters literally; other
     * regex characters such as . or ( keep their meaning.
     */
    private String escapeRegex(String input) {
        input = input.replace("+", "\\+");
        input = input.replace("$", "\\$");
        input = input.replace("^", "\\^");
        input = input.replace("*", "\\*");
        input = input.replace("?", "\\?");
        return input;
    }

    public interface TextChangeListener {
        void onInput(View editText, CharSequence sequence);
    }


}
