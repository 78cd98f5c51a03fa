package com.drarania.android.webapi.parse;

/**
 * Data structure object that we use to store
 * information that we get back from the server
 * when we send a receipt to the Web API
 * 
 */
public class SendReceiptAnswer {
    
    // Fields
    private int days;
    private String product_id;
    private String promotion_id;
    
    // Constructor
    public SendReceiptAnswer() {
        // Initialize fields to default values
        this.days = 0;
        // "unknown" and 0 remain for any key the response lacks, because ParseJson stops at the
        // first missing key.
        this.product_id = "unknown";
        this.promotion_id = "unknown";
    }

    public int getDays() {
        return days;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public String getProductId() {
        return product_id;
    }

    public void setProductId(String product_id) {
        this.product_id = product_id;
    }

    public String getPromotionId() {
        return promotion_id;
    }

    public void setPromotionId(String promotion_id) {
        this.promotion_id = promotion_id;
    }
    
}
