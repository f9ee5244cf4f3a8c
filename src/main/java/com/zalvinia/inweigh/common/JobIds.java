/*
 * Holds one mutable static int, defaultCode, set to 432.
 */
package com.zalvinia.inweigh.common;

public class JobIds {

    public static int defaultCode = 432;

}
