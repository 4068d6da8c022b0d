package com.zennora.ezplug.network;

/**
 * Custom callback which passes message received back to context.
 */

public interface LegacyAppProtocolCallback {

    void messageReceived(byte[] message);

}
