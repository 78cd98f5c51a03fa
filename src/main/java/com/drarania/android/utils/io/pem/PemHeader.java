/*
 * Holds one header name and value, set once in the constructor and never changed. Equality and
 * hashing treat a null field as an ordinary value, so headers can be compared or used as map and
 * set keys.
 */
package com.drarania.android.utils.io.pem;

public class PemHeader
{
    private String         name;
    private String         value;

    public PemHeader(String name, String value)
    {
        this.name = name;
        this.value = value;
    }

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }

    public int hashCode()
    {
        // Mixes the two field hashes with multiplier 31. A null field counts as 1, so a header
        // whose fields are both null hashes to 1 + 31 = 32.
        return getHashCode(name) + 31 * getHashCode(value);
    }
    
    public boolean equals(Object o)
    {
        if (o instanceof PemHeader)
        {
        	PemHeader other = (PemHeader)o;
            
            return other == this || (isEqual(name, other.name) && isEqual(value, other.value));
        }
        
        return false;
    }

    private int getHashCode(String s)
    {
        if (s == null)
        {
            return 1;
        }
        
        return s.hashCode();
    }
    
    private boolean isEqual(String s1, String s2)
    {
        if (s1 == s2)
        {
            return true;
        }

        if (s1 == null || s2 == null)
        {
            return false;
        }

        return s1.equals(s2);
    }
}
