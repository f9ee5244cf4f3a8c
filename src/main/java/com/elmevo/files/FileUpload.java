/*
 * Holds one package-visible file path that starts as an empty string.
 */
package com.elmevo.files;

public class FileUpload{
	
	String path = "";
	
}
