/*
 * Downloads a URL in 2048-byte chunks and feeds each chunk to the incremental tag scanner. The
 * text gathered between tags is handed to processTagEvent in a subclass at each opening or closing
 * tag. A subclass marks success with setSuccess, and that flag becomes the result of parseUrl.
 * SimpleDataFinder uses this to pull out the text before a named closing tag.
 */
package ru.pelraro.util;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ru.pelraro.Log;
import ru.pelraro.mailapp.R;
import ru.pelraro.my.remote.util.ServerRedirect;

@Log.LogConfig(logTag = "HTTPParser", logLevel = Log.Level.I)
public abstract class HTTPParser extends TagParser {

	public static final String PARAM_HEADER_USER_AGENT = "User-Agent";
	private static final Log LOG = Log.getLog(HTTPParser.class);
	String8 m_data = new String8();
	boolean m_bRet;
	private Context mContext;

	/**
	 * Stores the text in front of each closing tag with the wanted name whenever that text is
	 * non-empty, so the last such tag in the page wins.
	 */
	static class SimpleDataFinder extends HTTPParser {
		String8 tag;

		String ret;

		public SimpleDataFinder(Context context, String tag) {
			super(context);
			this.tag = new String8(tag);
		}

		@Override
		public void processTagEvent(TagEvent aEvent, String8 s8) {
			if (aEvent.code == TagParser.EEC_TagClose) {
				if (aEvent.TagInfo.name.equals(tag) && s8.Length() > 0) {
					ret = s8.toString();
					setSuccess();
				}
			}

		}

	}

	public static String getTagText(Context context, String url, String tag) {
		SimpleDataFinder df = new SimpleDataFinder(context, tag);
		if (!df.parseUrl(url))
			return null;
		return df.ret;
	}

	public HTTPParser(Context context) {
		mContext = context;
	}

	/**
	 * Resets the success flag, sends the request to the rewritten URL with an app User-Agent, and
	 * parses until end of stream. Any Throwable is printed and swallowed, so a failure part-way
	 * still returns true if an earlier tag had already set success. The connection is disconnected
	 * in every case.
	 */
	public boolean parseUrl(String url) {
		LOG.w(url);
		m_bRet = false;
		HttpURLConnection urlConnection = null;
		try {
			urlConnection = (HttpURLConnection) new URL(ServerRedirect.rewrite(url)).openConnection();
			urlConnection.setRequestProperty(PARAM_HEADER_USER_AGENT,
					"mobmail android " + mContext.getString(R.string.app_version));
			urlConnection.connect();

			InputStream in = new BufferedInputStream(urlConnection.getInputStream());
			byte b[] = new byte[2048];
			for (;;) {
				int len;
				len = in.read(b);
				if (len == -1) {
					break;
				}
				// Each chunk is converted on its own; a tag split across two chunks is joined by
				// TagParser.
				String8 s8 = new String8(b, 0, len);
				LOG.w(s8.toString());
				ParseNext(s8);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		if (urlConnection != null) {
			urlConnection.disconnect();
		}

		return m_bRet;
	}

	@Override
	public void OnTagEvent(TagEvent aEvent) {
		// Raw text builds up until the next opening or closing tag, then is passed and cleared, so
		// s8 holds the text since the previous tag. Error events are ignored.
		if (aEvent.code == EEC_RawContent) {
			m_data.append(aEvent.text);
		} else if (aEvent.code == EEC_TagOpen || aEvent.code == EEC_TagClose) {
			processTagEvent(aEvent, m_data);
			m_data.Clear();
		}

	}

	public abstract void processTagEvent(TagEvent aEvent, String8 s8);

	public void setSuccess() {
		m_bRet = true;
	}

}
