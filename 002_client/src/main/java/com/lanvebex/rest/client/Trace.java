/*
 * Wraps one named SLF4J extended logger, writing debug messages and exceptions only when their
 * level is enabled, and reports whether debug output is on.
 */
package com.lanvebex.rest.client;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class Trace
{
  
  // SLF4J extended logger shared by all instances
  private static XLogger _log = XLoggerFactory.getXLogger("ENO3DHttpClient"); //$NON-NLS-1$
  
  public void debug(String message) 
  {
    if (_log.isDebugEnabled()) 
    {
      _log.debug(message);
    }
  }
  
  /**
   * Passes the exception to the logger so its stack trace goes out at error level.
   */
  public void exception(String message, Exception e) 
  {
    if (_log.isErrorEnabled()) 
    { 
      _log.error(message,e); 
    }
  }
  
  public boolean isDebugMode() 
  {
    return _log.isDebugEnabled();
  }
  
}
