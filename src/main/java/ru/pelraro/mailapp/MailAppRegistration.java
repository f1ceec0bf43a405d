/*
 * Runs a two-step account sign-up against a web service. getCaptcha fetches a signup XML page and
 * stores its ID, image link and image id in m_captchaInfo. It then downloads the captcha bitmap.
 * reg sends a filled RegInfo as one query URL, and RegReg reads the returned status. Each step
 * returns an integer code through the observer's m_param1 and puts this object in m_param2.
 * errByCode turns a code into display text using the arErrors table.
 */
package ru.pelraro.mailapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import ru.pelraro.Log;
import ru.pelraro.my.remote.util.ServerRedirect;
import ru.pelraro.util.HTTPParser;
import ru.pelraro.util.St;
import ru.pelraro.util.String8;
import ru.pelraro.util.TagParser;

@Log.LogConfig (logLevel = Log.Level.I, logTag = "MailAppRegistration")

public class MailAppRegistration {
	
	private static final Log LOG = Log.getLog(MailAppRegistration.class);
	
	// Negative codes are produced by this class; the positive ones are only looked up in arErrors.
	public static final int ERR_OK = 0;
	public static final int ERR_LOAD_IMG_XML = -1;
	public static final int ERR_LOAD_SEC_IMAGE = -2; 
	public static final int ERR_REGISTRATION = -3;
	
	public static final int ERR_LOGIN_ALREADY_EXIST = 101;
	public static final int ERR_PASSWORD_FROM_NUMBERS = 154;
	public static final int ERR_BAD_PASSWORD = 155;
	public static final int ERR_BAD_CAPTCHA = 4004;
	
	public static final String REG_DOMAIN = "http://signup.example/cgi-bin/";
	
	public static final String TAG_PARAM = "param";
	public static final String ATT_NAME = "name";
	public static final String ATT_VALUE = "value";
	public static final String PARAM_HEADER_USER_AGENT = "User-Agent";
	
	// Maps result codes to string resources. Entry 0 doubles as the fallback message in errByCode.
	public static Err[] arErrors = {
		new Err(ERR_LOAD_IMG_XML, R.string.mapp_reg_error_6667),
		new Err(ERR_LOGIN_ALREADY_EXIST, R.string.mapp_reg_error_101),
		new Err(114, R.string.mapp_reg_error_114),
		new Err(ERR_PASSWORD_FROM_NUMBERS, R.string.mapp_reg_error_154),
		new Err(ERR_BAD_PASSWORD, R.string.mapp_reg_error_155),
		new Err(175, R.string.mapp_reg_error_175),
		new Err(555, R.string.mapp_reg_error_555),
		new Err(573, R.string.mapp_reg_error_573),
		new Err(ERR_BAD_CAPTCHA, R.string.mapp_reg_error_4004),
		new Err(5005, R.string.mapp_reg_error_5005),
		new Err(6666, R.string.mapp_reg_error_6666),
	};
	
	// Pairs a result code with a string resource id.
	public static class Err {
		int code;
		int value;
		Err(int code, int value) {
			this.code = code;
			this.value = value;
		}
	}
	
	// Sent as the "from" parameter on both the signup and registration requests.
	private static final String from = "youappname_android";


	// Form data for the registration request; fields map one-to-one onto query parameters in
	// getUrl.
	public static class RegInfo {

		/**
		 * from the signup response
		 */
		public String ID;

		public String Username;
		public String RegistrationDomain;
		public String Password;
		public String Password_Question;
		public String Password_Answer;
		public String FirstName;
		public String LastName;

		public int Sex;
		public int BirthDay;
		public int BirthMonth;
		public int BirthYear;

		public String security_image_id;
		public String security_image_answer;

		/**
		 * from the signup response
		 */
		RegGetImageXML m_captchaInfo;
		
		
		/**
		 * Each field passed to URLEncoder.encode must be non-null, or encode throws. Password is
		 * sent twice, as both Password and Password_Verify; ints are appended as decimal text.
		 */
		public final String getUrl() {
		
			String req = "https://signup.example/cgi-bin/reg?mobileagent=1&Count=1&back=&ID="+ID
							+ "&Username=" + URLEncoder.encode(Username)
							+ "&RegistrationDomain="+URLEncoder.encode(RegistrationDomain)
							+ "&Password=" + URLEncoder.encode(Password)
							+ "&Password_Verify=" + URLEncoder.encode(Password)
							+ "&Password_Question="+ URLEncoder.encode(Password_Question)
							+ "&Password_Answer="+ URLEncoder.encode(Password_Answer)
							+ "&FirstName="+ URLEncoder.encode(FirstName)
							+ "&LastName="+URLEncoder.encode(LastName)
							+ "&Sex="+Sex
							+ "&BirthDay=" + BirthDay
							+ "&BirthMonth=" + BirthMonth
							+ "&BirthYear=" + BirthYear
							+ "&security_image_id="+URLEncoder.encode(security_image_id)
							+ "&security_image_answer="+URLEncoder.encode(security_image_answer) 
							+ "&from=" + URLEncoder.encode(from)
							+ "&ver=" + URLEncoder.encode("0.0.999")
							;
			
			return req;
		}
		
		
	}

	
	
	private final Context mContext;
	// Replaced on each asyncGetCaptcha call, and reg on each asyncReg call; they hold the last
	// server replies for the caller to inspect.
	public RegGetImageXML m_captchaInfo;
	public RegReg reg;
	

	public MailAppRegistration(Context c) {
		mContext = c;
	}

	// The result code is boxed into m_param1 inside makeOper; this object goes in m_param2 first
	// so the observer can reach m_captchaInfo.
	public void getCaptcha(St.UniObserver o) {
		o.m_param2 = this;
		
		new St.SyncAsycOper(o) {
			@Override public void makeOper(St.UniObserver observer) {
				observer.m_param1 = new Integer(asyncGetCaptcha());
			}
		}.startAsync();
	}
	
	
	// Same pattern as getCaptcha. The final ri is captured by the anonymous operation.
	public void reg(final RegInfo ri, St.UniObserver o) {
		
		o.m_param2 = this;
		
		new St.SyncAsycOper(o) {
			@Override public void makeOper(St.UniObserver observer) {
				observer.m_param1 = new Integer(asyncReg(ri));
			}
		}.startAsync();
	}
	
	
	int asyncGetCaptcha() {
		
		int result = ERR_OK;
		
		m_captchaInfo = new RegGetImageXML(mContext);
		// This succeeds only if the page parses and all three of ID, image link and image id were
		// found.
		boolean load = m_captchaInfo.parseUrl("http://signup.example/cgi-bin/signup?mobileagent&from="+from+"&ver=0.0.999");

		if(load && m_captchaInfo.isSuccess()) {
			// The link is relative and is resolved against REG_DOMAIN, then passed through
			// ServerRedirect.rewrite.
			String url = REG_DOMAIN + m_captchaInfo.sLink;
			
			// Cleared first, so a failed download leaves null and the check below reports
			// ERR_LOAD_SEC_IMAGE.
			m_captchaInfo.m_captcha = null;
			HttpURLConnection urlConnection = null;
			
			try {
				// Create a URL for the desired page
				URL u = new URL(ServerRedirect.rewrite(url));
				
				urlConnection = (HttpURLConnection) u.openConnection();
				urlConnection.setRequestProperty(PARAM_HEADER_USER_AGENT, "mobmail android " + mContext.getString(R.string.app_version));
				urlConnection.connect();
				m_captchaInfo.m_captcha = BitmapFactory.decodeStream(urlConnection.getInputStream());
			}
			catch(Throwable t) {
			}
			
			// Runs whether or not the download threw, because exceptions are caught above.
			if(urlConnection != null) {
				urlConnection.disconnect();
			}
			
			if(m_captchaInfo.m_captcha == null) {
				result = ERR_LOAD_SEC_IMAGE;
			}
		}
		else {
			result = ERR_LOAD_IMG_XML;
		}
		
		return result;
	}
	
	int asyncReg(RegInfo ri) {
		reg = new RegReg(mContext);
		
		// Success needs both a parsed reply and a status of exactly "0". Any other status, kept in
		// reg.status, becomes ERR_REGISTRATION.
		int result = reg.parseUrl(ri.getUrl()) && "0".equals(reg.status) ? ERR_OK : ERR_REGISTRATION;
		
		return result;
	}
	
	// Linear search by code. Codes missing from the table, such as ERR_OK, ERR_LOAD_SEC_IMAGE or
	// ERR_REGISTRATION, fall back to the first entry's message.
	static String errByCode(Context c, int code) {
		for(Err e : arErrors) {
			if(e.code == code) {
				return c.getString(e.value);
			}
		}
		
		return c.getString(arErrors[0].value);
	}
	
	
	// Collects the signup page's param tags; a later tag with the same name overwrites the earlier
	// value.
	static class RegGetImageXML extends HTTPParser {
	
		public String sImageId;
		public String sId;
		public String sLink;
		public Bitmap m_captcha;

		public RegGetImageXML(Context context) {
			super(context);
		}

		
		@Override
		public void processTagEvent(TagParser.TagEvent event, String8 data) {
			// Any tag event marks the parse as successful; isSuccess applies the stricter check.
			setSuccess();
	
			// Only opening or self-closing param tags that carry a name attribute are considered.
			if(event.isOpenOrSingle() && event.TagInfo.name.toString().equals(TAG_PARAM)) {
				
				TagParser.TTagAttributes att = event.getAttributes();
				
				String name = att.getAttribByName(ATT_NAME);
				
				if(name == null) {
					return;
				}
				
				if(name.equals("ID")) {
					sId = att.getAttribByName(ATT_VALUE);
				}
				else 
					if(name.equals("security_image_link")) {
						sLink = att.getAttribByName(ATT_VALUE);
				}
				else 
					if(name.equals("security_image_id")) {
					sImageId = att.getAttribByName(ATT_VALUE);
				}
			}
		}
		
		/**
		 * All three values are needed: ID and image id for the registration URL, and the link to
		 * download the image.
		 */
		boolean isSuccess() {
			return (sImageId != null && sId != null && sLink != null);
		}
	}

	
	
	// Reads the registration reply, keeping the value of the param tag named "status"; status
	// stays null if no such tag appears.
	static class RegReg extends HTTPParser {
		String status = null;
		
		public RegReg(Context context) {
			super(context);
		}

		
		@Override
		public void processTagEvent(TagParser.TagEvent event, String8 data) {
			setSuccess();
	
			if(event.isOpenOrSingle() && event.TagInfo.name.toString().equals(TAG_PARAM)) {
				
				TagParser.TTagAttributes att = event.getAttributes();
				
				if("status".equals(att.getAttribByName(ATT_NAME))) {
					status = att.getAttribByName(ATT_VALUE);
				}
			}
		}
		
	}	
}
