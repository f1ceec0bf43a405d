package ru.pelraro.util;

import android.text.Html;

public class String8 
{
   public int s;
   public int l;
   public byte[] t;
   
   public byte[] getBytes()
   {
      return t;
   }
      
   public final void Set(String str, int sPos, int lLen) 
   { 
     t = str.getBytes();
     s = sPos;
     l = lLen;
   }   

   public final void Set(String8 p)
   {
      s = p.s;
      l = p.l;
      t = p.t;
   }   
   
   public final String8 Mid(int pos)
   {
      return new String8(t, s + pos, l - pos);
   }   
   
   public String8 Mid(int pos, int len)
   {
     return new String8(t, s+pos, len);
   }
   
   public final int Length()
   { 
      return l;
   }
   
   void setByte(int pos, byte c)
   {
     t[s+pos] = c;
   }
   
   char charAt(int pos)
   { 
      return (char)t[s+pos];
   }

   public String8(byte[] str, int sPos, int lLen) 
   { 
      t = str;
      s = sPos;
      l = lLen;
   }
   
   public String8(String8 ptr)
   { 
      t = ptr.t;
      s = ptr.s;
      l = ptr.l;
   }
   
   public String8(String str) 
   { 
     Set(str, 0, str.length());
   }
   
   public String8(String str, int sPos, int lLen) 
   { 
     Set(str, sPos, lLen);
   }
   
   public String8(byte[] str) 
   { 
     t = str;
     s = 0;
     l = str.length;
   }
   
   public String8()
   {
     Clear();
   } 
     
   public boolean equals(String8 str)
   {
     boolean ret = false;
     if(Length() == str.Length())
     {
       for(int i = Length() - 1; i >= 0; i--)
       {
         if(charAt(i) != str.charAt(i))
           return false;
       }
       ret = true;
     }
     return ret;
   }
   
   public int compareNoCase(String8 str)
   {
      return toString().compareToIgnoreCase(str.toString());
   }

   public String8 copy()
   {
     byte[] bb = new byte[t.length];
     
     System.arraycopy(t, 0, bb, 0, t.length);
     
     return new String8(bb, s, l);
   }   
   
   public String8 copy(int ss, int ll)
   {
     byte[] bb = new byte[ll];
     
     System.arraycopy(t, s+ss, bb, 0, ll);
     
     return new String8(bb, 0, ll);
   }   
   
   public void Clear()
   {
     t = new byte[0];
     s = 0;
     l = 0;
   }
   
   public String8 append(byte[] s)
   {
      byte[] bb = new byte[l + s.length];
      
      System.arraycopy(t, this.s, bb, 0, l);
      System.arraycopy(s, 0, bb, l, s.length);
      
      t = bb;
      this.s = 0;
      l = t.length;
      
      return this;
   }
   
   public String8 append(String s)
   {
	   return append(s.getBytes());
   }
   
   public String8 append(String8 s)
   {
      byte[] bb = new byte[l + s.Length()];
      
      System.arraycopy(t, this.s, bb, 0, l);
      System.arraycopy(s.t, s.s, bb, l, s.Length());

      t = bb;
      this.s = 0;
      l = t.length;

      return this;
   }
   
   public void passSpaces()
   {
      while(l > 0 && Character.isWhitespace(charAt(0)))  
      {
        Set(Mid(1));
      }
   }      
   
   public int Find(char ch)
   {
      for(int i = s; i < s + l; i++)
        if(t[i] == ch) return i - s;
      return -1;
   }

   public String getOriginStr(){
	   return new String(t, 0, t.length);
   }
   
   public String fromHtml() {
	   return Html.fromHtml(toString()).toString();
   }
   
   @Override
   public final String toString()
   {
	   return new String(t, s, l);
   }

}
