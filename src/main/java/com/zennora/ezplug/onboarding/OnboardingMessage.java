package com.zennora.ezplug.onboarding;

/**
 * A value handed from one onboarding step to the next (SSIDs, BSSID, switch count).
 */
public class OnboardingMessage {
    public enum MessageType {
        USER_SSID,
        DEVICE_SSID,
        DEVICE_BSSID,
        DEVICE_TYPE,
    }

    public MessageType messageType;
    private String message;

    public OnboardingMessage(MessageType messageType, String message) {
        this.messageType = messageType;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
