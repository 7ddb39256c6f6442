/*
 * Stores session parameters for reuse, keyed by server host and port, with lookup, single removal
 * and clearing of all entries.
 */
package com.ixvetro.SSL;

/**
 * Encapsulate the client session cache.
 */
public interface ClientSessionCache {
    
public abstract void addSession(String host, int port, SessionParams sp);

public abstract void clearClientSessionCache();

public abstract SessionParams getSession(String hostname, int port);

public abstract void removeSession(String host, int port);

}
