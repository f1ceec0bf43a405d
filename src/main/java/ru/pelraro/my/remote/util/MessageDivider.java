/*
 * Splits a chat message string into an ordered list of parts: plain text runs and embedded tags
 * for smiles, photos, files, videos, audio and music. divide collapses repeated spaces and cuts
 * the string around each tag match. findUrls then sets each tag part's type and parses its payload
 * through parsePhoto, parseSmile, parseMusic or extractLink. Text parts then get br tags and
 * &quot; converted, lone-space parts dropped and numeric character references decoded. Separately,
 * trimAppPayload and parseGameMessage split a trailing game payload tag off a message, and every
 * method is static, sharing only the constant patterns.
 */
package ru.pelraro.my.remote.util;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

import ru.pelraro.my.MyWorldApp;
import ru.pelraro.my.R;
import ru.pelraro.my.remote.model.GameMessage;
import ru.pelraro.my.remote.model.MessagePart;
import ru.pelraro.my.remote.model.MusicTrack;
import ru.pelraro.my.remote.model.PhotoInfo;
import ru.pelraro.my.remote.model.Smile;
import ru.pelraro.my.util.DebugLog;

public class MessageDivider {

	/**
	 * Marker for a game payload; trimAppPayload and parseGameMessage both split the message at its
	 * last occurrence.
	 */
	public static final String GAME_PAYLOAD_TAG = "<app_payload";
	/**
	 * Each tag pattern captures from the tag name to the first closing bracket, so attributes are
	 * included but no body text; findUrls also uses these with String.matches, which requires the
	 * whole part to be one tag.
	 */
	public static final String REGEX_PHOTO = "(<foto[^>]*>)";
	public static final String REGEX_VIDEO = "(<video[^>]*>)";
	public static final String REGEX_FILE = "(<file[^>]*>)";
	public static final String REGEX_AUDIO = "(<audio[^>]*>)";
	public static final String REGEX_MUSIC = "(<music[^>]*>)";

	private static final String REGEX_AUTHOR = "\\sauthor=\"([^\"]*)";
	private static final String REGEX_TITLE = "\\stitle=\"([^\"]*)";
	private static final String REGEX_DURATION = "\\sduration=\"([^\"]*)";
	/**
	 * Only runs of two or more plain spaces; tabs and line breaks are not collapsed.
	 */
	private static final String REGEX_SPACES = "[ ]{2,}";
	private static final String REGEX_HTML_BR = "<br[\\s]*/>";
	private static final String REGEX_QUOT = "&quot;";
	public static final String REGEX_ALL_SMILES = "(<smile[^>]*>)|(<msmile[^>]*>)";

	/**
	 * Matches the attribute up to its digits, allowing spaces after the quote, e.g. height=" 240;
	 * detectPhotoSize then pulls the number out of this match.
	 */
	private static final String REGEX_HEIGHT = "height=\"\\s*[0-9]+";
	private static final String REGEX_WIDTH = "width=\"\\s*[0-9]+";
	private static final String REGEX_NUMBER = "[0-9]+";

	/**
	 * Decimal numeric character references of one to five digits, e.g. &#65; while hexadecimal
	 * forms are left alone.
	 */
	private static final String REGEX_UNICODE = "&#[0-9]{1,5};";

	/**
	 * One alternation over all tag kinds; divide relies on its non-overlapping left-to-right
	 * matches to cut the message into parts.
	 */
	private static final Pattern REGEX_MESSAGE = Pattern.compile(REGEX_FILE + "|" + REGEX_VIDEO + "|" + REGEX_AUDIO + "|" + REGEX_MUSIC + "|" + REGEX_PHOTO + "|" + REGEX_ALL_SMILES);

	private static final String START_OF_SMILE_1 = "<smile";
	private static final String START_OF_SMILE_2 = "<msmile";
	private static final String QUOT = "\"";
	private static final String NEW_LINE = "\n";

	/**
	 * Requires a lowercase scheme before ://, and the captured URL stops at the first quote or
	 * opening bracket.
	 */
	private static final Pattern REGEX_URL = Pattern.compile("\\surl=\"([a-z]*://[^\"<]+)[\"<]");
	/**
	 * Captures what follows the music: prefix; the scheme is optional, so a value like
	 * //host/a.mp3 also matches and parseMusic adds http to it.
	 */
	private static final Pattern REGEX_MUSIC_URL = Pattern.compile("\\surl=\"music:([a-z]*:?//[^\"<]+)[\"<]");
	private static final Pattern REGEX_IMG_URL = Pattern.compile("img_url=\"([a-z]*://[^\"<]+)[\"<]");
	private static final Pattern REGEX_IMAGE_URL = Pattern.compile("image_url=\"([a-z]*://[^\"<]+)[\"<]");
	private static final Pattern REGEX_BIG_IMG_URL = Pattern.compile("image_url_hires=\"([a-z]*://[^\"<]+)[\"<]");
	private static final Pattern REGEX_URL_FROM_LINK = Pattern.compile("https?://[^\"<]+");
	/**
	 * Group 1 is the type value, which must be the first attribute; group 3 is an optional http or
	 * https image URL placed directly after it.
	 */
	public static final Pattern REGEX_SMILE = Pattern.compile("<m?smile type=\"([^\"]*)\" (image_url=\"(https?://[^\"<]+)[\"<])?[^>]*>");

	// part types: 0 text, 1 smile, 2 photo, 4 file, 5 video, 6 audio, 7 music
	public static List<MessagePart> divide(String text) {
		// Null is treated as empty, which gives an empty list, since no tag is found and no
		// trailing text remains. Example: hi, two spaces, a smile tag, then " there" becomes text
		// "hi ", the smile tag and text " there".
		List<MessagePart> result = new ArrayList<MessagePart>();
		if (text == null) {
			text = StringUtils.EMPTY;
		}
		// Collapsing first means a gap of spaces between two adjacent tags becomes a single " "
		// part, which removeSpaces later drops.
		text = text.replaceAll(REGEX_SPACES, StringUtils.SPACE).trim();
		Matcher matcher = REGEX_MESSAGE.matcher(text);
		if (0 == matcher.groupCount()) {
			MessagePart part = new MessagePart();
			part.data = text;
			part.type = MessagePart.TYPE_TEXT;
			result.add(part);
		} else {
			int lastEnd = 0;
			while (matcher.find()) {
				// Text before a tag becomes its own part only when the tag does not start the
				// string and does not directly follow the previous tag, so no empty text parts are
				// created.
				if (matcher.start() != 0 && lastEnd != matcher.start()) {
					MessagePart part = new MessagePart();
					part.type = MessagePart.TYPE_TEXT;
					part.data = text.substring(lastEnd, matcher.start());
					result.add(part);
				}
				// The tag part gets no type here; findUrls assigns it from the tag text.
				MessagePart part = new MessagePart();

				part.data = matcher.group();
				result.add(part);
				lastEnd = matcher.end();
			}

			// Text after the last tag, or the whole string when no tag is found, becomes the final
			// part.
			if (lastEnd != text.length()) {
				MessagePart part = new MessagePart();
				part.type = MessagePart.TYPE_TEXT;
				part.data = text.substring(lastEnd);
				result.add(part);
			}
		}

		findUrls(result);

		for (MessagePart part : result) {
			// replace some html tags
			if (part.type == MessagePart.TYPE_TEXT) {
				// Only text parts are rewritten; tag parts were already parsed by findUrls and
				// keep their raw attribute text.
				part.data = part.data.replaceAll(REGEX_HTML_BR, NEW_LINE);
				part.data = part.data.replaceAll(REGEX_QUOT, QUOT);
			}
		}

		// Drops text parts that are exactly one space, which arise between tags separated only by
		// a space.
		removeSpaces(result);

		// AFTER REPLACING HTML TAGS !!!
		convertUnicodeChars(result);

		return result;
	}

	/**
	 * Reads image_url, image_url_hires, width and height from a photo tag; a missing URL attribute
	 * leaves that field untouched, and a missing size gives 0.
	 */
	public static PhotoInfo parsePhoto(String data) {
		PhotoInfo result = new PhotoInfo();

		// image_url= does not match inside image_url_hires=, because there an underscore stands
		// where the equals sign is needed.
		Matcher matcher = REGEX_IMAGE_URL.matcher(data);
		if (matcher.find()) {
			result.url = matcher.group(1);
		}

		Matcher matcherBig = REGEX_BIG_IMG_URL.matcher(data);
		if (matcherBig.find()) {
			result.urlHiResFiled = matcherBig.group(1);
		}

		result.width = detectPhotoSize(data, REGEX_WIDTH);
		result.height = detectPhotoSize(data, REGEX_HEIGHT);

		return result;
	}

	/**
	 * Parses a music tag into a track: link and id from the url attribute, artist and title from
	 * author and title with XML entities unescaped, and duration in seconds.
	 */
	public static MusicTrack parseMusic(String data) {
		MusicTrack result = new MusicTrack();

		Matcher matcher = REGEX_MUSIC_URL.matcher(data);
		if (matcher.find()) {
			String uriStr = matcher.group(1);
			Uri uri = Uri.parse(uriStr);
			if (TextUtils.isEmpty(uri.getScheme())){
				uri = uri.buildUpon().scheme("http").build();
				result.link = uri.toString();
			} else {
				result.link = uri.toString();
			}

			// mid is the last path segment without its extension, 123 in that example.
			result.mid = FilenameUtils.getBaseName(result.link);
		}

		Pattern pattern = Pattern.compile(REGEX_AUTHOR);
		matcher = pattern.matcher(data);
		if (matcher.find()) {
			String s = matcher.group(1);
			result.artist = StringEscapeUtils.unescapeXml(s);
		}

		pattern = Pattern.compile(REGEX_TITLE);
		matcher = pattern.matcher(data);
		if (matcher.find()) {
			String s = matcher.group(1);
			result.title = StringEscapeUtils.unescapeXml(s);
		}

		pattern = Pattern.compile(REGEX_DURATION);
		matcher = pattern.matcher(data);
		if (matcher.find()) {
			String durationStr = matcher.group(1);
			durationStr = StringEscapeUtils.unescapeXml(durationStr);
			result.durationStr = durationStr;

			// A value in m:ss form is converted to seconds, e.g. 3:05 gives 3*60+5 = 185; a value
			// without a colon is taken as seconds. If parsing fails, durationStr is still set but
			// duration is not assigned.
			int indexOfColon = durationStr.indexOf(':');
			try {
				if (indexOfColon >= 0) {
					int minutes = Integer.parseInt(durationStr.substring(0, indexOfColon));
					int seconds = Integer.parseInt(durationStr.substring(indexOfColon + 1));

					result.duration = minutes * 60 + seconds;
				} else {
					result.duration = Integer.parseInt(durationStr);
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Returns the text before the last payload tag. A message that starts with the tag has no text
	 * of its own, so the localized game message string from app resources is used instead, and a
	 * message without the tag is returned unchanged.
	 */
	public static String trimAppPayload(String message) {
		String messageText;
		int payloadStartIndex = message.lastIndexOf(MessageDivider.GAME_PAYLOAD_TAG);
		if (payloadStartIndex == 0) {
			messageText = MyWorldApp.getInstance().getString(R.string.chat_game_message);
		} else if (payloadStartIndex > 0) {
			messageText = message.substring(0, payloadStartIndex);
		} else {
			messageText = message;
		}
		return messageText;
	}

	/**
	 * Splits at the last payload tag: text before it becomes result.text, and img_url and url are
	 * read from the payload. The message must contain the tag, since an index of -1 makes
	 * substring throw StringIndexOutOfBoundsException.
	 */
	public static GameMessage parseGameMessage(String message) {
		GameMessage result = new GameMessage();
		int payloadStartIndex = message.lastIndexOf(GAME_PAYLOAD_TAG);
		String gamePayload = message.substring(payloadStartIndex);

		Matcher matcher = REGEX_IMG_URL.matcher(gamePayload);
		if (matcher.find()) {
			result.imageUrl = matcher.group(1);
		}

		matcher = REGEX_URL.matcher(gamePayload);
		if (matcher.find()) {
			result.url = matcher.group(1);
		}

		result.text = message.substring(0, payloadStartIndex);

		return result;
	}

	/**
	 * Checks run in a fixed order and the first hit wins: photo, then smile by prefix, then file,
	 * video, audio and music. Photo, smile and music keep the raw tag in data and put the parsed
	 * object in attach; file, video and audio replace data with the link.
	 */
	private static void findUrls(List<MessagePart> result) {
		for (MessagePart part : result) {

			if (part.data.matches(REGEX_PHOTO)) {
				part.type = MessagePart.TYPE_PHOTO;
				part.attach = parsePhoto(part.data);
			} else if (part.data.startsWith(START_OF_SMILE_1) || part.data.startsWith(START_OF_SMILE_2)) {
				part.type = MessagePart.TYPE_SMILE;
				part.attach = parseSmile(part.data);
			} else if (part.data.matches(REGEX_FILE)) {
				part.type = MessagePart.TYPE_FILE;
				// extractLink keeps the first http or https URL in the tag, or an empty string if
				// there is none.
				part.data = extractLink(part.data);
			} else if (part.data.matches(REGEX_VIDEO)) {
				part.type = MessagePart.TYPE_VIDEO;
				part.data = extractLink(part.data);
			} else if (part.data.matches(REGEX_AUDIO)) {
				part.type = MessagePart.TYPE_AUDIO;
				part.data = extractLink(part.data);
			} else if (part.data.matches(REGEX_MUSIC)) {
				part.type = MessagePart.TYPE_MUSIC;
				part.attach = parseMusic(part.data);
			}
		}
	}

	private static String extractLink(String data) {
		Matcher matcher = REGEX_URL_FROM_LINK.matcher(data);
		if (matcher.find()) {
			return matcher.group();
		}

		return StringUtils.EMPTY;
	}

	/**
	 * Returns null when the tag does not fit REGEX_SMILE, for example when type is not its first
	 * attribute, so findUrls then stores a smile part with a null attach.
	 */
	private static Smile parseSmile(String message) {
		Matcher matcher = REGEX_SMILE.matcher(message);
		if (matcher.find()) {
			String smileDescription = matcher.group(1);
			// Type values beginning with :msmile use the newer lookup; every other value goes to
			// the old-smile lookup.
			if (smileDescription.startsWith(":msmile")){
				return Smile.getSmileByDescriptor(smileDescription);
			}
			return Smile.getOldSmileByDescriptor(smileDescription);
		}
		return null;
	}

	/**
	 * Finds the first match of the width or height pattern, then the first digit run inside it,
	 * e.g. width="320 gives 320. Returns 0 when the attribute is missing, and also when the number
	 * is too large for an int, because the NumberFormatException is caught.
	 */
	private static int detectPhotoSize(String message, String pattern) {
		int result = 0;

		try {
			java.util.regex.Pattern compiledPattern = java.util.regex.Pattern.compile(pattern);
			Matcher matcher = compiledPattern.matcher(message);
			if (matcher.find()) {
				String sizeStr = matcher.group();
				compiledPattern = java.util.regex.Pattern.compile(REGEX_NUMBER);
				matcher = compiledPattern.matcher(sizeStr);
				if (matcher.find()) {
					sizeStr = matcher.group();
					result = Integer.parseInt(sizeStr);
				}
			}
		} catch (Exception e) {
			DebugLog.printStackTrace(e);
		}

		return result;
	}

	/**
	 * Removes in place; i and count are stepped back after each removal so the element that slides
	 * into index i is still checked. A list of one part is left alone.
	 */
	private static void removeSpaces(List<MessagePart> result) {
		int count = result.size();
		if (count > 1) {
			for (int i = 0; i < count; i++) {
				MessagePart part = result.get(i);
				if (part.type == MessagePart.TYPE_TEXT) {
					if (part.data.equals(" ")) {
						result.remove(i);
						i--;
						count--;
					}
				}
			}
		}
	}

	private static void convertUnicodeChars(List<MessagePart> result) {
		// Compiled once per call and reused for every text part.
		Pattern handler = Pattern.compile(REGEX_UNICODE);

		for (MessagePart part : result) {
			if (part.type == MessagePart.TYPE_TEXT) {
				StringBuffer newText = new StringBuffer();
				Matcher match = handler.matcher(part.data);

				// Each reference such as &#65; is replaced by its character, A; appendReplacement
				// and appendTail rebuild the string around the matches.
				while (match.find()) {
					match.appendReplacement(newText, getCharForCode(match.group(0)));
				}

				match.appendTail(newText);
				part.data = newText.toString();
			}
		}
	}

	/**
	 * Strips the leading &# and trailing ; and casts the decimal value to a char.
	 */
	private static String getCharForCode(String code) {
		int codeInt = Integer.parseInt(code.substring(2, code.length() - 1));
		return String.valueOf((char) codeInt);
	}
}
