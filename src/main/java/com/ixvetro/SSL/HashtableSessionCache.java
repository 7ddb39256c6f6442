/*
 * Caches resumable sessions in two independent hashtables: server sessions keyed by the hex string
 * of the session ID, and client sessions keyed by "serverName:port". Each table has a companion
 * Vector holding the same SessionParams in insertion order. Every session gets its lifetime when
 * it is added, so while the expiration time is unchanged the oldest sessions sit at the front and
 * a sweep can stop at the first one still valid. Lookups call check(), which runs checkNow() once
 * the check interval has passed. Times are set in seconds and compared in milliseconds against
 * Date. Tables are created on the first add or supplied through the constructor and setters.
 */
package com.ixvetro.SSL;

import com.ixvetro.utils.Utils;

import java.io.Serializable;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class HashtableSessionCache implements ClientSessionCache, ServerSessionCache, Serializable
{
    private long expirationTime;
    /**
     * 24 * 60 * 60 = 86400 seconds, one day.
     */
    private static final long defaultExpirationTime = 24 * 60 * 60;
    private long checkInterval;
    /**
     * 60 * 60 = 3600 seconds, one hour; an interval of 0 turns automatic sweeps off.
     */
    private static final long defaultCheckInterval = 60 * 60;
    /**
     * Absolute time in milliseconds at which check() next triggers a sweep.
     */
    private long nextCheck;
    private Hashtable clientCache;
    private Vector timeOutClientCache;
    private Hashtable serverCache;
    private Vector timeOutServerCache;
    /**
     * lockServer and lockClient guard the two halves of a sweep and lockCheck guards the interval
     * test, while the add and clear methods lock on the instance itself.
     */
    private java.lang.Object lockServer = new java.lang.Object();
    private java.lang.Object lockClient = new java.lang.Object();
    private java.lang.Object lockCheck = new java.lang.Object();
    public HashtableSessionCache()
    {
        super();
        setExpirationTime(defaultExpirationTime);
        setCheckInterval(defaultCheckInterval);        
    }
    /**
     * Creates a cache using the given table as client cache if isClient is true,
     * otherwise as server cache.
     */
    public HashtableSessionCache(boolean isClient, Hashtable hashtable)
    {
        // Calling this() first sets the default timings; the table given replaces only one side,
        // and the other side stays null until its first add.
        this();
        if (isClient)    
            clientCache = hashtable;
        else
            serverCache = hashtable;        
    }
    public synchronized void addSession(SessionParams params)
    {
        // server cache
        if (serverCache == null)
            serverCache = new Hashtable();
        // Keys use the same hex conversion of the ID bytes as getSession and removeSession, so
        // lookups find the entry.
        serverCache.put(Utils.toHexString(params.sessionID.getID()), params);
        if (timeOutServerCache == null)
            timeOutServerCache = new Vector();
        // The lifetime is passed in milliseconds; for example, 86400 seconds becomes 86,400,000.
        params.setExpirationDate(expirationTime * 1000);
        timeOutServerCache.addElement(params);
    }
    public synchronized void addSession(String serverName, int port, SessionParams params)
    {
        // client cache
        String key = serverName + ":" + port;
        if (clientCache == null)
            clientCache = new Hashtable();
        clientCache.put(key, params);
        if (timeOutClientCache == null)
            timeOutClientCache = new Vector();
        params.setExpirationDate(expirationTime * 1000);
        // The key is stored on the session so that checkNow can remove the table entry from the
        // timeout list alone.
        params.setServerNameAndPort(key);
        timeOutClientCache.addElement(params);
    }
    void check()
    {
        // checking for session time out
        if (checkInterval == 0) // never
            return;
        synchronized (lockCheck)
        {
            // A sweep runs only once the current time has reached nextCheck, and checkNow moves
            // nextCheck forward.
            if (new Date().getTime() >= nextCheck)
                checkNow();
        }
    }
    /**
     * Check the sessions in the session cache.
     */
    public void checkNow()
    {
        // expire server sessions
        SessionParams params;
        synchronized (lockServer)
        {            
            // With no server table, the timeout list is still emptied and its sessions are erased.
            if (serverCache == null)
            {
                // But we'll clear timeOutCache
                clearServerSessionCache();
            }
            else if (timeOutServerCache != null)
            {                
                // Sweeping from the front stops at the first unexpired session, because later
                // entries were added later.
                while (timeOutServerCache.size() > 0)
                {                    
                    params = (SessionParams)timeOutServerCache.elementAt(0);
                    if (! params.verifyExpiration())
                    {
                        // The two-argument remove drops the entry only if the key still maps to
                        // this same object, so a newer session stored under the same ID survives.
                        serverCache.remove(Utils.toHexString(params.getSessionID().getID()), params);
                        timeOutServerCache.removeElementAt(0);
                    } else
                        break;
                }                
            }
        }
        // expire client sessions
        synchronized(lockClient)
        {
            if (clientCache == null)
            {
                // But we'll clear timeOutCache
                clearClientSessionCache();
            }
            else if (timeOutClientCache != null)
            {                
                while (timeOutClientCache.size() > 0)
                {                    
                    params = (SessionParams)timeOutClientCache.elementAt(0);
                    if (! params.verifyExpiration())
                    {
                        clientCache.remove(params.getServerNameAndPort(), params);
                        timeOutClientCache.removeElement(params);
                    } else
                        break;
                }                
            }
        }
        // The next sweep is scheduled after every run, including direct calls from outside
        // check().
        if (checkInterval != 0)
            nextCheck = new Date().getTime() + checkInterval * 1000;
    }
    /**
     * Deletes all sessions for the client.
     */
    public synchronized void clearClientSessionCache()
    {
        if (clientCache != null)
        {            
            // Both the table and the timeout list are erased, because the list can still hold
            // sessions that the table stopped mapping when put replaced them under the same key.
            Enumeration sessions = clientCache.elements();
            while (sessions.hasMoreElements())
            {
                ((SessionParams)sessions.nextElement()).erase();
            }
            clientCache.clear();            
        }
        if (timeOutClientCache != null)
        {            
            Enumeration sessions = timeOutClientCache.elements();
            while (sessions.hasMoreElements())
            {
                ((SessionParams)sessions.nextElement()).erase();
            }
            timeOutClientCache.removeAllElements();            
        }
    }
    /**
     * Deletes all sessions for the server.
     */
    public synchronized void clearServerSessionCache()
    {
        if (serverCache != null)
        {            
            Enumeration sessions = serverCache.elements();
            while (sessions.hasMoreElements())
            {
                ((SessionParams)sessions.nextElement()).erase();
            }
            serverCache.clear();            
        }
        if (timeOutServerCache != null)
        {            
            Enumeration sessions = timeOutServerCache.elements();
            while (sessions.hasMoreElements())
            {
                ((SessionParams)sessions.nextElement()).erase();
            }
            timeOutServerCache.removeAllElements();            
        }
    }
    /**
     * Get the checker interval in seconds.
     */
    public long getCheckInterval()
    {
        return checkInterval;
    }
    public Hashtable getClientCache()
    {
        return clientCache;
    }
    /**
     * Get the expiration time out for sessions in seconds.
     */
    public long getExpirationTime()
    {
        return expirationTime;
    }
    public Hashtable getServerCache()
    {
        return serverCache;
    }
    public SessionParams getSession(SessionID sessionID)
    {
        // return the session params for the session
        if (serverCache == null)
            return null;
        check();
        SessionParams params = (SessionParams)serverCache.get(Utils.toHexString(sessionID.getID()));
        if (params != null)
        {
            // The expiry is checked again here, so an expired session that no sweep has removed
            // yet is not returned.
            if (params.verifyExpiration())
                return params;
            else
                return null;
        }
        return null;
    }
    public SessionParams getSession(String serverName, int port)
    {
        // return null or the session params
        if (clientCache == null)
            return null;
        check();
        String key = serverName + ":" + port;
        SessionParams params = (SessionParams)clientCache.get(key);
        if (params != null)
        {
            // As with server lookups, a client session that expired between sweeps yields null.
            if (params.verifyExpiration())
                return params;
            else
                return null;
        }
        return null;
    }
    public void removeSession(SessionID sessionID)
    {
        if (serverCache != null)
        {
            // The session is taken out of both the table and the timeout list before it is erased,
            // so a later sweep never touches it.
            SessionParams params = (SessionParams)serverCache.remove(Utils.toHexString(sessionID.getID()));
            if (params != null)
            {
                if (timeOutServerCache != null)
                    timeOutServerCache.removeElement(params);
                params.erase();
            }
        }
    }
    public void removeSession(String serverName, int port)
    {
        if (clientCache != null)
        {
            String key = serverName + ":" + port;
            SessionParams params = (SessionParams)clientCache.remove(key);
            if (params != null)
            {
                if (timeOutClientCache != null)
                    timeOutClientCache.removeElement(params);
                params.erase();
            }
        }
    }
    /**
     * Set the checker interval in seconds.
     */
    public void setCheckInterval(long seconds)
    {
        checkInterval = seconds;
        // For example, 3600 schedules the next sweep one hour from now, while 0 leaves nextCheck
        // unchanged and disables check().
        if (seconds != 0)
            nextCheck = new Date().getTime() + seconds * 1000;
    }
    public void setClientCache(Hashtable clientCache)
    {
        this.clientCache = clientCache;
    }
    /**
     * Set the expiration time out for sessions in seconds. 
     */
    public void setExpirationTime(long seconds)
    {
        // The new value reaches only sessions added afterwards, since each lifetime is stamped in
        // addSession.
        expirationTime = seconds;        
    }
    public void setServerCache(Hashtable serverCache)
    {
        this.serverCache = serverCache;
    }
}
