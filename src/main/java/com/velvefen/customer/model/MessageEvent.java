/*
 * Carries an action string plus an optional boolean flag, which stays false unless the
 * two-argument constructor is used.
 */
package com.velvefen.customer.model;

public class MessageEvent {
    public String action;
    public boolean b;

    public MessageEvent(){
    }

    public MessageEvent(String action) {
        this.action = action;
    }

    public MessageEvent(String action, boolean b) {
        this.action = action;
        this.b = b;
    }
}
