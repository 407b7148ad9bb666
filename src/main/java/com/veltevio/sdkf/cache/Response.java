/*
 * Mutable holder for an HTTP status code and the response body as text, filled in by the client.
 */
package com.veltevio.sdkf.cache;

public class Response
{
  private int statusCode;
  private String body;
  
  public int getStatusCode()
  {
    return statusCode;
  }
  
  public void setStatusCode(int statusCode)
  {
    this.statusCode = statusCode;
  }
  
  public String getBody()
  {
    return body;
  }
  
  public void setBody(String body)
  {
    this.body = body;
  }
}
