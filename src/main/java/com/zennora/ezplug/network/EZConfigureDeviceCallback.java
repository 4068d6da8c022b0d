/*
 * Receives the outcome of EZConfigureDevice.config: the device details on success, or a readable
 * error message.
 */
package com.zennora.ezplug.network;

public interface EZConfigureDeviceCallback {
    public void onSuccess(String mac, String name, String type, String firmwareVersion);
    public void onError(String reason);
}
