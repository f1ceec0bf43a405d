/*
 * Keeps cookies in a memory map that answers every read and mirrors each change into
 * SharedPreferences. The key list is stored comma-joined under one entry, and each cookie is
 * stored as the hex of its serialized form under the prefix plus its key; the constructor reads
 * both back. Expired cookies can stay in the map until clearExpired or a same-key write drops
 * them. The java.net view works on the same map, converting between max-age seconds and an
 * absolute expiry date.
 */
package ru.pelraro.my.util.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

import ru.pelraro.my.util.DebugLog;
import ru.pelraro.my.util.SimpleCrypto;

/**
 * Cookie store of the Apache client that keeps its cookies in SharedPreferences, so they outlive
 * the process. Cookies are keyed by name, domain and path; each is stored serialized, as hex.
 * {@link #getJavaCookieStore()} gives the same cookies to java.net users.
 */
public class PersistentCookieStore implements CookieStore {
    private static final String TAG = PersistentCookieStore.class.getSimpleName();

    private static final String COOKIE_PREFS = "CookiePrefsFile";
    /**
     * The constructor loads only the cookies listed under this entry, so it must be rewritten
     * whenever the map's keys change.
     */
    private static final String COOKIE_NAME_STORE = "names";
    private static final String COOKIE_NAME_PREFIX = "cookie_";

    /**
     * Keyed by getCookieKey. Being concurrent, it can be iterated while entries are removed from
     * it without a ConcurrentModificationException.
     */
    private final ConcurrentHashMap<String, Cookie> mCookies;
    private final SharedPreferences mCookiePrefs;
    private final java.net.CookieStore mJavaCookieStore = new JavaCookieStore();

    public PersistentCookieStore(Context context) {
        mCookiePrefs = context.getSharedPreferences(COOKIE_PREFS, Context.MODE_PRIVATE);
        mCookies = new ConcurrentHashMap<String, Cookie>();

        // Loads the stored cookies, dropping the ones that expired meanwhile.
        String storedCookieNames = mCookiePrefs.getString(COOKIE_NAME_STORE, null);
        if (storedCookieNames != null) {
            // TextUtils.split gives an empty array for an empty string, so an empty stored list
            // loads nothing.
            for (String name : TextUtils.split(storedCookieNames, ",")) {
                String encodedCookie = mCookiePrefs.getString(COOKIE_NAME_PREFIX + name, null);
                // A listed key without a stored entry, or with one that fails to decode, is left
                // out of the map.
                if (encodedCookie != null) {
                    Cookie decodedCookie = decodeCookie(encodedCookie);
                    if (decodedCookie != null) {
                        mCookies.put(name, decodedCookie);
                    }
                }
            }
            // Also rewrites the stored list if any loaded cookie had expired.
            clearExpired(new Date());
        }
    }

    private static String getCookieKey(Cookie cookie) {
        // Name, domain and path together tell cookies apart: "sid" with domain ".example.com" and
        // path "/a" gives "sid@.example.com/a".
        return cookie.getName() + "@" + cookie.getDomain() + cookie.getPath();
    }

    @Override
    public void addCookie(Cookie cookie) {
        String name = getCookieKey(cookie);

        // An expired cookie removes the stored one of the same key.
        if (!cookie.isExpired(new Date())) {
            mCookies.put(name, cookie);
        } else {
            mCookies.remove(name);
        }

        SharedPreferences.Editor prefsWriter = mCookiePrefs.edit();
        // Written from the map after the change, so the stored list matches the map's keys; the
        // whole update goes out in one apply.
        prefsWriter.putString(COOKIE_NAME_STORE, TextUtils.join(",", mCookies.keySet()));
        if (mCookies.containsKey(name)) {
            prefsWriter.putString(COOKIE_NAME_PREFIX + name, encodeCookie(cookie));
        } else {
            prefsWriter.remove(COOKIE_NAME_PREFIX + name);
        }
        prefsWriter.apply();
    }

    @Override
    public void clear() {
        SharedPreferences.Editor prefsWriter = mCookiePrefs.edit();
        for (String name : mCookies.keySet()) {
            prefsWriter.remove(COOKIE_NAME_PREFIX + name);
        }
        prefsWriter.remove(COOKIE_NAME_STORE);
        prefsWriter.apply();

        // Cleared last, because the loop above needs the map's keys to find the stored entries.
        mCookies.clear();
    }

    @Override
    public boolean clearExpired(Date date) {
        boolean clearedAny = false;
        SharedPreferences.Editor prefsWriter = mCookiePrefs.edit();

        // The null check below covers a key removed from the map after the iterator returned it.
        for (String name : mCookies.keySet()) {
            Cookie cookie = mCookies.get(name);
            if (cookie != null && cookie.isExpired(date)) {
                mCookies.remove(name);
                prefsWriter.remove(COOKIE_NAME_PREFIX + name);
                clearedAny = true;
            }
        }

        if (clearedAny) {
            prefsWriter.putString(COOKIE_NAME_STORE, TextUtils.join(",", mCookies.keySet()));
        }
        prefsWriter.apply();

        return clearedAny;
    }

    @Override
    public List<Cookie> getCookies() {
        return new ArrayList<Cookie>(mCookies.values());
    }

    /**
     * A java.net view of this store: cookies added there are stored here and the other way round.
     */
    public java.net.CookieStore getJavaCookieStore() {
        return mJavaCookieStore;
    }

    private String encodeCookie(Cookie cookie) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            ObjectOutputStream outputStream = new ObjectOutputStream(os);
            outputStream.writeObject(toBasicCookie(cookie));
            // Closing flushes the object stream into os; reading os earlier could miss the end of
            // the data.
            outputStream.close();
        } catch (IOException e) {
            DebugLog.e(TAG, "IOException in encodeCookie", e);
            return null;
        }
        return SimpleCrypto.toHex(os.toByteArray());
    }

    private Cookie decodeCookie(String cookieString) {
        try {
            ObjectInputStream objectInputStream = new ObjectInputStream(
                    new ByteArrayInputStream(SimpleCrypto.toByte(cookieString)));
            return (Cookie) objectInputStream.readObject();
        } catch (IOException | ClassNotFoundException | RuntimeException e) {
            DebugLog.e(TAG, "Cannot decode cookie", e);
            return null;
        }
    }

    /**
     * BasicClientCookie is serializable; other cookie types are copied into one.
     */
    private static BasicClientCookie toBasicCookie(Cookie cookie) {
        if (cookie instanceof BasicClientCookie) {
            return (BasicClientCookie) cookie;
        }
        BasicClientCookie copy = new BasicClientCookie(cookie.getName(), cookie.getValue());
        copy.setComment(cookie.getComment());
        copy.setDomain(cookie.getDomain());
        copy.setExpiryDate(cookie.getExpiryDate());
        copy.setPath(cookie.getPath());
        copy.setSecure(cookie.isSecure());
        copy.setVersion(cookie.getVersion());
        return copy;
    }

    private static HttpCookie toHttpCookie(Cookie cookie) {
        HttpCookie httpCookie = new HttpCookie(cookie.getName(), cookie.getValue());
        httpCookie.setDomain(cookie.getDomain());
        httpCookie.setPath(cookie.getPath());
        httpCookie.setSecure(cookie.isSecure());
        httpCookie.setVersion(cookie.getVersion());
        httpCookie.setComment(cookie.getComment());
        Date expiry = cookie.getExpiryDate();
        // No expiry gives -1, a session cookie; otherwise the whole seconds left, at least 0: an
        // expiry 90.5 s ahead gives 90, one already past gives 0.
        httpCookie.setMaxAge(expiry == null ? -1 : Math.max(0, (expiry.getTime() - System.currentTimeMillis()) / 1000));
        return httpCookie;
    }

    private static boolean matches(Cookie cookie, URI uri) {
        String host = uri.getHost();
        String domain = cookie.getDomain();
        if (host == null || domain == null) {
            return false;
        }
        host = host.toLowerCase(Locale.US);
        domain = domain.toLowerCase(Locale.US);
        // Without the leading dot, ".example.com" matches "example.com" and "m.example.com" but
        // not "myexample.com".
        if (domain.startsWith(".")) {
            domain = domain.substring(1);
        }
        if (!host.equals(domain) && !host.endsWith("." + domain)) {
            return false;
        }
        String cookiePath = cookie.getPath();
        String path = TextUtils.isEmpty(uri.getPath()) ? "/" : uri.getPath();
        // The request path must start with the cookie path and end there or go on at a '/': "/api"
        // matches "/api" and "/api/v1" but not "/apix". A null cookie path matches any path.
        if (cookiePath != null && !(path.startsWith(cookiePath) && (path.length() == cookiePath.length()
                || cookiePath.endsWith("/") || path.charAt(cookiePath.length()) == '/'))) {
            return false;
        }
        return !cookie.isSecure() || "https".equalsIgnoreCase(uri.getScheme());
    }

    /**
     * An inner class, so it reads mCookies and writes through addCookie and clear of the enclosing
     * store and holds no state of its own.
     */
    private class JavaCookieStore implements java.net.CookieStore {

        @Override
        public void add(URI uri, HttpCookie httpCookie) {
            BasicClientCookie cookie = new BasicClientCookie(httpCookie.getName(), httpCookie.getValue());
            String domain = httpCookie.getDomain();
            // Without a domain of its own the cookie takes the request host, so getCookieKey and
            // matches have one to use.
            if (domain == null && uri != null) {
                domain = uri.getHost();
            }
            cookie.setDomain(domain);
            String path = httpCookie.getPath();
            cookie.setPath(path != null ? path : "/");
            cookie.setSecure(httpCookie.getSecure());
            cookie.setVersion(httpCookie.getVersion());
            cookie.setComment(httpCookie.getComment());
            // A negative max-age leaves no expiry, a session cookie; 0 sets the expiry to now, so
            // addCookie finds it expired and removes the stored cookie with the same key.
            if (httpCookie.getMaxAge() >= 0) {
                cookie.setExpiryDate(new Date(System.currentTimeMillis() + httpCookie.getMaxAge() * 1000));
            }
            addCookie(cookie);
        }

        @Override
        public List<HttpCookie> get(URI uri) {
            List<HttpCookie> result = new ArrayList<HttpCookie>();
            Date now = new Date();
            for (Cookie cookie : mCookies.values()) {
                if (!cookie.isExpired(now) && matches(cookie, uri)) {
                    result.add(toHttpCookie(cookie));
                }
            }
            return result;
        }

        @Override
        public List<HttpCookie> getCookies() {
            List<HttpCookie> result = new ArrayList<HttpCookie>();
            Date now = new Date();
            for (Cookie cookie : mCookies.values()) {
                // Unlike get, no URI check: every unexpired cookie is returned.
                if (!cookie.isExpired(now)) {
                    result.add(toHttpCookie(cookie));
                }
            }
            return result;
        }

        @Override
        public List<URI> getURIs() {
            List<URI> result = new ArrayList<URI>();
            for (Cookie cookie : mCookies.values()) {
                String domain = cookie.getDomain();
                if (domain == null) {
                    continue;
                }
                if (domain.startsWith(".")) {
                    domain = domain.substring(1);
                }
                // One URI per distinct domain and path, always with the http scheme.
                URI uri = URI.create("http://" + domain + (cookie.getPath() != null ? cookie.getPath() : "/"));
                if (!result.contains(uri)) {
                    result.add(uri);
                }
            }
            return result;
        }

        @Override
        public boolean remove(URI uri, HttpCookie httpCookie) {
            for (Cookie cookie : mCookies.values()) {
                // A null domain on the argument matches any domain; a null uri skips the host,
                // path and scheme check.
                if (cookie.getName().equals(httpCookie.getName())
                        && (httpCookie.getDomain() == null || httpCookie.getDomain().equalsIgnoreCase(cookie.getDomain()))
                        && (uri == null || matches(cookie, uri))) {
                    // Deletes through addCookie: a copy with the same name, domain and path has
                    // the same key, and its expiry at time 0 removes both the map entry and the
                    // stored one. Only the first match found is removed.
                    BasicClientCookie expired = toBasicCookie(cookie);
                    BasicClientCookie removal = new BasicClientCookie(expired.getName(), expired.getValue());
                    removal.setDomain(expired.getDomain());
                    removal.setPath(expired.getPath());
                    removal.setExpiryDate(new Date(0));
                    addCookie(removal);
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean removeAll() {
            // Read before clear() empties the map.
            boolean hadCookies = !mCookies.isEmpty();
            clear();
            return hadCookies;
        }
    }
}
