package com.drarania.android.billing;

/**
 * Configuration values for Google Wallet Billing
 * You have to set the values to your own
 * 1. Subscription IDs "PRODUCT_SUBSCRIPTION_1_MONTH" and "PRODUCT_SUBSCRIPTION_1_YEAR"
 * 2. Public key, "CRYPT_PUBLIC_KEY"
 * 3. Secure key, "SECURE_KEY"
 */
public interface BillingConfig {

    /**
     * Fill in your IDs for subscription from your google wallet account  
    */
    public static String PRODUCT_SUBSCRIPTION_1_MONTH = "";
    public static String PRODUCT_SUBSCRIPTION_1_YEAR = "";
    
    /**
    * Fill in your 7 public keys from your google wallet account
    */
    char[] CRYPT_PUBLIC_KEY_1 = {};
    
    char[] CRYPT_PUBLIC_KEY_2 = {};
    
    char[] CRYPT_PUBLIC_KEY_3 = {};
    
    char[] CRYPT_PUBLIC_KEY_4 = {};
    
    char[] CRYPT_PUBLIC_KEY_5 = {};
    
    char[] CRYPT_PUBLIC_KEY_6 = {};
    
    char[] CRYPT_PUBLIC_KEY_7 = {};

    /**
     * Fill in your key
     */
    char[] SECURE_KEY = {};
    
    /**
     * Product Ids for Google Play to simulate customer purchases. These are provided by Google.
     */
    public static String PRODUCT_GOOGLE_PURCHASED = "android.test.purchased";
    public static String PRODUCT_GOOGLE_CANCELED = "android.test.canceled";
    public static String PRODUCT_GOOGLE_REFUNDED = "android.test.refunded";
    public static String PRODUCT_GOOGLE_UNAVAILABLE = "android.test.item_unavailable";
    
    /**
     * Used for verifying the Google Wallet transactions.
     */
    public static String MARKET_PUBLIC_KEY_CHECK = ""; // Fill
}
