package com.ixvetro.SSL;

/**
 * This interface allows you to set up your own caching mechanism
 * for server sessions.
 * 
 * 
 */
public interface ServerSessionCache {

  /**
   * Add a new SessionParams object to the cache
   * @param SessionParams sp - the SessionParams object
   */  
  public abstract void addSession(SessionParams sp);
  
  /**
   * Clear all the sessions currently in the cache
   */  
  public abstract void clearServerSessionCache();
  
  /**
   * Returns a SessionParams object based on the given SessionID
   * @param SessionID id - the session id
   */  
  public abstract SessionParams getSession(SessionID id);
  
  /**
   * Remove the SessionParams object for this SessionID from the
   * cache
   * @param SessionID id - the session id 
   */  
  public abstract void removeSession(SessionID id);

}
