/*
 * Each step updates a 48-bit state with the multiplier 0x5DEECE66D and increment 0xB, and returns
 * bits 16 to 47. nextBytes splits each 32-bit output into four bytes, lowest byte first. Unused
 * bytes carry over to the next call, so several small calls give the same bytes as one large call.
 */
package ru.pelraro.util;

/**
 * Linear congruential pseudo-random generator producing a byte stream.
 */
public class JRandom {
  
  private static final long multiplier = 0x5DEECE66DL;
  private int FBuffer;
  private int FBufRest;
  private long FSeed;
  
  protected int next()
  {
      // The mask keeps the state at 48 bits, and the shift drops the low 16 bits, which are the
      // weakest.
      FSeed = (FSeed * multiplier + 0xBL) & 0xffffffffffffL;
      return (int)(FSeed >>> 16);
  }
  
  public JRandom(long ASeed)
  {
      FSeed =  (ASeed ^ 0x5DEECE66DL) & 0xffffffffffffL;
      FBufRest = 0;
  }

  public void nextBytes(byte[] buf)
  {
      for (int i=0; i<buf.length; i++)
      {
          if (FBufRest == 0)
          {
              FBuffer = next();
              FBufRest = 4;
          }
          buf[i] = (byte)FBuffer;
          FBuffer >>>= 8;
          FBufRest--;
      }
  }
  
}
