package javax.net.ssl.impl;

import java.io.Serializable;

/**
 * Peer id of a socket ("address:port"). Equal strings give equal ids, so
 * a new socket to the same peer finds the session cached under the id.
 */
public class StringID implements Serializable {

    private String id;

    public StringID(String s) {
        id = s;
    }

    public boolean equals(Object obj)
    {
        return obj instanceof StringID && id.equals(((StringID)obj).id);
    }

    public int hashCode()
    {
        return id.hashCode();
    }

    public String toString()
    {
        return id;
    }
}
