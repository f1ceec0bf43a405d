/*
 * Turns message markup into an ordered list of MessagePart. The input is first normalized: br tags
 * become newlines, &quot; becomes a quote, runs of spaces shrink to one, and the ends are trimmed.
 * The text is then cut around file, video, audio, foto, smile and msmile tags. findUrls gives each
 * tag part a type and its parsed attachment or link. removeSpaces drops lone-space text parts.
 * convertUnicodeChars decodes numeric character entities in text parts. Separate helpers read
 * photo attributes and split the app-payload tail off game messages.
 */
package ru.pelraro.my.remote;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.pelraro.my.MyWorldApp;
import ru.pelraro.my.R;
import ru.pelraro.my.remote.model.GameMessage;
import ru.pelraro.my.remote.model.MessagePart;
import ru.pelraro.my.remote.model.PhotoInfo;
import ru.pelraro.my.remote.model.Smile;
import ru.pelraro.my.util.DebugLog;

/**
 * Splits a message into text parts and smile, photo, video, audio and file tags.
 */
public class MessageDivider {

    /** all media tags */
    public final static String REGEX_ALL_SMILES = "(<smile[^>]*>)|(<msmile[^>]*>)";
    /**
     * These are used with String.matches, so a part must consist of exactly one such tag. The
     * [^>]* stops each tag at its first '>'.
     */
    public final static String REGEX_AUDIO = "(<audio[^>]*>)";
    public final static String REGEX_FILE = "(<file[^>]*>)";
    public final static String REGEX_PHOTO = "(<foto[^>]*>)";
    public final static String REGEX_VIDEO = "(<video[^>]*>)";

    /**
     * The last occurrence of this tag marks where the human text ends and the game payload begins.
     */
    public static final String GAME_PAYLOAD_TAG = "<app_payload";

    private final static String QUOT = "\"";

    private final static String NEW_LINE = "\n";

    private static final String START_OF_SMILE_1 = "<smile";
    private static final String START_OF_SMILE_2 = "<msmile";

    private static final String REGEX_QUOT = "&quot;";
    private static final String REGEX_HTML_BR = "<br[\\s]*/>";
    /**
     * Splits the message into pieces. Each match is one whole tag, and the text between matches
     * becomes text parts.
     */
    private final static Pattern REGEX_MESSAGE = Pattern.compile("(<file[^>]*>)|(<video[^>]*>)|(<audio[^>]*>)|(<foto[^>]*>)|(<smile[^>]*>)|(<msmile[^>]*>)");
    /**
     * The leading whitespace keeps this from matching the url inside img_url= or image_url=. The
     * value runs up to a quote or '<'.
     */
    private final static Pattern REGEX_URL = Pattern.compile("\\surl=\"([a-z]*://[^\"<]+)[\"<]");
    private final static Pattern REGEX_IMG_URL = Pattern.compile("img_url=\"([a-z]*://[^\"<]+)[\"<]");
    private final static Pattern REGEX_IMAGE_URL = Pattern.compile("image_url=\"([a-z]*://[^\"<]+)[\"<]");
    private static final Pattern REGEX_BIG_IMG_URL = Pattern.compile("image_url_hires=\"([a-z]*://[^\"<]+)[\"<]");
    /**
     * Used to take the first http or https link out of file, video and audio tags.
     */
    private static final Pattern REGEX_URL_FROM_LINK = Pattern.compile("https?://[^\"<]+");
    private static final String REGEX_SPACES = "[ ]{2,}";
	/**
	 * A decimal numeric entity of one to five digits, such as &#1081;.
	 */
	private static final String REGEX_UNICODE = "&#[0-9]{1,5};";
	/**
	 * Group 1 is the type descriptor. Group 3 is an image_url that must directly follow it after
	 * one space; only group 1 is read here.
	 */
	public final static Pattern REGEX_SMILE = Pattern.compile("<m?smile type=\"([^\"]*)\" (image_url=\"(https?://[^\"<]+)[\"<])?[^>]*>");

	/**
	 * Matches the attribute up to its digits, such as width=" 120. REGEX_NUMBER then isolates 120.
	 */
	private static final String REGEX_WIDTH = "width=\"\\s*[0-9]+";
	private static final String REGEX_HEIGHT = "height=\"\\s*[0-9]+";
	private static final String REGEX_NUMBER = "[0-9]+";

    /**
     * A null or empty message gives an empty list.
     */
    public static List<MessagePart> divide(String message) {
        List<MessagePart> array = new ArrayList<MessagePart>();
        if (message == null) {
            message = "";
        }
	    // &quot; is restored before tags are matched because the URL patterns look for real quote
	    // characters. br tags become newlines before trimming, so breaks at either end are
	    // removed.
	    message = message.replaceAll(REGEX_HTML_BR, NEW_LINE);
        message = message.replaceAll(REGEX_QUOT, QUOT);
	    message = message.replaceAll(REGEX_SPACES, " ");
        message = message.trim();

        Matcher matcher = REGEX_MESSAGE.matcher(message);
        if (matcher.groupCount() == 0) {
            MessagePart messagePart = new MessagePart();
            messagePart.data = message;
            messagePart.type = MessagePart.TYPE_TEXT;
            array.add(messagePart);
        } else {
            // Walks the tags in order, emitting any non-empty gap before each one as text. For
            // example, "hi <foto ...> there" gives "hi ", the tag, and " there". Tag parts get no
            // type here.
            int prevIdx = 0;
            while (matcher.find()) {
                if (matcher.start() != 0) {
                    if (prevIdx != matcher.start()) {
                        MessagePart text = new MessagePart();
                        text.type = MessagePart.TYPE_TEXT;
                        text.data = message.substring(prevIdx, matcher.start());
                        array.add(text);
                    }
                }
                MessagePart part = new MessagePart();
                part.data = matcher.group();
                array.add(part);
                prevIdx = matcher.end();
            }
            // Whatever follows the last tag becomes a final text part.
            if (prevIdx != message.length()) {
                MessagePart text = new MessagePart();
                text.type = MessagePart.TYPE_TEXT;
                text.data = message.substring(prevIdx);
                array.add(text);
            }
        }

	    // Tag parts get their types here. The later passes change only parts typed as text.
	    findUrls(array);
	    removeSpaces(array);
	    convertUnicodeChars(array);
        return array;
    }

    /**
     * Extracts info from photo tag.
     *
     * @param data message in MW format or simple plain text
     *
     * @return PhotoInfo with detected info
     *
     */
    public static PhotoInfo parsePhoto(String data) {
        // Each field is filled only when its attribute is found. Width and height fall back to 0.
        PhotoInfo photoInfo = new PhotoInfo();
        Matcher matcher = REGEX_IMAGE_URL.matcher(data);
        if (matcher.find()) {
            photoInfo.url = matcher.group(1);
        }
	    matcher = REGEX_BIG_IMG_URL.matcher(data);
	    if (matcher.find()) {
		    photoInfo.urlHiResFiled = matcher.group(1);
	    }
	    photoInfo.width = detectPhotoSize(data, REGEX_WIDTH);
	    photoInfo.height = detectPhotoSize(data, REGEX_HEIGHT);

        return photoInfo;
    }

	public static String trimAppPayload(String message) {
		// If the payload starts the message, there is no human text, so a localized placeholder is
		// shown. With no payload (-1), the message is returned unchanged.
		int payloadPos = message.lastIndexOf(GAME_PAYLOAD_TAG);
		if (payloadPos == 0) {
			message = MyWorldApp.getInstance().getString(R.string.chat_game_message);
		} else if (payloadPos > 0) {
			message = message.substring(0, payloadPos);
		}
		return message;
	}

	public static GameMessage parseGameMessage(String text) {
		GameMessage gameMessage = new GameMessage();

		// Precondition: the text contains the payload tag. At -1, substring throws
		// StringIndexOutOfBoundsException. The URLs are searched only after the tag, so links in
		// the human text are ignored.
		int payloadPos = text.lastIndexOf(GAME_PAYLOAD_TAG);
		String payloadString = text.substring(payloadPos);

		Matcher imgMatcher = REGEX_IMG_URL.matcher(payloadString);
		if (imgMatcher.find()) {
			gameMessage.imageUrl = imgMatcher.group(1);
		}

		Matcher gameUrlMatcher = REGEX_URL.matcher(payloadString);
		if (gameUrlMatcher.find()) {
			gameMessage.url = gameUrlMatcher.group(1);
		}

		gameMessage.text = text.substring(0, payloadPos);
		return gameMessage;
	}

	// part types: 0 text, 1 smile, 2 photo, 4 file, 5 video, 6 audio
	private static void findUrls(List<MessagePart> array) {
        // Photos are checked first. Smiles are recognized by prefix, and the other tags by
        // whole-part match. For file, video and audio parts the tag is replaced by its first
        // http(s) link, or by an empty string if it has none. Text parts match none of these and
        // keep their type.
        for (MessagePart messagePart : array) {
            if (messagePart.data.matches(REGEX_PHOTO)) {
                messagePart.type = MessagePart.TYPE_PHOTO;
                messagePart.attach = parsePhoto(messagePart.data);
            } else if (messagePart.data.startsWith(START_OF_SMILE_1) || messagePart.data.startsWith(START_OF_SMILE_2)) {
                messagePart.type = MessagePart.TYPE_SMILE;
                messagePart.attach = parseSmile(messagePart.data);
            }  else if (messagePart.data.matches(REGEX_FILE)) {
                messagePart.type = MessagePart.TYPE_FILE;
                messagePart.data = extractLink(messagePart.data);
            }  else if (messagePart.data.matches(REGEX_VIDEO)) {
                messagePart.type = MessagePart.TYPE_VIDEO;
                messagePart.data = extractLink(messagePart.data);
            }   else if (messagePart.data.matches(REGEX_AUDIO)) {
                messagePart.type = MessagePart.TYPE_AUDIO;
                messagePart.data = extractLink(messagePart.data);
            }
        }
    }

    /**
     * Returns an empty string when the tag holds no http(s) link.
     */
    private static String extractLink(String data) {
        String result = "";
        Matcher matcher = REGEX_URL_FROM_LINK.matcher(data);
        if (matcher.find()) {
            result = matcher.group();
        }
        return result;
    }

    private static Smile parseSmile(String data) {
        // Stays null when the tag lacks the type="..." form REGEX_SMILE expects. Descriptors
        // starting with ":msmile" are looked up in the new table, and all others in the old one.
        Smile smile = null;
        Matcher matcher = REGEX_SMILE.matcher(data);
        if (matcher.find()) {
	        String descriptor = matcher.group(1);
            if (descriptor.startsWith(":msmile")) {
                smile = Smile.getSmileByDescriptor(descriptor);
            } else {
                smile = Smile.getOldSmileByDescriptor(descriptor);
            }
        }
        return smile;
    }

	private static int detectPhotoSize(String data, String regex) {
		int result = 0;
		// A failure, such as a digit run too long for an int, is logged and the result stays 0, as
		// it does when the attribute is missing.
		try {
			Pattern sizePattern = Pattern.compile(regex);
			Matcher matcher = sizePattern.matcher(data);
			if (matcher.find()) {
				data = matcher.group();
				Pattern numberPattern = Pattern.compile(REGEX_NUMBER);
				matcher = numberPattern.matcher(data);
				if (matcher.find()) {
					data = matcher.group();
					result = Integer.parseInt(data);
				}
			}
		} catch (Exception e) {
			DebugLog.printStackTrace(e);
		}
		return result;
	}

	private static void removeSpaces(List<MessagePart> array) {
		// Only acts when there is more than one part. It removes text parts that are exactly one
		// space, such as the gap between two adjacent tags after spaces collapse. Stepping i and
		// size back keeps the loop on the element that moved into the removed slot.
		int size = array.size();
		if (size > 1) {
			for (int i = 0; i < size; i++) {
				MessagePart part = array.get(i);
				if (part.type == MessagePart.TYPE_TEXT && part.data.equals(" ")) {
					array.remove(i);
					i--;
					size--;
				}
			}
		}
	}

	private static void convertUnicodeChars(List<MessagePart> array) {
		Pattern pattern = Pattern.compile(REGEX_UNICODE);
		for (MessagePart messagePart : array) {
			if (messagePart.type == MessagePart.TYPE_TEXT) {
				StringBuffer buffer = new StringBuffer();
				Matcher matcher = pattern.matcher(messagePart.data);
				while (matcher.find()) {
					// quoteReplacement is needed because a decoded character such as '$' (from
					// &#36;) or '\' would otherwise be read as a group reference or an escape.
					matcher.appendReplacement(buffer, Matcher.quoteReplacement(getCharForCode(matcher.group(0))));
				}
				matcher.appendTail(buffer);
				messagePart.data = buffer.toString();
			}
		}
	}

	private static String getCharForCode(String code) {
		// "&#1081;" gives "1081". The char cast keeps the low 16 bits, so 65601 becomes 65 ('A').
		String letterCode = code.substring(2, code.length() - 1);
		// With at most five digits, parseInt cannot overflow.
		int value = Integer.parseInt(letterCode);
		return String.valueOf((char) value);
	}
}
