/*
 * Checked exception carrying a message and the underlying cause of a failed request.
 */
package com.veltevio.sdkf.cache;

public class RequestException extends Exception
{
  public RequestException(String message, Throwable cause)
  {
    super(message, cause);
    
  }
  
}
