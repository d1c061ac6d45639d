/*
 * Holds two mutable static strings, network and country, readable from anywhere in the process.
 */
package com.melberex.session;

public class AppConstants {

    public static class NetworkConstants {
        public static String network = "4G";
        public static String country = "cn";
    }
}
