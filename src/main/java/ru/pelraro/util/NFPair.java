/*
 * Holds two values in mutable public fields; it can be serialized only if both values can.
 */
package ru.pelraro.util;

import java.io.Serializable;

public class NFPair<F,S> 
    implements Serializable 
{
    
    public F first;
    public S second;
    
    public NFPair(F AFirst, S ASecond)
    {
      set(AFirst, ASecond);
    }
    
    public void set(F AFirst, S ASecond)
    {
      first  = AFirst;
      second = ASecond;
    }
    
}
