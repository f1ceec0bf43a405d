/*
 * Parses a VAST XML document into video banners and tracking stats, then merges the result into an
 * ad's instream section. parseVast creates a fresh parser and calls parse, which walks an
 * XmlPullParser through nested read methods. Each read method requires its own start tag, loops
 * over child start tags and stops on its matching end tag, appending to shared instance lists of
 * error URLs, impression URLs and linear creatives, and setting the wrapper URL. parse then turns
 * each creative's raw event pairs into Stat objects; complete banners are kept, and stats of
 * creatives without an id go to the wrapper stats. parseVast either inserts the banners into the
 * named video section or gives the AdditionalData the wrapper URL and adds it back to the instream
 * section.
 */
package ru.pelraro.android.mytarget.core.parsers;

import android.text.TextUtils;
import android.util.Pair;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import ru.pelraro.android.mytarget.Tracer;
import ru.pelraro.android.mytarget.core.enums.Sections;
import ru.pelraro.android.mytarget.core.enums.VideoSectionNames;
import ru.pelraro.android.mytarget.core.factories.SectionsFactory;
import ru.pelraro.android.mytarget.core.models.AdData;
import ru.pelraro.android.mytarget.core.models.AdditionalData;
import ru.pelraro.android.mytarget.core.models.MediaFile;
import ru.pelraro.android.mytarget.core.models.ProgressStat;
import ru.pelraro.android.mytarget.core.models.Stat;
import ru.pelraro.android.mytarget.core.models.banners.VideoBanner;
import ru.pelraro.android.mytarget.core.models.sections.InstreamAdSection;
import ru.pelraro.android.mytarget.core.models.sections.VideoAdSection;

/**
 * One instance holds the state of one document. parse resets only wrapperStats, and the other
 * lists are only ever appended to, so a second parse on the same instance adds to the results of
 * the first.
 */
public class VASTParser
{
	/**
	 * Checked only in parseVast, and only when a caller-supplied AdditionalData is given: at a
	 * redirect count of 5 or more, a wrapper URL is not followed.
	 */
	private static final int MAX_VAST_REDIRECTS = 5;
	public static final String XML_PREFIX = "<?xml";
	public static final String XML_VAST_PREFIX = "<VAST";
	private static final String TAG = "VASTXmlParser";
	private static final String VAST_START_TAG = "VAST";
	private static final String VAST_AD_TAG = "Ad";
	private static final String VAST_WRAPPER_TAG = "Wrapper";
	private static final String VAST_INLINE_TAG = "InLine";
	private static final String VAST_IMPRESSION_TAG = "Impression";
	private static final String VAST_ERROR_TAG = "Error";
	private static final String VAST_CREATIVES_TAG = "Creatives";
	private static final String VAST_CREATIVE_TAG = "Creative";
	private static final String VAST_LINEAR_TAG = "Linear";
	private static final String VAST_TRACKINGEVENTS_TAG = "TrackingEvents";
	private static final String VAST_DURATION_TAG = "Duration";
	private static final String VAST_TRACKING_TAG = "Tracking";
	private static final String VAST_MEDIAFILES_TAG = "MediaFiles";
	private static final String VAST_MEDIAFILE_TAG = "MediaFile";
	private static final String VAST_VIDEOCLICKS_TAG = "VideoClicks";
	private static final String VAST_CLICKTHROUGH_TAG = "ClickThrough";
	private static final String VAST_CLICKTRACKING_TAG = "ClickTracking";
	private static final String VAST_ADTAGURI_TAG = "VASTAdTagURI";
	/**
	 * Recoverable problems, such as unparsable offsets, media attributes or durations, are
	 * collected here and parsing carries on; parseVast copies them into the caller's list.
	 */
	public ArrayList<String> nonCriticalExceptions = new ArrayList<>();
	/**
	 * Filled from Error elements at the VAST root and in InLine ads; empty texts are kept too.
	 * Passed on as the error pixels of a VASTExeption.
	 */
	private ArrayList<String> errorURLs = new ArrayList<>();
	private ArrayList<String> impressionURLs = new ArrayList<>();
	/**
	 * One entry per Linear element, added in document order by readCreative and filtered in place
	 * by parse.
	 */
	public ArrayList<VastLinearObject> vastLinearObjects = new ArrayList<>();
	/**
	 * Set from VASTAdTagURI; if there are several, the last one read wins.
	 */
	public String wrapperUrl;
	/**
	 * Null until parse runs, which replaces it with a new list. Receives the stats of creatives
	 * that have no id.
	 */
	private ArrayList<Stat> wrapperStats;
	/**
	 * Only banners that have an id, a positive duration and at least one media file end up here.
	 */
	private ArrayList<VideoBanner> videoBanners = new ArrayList<>();
	/**
	 * Set as soon as any Linear yields a non-empty media file list. From then on, parse drops
	 * every creative that has no id or no media files.
	 */
	public boolean hasVideoBanner;

	/**
	 * Trims the text and checks only its prefix, so any body that starts with an XML declaration
	 * counts, even if its root is not VAST.
	 */
	public static boolean isVast(String string)
	{
		string = string.trim();
		return string.startsWith(XML_VAST_PREFIX) || string.startsWith(XML_PREFIX);
	}

	/**
	 * Errors that stop parsing escape as VASTExeption before the section is touched; errors that
	 * do not stop it only reach parsingExceptions.
	 */
	public static void parseVast(String body, AdData newVideoAd, ArrayList<String> parsingExceptions, AdditionalData ad) throws VASTExeption
	{
		VASTParser VASTParser = new VASTParser();
		VASTParser.parse(body);
		parsingExceptions.addAll(VASTParser.nonCriticalExceptions);
		InstreamAdSection instreamAdSection;
		// Makes sure the ad has an INSTREAM section, creating one and adding it to the ad when
		// none exists, so later lookups by name have somewhere to go.
		if (newVideoAd.getSection(Sections.INSTREAM) != null)
			instreamAdSection = (InstreamAdSection) newVideoAd.getSection(Sections.INSTREAM);
		else
		{
			instreamAdSection = (InstreamAdSection)SectionsFactory.getSection(Sections.INSTREAM, -1);
			newVideoAd.addSection(instreamAdSection);
		}
		if (instreamAdSection != null)
		{
			if(ad != null)
			{
				// Section-level error and impression stats are attached to the AdditionalData in
				// every case, before deciding between banners and a wrapper.
				addSectionStats(ad, VASTParser.errorURLs, VASTParser.impressionURLs);
				if (!VASTParser.videoBanners.isEmpty())
					insertVideoBannerIntoSection(newVideoAd, ad, VASTParser.videoBanners);
				else
				{
					// Redirect limit: for example, a count of 5 logs the dropped URL and returns,
					// so the ad is not re-added and no further wrapper is followed.
					if (ad.getRedirectsCount() >= MAX_VAST_REDIRECTS)
					{
						Tracer.d("Max redirect limit reached, redirect was dropped: " + ad.getUrl());
						return;
					}
					if (!TextUtils.isEmpty(VASTParser.wrapperUrl))
					{
						// The wrapper's next URL replaces the ad's URL, and the stats of the
						// wrapper's own id-less creatives travel with it into the instream
						// section.
						ad.setUrl(VASTParser.wrapperUrl);
						ad.addStats(VASTParser.wrapperStats);
						instreamAdSection.addAdditionalData(ad);
					}
				}
			}
			else
			{
				// Without a caller-supplied ad, a new AdditionalData is used and no redirect limit
				// is applied.
				ad = new AdditionalData();
				addSectionStats(ad, VASTParser.errorURLs, VASTParser.impressionURLs);
				if (!VASTParser.videoBanners.isEmpty())
					insertVideoBannerIntoSection(newVideoAd, ad, VASTParser.videoBanners);
				else
				{
					if (!TextUtils.isEmpty(VASTParser.wrapperUrl))
					{
						ad.setUrl(VASTParser.wrapperUrl);
						ad.addStats(VASTParser.wrapperStats);
						instreamAdSection.addAdditionalData(ad);
					}
				}
			}
		}
	}

	private static void addSectionStats(AdditionalData ad, ArrayList<String> errorURLs, ArrayList<String> impressionURLs)
	{
		for(String url : errorURLs)
			ad.addSectionStat(new Stat("error", url));
		for(String url : impressionURLs)
			ad.addSectionStat(new Stat("impression", url));
	}

	/**
	 * Section stats go to the whole video section once; banner stats are recomputed for each
	 * banner from its own duration.
	 */
	private static void insertVideoBannerIntoSection(AdData videoAD, AdditionalData ad, ArrayList<VideoBanner> videoBanners)
	{
		int count = videoBanners.size();
		String sectionName = ad.getSectionName();
		// An AdditionalData without a section name defaults to the preroll section.
		if (TextUtils.isEmpty(sectionName))
			sectionName = VideoSectionNames.PREROLL.toString();
		InstreamAdSection instreamAdSection = (InstreamAdSection)videoAD.getSection(Sections.INSTREAM);
		VideoAdSection videoSection = instreamAdSection.getVideoAdSectionByName(sectionName);
		insertSectionStatistics(videoSection, ad.getSectionStats());
		for (int i = 0; i < count; i++)
		{
			VideoBanner videoBanner = videoBanners.get(i);
			// Banners whose VAST skipoffset did not enable closing take the section's close
			// settings and delay instead.
			if (!videoBanner.getAllowClose())
			{
				videoBanner.setAllowClose(videoSection.getVideoParams().isAllowClose());
				videoBanner.setAllowCloseDelay(videoSection.getVideoParams().getAllowCloseDelay());
			}
			ArrayList<Stat> bannerStats = ParserTools.checkIfPvalueAndCalculate(ad.getBannerStats(), videoBanner.getDuration());
			videoBanner.addStats(bannerStats);
			// Banners are inserted at consecutive positions starting at the ad's index, which
			// keeps document order: index 2 with three banners fills positions 2, 3 and 4.
			videoSection.addBanner(ad.getIndexInSection() + i, videoBanner);
		}
	}

	private static void insertSectionStatistics(VideoAdSection videoSection, ArrayList<Stat> sectionStats)
	{
		for(Stat stat : sectionStats)
			videoSection.addStat(stat);
	}

	public void parse(String vastBody) throws VASTExeption
	{
		// Reset before reading, so wrapper stats start empty even if reading fails.
		wrapperStats = new ArrayList<>();
		try
		{
			readVAST(vastBody);
		}
		catch (XmlPullParserException | IOException | IllegalStateException e)
		{
			// XML errors, I/O errors and the IllegalStateException that skip can throw are wrapped
			// together with whatever error URLs were read before the failure.
			throw new VASTExeption(e.getMessage(), errorURLs);
		}
		Iterator<VastLinearObject> iterator = vastLinearObjects.iterator();
		while (iterator.hasNext())
		{
			VastLinearObject vastLinearObject = iterator.next();
			// The filter applies only once some creative produced media files; otherwise id-less
			// creatives stay in the list, and their stats become wrapper stats below.
			if (hasVideoBanner)
			{
				if (TextUtils.isEmpty(vastLinearObject.getVideoBanner().getId()))
				{
					iterator.remove();
					continue;
				}
				if (vastLinearObject.getVideoBanner().getMediaFiles().isEmpty())
				{
					iterator.remove();
					continue;
				}
			}
			// Progress stats come first, followed by the named event stats; conversions that
			// return null, such as mute or unknown events, are dropped.
			ArrayList<Stat> stats = new ArrayList<>();
			for(Pair<String,String> pair : vastLinearObject.progressStats)
			{
				ProgressStat progressStat = convertVastProgressStat(pair.first, pair.second);
				if (progressStat != null)
					stats.add(progressStat);
			}
			for(Pair<String,String> pair : vastLinearObject.vastStatistics)
			{
				Stat stat = convertVastStatisticsToStat(pair.first, pair.second);
				if (stat != null)
					stats.add(stat);
			}
			// A creative with an id always gets its stats, but it becomes a banner only with a
			// positive duration and media files.
			if (!TextUtils.isEmpty(vastLinearObject.getVideoBanner().getId()))
			{
				fillBannerWithParsedStats(vastLinearObject, stats);
				if (vastLinearObject.getVideoBanner().getDuration() > 0 && !vastLinearObject.getVideoBanner().getMediaFiles().isEmpty())
					videoBanners.add(vastLinearObject.getVideoBanner());
			}
			else
				wrapperStats.addAll(stats);
		}
	}

	/**
	 * Expects the root element to be VAST; Ad and Error children are handled, and anything else is
	 * skipped whole.
	 */
	private void readVAST(String vastBody) throws XmlPullParserException, IOException, VASTExeption
	{
		XmlPullParser parser = Xml.newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		parser.setInput(new StringReader(vastBody));
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, null, VAST_START_TAG);
		while (parser.nextTag() == XmlPullParser.START_TAG)
		{
			if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals(VAST_AD_TAG))
				readAd(parser);
			else if (parser.getName().equals(VAST_ERROR_TAG))
				readError(parser);
			else
				skip(parser);
		}
		// Fails with XmlPullParserException unless the loop ends exactly on the closing VAST tag.
		parser.require(XmlPullParser.END_TAG, null, VAST_START_TAG);
	}

	/**
	 * Both an InLine and a Wrapper child inside one Ad are read, in document order.
	 */
	private void readAd(XmlPullParser parser) throws IOException, XmlPullParserException, VASTExeption
	{
		parser.require(XmlPullParser.START_TAG, null, VAST_AD_TAG);
		while (parser.nextTag() == XmlPullParser.START_TAG)
		{
			if (parser.getEventType() == XmlPullParser.START_TAG)
			{
				final String name = parser.getName();
				if (name.equals(VAST_INLINE_TAG))
				{
					Tracer.d("VAST file contains inline ad information.");
					readInLine(parser);
				}
				if (name.equals(VAST_WRAPPER_TAG))
				{
					Tracer.d("VAST file contains wrapped ad information. []");
					readWrapper(parser);
				}
			}
		}
		parser.require(XmlPullParser.END_TAG, null, VAST_AD_TAG);
	}

	/**
	 * Each branch consumes its element completely, so the loop's nextTag then moves to the next
	 * sibling or to the closing InLine tag.
	 */
	private void readInLine(XmlPullParser parser) throws IOException, XmlPullParserException, VASTExeption
	{
		parser.require(XmlPullParser.START_TAG, null, VAST_INLINE_TAG);
		while (parser.nextTag() == XmlPullParser.START_TAG)
		{
			if (parser.getEventType() == XmlPullParser.START_TAG)
			{
				final String name = parser.getName();
				if (name != null && name.equals(VAST_IMPRESSION_TAG))
				{
					parser.require(XmlPullParser.START_TAG, null, VAST_IMPRESSION_TAG);
					String impressionUrl = readText(parser);
					if (!TextUtils.isEmpty(impressionUrl))
					{
						impressionURLs.add(impressionUrl);
						Tracer.d("Impression tracker url for inline: " + impressionUrl);
					}
					parser.require(XmlPullParser.END_TAG, null, VAST_IMPRESSION_TAG);
					continue;
				}
				if (name != null && name.equals(VAST_CREATIVES_TAG))
				{
					readCreatives(parser);
					continue;
				}
				if (name != null && name.equals(VAST_ERROR_TAG))
				{
					readError(parser);
					continue;
				}
				skip(parser);
			}
		}
		parser.require(XmlPullParser.END_TAG, null, VAST_INLINE_TAG);
	}

	/**
	 * Reads the same impressions and creatives as InLine, plus the URL of the next VAST document.
	 * Error elements inside a Wrapper are skipped.
	 */
	private void readWrapper(XmlPullParser parser) throws IOException, XmlPullParserException, VASTExeption
	{
		parser.require(XmlPullParser.START_TAG, null, VAST_WRAPPER_TAG);
		while (parser.nextTag() == XmlPullParser.START_TAG)
		{
			if (parser.getEventType() == XmlPullParser.START_TAG)
			{
				final String name = parser.getName();
				if (name != null && name.equals(VAST_IMPRESSION_TAG))
				{
					parser.require(XmlPullParser.START_TAG, null, VAST_IMPRESSION_TAG);
					String impressionUrl = readText(parser);
					if (!TextUtils.isEmpty(impressionUrl))
					{
						impressionURLs.add(impressionUrl);
						Tracer.d("Impression tracker url for wrapper: " + impressionUrl);
					}
					parser.require(XmlPullParser.END_TAG, null, VAST_IMPRESSION_TAG);
					continue;
				}
				if (name != null && name.equals(VAST_CREATIVES_TAG))
				{
					readCreatives(parser);
					continue;
				}
				if (name != null && name.equals(VAST_ADTAGURI_TAG))
				{
					getWrappedVast(parser);
					continue;
				}
				skip(parser);
			}
		}
		parser.require(XmlPullParser.END_TAG, null, VAST_WRAPPER_TAG);
	}

	/**
	 * After it returns, the parser sits on the element's end tag in both branches: either nextTag
	 * moved past the text, or next already landed on the end tag of an empty element. Returns ""
	 * when there is no text.
	 */
	private String readText(XmlPullParser parser) throws IOException, XmlPullParserException
	{
		String result = "";
		if (parser.next() == XmlPullParser.TEXT)
		{
			result = parser.getText();
			parser.nextTag();
		}
		else
			Tracer.d("No text: " + parser.getName());
		return result.trim();
	}

	/**
	 * The Creative's id attribute is read here, while the parser is still on its start tag; it may
	 * be null.
	 */
	private void readCreatives(XmlPullParser parser) throws IOException, XmlPullParserException, VASTExeption
	{
		parser.require(XmlPullParser.START_TAG, null, VAST_CREATIVES_TAG);
		while (parser.nextTag() == XmlPullParser.START_TAG)
		{
			if (parser.getEventType() == XmlPullParser.START_TAG)
			{
				final String name = parser.getName();
				if (name != null && name.equals(VAST_CREATIVE_TAG))
				{
					String creativeId = parser.getAttributeValue(null, "id");
					readCreative(parser, creativeId);
					continue;
				}
				skip(parser);
			}
		}
		parser.require(XmlPullParser.END_TAG, null, VAST_CREATIVES_TAG);
	}

	private void readError(XmlPullParser parser) throws IOException, XmlPullParserException
	{
		parser.require(XmlPullParser.START_TAG, null, VAST_ERROR_TAG);
		// Empty error texts are still added to the list.
		String errorUrl = readText(parser);
		errorURLs.add(errorUrl);
		parser.require(XmlPullParser.END_TAG, null, VAST_ERROR_TAG);
		Tracer.d("Error tracker url: " + errorUrl);
	}

	/**
	 * Every Linear child makes its own VastLinearObject under the same creative id; all other
	 * children are skipped.
	 */
	private void readCreative(XmlPullParser parser, String creativeId) throws IOException, XmlPullParserException, VASTExeption
	{
		parser.require(XmlPullParser.START_TAG, null, VAST_CREATIVE_TAG);
		while (parser.nextTag() == XmlPullParser.START_TAG)
		{
			if (parser.getEventType() == XmlPullParser.START_TAG)
			{
				final String name = parser.getName();
				if (name == null || !name.equals(VAST_LINEAR_TAG))
				{
					skip(parser);
					continue;
				}
				VastLinearObject vastLinearObject = new VastLinearObject();
				vastLinearObject.getVideoBanner().setId(creativeId);
				String skipOffset = parser.getAttributeValue(null, "skipoffset");
				// A percent offset strips its last character and parses the rest: "10%" gives 10.
				// A colon offset is parsed as a time. Any other form is ignored.
				if (skipOffset != null && skipOffset.contains("%"))
				{
					try
					{
						vastLinearObject.skipOffsetInPercents = Integer.parseInt(skipOffset.substring(0, skipOffset.length() - 1));
						Tracer.d("Linear skipoffset is " + vastLinearObject.skipOffsetInPercents + " [%]");
					}
					catch (NumberFormatException e)
					{
						nonCriticalExceptions.add("Unable to add linear skipoffset, cannot parse " + skipOffset);
					}
				}
				else if (skipOffset != null && skipOffset.contains(":"))
				{
					try
					{
						vastLinearObject.skipOffsetAbsolute = convertStringTimeToFloat(skipOffset);
					}
					catch (NumberFormatException e)
					{
						nonCriticalExceptions.add("Unable to add linear skipoffset, cannot parse " + skipOffset);
					}
				}
				// readLinear fills the object first; the duration check below therefore sees the
				// value it parsed.
				readLinear(parser, vastLinearObject);
				if (vastLinearObject.getVideoBanner().getDuration() <= 0)
					nonCriticalExceptions.add("Cannot parse videobanner duration ");
				vastLinearObjects.add(vastLinearObject);
			}
		}
		parser.require(XmlPullParser.END_TAG, null, VAST_CREATIVE_TAG);
	}

	private void readLinear(XmlPullParser parser, VastLinearObject vastLinearObject) throws IOException, XmlPullParserException, VASTExeption
	{
		parser.require(XmlPullParser.START_TAG, null, VAST_LINEAR_TAG);
		while (parser.nextTag() == XmlPullParser.START_TAG)
		{
			final String name = parser.getName();
			if (parser.getEventType() == XmlPullParser.START_TAG)
			{
				if (name != null && name.equals(VAST_DURATION_TAG))
				{
					parser.require(XmlPullParser.START_TAG, null, VAST_DURATION_TAG);
					String duration = readText(parser);
					try
					{
						// An unparsable duration is ignored silently here, leaving the default;
						// readCreative then reports a missing duration.
						vastLinearObject.getVideoBanner().setDuration(convertStringTimeToFloat(duration));
					}
					catch (NumberFormatException e)
					{}
					parser.require(XmlPullParser.END_TAG, null, VAST_DURATION_TAG);
					continue;
				}
				if (name != null && name.equals(VAST_TRACKINGEVENTS_TAG))
				{
					readTrackingEvents(parser, vastLinearObject);
					continue;
				}
				if (name != null && name.equals(VAST_MEDIAFILES_TAG))
				{
					ArrayList<MediaFile> mediaFiles = new ArrayList<>();
					readMediaFiles(parser, mediaFiles);
					if (!mediaFiles.isEmpty())
					{
						vastLinearObject.getVideoBanner().setMediaFiles(mediaFiles);
						// Marks the whole parser, not just this creative, which turns on the
						// filtering in parse.
						hasVideoBanner = true;
					}
					else
						nonCriticalExceptions.add("Mediafiles array is empty! Received mediafiles: " + parser);
					continue;
				}
				if (name != null && name.equals(VAST_VIDEOCLICKS_TAG))
				{
					readVideoClicks(parser, vastLinearObject);
					continue;
				}
				// Unknown Linear children are skipped whole so the loop stays at the same depth.
				skip(parser);
			}
		}
		parser.require(XmlPullParser.END_TAG, null, VAST_LINEAR_TAG);
	}

	private void readTrackingEvents(XmlPullParser parser, VastLinearObject vastLinearObject) throws IOException, XmlPullParserException
	{
		parser.require(XmlPullParser.START_TAG, null, VAST_TRACKINGEVENTS_TAG);
		while (parser.nextTag() == XmlPullParser.START_TAG)
		{
			if (parser.getEventType() == XmlPullParser.START_TAG)
			{
				final String name = parser.getName();
				if (name != null && name.equals(VAST_TRACKING_TAG))
				{
					final String event = parser.getAttributeValue(null, "event");
					final String offset = parser.getAttributeValue(null, "offset");
					parser.require(XmlPullParser.START_TAG, null, VAST_TRACKING_TAG);
					// Only a progress event with an offset is keyed by offset. A progress event
					// without one, or a missing event attribute, is keyed by event name and later
					// converts to null.
					if ("progress".equals(event)
					&& !TextUtils.isEmpty(offset))
						vastLinearObject.progressStats.add(new Pair<>(offset, readText(parser)));
					else
						vastLinearObject.vastStatistics.add(new Pair<>(event, readText(parser)));
					Tracer.d("Added VAST tracking \"" + event + "\"");
					parser.require(XmlPullParser.END_TAG, null, VAST_TRACKING_TAG);
					continue;
				}
				skip(parser);
			}
		}
		parser.require(XmlPullParser.END_TAG, null, VAST_TRACKINGEVENTS_TAG);
	}

	private void readMediaFiles(XmlPullParser parser, ArrayList<MediaFile> mediaFileArrayList) throws VASTExeption, IOException, XmlPullParserException
	{
		parser.require(XmlPullParser.START_TAG, null, VAST_MEDIAFILES_TAG);
		while (parser.nextTag() == XmlPullParser.START_TAG)
		{
			if (parser.getEventType() == XmlPullParser.START_TAG)
			{
				final String name = parser.getName();
				if (name != null && name.equals(VAST_MEDIAFILE_TAG))
				{
					parser.require(XmlPullParser.START_TAG, null, VAST_MEDIAFILE_TAG);
					String mediaFileUrl;
					// Attributes must be read before readText, which moves the parser off the
					// start tag.
					String type = parser.getAttributeValue(null, "type");
					String stringBitrate = parser.getAttributeValue(null, "bitrate");
					String stringWidth = parser.getAttributeValue(null, "width");
					String stringHeight = parser.getAttributeValue(null, "height");
					mediaFileUrl = readText(parser);
					// Any entity escaping still left after the parser's own decoding is undone
					// here. "&amp;" is replaced first, so "&amp;lt;" ends up as "<".
					mediaFileUrl = mediaFileUrl.replaceAll("&amp;", "&").replaceAll("&lt;", "<").replaceAll("&gt;", ">");
					// Only video/mp4 files are kept. A missing width, height or bitrate becomes 0,
					// while a non-numeric one drops the whole file.
					if (type != null && "video/mp4".equals(type))
					{
						try
						{
							MediaFile mediaFile = new MediaFile(mediaFileUrl, stringWidth != null ? Integer.valueOf(stringWidth) : 0, stringHeight != null ? Integer.valueOf(stringHeight) : 0,
									stringBitrate != null ? Integer.valueOf(stringBitrate) : 0);
							mediaFileArrayList.add(mediaFile);
						}
						catch (NumberFormatException e)
						{
							nonCriticalExceptions.add("Unable to add mediafile, cannot parse attributes of " + mediaFileUrl);
						}
					}
					parser.require(XmlPullParser.END_TAG, null, VAST_MEDIAFILE_TAG);
					continue;
				}
				skip(parser);
			}
		}
		parser.require(XmlPullParser.END_TAG, null, VAST_MEDIAFILES_TAG);
	}

	private void readVideoClicks(XmlPullParser parser, VastLinearObject vastLinearObject) throws IOException, XmlPullParserException
	{
		parser.require(XmlPullParser.START_TAG, null, VAST_VIDEOCLICKS_TAG);
		while (parser.nextTag() == XmlPullParser.START_TAG)
		{
			if (parser.getEventType() == XmlPullParser.START_TAG)
			{
				final String name = parser.getName();
				if (name != null && name.equals(VAST_CLICKTHROUGH_TAG))
				{
					parser.require(XmlPullParser.START_TAG, null, VAST_CLICKTHROUGH_TAG);
					// With several ClickThrough elements, the last one sets the link.
					vastLinearObject.getVideoBanner().setTrackingLink(readText(parser));
					parser.require(XmlPullParser.END_TAG, null, VAST_CLICKTHROUGH_TAG);
					continue;
				}
				if (name != null && name.equals(VAST_CLICKTRACKING_TAG))
				{
					parser.require(XmlPullParser.START_TAG, null, VAST_CLICKTRACKING_TAG);
					// Stored under "ClickTracking", which convertVastStatisticsToStat maps to a
					// click stat.
					vastLinearObject.vastStatistics.add(new Pair<>("ClickTracking", readText(parser)));
					parser.require(XmlPullParser.END_TAG, null, VAST_CLICKTRACKING_TAG);
					continue;
				}
				skip(parser);
			}
		}
		parser.require(XmlPullParser.END_TAG, null, VAST_VIDEOCLICKS_TAG);
	}

	/**
	 * Consumes the current element with all its children by counting depth. For "<a><b/></a>", the
	 * depth goes 1, 2, 1, 0, and the parser stops on the end tag of a, as the callers' loops need.
	 */
	private void skip(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		if (parser.getEventType() != XmlPullParser.START_TAG)
		{
			throw new IllegalStateException();
		}
		int depth = 1;
		while (depth != 0)
		{
			switch (parser.next())
			{
				case XmlPullParser.START_TAG:
					depth++;
					break;
				case XmlPullParser.END_TAG:
					depth--;
					break;
			}
		}
	}

	/**
	 * Keeps the trimmed URL text; a later VASTAdTagURI overwrites an earlier one.
	 */
	private void getWrappedVast(XmlPullParser parser) throws IOException, XmlPullParserException
	{
		parser.require(XmlPullParser.START_TAG, null, VAST_ADTAGURI_TAG);
		String url = readText(parser);
		parser.require(XmlPullParser.END_TAG, null, VAST_ADTAGURI_TAG);
		wrapperUrl = url;
	}

	private void fillBannerWithParsedStats(VastLinearObject vastLinearObject, ArrayList<Stat> stats)
	{
		VideoBanner videoBanner = vastLinearObject.getVideoBanner();
		// An absolute skip offset wins over a percent one. A percent is turned into seconds using
		// this banner's duration: 20% of 30 s is 6 s.
		if (vastLinearObject.skipOffsetAbsolute > 0 || vastLinearObject.skipOffsetInPercents > 0)
		{
			videoBanner.setAllowClose(true);
			if (vastLinearObject.skipOffsetAbsolute > 0)
				videoBanner.setAllowCloseDelay(vastLinearObject.skipOffsetAbsolute);
			else
			{
				float skipOffsetAbsolute = calculateDelayFromPercents(vastLinearObject.skipOffsetInPercents, videoBanner.getDuration());
				videoBanner.setAllowCloseDelay(skipOffsetAbsolute);
			}
		}
		for(Stat stat : stats)
		{
			if (stat.getType().equals("playheadReachedValue"))
			{
				ProgressStat progressStat = (ProgressStat) stat;
				// Quartile stats carry only a percent; it becomes seconds here: 25% of a 40 s
				// banner gives 10 s. Stats whose percent is 0 keep the value they already have.
				if (progressStat.getPvalue() != 0)
					progressStat.setValue(progressStat.getPvalue() * videoBanner.getDuration() / 100F);
				videoBanner.addStat(progressStat);
				continue;
			}
			videoBanner.addStat(stat);
		}
	}

	/**
	 * Event names match case-insensitively. start and creativeView both become playbackStarted,
	 * the four quartile events become percent stats, and unknown names and null give null.
	 */
	private Stat convertVastStatisticsToStat(String vastConstant, String url)
	{
		Stat stat = null;
		if("start".equalsIgnoreCase(vastConstant))
			stat = new Stat("playbackStarted", url);
		else if ("firstQuartile".equalsIgnoreCase(vastConstant))
		{
			stat = new ProgressStat("playheadReachedValue", url);
			((ProgressStat)stat).setPvalue(25F);
		}
		else if ("midpoint".equalsIgnoreCase(vastConstant))
		{
			stat = new ProgressStat("playheadReachedValue", url);
			((ProgressStat)stat).setPvalue(50F);
		}
		else if ("thirdQuartile".equalsIgnoreCase(vastConstant))
		{
			stat = new ProgressStat("playheadReachedValue", url);
			((ProgressStat)stat).setPvalue(75F);
		}
		else if ("complete".equalsIgnoreCase(vastConstant))
		{
			stat = new ProgressStat("playheadReachedValue", url);
			((ProgressStat)stat).setPvalue(100F);
		}
		else if("creativeView".equalsIgnoreCase(vastConstant))
			stat = new Stat("playbackStarted", url);
		else if ("mute".equalsIgnoreCase(vastConstant) || "unmute".equalsIgnoreCase(vastConstant))
			;//Mute and unmute events are ignored
		else if ("pause".equalsIgnoreCase(vastConstant))
			stat = new Stat("playbackPaused", url);
		else if ("resume".equalsIgnoreCase(vastConstant))
			stat = new Stat("playbackResumed", url);
		else if ("fullscreen".equalsIgnoreCase(vastConstant))
			stat = new Stat("fullscreenOn", url);
		else if ("exitFullscreen".equalsIgnoreCase(vastConstant))
			stat = new Stat("fullscreenOff", url);
		else if ("skip".equalsIgnoreCase(vastConstant))
			stat = new Stat("closedByUser", url);
		else if ("error".equalsIgnoreCase(vastConstant))
			stat = new Stat("error", url);
		else if ("ClickTracking".equalsIgnoreCase(vastConstant))
			stat = new Stat("click", url);
		return stat;
	}

	/**
	 * If the offset cannot be parsed, the failure is recorded and the stat is still returned with
	 * its value unset, so the caller adds it anyway.
	 */
	private ProgressStat convertVastProgressStat(String progressValue, String url)
	{
		ProgressStat progressStat = new ProgressStat("playheadReachedValue", url);
		try
		{
			float value = convertStringTimeToFloat(progressValue);
			progressStat.setValue(value);
		}
		catch (NumberFormatException e)
		{
			nonCriticalExceptions.add("Unable to add progressStat, value: " + progressValue);
		}
		return progressStat;
	}

	// Converts "HH:MM:SS[.mmm]" into seconds
	private static float convertStringTimeToFloat(String stringTime) throws NumberFormatException
	{
		// Expects hours, minutes and seconds separated by two colons. Fractions shorter than three
		// digits are padded: "00:01:30.5" gives 500 ms + 30 s + 60 s = 90.5.
		long millis = 0L;
		int endOfString = stringTime.length();
		if (stringTime.contains("."))
		{
			endOfString = stringTime.indexOf(".");
			String millisString = stringTime.substring(stringTime.indexOf(".") + 1);
			millis = Long.parseLong(millisString);
			for (int i = millisString.length(); i < 3; i++)
				millis *= 10;
		}
		String secString = stringTime.substring(stringTime.lastIndexOf(":") + 1, endOfString);
		long seconds = Long.parseLong(secString);
		String minString = stringTime.substring(stringTime.indexOf(":") + 1, stringTime.lastIndexOf(":"));
		long min = Long.parseLong(minString);
		String hourString = stringTime.substring(0, stringTime.indexOf(":"));
		long hours = Long.parseLong(hourString);
		long result = millis + (seconds * 1000) + (min * 1000 * 60) + (hours * 1000 * 60 * 60);
		return ((float)result/1000F);
	}

	private float calculateDelayFromPercents(int skipOffsetInPercents, float duration)
	{
		// A percent of the duration in seconds, for example 30 s at 25% gives 7.5.
		return duration / 100F * skipOffsetInPercents;
	}

	/**
	 * An inner class, so it can only be created through a parser instance. It stores the error URL
	 * list it is given, here the parser's own list.
	 */
	public class VASTExeption extends Exception
	{
		private final List<String> errorPixels;

		public VASTExeption(String errorMessage, List<String> errorPixels)
		{
			super(errorMessage);
			this.errorPixels = errorPixels;
		}

		public List<String> getErrorPixels()
		{
			return errorPixels;
		}
	}

	/**
	 * Per-Linear holding area: raw event and URL pairs and skip offsets stay here until parse
	 * converts them onto the banner.
	 */
	static class VastLinearObject
	{

		private VideoBanner videoBanner;
		public int skipOffsetInPercents;
		public float skipOffsetAbsolute;
		public List<Pair<String,String>> vastStatistics = new ArrayList<>();
		public List<Pair<String,String>> progressStats = new ArrayList<>();

		public VastLinearObject()
		{}

		/**
		 * Created lazily with an empty id, so a banner exists as soon as readCreative sets the
		 * creative id on it.
		 */
		public VideoBanner getVideoBanner()
		{
			if (videoBanner == null)
				videoBanner = new VideoBanner("", "video");
			return videoBanner;
		}
	}
}
