/*
 * Keeps a one-to-one association between objects in two Hashtables. forward maps each first object
 * to its partner, and reverse maps the partner back, so lookups work from either side. put drops
 * any pair that already involves either argument before storing the new pair in both tables, which
 * keeps the tables mirror images. get and remove try forward before reverse, while size and
 * isEmpty read only forward.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public class BiMap 
{
    private Hashtable forward;
    private Hashtable reverse;
    
    public BiMap()
    {
        forward = new Hashtable();
        reverse = new Hashtable();
    }
    
    private BiMap(Hashtable forward, Hashtable reverse)
    {
        this.forward = forward;
        this.reverse = reverse;
    }
    
    public synchronized void clear()
    {
        forward.clear();
        reverse.clear();
    }
    
    public boolean isEmpty()
    {
        return forward.isEmpty();
    }
    
    public synchronized Object clone()
    {
        // Both tables are copied shallowly, so the clone has its own associations but shares the
        // stored objects.
        return new BiMap((Hashtable) forward.clone(), (Hashtable) reverse.clone());
    }
    
    /**
     * Any earlier pair using either argument on either side is dropped first. Example: after
     * put(A,B), put(B,C) finds B as a reverse key, records A and B, and removes A->B and B->A
     * before storing B->C and C->B. Hashtable rejects null, so null arguments throw
     * NullPointerException.
     */
    public synchronized void put(Object first, Object second)
    {
        Object key   = null;
        Object value = null;
        
        if (forward.containsKey(first)) 
        {
            key   = first;
            value = forward.get(first);
            forward.remove(key);
            reverse.remove(value);
        }
        if (forward.containsKey(second)) 
        {
            key   = second;
            value = forward.get(second);
            forward.remove(key);
            reverse.remove(value);
        }
        if (reverse.containsKey(first))
        {
            key   = reverse.get(first);
            value = first;
            forward.remove(key);
            reverse.remove(value);
        }
        // This last case only records the pair, and the removals below then drop whichever pair
        // was recorded last.
        if (reverse.containsKey(second))
        {
            key   = reverse.get(second);
            value = second;
        }
        
        if (key != null)   forward.remove(key);
        if (value != null) reverse.remove(value);
        
        forward.put(first, second);
        reverse.put(second, first);
    }
    
    public synchronized Object get(Object value)
    {
        if (forward.containsKey(value)) return forward.get(value);
        if (reverse.containsKey(value)) return reverse.get(value);
        return null;
    }
    
    public synchronized void remove(Object value)
    {
        if (forward.containsKey(value)) 
        {
            Object other = forward.get(value);
            forward.remove(value);
            reverse.remove(other);
        }
        else if (reverse.containsKey(value)) 
        {
            Object other = reverse.get(value);
            forward.remove(other);
            reverse.remove(value);
        }
    }
    
    public synchronized boolean contains(Object object)
    {
        // Hashtable.contains tests values, and since forward's values are reverse's keys, this
        // finds the object on either side.
        return forward.contains(object) || reverse.contains(object); 
    }
    
    public int size()
    {
        return forward.size();
    }
    
    public synchronized String toString()
    {
        String str = "Associations :\n";
        for (Enumeration e = forward.keys(); e.hasMoreElements(); )
        {
            Object next = e.nextElement();
            str += ("[" + next + "\t<--> " + forward.get(next) + "]\n");
        }
        return str;
    }

    public synchronized Enumeration keys() 
    { 
        if (forward == null) return null;
        return forward.keys(); 
    }
    
    public synchronized Enumeration elements() 
    { 
        if (forward == null) return null;
        return forward.elements(); 
    }
    
    public synchronized Enumeration reverseKeys() 
    { 
        if (reverse == null) return null;
        return reverse.keys(); 
    }
    
    public synchronized Enumeration reverseElements() 
    { 
        if (reverse == null) return null;
        return reverse.elements(); 
    }
}
