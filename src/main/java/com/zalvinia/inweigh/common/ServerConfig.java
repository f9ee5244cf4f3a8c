/*
 * Returns one fixed base URL string, ending with a slash, from an instance method.
 */
package com.zalvinia.inweigh.common;

public class ServerConfig {

    public String getBaseUrl(){
        return "https://staging.scales.example/";
    }

}
