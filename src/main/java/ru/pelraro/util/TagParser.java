/*
 * Scans text fed in chunks through ParseNext and reports raw content, opening tags, closing tags
 * and malformed tags to OnTagEvent through one reused TagEvent. m_CurPos counts the characters of
 * earlier chunks, so event positions are offsets into the whole concatenated input. A tag cut off
 * at the end of a chunk waits in m_sTag, starting at m_TagPos, until a later chunk supplies its
 * '>'. A handler may set bStop to end the scan of the current chunk.
 */
package ru.pelraro.util;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class TagParser {
	
	/**
	 * Holds the part of the current chunk not yet consumed; it is trimmed from the front as
	 * content and tags are taken.
	 */
	String8 m_text = new String8();  
	
	/**
	 * Offset within the current chunk where m_text begins.
	 */
	int m_tstart = 0;
	
	public static final int EEC_TagOpen    = 0;
	public static final int EEC_TagClose   = 1;
	public static final int EEC_RawContent = 2;
	public static final int EEC_Error      = 4;
	
	int m_options = 0;
	
	protected int m_CurPos = 0;
	
	public TagParser()
	{
		
		Reset();
	}
	
	void Reset()
	{
	  m_CurPos = 0;
	}
	
	/**
	 * Alternates between finding '<' and finding '>' until either is missing. For example, "ab<di"
	 * reports raw "ab" at 0 and keeps "<di" with m_TagPos 2. m_CurPos then becomes 5 = 2 + 3, so
	 * the next chunk "v>x" completes "<div>" at 2 and reports raw "x" at 7.
	 */
	public void ParseNext(String8 p)
	{
		m_text.Set(p);
		
		// A tag left unfinished by the previous chunk is kept only if this chunk continues it
		if(m_CurPos != m_TagPos + m_sTag.Length())
			m_sTag = new String8();
	
		int allen = m_text.Length(); 
		int f;
		
		m_tstart = 0;
	
		for(;;)
		{
		  if(m_sTag.Length() == 0)
		  {
		     if((f = FindTagStart()) < 0) break;
		  }
		  // m_CurPos still advances by the full chunk length below, even when scanning stops
		  // early.
		  if(m_evt.bStop) break;
		  if((f = FindTagEnd()) < 0) break;
		  if(m_evt.bStop) break;
		}
		
		m_CurPos += allen;
	}

	/**
	 * One instance is reused for every event, so its text and TagInfo are overwritten each time; a
	 * handler that needs them later must copy them.
	 */
	public static class TagEvent
	{
		public int code;
		public String8 text = new String8();
		public int pos;
		public TTagInfo TagInfo = new TTagInfo();
		public boolean bStop = false;
		
		TagEvent()
		{
			bStop = false;
		}
		
		/**
		 * Self-closing tags are reported as close events, so this counts them as openings too.
		 */
		public final boolean isOpenOrSingle()
		{
		    return(code == EEC_TagOpen || (code == EEC_TagClose && isSingleTag())); 
		}
		
		public TTagAttributes getAttributes()
		{
		    TTagAttributes att = new TTagAttributes();
		    att.Parse(TagInfo.attrib);
		    return att; 
		}
		
		public final boolean isSingleTag()
		{
		  return TagInfo.isSingle();
		}
		

	}
	
	public static final int ETS_Closed   = 1;
	public static final int ETS_NotStruct = 2;
	
	public static class TTagInfo
	{
		public String8 name = new String8();
		public String8 attrib = new String8();
		public int spec;
		
		/**
		 * Rewrites s in place. The outer brackets are removed, a leading '/' sets ETS_Closed, and
		 * a trailing '/' sets ETS_NotStruct and ETS_Closed. The name runs to the first whitespace,
		 * and attrib is the rest. For example, "<br/>" gives name "br" with both flags and empty
		 * attrib; "<a href=x>" gives "a" and "href=x". "</>" and "< a>" return false.
		 */
		public boolean Parse(String8 s)
		{
		    spec = 0;
		    
		    if(s.Length() < 3 || s.charAt(0) != '<' || s.charAt(s.Length() - 1) != '>')
		        return false;
		    s.Set(s.Mid(1, s.Length() - 2));
		    if(s.charAt(0) == '/')
		    {
		        spec |= ETS_Closed;
		        s.Set(s.Mid(1));
		    } 
		    
		    if(s.Length() == 0)
		    	return false;
		    
		    if(s.charAt(s.Length() - 1) == '/')
		    {
		        spec |= ETS_NotStruct | ETS_Closed;
		        s.Set(s.Mid(0, s.Length() - 1));
		        if(s.Length() == 0)
		        	return false;
		    }
		    
		    int len = s.Length();
		    
		    int namelen = 0;
		    int i;
	
		    for(i = 0; i < len; i++)
		    {
		    	char ch = s.charAt(i);
		    	if(!Character.isWhitespace(ch))
		    		namelen++;
		        if(Character.isWhitespace(ch) || i == len - 1)
		        {
		            if(namelen == 0) 
		            	return false;
		            
		            name.Set(s.Mid(0, namelen));
		            if(i < len - 1)
		              attrib = s.Mid(i + 1);
		            else
		            	attrib = new String8();

		            break;
		        }
		    }
		    return true;
		}
		
		public final boolean isSingle()
		{
		    return (spec & ETS_NotStruct)>0;
		}
	
	};
	
	public abstract void OnTagEvent(TagEvent aEvent);
	
	TagEvent m_evt = new TagEvent();
	
	int m_TagPos = 0;
	
	String8 m_sTag = new String8();
	
	public static class S_AttPair
	{
		public String8 name = new String8();
		public String8 val = new String8();
	}

	
	/**
	 * Splits attribute text into name=value pairs. A value is quoted with ' or ", or else runs to
	 * the next whitespace. For example, href="x y" gives the value "x y". Parsing stops at the
	 * first piece with no '=' or with an unterminated quote.
	 */
	public static class TTagAttributes
	{
		public ArrayList<S_AttPair> m_arAttributes = new ArrayList<S_AttPair>();
		
		public void Parse(String8 attrib)
		{
			int f;
			String8 att = new String8();
			att.Set(attrib);
			String8 name;
			S_AttPair sa;
		
			while(att.Length() > 0)
			{
				att.passSpaces();
				if((f = att.Find('=')) < 0) break;
				name = att.Mid(0, f);
				att.Set(att.Mid(f + 1));
				att.passSpaces();
				if(att.Length() == 0) break;
		
				if(att.charAt(0) == '\'')
				{
				  att.Set(att.Mid(1));
				  if((f = att.Find('\'')) < 0) break;
				} else
				if(att.charAt(0) == '"')
				{
				  att.Set(att.Mid(1));
				  if((f = att.Find('\"')) < 0) break;
				} else
				{
				  f = 0;
				  for(int i = 0; i < att.Length(); i++)
				  {
				      if(Character.isWhitespace(att.charAt(i))) break;
					  f++;
				  }
				}
				
				sa = new S_AttPair();
				sa.name = name;
				sa.val = att.Mid(0, f);
				
				m_arAttributes.add(sa);
			  
				att.Set(att.Mid(f + 1));
			}
		}
	
		/**
		 * Returns the value of the first attribute whose name matches regardless of case, or null
		 * if none does.
		 */
		public String getAttribByName(String name){
			Iterator<S_AttPair> it = m_arAttributes.iterator();
			while (it.hasNext()) {
				S_AttPair attPair = it.next();
				if (name.compareToIgnoreCase(attPair.name.toString()) == 0)
					return attPair.val.toString();
			}
			return null;
		}
		
		public String8 getAttribByName(String8 name){
			String s = name.toString();
			Iterator<S_AttPair> it = m_arAttributes.iterator();
			while (it.hasNext()) {
				S_AttPair attPair = it.next();
				if (s.compareToIgnoreCase(attPair.name.toString()) == 0)
					return attPair.val;
			}
			return null;
		}
	};

	void Inform() {
		OnTagEvent(m_evt);
	}

	/**
	 * A parse failure becomes EEC_Error, any Closed flag becomes EEC_TagClose (this includes
	 * self-closing tags), and anything else becomes EEC_TagOpen.
	 */
	void ProcessTag(String8 s, int pos) {
		m_evt.text.Set(s);
		m_evt.pos = pos;
		boolean bPars;
		bPars = m_evt.TagInfo.Parse(s);
		if (!bPars) {
			m_evt.code = EEC_Error;
		} else {
			if ((m_evt.TagInfo.spec & ETS_Closed) > 0) {
				m_evt.code = EEC_TagClose;
			} else {
				m_evt.code = EEC_TagOpen;
			}
		}
		Inform();
	}

	/**
	 * Text before '<' is reported as raw content. With no '<', the whole remainder is raw. The
	 * returned index is relative to m_text, and m_TagPos records the tag's position in the whole
	 * input.
	 */
	int FindTagStart() {
		int f;
		if ((f = m_text.Find('<')) < 0) {
			ProcessRawContent(-1);
		} else {
			if (f > 0)
				ProcessRawContent(f - 1);

			m_tstart += f;
			
			m_TagPos = m_CurPos + m_tstart;
		}
		return f;
	}

	/**
	 * With no '>', the remainder is appended to m_sTag to wait for the next chunk. A joined tag is
	 * reported at m_TagPos, where it began in the earlier chunk.
	 */
	int FindTagEnd() {
		int f;
		if ((f = m_text.Find('>')) < 0) {
			m_sTag.append(m_text);
		} else {
			String8 tag = m_text.Mid(0, f + 1);
			m_text.Set(m_text.Mid(f + 1));
			
			if(m_sTag.Length() > 0)
			{
				m_sTag.append(tag);
				ProcessTag(m_sTag, m_TagPos);
				m_sTag.Clear();
			}
			else
			{
				ProcessTag(tag, m_CurPos + m_tstart);
			}
			
			m_tstart += f + 1;
		}
		return f;
	}

	/**
	 * lim is the index of the last raw character, inclusive, and -1 takes all of m_text, which is
	 * then left unconsumed.
	 */
	void ProcessRawContent(int lim) {
		m_evt.code = EEC_RawContent;
		m_evt.pos = m_tstart + m_CurPos;
		if (lim < 0)
			m_evt.text.Set(m_text);
		else
			m_evt.text.Set(m_text.Mid(0, lim + 1));

		if (lim > -1)
			m_text.Set(m_text.Mid(lim + 1));

		Inform();
	}

	/**
	 * Returns true for an empty string and for one in which every character passes
	 * Character.isSpace.
	 */
	boolean IsEmpty(String8 s) {
		boolean bEmpty = true;
		for (int i = 0; i < s.Length(); i++) {
			if (!Character.isSpace(s.charAt(i))) {
				bEmpty = false;
				break;
			}
		}
		return bEmpty;
	}
	
	public static String fromHtml(String8 s) {
		return s == null ? null : s.fromHtml();
	}
	
	/**
	 * Converts through getBytes, which uses the platform's default charset; null returns null.
	 */
	public static String fromHtml(String s) {
		return s == null ? null : new String8(s.getBytes()).fromHtml();
	}


}
