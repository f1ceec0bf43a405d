/*
 * Picks a parser by comet message type and returns a new instance on each call; plain and audio
 * messages share the general parser.
 */
package ru.pelraro.my.service.comet.parser;

public final class CometMessageParserFactory {

    public static CometMessageParser getParser(String type) {
        if ("message".equals(type) ||
                "audio_message".equals(type)) {
            return new CometGeneralMessageParser();
        } else if ("app_message".equals(type)) {
            return new CometAppMessageParser();
        } else {
            // A null type also lands here, because each comparison calls equals on the constant.
            throw new IllegalArgumentException("Unknown message type for parsing");
        }
    }

}
