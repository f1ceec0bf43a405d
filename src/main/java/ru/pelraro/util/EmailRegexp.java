/*
 * Splits an address entry shaped like an optionally quoted nickname, an address in angle brackets
 * and optional trailing digits into three parts. match runs the pattern and keeps the matcher, and
 * the getters read groups from that matcher, so they are meaningful only after match has returned
 * true.
 */
package ru.pelraro.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.pelraro.Log;

@Log.LogConfig(logTag = "EmailRegext", logLevel = Log.Level.D)
public class EmailRegexp {
    
    /**
     * Group 1 is the nickname without the surrounding quotes, group 2 is the text inside the angle
     * brackets, and group 3 is the digits, which may be empty.
     */
    public static final String REGEXP = "^\\s{0,}\\\"{0,1}(.*?)\\\"{0,1}\\s{0,}\\<(.*?)>\\,?\\s{0,}(\\d*)\\,?$";

    private static final Log LOG = Log.getLog(EmailRegexp.class);
    
    Pattern m_pattern = null;
    Matcher m_matcher = null;
    
    public EmailRegexp() {
        m_pattern  = Pattern.compile( REGEXP);
    }
    
    /**
     * Any exception is logged, and false is returned.
     */
    public boolean match (CharSequence charSequence) {
        boolean bRes = false;
        try {
            m_matcher = m_pattern.matcher(charSequence);
            bRes = m_matcher.find();
            m_matcher.groupCount();
        } catch(Exception e){
            LOG.w("cannot match: ", e);
        }
        return bRes;
    }
    
    public String getNick() {
        return m_matcher.group(1);
    }
    
    public String getEmail() {
        return m_matcher.group(2);
    }

    public String getPriority() {
        return m_matcher.group(3);
    }
}
