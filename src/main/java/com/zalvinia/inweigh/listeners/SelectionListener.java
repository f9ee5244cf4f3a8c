package com.zalvinia.inweigh.listeners;

/**
 * Reports the position of the chosen item.
 */
public interface SelectionListener {
    void onSelected(int position);
}
