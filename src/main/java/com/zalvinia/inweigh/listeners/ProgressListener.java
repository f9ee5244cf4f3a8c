package com.zalvinia.inweigh.listeners;

/**
 * Progress callbacks: a start signal, then the elapsed seconds at each step.
 */
public interface ProgressListener {
    void onStart();
    void onStep(int secondsPassed);
}
