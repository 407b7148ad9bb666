package com.veltevio.sdkf.core;

import com.veltevio.sdkf.cache.RequestException;
import com.veltevio.sdkf.cache.Response;
import com.veltevio.sdkf.log.Logger;

/**
 * SendCallback: told how a report post ended; override to do more than log
 *
 */
public class SendCallback {

    public void onSuccess(Response response) {
        Logger.logInfo("[Report] Sent, status code: " + response.getStatusCode());
    }

    public void onFailure(RequestException e) {
        Logger.logError("[Report] Send failed: " + e.getMessage());
    }
}
