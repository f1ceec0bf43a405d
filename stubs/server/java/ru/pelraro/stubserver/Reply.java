// Stand-in for the app's servers (test replacement server): one answer.
package ru.pelraro.stubserver;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Status, extra headers and body of an answer; JSON unless another content type is set. Header
 * names go out exactly as written (the app matches "Set-Cookie" case-sensitively).
 */
public class Reply {
    public final int status;
    public final byte[] body;
    public String contentType = "application/json; charset=utf-8";
    public final List<String[]> headers = new ArrayList<>();

    public Reply(int status, byte[] body) {
        this.status = status;
        this.body = body;
    }

    public static Reply json(Object value) {
        return json(200, value);
    }

    public static Reply json(int status, Object value) {
        return new Reply(status, Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    public static Reply text(int status, String contentType, String text) {
        Reply reply = new Reply(status, text.getBytes(StandardCharsets.UTF_8));
        reply.contentType = contentType;
        return reply;
    }

    public Reply header(String name, String value) {
        headers.add(new String[] {name, value});
        return this;
    }

    /** Writes the answer; a HEAD request gets the headers only. */
    void write(OutputStream out, boolean headOnly) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append(' ')
                .append(reason(status)).append("\r\n");
        head.append("Content-Type: ").append(contentType).append("\r\n");
        head.append("Content-Length: ").append(body.length).append("\r\n");
        head.append("Connection: close\r\n");
        for (String[] header : headers) {
            head.append(header[0]).append(": ").append(header[1]).append("\r\n");
        }
        head.append("\r\n");
        out.write(head.toString().getBytes(StandardCharsets.UTF_8));
        if (!headOnly) {
            out.write(body);
        }
        out.flush();
    }

    private static String reason(int status) {
        return switch (status) {
            case 200 -> "OK";
            case 400 -> "Bad Request";
            case 401 -> "Unauthorized";
            case 403 -> "Forbidden";
            case 404 -> "Not Found";
            case 500 -> "Internal Server Error";
            default -> "Status " + status;
        };
    }
}
