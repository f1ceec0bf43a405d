// Stand-in for the app's servers (test replacement server): one incoming request, read off the
// socket, with the original host taken back out of the first path segment.
package ru.pelraro.stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app sends https://HOST/path?q as http://127.0.0.1:PORT/HOST/path?q. A Call holds HOST
 * (lower case, without a port), /path, the query and form-body parameters merged (body wins),
 * the headers (lower-case names) and the cookies. An absolute target (http://HOST/path, as sent
 * to a proxy) is read the same way.
 */
public class Call {
    public final String method;
    public final String host;
    public final String path;
    public final Map<String, String> params = new LinkedHashMap<>();
    public final Map<String, String> headers = new LinkedHashMap<>();
    public final Map<String, String> cookies = new LinkedHashMap<>();
    public final byte[] body;

    private Call(String method, String target, InputStream in, OutputStream out) throws IOException {
        this.method = method;
        String line;
        while (!(line = readLine(in)).isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                String name = line.substring(0, colon).trim().toLowerCase();
                String value = line.substring(colon + 1).trim();
                headers.merge(name, value, (a, b) -> name.equals("cookie") ? a + "; " + b : a + ", " + b);
            }
        }
        if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
            out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }
        body = readBody(in);

        int scheme = target.indexOf("://");
        String rest = scheme >= 0 ? target.substring(scheme + 3) : target.replaceFirst("^/+", "");
        int query = rest.indexOf('?');
        String rawQuery = query < 0 ? null : rest.substring(query + 1);
        String rawPath = query < 0 ? rest : rest.substring(0, query);
        int slash = rawPath.indexOf('/');
        String hostPart = slash < 0 ? rawPath : rawPath.substring(0, slash);
        int port = hostPart.indexOf(':');
        host = (port < 0 ? hostPart : hostPart.substring(0, port)).toLowerCase();
        path = slash < 0 ? "/" : decode(rawPath.substring(slash));

        parseForm(rawQuery);
        String type = headers.get("content-type");
        if (type != null && type.toLowerCase().contains("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8));
        }
        String cookieHeader = headers.get("cookie");
        if (cookieHeader != null) {
            for (String piece : cookieHeader.split(";")) {
                int eq = piece.indexOf('=');
                if (eq > 0) {
                    cookies.put(piece.substring(0, eq).trim(), piece.substring(eq + 1).trim());
                }
            }
        }
    }

    /** The next request on the connection, or null when the client has closed it. */
    static Call read(InputStream in, OutputStream out) throws IOException {
        String requestLine = readLine(in);
        while (requestLine != null && requestLine.isEmpty()) {
            requestLine = readLine(in);
        }
        if (requestLine == null) {
            return null;
        }
        String[] parts = requestLine.split(" ");
        if (parts.length < 2) {
            throw new IOException("bad request line: " + requestLine);
        }
        return new Call(parts[0].toUpperCase(), parts[1], in, out);
    }

    public String param(String name) {
        return params.get(name);
    }

    public int intParam(String name, int fallback) {
        try {
            return Integer.parseInt(params.get(name).trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /** The page of the list that offset (default 0) and limit (default 20, as is 0 or less) pick. */
    public <T> List<T> slice(List<T> all) {
        int offset = Math.max(0, intParam("offset", 0));
        int limit = intParam("limit", 20);
        if (limit <= 0) {
            limit = 20;
        }
        return new ArrayList<>(all.subList(Math.min(offset, all.size()), Math.min(all.size(), offset + limit)));
    }

    /** The user named by uid2, or the caller; a guest must name uid2. An unknown uid2 fails with the code. */
    User owner(Store store, User me, int unknownCode) throws ApiError {
        String uid = param("uid2");
        if (uid == null || uid.isBlank()) {
            if (me == null) {
                throw new ApiError(ApiError.BAD_PARAM, "uid2 is required");
            }
            return me;
        }
        User owner = store.user(uid);
        if (owner == null) {
            throw new ApiError(unknownCode, "No such user: " + uid);
        }
        return owner;
    }

    public String header(String name) {
        return headers.get(name.toLowerCase());
    }

    private byte[] readBody(InputStream in) throws IOException {
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            while (true) {
                String sizeLine = readLine(in);
                if (sizeLine == null) {
                    throw new IOException("truncated chunked body");
                }
                int size = Integer.parseInt(sizeLine.split(";")[0].trim(), 16);
                if (size == 0) {
                    String trailer;
                    while ((trailer = readLine(in)) != null && !trailer.isEmpty()) {
                        // trailers are dropped
                    }
                    return data.toByteArray();
                }
                data.write(in.readNBytes(size));
                readLine(in);
            }
        }
        String length = headers.get("content-length");
        return length == null ? new byte[0] : in.readNBytes(Integer.parseInt(length.trim()));
    }

    /** One CRLF- (or LF-) ended line in ISO-8859-1, or null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                int end = sb.length();
                return end > 0 && sb.charAt(end - 1) == '\r' ? sb.substring(0, end - 1) : sb.toString();
            }
            sb.append((char) c);
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    private void parseForm(String form) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            params.put(key, value);
        }
    }

    /** The app's Apache path sends some values unencoded; a stray '%' is then kept as it is. */
    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    @Override
    public String toString() {
        return method + " " + host + path + " " + params.keySet();
    }
}
