// Stand-in for the app's servers (test replacement server): the media files that the stream URLs
// of video clips and music tracks serve.
package ru.pelraro.stubserver;

import java.io.ByteArrayOutputStream;

/**
 * A tiny valid media file: a WAV (RIFF, PCM, 8 kHz, 8 bit, mono) of silence. Video clips and music
 * tracks both stream it; it is small enough to keep every answer instant.
 */
final class MediaFile {
    static final String CONTENT_TYPE = "audio/wav";
    private static final int SAMPLE_RATE = 8000;

    private MediaFile() {
    }

    /** Silence of the given length in milliseconds. */
    static byte[] wav(int millis) {
        int samples = SAMPLE_RATE * millis / 1000;
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + samples);
        out.writeBytes("RIFF".getBytes());
        int32(out, 36 + samples);
        out.writeBytes("WAVE".getBytes());
        out.writeBytes("fmt ".getBytes());
        int32(out, 16);
        int16(out, 1);            // PCM
        int16(out, 1);            // mono
        int32(out, SAMPLE_RATE);
        int32(out, SAMPLE_RATE);  // bytes per second
        int16(out, 1);            // block align
        int16(out, 8);            // bits per sample
        out.writeBytes("data".getBytes());
        int32(out, samples);
        for (int i = 0; i < samples; i++) {
            out.write(128);       // 8-bit PCM silence
        }
        return out.toByteArray();
    }

    private static void int32(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
        out.write(v >> 16);
        out.write(v >> 24);
    }

    private static void int16(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
    }

    /** The reply for a GET of a stream URL. */
    static Reply reply(byte[] file) {
        Reply reply = new Reply(200, file);
        reply.contentType = CONTENT_TYPE;
        return reply;
    }
}
