/*
 * Wraps an input or an output stream and XORs the bytes passing through with a byte stream from
 * JRandom, seeded from a byte array. Each wrapper owns its own generator. The generator advances
 * only while the public Encode flag is true, so a reader recovers the data only if it uses the
 * same seed and switches Encode at the same byte positions as the writer did. With Encode false,
 * the bytes pass through unchanged.
 */
package ru.pelraro.util;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class EncodingStream 
{
  private EncodingStream()
  {
  }
  
  /**
   * For each seed byte, shifts left and XORs in the byte, which is sign-extended, so negative
   * bytes flip the high bits. For example, the seed {1} gives (constant << 1) ^ 1, and an empty
   * seed leaves the constant as it is.
   */
  private static long prepareSeed(byte[] ASeed)
  {
      long res = 1671237923811282339L;
      
      for (byte b: ASeed)
      {
          res <<= 1;
          res ^= b;
      }
      
      return res;
  }
  
  public static final class Input
      extends FilterInputStream
  {
      public boolean Encode = false;
      private JRandom FRandom;
      
      public Input(InputStream AIn, byte[] ASeed)
      {
          super(AIn);
          FRandom = new JRandom(prepareSeed(ASeed));
      }
      
      @Override
      public int read(byte[] ABuf) throws IOException
      {
          return read(ABuf, 0, ABuf.length);
      }
      
      @Override
      public int read(byte[] ABuf, int AOffset, int ASize) throws IOException
      {
          // End of stream (-1) is returned as it is. Only the bytes actually read use up the key
          // stream, which keeps its position equal to the count of bytes decoded.
          int res = in.read(ABuf, AOffset, ASize);
          if (res == -1)
          {
              res = -1;
          } else
          if (Encode)
          {
              // XOR the data with the pseudo-random key stream
              byte[] rnd = new byte[res];
              FRandom.nextBytes(rnd);
              for (int i=0; i<res; i++)
              {
                  ABuf[AOffset+i] ^= rnd[i];
              }
          }
          
          return res;
      }
      
      @Override
      public int read() throws IOException
      {
          byte[] buf = new byte[1];
          // Masks with 0xff so that a byte is returned as 0 to 255, keeping -1 free for end of
          // stream.
          return (read(buf, 0, 1) == -1) ? -1 : (buf[0] & 0xff);
      }
  }
  
  public static final class Output
      extends FilterOutputStream
  {
      public boolean Encode = false;
      private JRandom FRandom;
      
      public Output(OutputStream AOut, byte[] ASeed)
      {
          super(AOut);
          FRandom = new JRandom(prepareSeed(ASeed));
      }
      
      @Override
      public void write(byte[] ABuf) throws IOException
      {
          write(ABuf, 0, ABuf.length);
      }
      
      @Override
      public void write(byte[] ABuf, int AOffset, int ASize) throws IOException
      {
          // The data is copied into a fresh array, which is then XORed if Encode is set, so the
          // caller's buffer is never changed.
          byte[] rnd = new byte[ASize];
          if (Encode)
          {
              // XOR the data with the pseudo-random key stream
              FRandom.nextBytes(rnd);
              for (int i=0; i<ASize; i++)
              {
                  rnd[i] ^= ABuf[AOffset+i];
              }
          } else
          {
              System.arraycopy(ABuf, AOffset, rnd, 0, ASize);
          }
          out.write(rnd);
      }

      @Override
      public void write(int AByte) throws IOException
      {
          byte[] buf = new byte[1];
          buf[0] = (byte)AByte;
          // Only the low 8 bits of AByte are written.
          write(buf, 0, 1);
      }
  }
  
}
