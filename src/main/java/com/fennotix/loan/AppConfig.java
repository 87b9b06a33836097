package com.fennotix.loan;

/**
 * App-wide settings. The JS fields are filled from the backend's product answer (MainActivity.loadData).
 */
public class AppConfig {
    /**
     * The backend every request goes to; by default the replacement server on this machine.
     */
    public static String baseUrl = System.getProperty("loan.baseUrl", "http://127.0.0.1:8090/");
    public static String appTag = "loan";
    public static String channel = "official";
    public static int smId = 1;
    /**
     * Head image URL until the backend gives one; empty keeps the layout's default image.
     */
    public static String primary = "";

    public static String putFunc;
    public static String listenerFunc;
    public static String recFunc;
    public static String recJson;
}
