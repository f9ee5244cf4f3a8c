package com.elmevo.config;

public class FeatureFlags {
    /**
     * Mutable static field. A change made anywhere is seen by every later reader in the process.
     */
    public static boolean crashHandlerEnabled = true;
}
