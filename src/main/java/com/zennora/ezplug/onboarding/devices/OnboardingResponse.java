/*
 * Callback receiving an onboarding outcome: success text, or error code and message.
 */
package com.zennora.ezplug.onboarding.devices;

public interface OnboardingResponse {

    void onError(int code, String message);

    void onSuccess(String responsePacket);
}
