package com.zalvinia.inweigh.listeners;

/**
 * Receives a weight reading as text, plus a separate finished signal.
 */
public interface ResultListener {
    void onFinished();
    void onResult(String weight);
}
