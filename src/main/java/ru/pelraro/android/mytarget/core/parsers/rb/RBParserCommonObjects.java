package ru.pelraro.android.mytarget.core.parsers.rb;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.android.mytarget.Tracer;
import ru.pelraro.android.mytarget.core.async.Sender;
import ru.pelraro.android.mytarget.core.models.AdditionalData;
import ru.pelraro.android.mytarget.core.models.IconStatus;
import ru.pelraro.android.mytarget.core.models.MediaFile;
import ru.pelraro.android.mytarget.core.models.banners.FSPromoBanner;
import ru.pelraro.android.mytarget.core.models.banners.VideoBanner;
import ru.pelraro.android.mytarget.core.models.sections.AppwallSection;
import ru.pelraro.android.mytarget.core.models.sections.FullscreenSection;
import ru.pelraro.android.mytarget.core.models.sections.InstreamAdSection;
import ru.pelraro.android.mytarget.core.models.sections.VideoAdSection;
import ru.pelraro.android.mytarget.nativeads.models.ImageData;

public class RBParserCommonObjects {
	/**
	 * Each status is parsed on its own. A broken entry is logged, reported and skipped, and later
	 * entries are still read. Entries without "value" are ignored.
	 */
	static void parseIconStatuses(final JSONArray statusesJSONArray, final AppwallSection section, final String url,
			final Context context) {
		final int ln = statusesJSONArray.length();
		for (int i = 0; i < ln; i++) {
			JSONObject statusJSONObject = null;
			String value = null;
			String field = null;
			try {
				statusJSONObject = statusesJSONArray.getJSONObject(i);

				// field always holds the key being read, so the error report can name it.
				field = "value";
				if (statusJSONObject.has(field)) {
					value = statusJSONObject.getString(field);
					final IconStatus status = new IconStatus(value);

					field = "icon";
					if (statusJSONObject.has(field)) {
						status.setIconUrl(statusJSONObject.getString(field));
					}

					field = "icon_hd";
					if (statusJSONObject.has(field)) {
						status.setIconHDUrl(statusJSONObject.getString(field));
					}
					section.addIconStatus(status);
				}

			} catch (JSONException e) {
				String msg = "Icon status parse error section name:" + section.getName();
				if (value != null) {
					msg += " value:" + value;
				}
				if (field != null) {
					msg += " field:" + field;
				}
				Tracer.d(msg + " message: " + e.getMessage());
				Sender.addMessage(msg, RBParserMain.class.getName(), 30, e.getClass().getSimpleName(), url,
						context);
			}
		}
	}

	/**
	 * Unlike icon statuses, the first failing entry ends the loop and later entries are not read.
	 */
	static void parseAdditionalDatas(final JSONArray bannersJSONArray, final InstreamAdSection instreamAdSection,
			final VideoAdSection videoAdSection, final String url, final Context context, final int redirectCount) {
		final int lenght = bannersJSONArray.length();
		for (int i = 0; i < lenght; i++) {
			JSONObject bannerJSONObject = null;
			String type = null;
			String field = null;
			try {
				bannerJSONObject = bannersJSONArray.getJSONObject(i);
				field = "type";
				if (bannerJSONObject.has(field)) {
					type = bannerJSONObject.getString(field);
				}
				// Entries of any other type are skipped here.
				if (type != null && type.equals("additionalData")) {
					final AdditionalData additionalData = new AdditionalData();
					additionalData.setRedirectsCount(redirectCount);
					field = "url";
					String additionalDataUrl = null;
					if (bannerJSONObject.has(field)) {
						additionalDataUrl = bannerJSONObject.getString(field);
					}

					if (!TextUtils.isEmpty(additionalDataUrl)) {
						additionalData.setUrl(additionalDataUrl);

						additionalData.setSectionName(videoAdSection.getName());
						// Numbering continues after the video section's banners and uses the raw
						// array position. With 3 banners and an entry at i = 1, the index is 4,
						// even when earlier entries were not additional data.
						additionalData.setIndexInSection(videoAdSection.getBannersCount() + i);

						field = "statistics";
						if (bannerJSONObject.has(field)) {
							final JSONArray stats = bannerJSONObject.getJSONArray(field);
							RBParserStatistics.parseAdditionalDataStats(additionalData, stats, url, context);
						}

						instreamAdSection.addAdditionalData(additionalData);

					} else {
						// An additional data entry with an empty or missing url is dropped and
						// only reported when a context is available.
						if (context != null) {
							Sender.addMessage("Additional data  does not contain url", RBParserMain.class.getName(),
									40, null, url, context);
						}
					}
				}
			} catch (Exception e) {
				String msg = "Banner additional data parse error";
				if (field != null) {
					msg += " field:" + field;
				}
				Tracer.d(msg + " message: " + e.getMessage());
				Sender.addMessage(msg, RBParserMain.class.getName(), 30, e.getClass().getSimpleName(), url,
						context);
				break;
			}
		}
	}

	/**
	 * Returns null unless a link is present and both dimensions are positive. A non-numeric width
	 * or height throws JSONException.
	 */
	static ImageData prepareImageData(final JSONObject jsonObject) throws JSONException {
		String imageLink = null;
		int imageWidth = 0;
		int imageHeight = 0;

		if (jsonObject.has("imageLink")) {
			imageLink = jsonObject.getString("imageLink");
		}

		if (jsonObject.has("width")) {
			imageWidth = jsonObject.getInt("width");
		}

		if (jsonObject.has("height")) {
			imageHeight = jsonObject.getInt("height");
		}

		if (imageLink == null || imageWidth <= 0 || imageHeight <= 0) {
			Tracer.d("Wrong ImageData: missing params.");
			return null;
		}

		return new ImageData(imageLink, imageWidth, imageHeight);
	}

	/**
	 * Same rule as prepareImageData, but it reads the preview keys.
	 */
	static ImageData preparePreviewImageData(final JSONObject jsonObject) throws JSONException {
		String imageLink = null;
		int imageWidth = 0;
		int imageHeight = 0;

		if (jsonObject.has("previewLink")) {
			imageLink = jsonObject.getString("previewLink");
		}

		if (jsonObject.has("previewWidth")) {
			imageWidth = jsonObject.getInt("previewWidth");
		}

		if (jsonObject.has("previewHeight")) {
			imageHeight = jsonObject.getInt("previewHeight");
		}

		if (imageLink == null || imageWidth <= 0 || imageHeight <= 0) {
			Tracer.d("Wrong ImageData: missing params.");
			return null;
		}

		return new ImageData(imageLink, imageWidth, imageHeight);
	}

	static void parseVideo(final FullscreenSection section, final JSONObject videoJsonObject,
			final FSPromoBanner fsPromoBanner, final String url, final Context context) throws ParseException,
			JSONException {
		// The video banner reuses the promo banner's id.
		final VideoBanner videoBanner = new VideoBanner(fsPromoBanner.getId(), "video");
		RBParserBanners.parseVideoBanner(section.getVideoParams(), videoBanner, videoJsonObject, url, context);

		if (videoJsonObject.has("statistics")) {
			final JSONArray stats = videoJsonObject.getJSONArray("statistics");
			RBParserStatistics.parseBannerStats(videoBanner, stats, url, context);
		}

		// The video is attached only if at least one media file was parsed.
		if (!videoBanner.getMediaFiles().isEmpty()) {
			fsPromoBanner.setVideoBanner(videoBanner);
		}
	}

	static MediaFile prepareMediaFile(final JSONObject jsonObject) throws ParseException {
		String mediaFileLink = null;
		int mediaFileWidth = 0;
		int mediaFileHeight = 0;
		int mediaFileBitrate = 0;

		String field = null;

		try {
			field = "src";
			if (jsonObject.has(field)) {
				mediaFileLink = jsonObject.getString(field);
			}

			if (Build.VERSION.SDK_INT < 12 && mediaFileLink != null && mediaFileLink.startsWith("https")) {
				final String httpMediaFileLink = new StringBuilder(mediaFileLink).deleteCharAt(4).toString();
				mediaFileLink = httpMediaFileLink;
			}

			field = "width";
			if (jsonObject.has(field)) {
				mediaFileWidth = jsonObject.getInt(field);
			}

			field = "height";
			if (jsonObject.has(field)) {
				mediaFileHeight = jsonObject.getInt(field);
			}

			field = "bitrate";
			if (jsonObject.has(field)) {
				mediaFileBitrate = jsonObject.getInt(field);
			}
		} catch (final JSONException e) {
			e.printStackTrace();
			// Wraps JSON type errors with the name of the field that failed.
			throw new ParseException(field, e.getMessage());
		}

		// All four values must be present and positive. Unlike the image helpers, this throws
		// instead of returning null.
		if (mediaFileLink == null || mediaFileWidth <= 0 || mediaFileHeight <= 0 || mediaFileBitrate <= 0) {
			final String err = "Wrong MediaFile: missing params: " + "src = " + mediaFileLink + " width = "
					+ mediaFileWidth + " height = " + mediaFileHeight + " bitrate = " + mediaFileBitrate;
			throw new ParseException(null, err);
		}

		return new MediaFile(mediaFileLink, mediaFileWidth, mediaFileHeight, mediaFileBitrate);
	}

}
