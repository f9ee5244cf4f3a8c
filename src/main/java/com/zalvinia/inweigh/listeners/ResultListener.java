package com.zalvinia.inweigh.listeners;

/**
 * Receives a result as text, plus a separate finished signal.
 */
public interface ResultListener {
    void onFinished();
    void onResult(String result);
}
