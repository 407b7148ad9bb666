/*
 * Sends a body with headers to a URL and returns a Response.
 */
package com.veltevio.sdkf.cache;

import java.util.Map;

public abstract interface HttpClient
{
  public abstract Response execute(String url, Map headers, byte[] body) throws RequestException;
}
