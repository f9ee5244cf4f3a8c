package com.zalvinia.inweigh.listeners;

/**
 * Progress callbacks: a start signal, then the index of each step chosen.
 */
public interface ProgressListener {
    void onStart();
    void onStep(int step);
}
