/*
 * Holds an event name and two string values in public fields set by the constructor.
 */
package com.selsaro.model;

public class MessageEvent {

    public String eventName;
    public String str1;
    public String str2;

    public MessageEvent(String event, String value1, String value2) {
        this.eventName = event;
        this.str1 = value1;
        this.str2 = value2;
    }
}
