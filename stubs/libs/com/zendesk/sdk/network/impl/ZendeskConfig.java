// Stand-in for the Zendesk SDK's configuration: keeps the support centre's address and the user, no network.
package com.zendesk.sdk.network.impl;

import android.content.Context;
import android.util.Log;

import com.zendesk.logger.Logger;
import com.zendesk.sdk.model.access.AnonymousIdentity;

public enum ZendeskConfig {
    INSTANCE;

    private String url;
    private AnonymousIdentity identity;

    public void init(Context context, String url, String applicationId, String clientId) {
        this.url = url;
        if (Logger.isLoggable()) {
            Log.i("Zendesk", "init " + url);
        }
    }

    public void setIdentity(AnonymousIdentity identity) {
        this.identity = identity;
    }

    public String getUrl() {
        return url;
    }
}
