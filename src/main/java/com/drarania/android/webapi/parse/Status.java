/*
 * Plain holder for an account status reply, filled in by ParseJson.getStatus. Expiration and
 * created are SFDate objects built from nested JSON, and any field the parser did not reach keeps
 * its Java default.
 */
package com.drarania.android.webapi.parse;

public class Status {

    private String   token;
    private SFDate   expiration;
    private int      days_remaining;
    private String   subscription_type;
    private int      expiration_offset;
    private SFDate   created;
    private boolean  is_paired;
    /**
     * ParseJson.getStatus sets this to true when the reply lacks the key, so a missing value reads
     * as expired, not as an active trial.
     */
    private boolean  is_trial_expired;
    private String   user;

    public Status() {
    	// Nothing is made here
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public SFDate getExpiration() {
        return expiration;
    }

    public void setExpiration(SFDate expiration) {
        this.expiration = expiration;
    }

    public int getDaysRemaining() {
        return days_remaining;
    }

    public void setDaysRemaining(int days_remaining) {
        this.days_remaining = days_remaining;
    }

    public String getSubscriptionType() {
        return subscription_type;
    }

    public void setSubscriptionType(String subscription_type) {
        this.subscription_type = subscription_type;
    }

    public int getExpirationOffset() {
        return expiration_offset;
    }

    public void setExpirationOffset(int expiration_offset) {
        this.expiration_offset = expiration_offset;
    }

    public SFDate getCreated() {
        return created;
    }

    public void setCreated(SFDate created) {
        this.created = created;
    }

    public boolean getPairedStatus() {
        return is_paired;
    }

    public void setPairedStatus(boolean is_paired) {
        this.is_paired = is_paired;
    }

    public boolean getIs_trial_expired() {
        return is_trial_expired;
    }

    public void setIs_trial_expired(boolean trial_expired) {
        this.is_trial_expired = trial_expired;
    }

    public String getUser() {
        return user;
    }

    /**
     * A null value is ignored, so it never erases a user stored earlier.
     */
    public void setUser(String user) {
        if (user != null) {
            this.user = user;
        }
    }
}
