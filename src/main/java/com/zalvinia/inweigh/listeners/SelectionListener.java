package com.zalvinia.inweigh.listeners;

/**
 * Reports the chosen item as a resource id.
 */
public interface SelectionListener {
    void onSelected(int resId);
}
