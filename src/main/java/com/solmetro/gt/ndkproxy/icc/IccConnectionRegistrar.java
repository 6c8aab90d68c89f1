package com.solmetro.gt.ndkproxy.icc;

import com.solmetro.gt.ndkproxy.util.GTLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Process-wide registry from string keys to connections, created lazily under the class lock. One
 * connection may be stored under several keys, so removing any key also drops every other key
 * bound to the same instance, and remove() goes through removeConnection() to keep that rule.
 */
final class IccConnectionRegistrar extends HashMap {
    private static IccConnectionRegistrar instance = null;
    
    private IccConnectionRegistrar() {
        super(4);
        GTLog.log(16, "IccConnectionRegistrar::", "IccConnectionRegistrar()\n");
    }
    
    static synchronized IccConnectionRegistrar getInstance() {
        if (instance == null) {
            instance = new IccConnectionRegistrar();
        }
        return instance;
    }
    
    @Override
    public final Object remove(Object key) {
        return removeConnection(key);
    }
    
    public final IccConnection removeConnection(Object key) {
        IccConnection result = (IccConnection)super.remove(key);
        if (result != null) {
            Set<String> keys = keySet();
            Iterator<String> elements = keys.iterator();
            while (elements.hasNext()) {
                String k = elements.next();
                IccConnection conn = (IccConnection)get(k);
                // Compared by identity: with keys a and b both bound to c, removing a also removes
                // b.
                if (conn == result) {
                    elements.remove();
                }
            }
        }
        return result;
    }
}
