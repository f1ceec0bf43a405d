/*
 * Turns the JSON response text of the app's remote API into model objects: users and communities,
 * feed events, comments, messages, photos, music, video, notifications, registration results and
 * app configuration. parseResult is the main entry point: it picks one dedicated parser by
 * RequestType, and a few parsers such as parseVersionInfo, parseAuthInfo and findError are called
 * directly. Most parsers build people through parseUser and read fields through the read* helpers,
 * which turn a missing or JSON-null key into null or 0, while get* calls make a key mandatory by
 * throwing JSONException. Feed data flows from parseStreamGet through parseFeedEvent, which
 * recurses at most once into a subevent, then authors and attachments, and finally text
 * measurement. Besides its constants the class keeps no state, but some parsers read global state:
 * screen density, the stored user id, preference keys and string resources of the app instance.
 */
package ru.pelraro.my.remote.impl;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.my.MyWorldApp;
import ru.pelraro.my.R;
import ru.pelraro.my.notification.FriendshipNotification;
import ru.pelraro.my.notification.GameNotification;
import ru.pelraro.my.notification.MicropostEventNotification;
import ru.pelraro.my.notification.MultipostEventNotification;
import ru.pelraro.my.notification.Notification;
import ru.pelraro.my.notification.PhotoEventNotification;
import ru.pelraro.my.notification.ShareEventNotification;
import ru.pelraro.my.notification.VideoEventNotification;
import ru.pelraro.my.remote.model.ActionLink;
import ru.pelraro.my.remote.model.AdBanner;
import ru.pelraro.my.remote.model.Album;
import ru.pelraro.my.remote.model.ApplicationConfig;
import ru.pelraro.my.remote.model.AuthorizationInfo;
import ru.pelraro.my.remote.model.Category;
import ru.pelraro.my.remote.model.Comment;
import ru.pelraro.my.remote.model.Community;
import ru.pelraro.my.remote.model.Dialog;
import ru.pelraro.my.remote.model.FeedEvent;
import ru.pelraro.my.remote.model.FriendsAddResult;
import ru.pelraro.my.remote.model.Game;
import ru.pelraro.my.remote.model.GameMessage;
import ru.pelraro.my.remote.model.GeoParam;
import ru.pelraro.my.remote.model.Link;
import ru.pelraro.my.remote.model.Message;
import ru.pelraro.my.remote.model.MusicAlbum;
import ru.pelraro.my.remote.model.MusicTrack;
import ru.pelraro.my.remote.model.Person;
import ru.pelraro.my.remote.model.Phone;
import ru.pelraro.my.remote.model.PhotoInfo;
import ru.pelraro.my.remote.model.PhotoStat;
import ru.pelraro.my.remote.model.Share;
import ru.pelraro.my.remote.model.StreamFilter;
import ru.pelraro.my.remote.model.SuggestItem;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.remote.model.VideoAlbum;
import ru.pelraro.my.remote.model.VideoAttachment;
import ru.pelraro.my.remote.model.VideoClip;
import ru.pelraro.my.remote.model.VideoInfo;
import ru.pelraro.my.remote.model.block.BannerBlock;
import ru.pelraro.my.remote.model.block.Block;
import ru.pelraro.my.remote.model.block.BlockConfig;
import ru.pelraro.my.remote.model.block.InfoBlockConfig;
import ru.pelraro.my.remote.model.block.ListInfoBlock;
import ru.pelraro.my.remote.model.block.PromoBlock;
import ru.pelraro.my.remote.registration.RegErrorsParser;
import ru.pelraro.my.remote.registration.RegResponse;
import ru.pelraro.my.remote.request.RequestType;
import ru.pelraro.my.remote.util.MessageDivider;
import ru.pelraro.my.remote.util.PaginationResponse;
import ru.pelraro.my.util.Constants;
import ru.pelraro.my.util.DateUtil;
import ru.pelraro.my.util.DebugLog;
import ru.pelraro.my.util.DeviceMetrics;
import ru.pelraro.my.util.JSONUtils;
import ru.pelraro.my.util.PrefUtils;
import ru.pelraro.my.util.ShareTool;
import ru.pelraro.my.util.UserInfoHelper;
import ru.pelraro.my.util.text.FeedTextMeasurer;
import ru.pelraro.my.video.VideoQualityManager;

/**
 * Declares no instance fields, so instance and static parsers can be mixed freely and one instance
 * can serve every request; the instance methods call the static user, photo and read helpers
 * directly.
 */
public class MyWorldResponseParserImpl {
	/**
	 * Compared exactly in parseSaveJobAndEducation and parseAnketaResponse, but case-insensitively
	 * in parsePostMessageDeferred, so a lower-case "ok" passes only there.
	 */
	private static final String STATUS_OK = "OK";
	/**
	 * parseFeedEvent reads the value under this key and marks an event as a multipost app event
	 * only when it equals JSON_MULTIPOST_APP.
	 */
	public static final String JSON_TYPE_NAME = "type_name";
	/**
	 * Class.toString prefixes the qualified name with "class ", and that whole text becomes the
	 * log tag.
	 */
	private static final String TAG = MyWorldResponseParserImpl.class
			.toString();

	/**
	 * parseAvatarUrl starts at a position in this array and walks toward its end, so the order of
	 * keys is also the fallback order: when one key is missing or null, the next one listed is
	 * tried.
	 */
	private static final String[] ALL_AVATAR_KEYS = new String[] { "pic_22",
			"pic_32", "pic_40", "pic_small", "pic_50", "pic",
			"pic_128", "pic_180", "pic_190", "pic_big" };
	/**
	 * Each of the four index tables has six entries, one per density bucket chosen in
	 * parseAvatars, and each entry is a starting position in ALL_AVATAR_KEYS. Example: an hdpi
	 * screen is bucket 2, so the small avatar starts at SMALL_AVATAR_INDEXES[2] = 3, the key
	 * "pic_small", and falls back to "pic_50", "pic" and so on.
	 */
	private static final int[] SMALL_AVATAR_INDEXES = new int[] { 0 /* ldpi */,
			1 /* mdpi */, 3 /* hdpi */, 5 /* xhdpi */, 7 /* xxhdpi */,
			8 /* xxxhdpi */};
	/**
	 * Mid-size starting positions; bucket 0 starts at 4 ("pic_50") and the three densest buckets
	 * reach 7 or 8.
	 */
	private static final int[] MID_AVATAR_INDEXES = new int[] { 4 /* ldpi */,
			5 /* mdpi */, 6 /* hdpi */, 7 /* xhdpi */, 8 /* xxhdpi */,
			8 /* xxxhdpi */};
	/**
	 * From xhdpi upward every bucket starts at 8 ("pic_190"); index 9 ("pic_big") is never a
	 * starting point and is reached only by falling back from 8.
	 */
	private static final int[] BIG_AVATAR_INDEXES = new int[] { 5 /* ldpi */,
			6 /* mdpi */, 7 /* hdpi */, 8 /* xhdpi */, 8 /* xxhdpi */,
			8 /* xxxhdpi */};

	/**
	 * Feed-size starting positions, one step denser than the mid table for most buckets, e.g. mdpi
	 * starts at 4 ("pic_50") while xxxhdpi starts at 8.
	 */
	private static final int[] FEED_AVATAR_INDEXES = new int[] { 2 /* ldpi */,
			4 /* mdpi */, 5 /* hdpi */, 6 /* xhdpi */, 7 /* xxhdpi */,
			8 /* xxxhdpi */};

	/**
	 * Reads a top-level JSON array of album objects; optString yields "" for a missing key, so
	 * albums never get null text fields, while an element that is not an object makes
	 * getJSONObject throw and aborts the whole list.
	 */
	public static List<MusicAlbum> parseMusicAlbumsFree(String responseString)
			throws JSONException {
		JSONArray albumsArray = new JSONArray(responseString);
		List<MusicAlbum> albums = new ArrayList<MusicAlbum>();
		MusicAlbum album = null;
		JSONObject jsonObject = null;
		for (int i = 0; i < albumsArray.length(); i++) {
			jsonObject = albumsArray.getJSONObject(i);
			album = new MusicAlbum();
			album.setAid(jsonObject.optString(JSON_AID));
			album.setDesc(jsonObject.optString(JSON_DESC));
			album.setName(jsonObject.optString(JSON_NAME));
			album.setFiledUrl(jsonObject.optString("pic_filed"));
			albums.add(album);
		}
		return albums;
	}

	/**
	 * Flags such as vip, is_online and is_liked_by_me are compared against this value, so any
	 * other number, including 2, reads as false.
	 */
	private static final int TRUE = 1;
	private static final String OK = "OK";
	/**
	 * Holds the key whose raw text parseComment stores in Comment.rt without interpreting it.
	 */
	private static final String JSON_RT = "rt";

	/**
	 * Builds a Person or a Community from one user object and returns null for a null object or a
	 * missing uid, which is how callers know to skip an entry. Fields are read in a fixed order:
	 * names, counters, sex, birthday, avatars, flags, location, friendship, texts, then the
	 * subtype-specific part and privileges. A present but wrongly typed nested field in
	 * parsePerson or parseCommunity throws JSONException out of this method.
	 */
	private static User parseUser(JSONObject json) throws JSONException {
		if (json == null) {
			return null;
		}
		User o;
		// The kind is decided by the mere presence of the subscribe key, whatever its value;
		// parseCommunitiesInfoBlock relies on this when it casts the result to Community.
		if (json.has(JSON_SUBSCRIBE)) {
			o = new Community();
		} else {
			o = new Person();
		}
		// readString turns a numeric uid into its text form, so numeric and string ids both pass
		// the emptiness test below.
		o.uid = readString(json, JSON_UID);

		if (TextUtils.isEmpty(o.uid)) {
			// uid is mandatory for user
			return null;
		}

		// Names are trimmed but stay null when absent, so callers must handle a null first or last
		// name.
		o.firstName = readString(json, JSON_FIRST_NAME);
		if (o.firstName != null) {
			o.firstName = o.firstName.trim();
		}

		o.lastName = readString(json, JSON_LAST_NAME);
		if (o.lastName != null) {
			o.lastName = o.lastName.trim();
		}

		o.friendsCount = readInt(json, JSON_FRIENDS_COUNT);
		o.commonFriendsCount = readInt(json, JSON_COMMON_FRIENDS_COUNT);
		// Only the exact value 1 marks the user verified; a missing key reads 0 and so false.
		o.isVerified = readInt(json, JSON_IS_VERIFIED) == TRUE;
		o.groupsCount = readInt(json, JSON_GROUPS_COUNT);
		o.videoCount = readInt(json, "video_count");

		// Only the mob_web counter inside app_count is used; without that object appsCount keeps
		// its default.
		JSONObject appCount = json.optJSONObject("app_count");
		if (appCount != null) {
			o.appsCount = readInt(appCount, "mob_web");
		}

		// nick
		o.nick = readString(json, JSON_NICK);
		if (o.nick != null) {
			o.nick = o.nick.trim();
		}

		// readInt returns 0 for a missing sex key, which equals SEX_MALE, so a user without a sex
		// field reads as male; any non-zero value reads as female.
		int sex = readInt(json, JSON_SEX);
		if (sex != SEX_MALE) {
			o.isMale = false;
		} else {
			o.isMale = true;
		}

		// birthday
		String birthday = readString(json, JSON_BIRTHDAY);
		if (!TextUtils.isEmpty(birthday)) {
			// The age is computed from any non-empty string, including "00.00.0", before the
			// sentinel check below; if the date fails to parse, only the log records it and
			// o.birthday keeps its default value.
			o.age = UserInfoHelper.calculateAge(birthday);

			try {
				// Both the "00.00.0" marker and an absent birthday end up as
				// Constants.HIGHEST_DATE, so callers test a single sentinel for an unknown date.
				if (!birthday.equals("00.00.0")) {
					o.birthday = DateUtil.BIRTHDAY_FORMAT.parse(birthday)
							.getTime();
				} else {
					o.birthday = Constants.HIGHEST_DATE.getTime();
				}
			} catch (java.text.ParseException e) {
				DebugLog.d(TAG, "invalid user birthday: " + birthday, e);
			}
		} else {
			o.birthday = Constants.HIGHEST_DATE.getTime();
		}
		// image
		parseAvatars(o, json);
		o.avatarBigFiled = json.optString("pic_big_filed");
		o.avatarHiresFiled = json.optString("pic_hires_filed");
		// Communities always count as having a picture and as male, overriding the sex read above,
		// so this block must stay after that step.
		if (o instanceof Community) {
			o.hasPic = true;
			o.isMale = true;
		} else {
			// has_pic defaults to 1: a missing key means the user has a picture, and only an
			// explicit value other than 1 clears it.
			o.hasPic = json.optInt(JSON_HAS_PIC, 1) == 1;
		}

		// vip and is_online can only switch their flags on; a value other than 1 leaves the field
		// at whatever the new object started with.
		int isVip = readInt(json, JSON_VIP);
		if (isVip == TRUE) {
			o.isVip = true;
		}

		int isOnline = readInt(json, JSON_ONLINE);
		if (isOnline == TRUE) {
			o.isOnline = true;
		}

		// location
		JSONObject location = readJsonObject(json, JSON_LOCATION);
		// Country, region and city are each optional and read independently; a present entity
		// without an id gets id 0.
		if (location != null) {
			JSONObject country = readJsonObject(location, JSON_COUNTRY);
			if (country != null) {
				o.country = readString(country, JSON_NAME);
				o.countryId = readInt(country, JSON_ID);
			}
			JSONObject region = readJsonObject(location, JSON_REGION);
			if (region != null) {
				o.region = readString(region, JSON_NAME);
				o.regionId = readInt(region, JSON_ID);
			}
			JSONObject city = readJsonObject(location, JSON_CITY);
			if (city != null) {
				o.city = readString(city, JSON_NAME);
				o.cityId = readInt(city, JSON_ID);
			}
		}
		// Checks run in a fixed precedence. Example: friendship_waited 0, friendship_received 1
		// and is_friend 1 yields InvitationReceived, because a received invitation is tested
		// before friendship.
		if (json.optInt("friendship_waited") == 1) {
			o.friendshipState = User.FriendshipState.InvitationSent;
		} else if (json.optInt("friendship_received") == 1) {
			o.friendshipState = User.FriendshipState.InvitationReceived;
		} else if (readInt(json, JSON_IS_FRIEND) == TRUE) {
			o.friendshipState = User.FriendshipState.Friend;
		} else {
			o.friendshipState = User.FriendshipState.None;
		}

		// The server sends seconds; multiplying by 1000 gives milliseconds, and a missing value
		// stays 0.
		o.lastVisit = readLong(json, JSON_LAST_VISIT) * 1000L;

		o.statusText = readString(json, JSON_STATUS_TEXT);
		o.link = readString(json, JSON_LINK);
		o.email = readString(json, JSON_EMAIL);
		// Filled only after the first name, last name and nick have been read and trimmed, so it
		// sees the final values of those fields.
		o.fullName = o.getUserFullName();
		o.desc = readString(json, JSON_DESC);
		o.picId = readString(json, JSON_PIC_ID);
		// The subtype parser runs first, then privileges and the viral flag, which apply to both
		// kinds of user.
		if (o instanceof Community) {
			parseCommunity(json, (Community) o);
		} else {
			parsePerson(json, (Person) o);
		}
		parsePrivileges(json, o);
		parseCurrent(json, o);

		return o;
	}

	/**
	 * Without a privileges object every flag keeps its default. The boolean flags are only ever
	 * switched on here, and the two counters keep their earlier value when their key is absent.
	 */
	private static void parsePrivileges(JSONObject json, User o) {
		JSONObject privileges = json.optJSONObject(JSON_PRIVILEGES);

		if (privileges != null) {
			if (privileges.optInt(JSON_SUSPENDED, 0) == 1) {
				o.isSuspended = true;
			}
			if (privileges.optInt(JSON_DELETED, 0) == 1) {
				o.isDeleted = true;
			}
			if (privileges.optInt(JSON_MY_FOR_FRIEND) == 1) {
				o.isOnlyForFriends = true;
			}
			if (privileges.optInt(JSON_USER_BLACKLISTED) == 1) {
				o.isBlacklistedMe = true;
			}
			o.audioCount = privileges.optInt(JSON_AUDIO_COUNT, o.audioCount);
			o.publicPhotoCount = privileges.optInt(JSON_PUBLIC_PHOTO_COUNT,
					o.publicPhotoCount);
			// Unlike the flags above, this one is always assigned inside the block, so a missing
			// key sets it to false.
			o.dialogsAllowed = privileges.optInt("dialogues_possibility") == 1;
		}
	}

	/**
	 * Reads the Person-only parts. Because these use get* calls, a key that is present but of the
	 * wrong type throws JSONException, which escapes parseUser and aborts the caller's current
	 * parse.
	 */
	private static void parsePerson(JSONObject json, Person o)
			throws JSONException {
		o.showAge = (json.optInt("show_age") == 1);
		if (json.has("last_education")) {
			o.lastEducation = parseEducation(json
					.getJSONObject("last_education"));
		}
		if (json.has("last_job")) {
			o.lastJob = parseJob(json.getJSONObject("last_job"));
		}
		if (json.has("education")) {
			JSONArray educationArray = json.getJSONArray("education");

			// The array is sized to the JSON array, and every element must be an object or
			// getJSONObject throws.
			o.educations = new Person.Education[educationArray.length()];
			for (int i = 0; i < educationArray.length(); ++i) {
				o.educations[i] = parseEducation(educationArray
						.getJSONObject(i));
			}
		}
		// marital_status is mandatory once a relationship object exists; matching is exact and
		// case-sensitive, and any unlisted text maps to Unknown.
		if (json.has(JSON_RELATION)) {
			JSONObject relationshipData = json
					.getJSONObject(JSON_RELATION);
			String marietalStatus = relationshipData
					.getString(JSON_MARITAL_STATUS);
			if (marietalStatus.equals("civil")) {
				o.relationshipState = Person.RelationshipState.Civil;
			} else if (marietalStatus
					.equals("married")) {
				o.relationshipState = Person.RelationshipState.Married;
			} else if (marietalStatus
					.equals("looking_for")) {
				o.relationshipState = Person.RelationshipState.LookingFor;
			} else if (marietalStatus
					.equals("divorced")) {
				o.relationshipState = Person.RelationshipState.Divorced;
			} else if (marietalStatus
					.equals("not_married")) {
				o.relationshipState = Person.RelationshipState.NotMarried;
			} else if (marietalStatus
					.equals("widow")) {
				o.relationshipState = Person.RelationshipState.Widow;
			} else if (marietalStatus
					.equals("sham_marriage")) {
				o.relationshipState = Person.RelationshipState.ShamMarriage;
			} else if (marietalStatus
					.equals("promiscous")) {
				o.relationshipState = Person.RelationshipState.Promiscous;
			} else if (marietalStatus
					.equals("entangled")) {
				o.relationshipState = Person.RelationshipState.Entangled;
			} else if (marietalStatus
					.equals("engaged")) {
				o.relationshipState = Person.RelationshipState.Engaged;
			} else if (marietalStatus
					.equals("has_friend")) {
				o.relationshipState = Person.RelationshipState.HasFriend;
			} else if (marietalStatus
					.equals("single")) {
				o.relationshipState = Person.RelationshipState.Single;
			} else if (marietalStatus
					.equals("in_love")) {
				o.relationshipState = Person.RelationshipState.InLove;
			} else {
				o.relationshipState = Person.RelationshipState.Unknown;
			}
			// When partner_uid is present, partner first name, last name and confirmed become
			// mandatory too; confirmed counts only when it equals 1.
			if (relationshipData.has(JSON_PARTNER_UID)) {
				o.partnerId = relationshipData
						.getString(JSON_PARTNER_UID);
				o.partnerFirstName = relationshipData
						.getString(JSON_PARTNER_FIRST_NAME);
				o.partnerLastName = relationshipData
						.getString(JSON_PARTNER_LAST_NAME);
				o.partnerConfirmed = (relationshipData
						.getInt(JSON_CONFIRMED) == 1);
			}
		}
		if (json.has("job")) {
			JSONArray jobArray = json.getJSONArray("job");

			o.jobs = new Person.Job[jobArray.length()];
			for (int i = 0; i < jobArray.length(); ++i) {
				o.jobs[i] = parseJob(jobArray.getJSONObject(i));
			}
		}
	}

	/**
	 * A missing or null location is skipped; a present one must contain a country with id and
	 * name, while the city is optional.
	 */
	private static Person.Job parseJob(JSONObject jobData) throws JSONException {
		Person.Job job = new Person.Job();
		if (!jobData.isNull(JSON_LOCATION)) {
			JSONObject loc = jobData.getJSONObject(JSON_LOCATION);
			job.countryId = loc.getJSONObject(JSON_COUNTRY)
					.getInt(JSON_ID);
			job.country = loc.getJSONObject(JSON_COUNTRY).getString(
					JSON_NAME);
			if (loc.has(JSON_CITY)) {
				job.cityId = loc.getJSONObject(JSON_CITY).getInt(JSON_ID);
				job.city = loc.getJSONObject(JSON_CITY).getString(
						JSON_NAME);
			}
		}
		// optString yields "" for a missing date, which fails to parse and so becomes
		// Constants.HIGHEST_DATE.
		job.enterDate = parseFullFormatDate(jobData
				.optString("enter_date"));
		job.leaveDate = parseFullFormatDate(jobData
				.optString("leave_date"));
		job.companyId = jobData.optInt("company_id");
		job.company = jobData.optString(JSON_NAME);
		job.position = jobData.optString("position");
		job.id = jobData.optInt("career_id");
		return job;
	}

	/**
	 * Mirrors parseJob for the location and dates, then adds education type, faculty and cathedra
	 * fields, which default to 0 or "" when absent.
	 */
	private static Person.Education parseEducation(JSONObject educationData)
			throws JSONException {
		Person.Education education = new Person.Education();

		education.id = educationData.optInt("edu_id");
		education.instituteId = educationData.optInt("institute_id");
		education.name = educationData.optString(JSON_NAME);
		if (!educationData.isNull(JSON_LOCATION)) {
			JSONObject loc = educationData.getJSONObject(JSON_LOCATION);
			education.countryId = loc.getJSONObject(JSON_COUNTRY)
					.getInt(JSON_ID);
			education.country = loc.getJSONObject(JSON_COUNTRY)
					.getString(JSON_NAME);
			if (loc.has(JSON_CITY)) {
				education.cityId = loc.getJSONObject(JSON_CITY).getInt(
						JSON_ID);
				education.city = loc.getJSONObject(JSON_CITY).getString(
						JSON_NAME);
			}
		}
		education.enterDate = parseFullFormatDate(educationData
				.optString("enter_date"));
		education.leaveDate = parseFullFormatDate(educationData
				.optString("leave_date"));
		// The type text is matched against each enum constant's systemName; the first match wins
		// and no match leaves education.type at its default.
		String typeStr = educationData.optString(JSON_TYPE);
		for (Person.Education.Type t : Person.Education.Type.values()) {
			if (t.systemName().equals(typeStr)) {
				education.type = t;
				break;
			}
		}
		education.facultyId = educationData.optInt("faculty_id");
		education.facultyName = educationData
				.optString("faculty_name");
		education.cathedraId = educationData.optInt(JSON_CATHEDRA_ID);
		education.cathedraName = educationData.optString(JSON_CATHEDRA_NAME);

		return education;
	}

	/**
	 * Returns one of three values: the parsed date, or Constants.HIGHEST_DATE for the all-zero
	 * marker, or the same sentinel when parsing fails, for instance on the empty string optString
	 * gives for a missing key.
	 */
	private static Date parseFullFormatDate(String inputDate) {
		Date date = Constants.HIGHEST_DATE;
		try {
			if (!inputDate.equals("0000-00-00 00:00:00")) {
				date = DateUtil.FULL_DATE_FORMAT.parse(inputDate);
			}
		} catch (ParseException e) {
		}
		return date;
	}

	/**
	 * group_info is optional, but when present its category id, category name and both
	 * descriptions are mandatory.
	 */
	private static void parseCommunity(JSONObject json, Community o)
			throws JSONException {
		JSONObject groupInfo = json.optJSONObject("group_info");
		if (groupInfo != null) {
			o.categoryId = groupInfo.getInt("category_id");
			o.categoryName = groupInfo.getString("category_name");
			o.shortDescription = groupInfo
					.getString("short_description");
			o.fullDescription = groupInfo
					.getString("full_description");
		}
		// A pending request outranks an active subscription: subscribe_waited 1 yields Waiting
		// even when subscribe is also 1.
		if (json.optInt("subscribe_waited") == 1) {
			o.subscriptionState = Community.SubscriptionState.Waiting;
		} else if (json.optInt(JSON_SUBSCRIBE) == 1) {
			o.subscriptionState = Community.SubscriptionState.Subscribed;
		} else {
			o.subscriptionState = Community.SubscriptionState.None;
		}
	}

	/**
	 * Applies to both people and communities; only the exact value 1 forces the viral flow.
	 */
	private static void parseCurrent(JSONObject json, User o) {
		o.viralForced = json.optInt("showViralFriendingForced", 0) == 1;
	}

	/**
	 * Maps the screen density to one of six buckets, then fills four avatar slots from the index
	 * tables, each starting at a density-specific key and falling back to larger ones.
	 */
	private static void parseAvatars(User o, JSONObject json) {
		int index = 0;
		int dpi = DeviceMetrics.densityDpi;
		// Thresholds are inclusive upper bounds. Example: 200 dpi falls in bucket 2 (hdpi), 420
		// dpi in bucket 4 (xxhdpi) and 560 dpi in bucket 5 (xxxhdpi).
		if (dpi <= 120) { // ldpi
			index = 0;
		} else if (dpi <= 160) { // mdpi
			index = 1;
		} else if (dpi <= 240) { // hdpi
			index = 2;
		} else if (dpi <= 320) { // xhdpi
			index = 3;
		} else if (dpi <= 480) { // xxhdpi
			index = 4;
		} else { // xxxhdpi
			index = 5;
		}
		// avatar slots: 0 small, 1 mid, 2 big, 4 feed size
		parseAvatarUrl(SMALL_AVATAR_INDEXES[index], json, o, User.AVATAR_SMALL);
		parseAvatarUrl(MID_AVATAR_INDEXES[index], json, o, User.AVATAR_MIDDLE);
		parseAvatarUrl(BIG_AVATAR_INDEXES[index], json, o, User.AVATAR_BIG);
		parseAvatarUrl(FEED_AVATAR_INDEXES[index], json, o, User.AVATAR_FEED);

		// The full and big info-block slots read "pic_big" directly with no fallback, so they are
		// null when that key is absent.
		try {
			// slots 3 and 5 always get the biggest picture
			String pic_big = readString(json, JSON_PIC_BIG);
			o.setAvatar(pic_big, User.AVATAR_FULL);
			o.setAvatar(pic_big, User.AVATAR_INFOBLOCK_BIG);
		} catch (JSONException e) {
			DebugLog.printStackTrace(e);
		}

		// optString yields "" rather than null when the key is absent.
		o.avatarThreadId = json.optString(JSON_AVATAR_THREAD_ID);
	}

	/**
	 * Walks ALL_AVATAR_KEYS from index to the end and stores the first non-null value in the given
	 * slot. Example: starting at 7 with "pic_180" and "pic_190" absent but "pic_big" present
	 * stores "pic_big"; if every key from the start is absent, the slot is left unchanged.
	 */
	private static void parseAvatarUrl(int index, JSONObject json, User o,
			int avatarIndex) {
		try {
			String url;
			while (index < ALL_AVATAR_KEYS.length) {
				url = readString(json, ALL_AVATAR_KEYS[index]);
				if (url != null) {
					o.setAvatar(url, avatarIndex);
					break;
				}
				++index;
			}
		} catch (JSONException e) {
			DebugLog.printStackTrace(e);
		}
	}

	/**
	 * Any failure in the PhotoInfo constructor, including a null argument, is logged and turned
	 * into null; every caller here drops null photos.
	 */
	public static PhotoInfo parsePhoto(JSONObject json) {
		PhotoInfo p = null;

		try {
			p = new PhotoInfo(json);
		} catch (Exception e) {
			DebugLog.printStackTrace(e);
		}
		return p;
	}

	/**
	 * Builds an http URL from a fixed host and url_jpg, plus owner, like and comment data. The
	 * object is created before the try body runs anything else, so a later exception returns a
	 * partly filled object rather than null; a missing owner object gives a null owner.
	 */
	public static VideoInfo parseVideo(JSONObject json) {
		VideoInfo v = null;
		try {
			v = new VideoInfo();
			v.url = String.format("http://%s%s", "video.example",
					readString(json, JSON_URL_JPG));
			v.owner = parseUser(readJsonObject(json, JSON_OWNER));
			v.threadId = readString(json, JSON_THREAD_ID);
			int isLiked = readInt(json, JSON_IS_LIKED_BY_ME);
			if (isLiked == TRUE) {
				v.isLikedByMe = true;
			}
			v.likesCount = readInt(json, JSON_LIKES_COUNT);
			v.title = json.optString(JSON_TITLE);
			v.clickUrl = json.optString(JSON_CLICK_URL);
			v.previewFiled = readString(json, JSON_IMAGE_FILED);
			v.duration = readInt(json, JSON_DURATION);
			v.commentsCount = readInt(json, JSON_COMMENTS_COUNT);
		} catch (Exception e) {
			DebugLog.printStackTrace(e);
		}
		return v;
	}

	/**
	 * isNull is true for both a missing key and JSON null, so either gives Java null; otherwise
	 * optString returns the value as text, turning numbers and booleans into strings.
	 */
	private static String readString(JSONObject json, String name)
			throws JSONException {
		if (!json.isNull(name)) {
			return json.optString(name);
		}

		return null;
	}

	/**
	 * Returns 0 for a missing or null key and also, through optInt's fallback, for text that is
	 * not a number.
	 */
	private static int readInt(JSONObject json, String name)
			throws JSONException {
		if (!json.isNull(name)) {
			return json.optInt(name);
		}

		return 0;
	}

	/**
	 * Same contract as readInt with 0 for missing or null, but the conversion of present values is
	 * done by JSONUtils.getLong.
	 */
	private static long readLong(JSONObject json, String name)
			throws JSONException {
		if (!json.isNull(name)) {
			return JSONUtils.getLong(json, name);
		}
		return 0;
	}

	/**
	 * Returns null for a missing key, for JSON null, and for a value that is not an object.
	 */
	private static JSONObject readJsonObject(JSONObject json, String name)
			throws JSONException {
		if (!json.isNull(name)) {
			return json.optJSONObject(name);
		}

		return null;
	}

	/**
	 * The element type is chosen by the caller and the cast is unchecked; entries that parseUser
	 * rejects for a missing uid are skipped, a null array gives an empty list, and a non-object
	 * element throws.
	 */
	public static <T extends User> ArrayList<T> parseUsersJsonArray(
			JSONArray jsonArray) throws JSONException {
		ArrayList<T> users = new ArrayList<T>();
		if (jsonArray != null) {
			int len = jsonArray.length();
			for (int i = 0; i < len; ++i) {
				User user = parseUser(jsonArray.getJSONObject(i));
				if (user != null) {
					users.add((T) user);
				}
			}
		}

		return users;
	}

	/**
	 * Selects the sub-object named by tag, such as "default" or "music" in parseVersionInfo; a
	 * missing container or tag gives null, and every banner gets
	 * BannerBlock.DEFAULT_STREAM_POSITION.
	 */
	private static BannerBlock parseBanner(JSONObject json, String tag) {
		if (json == null)
			return null;
		json = json.optJSONObject(tag);
		if (json == null)
			return null;

		JSONArray packagesArray = json.optJSONArray("packages");
		// packages stays null when the array is absent, so a missing list differs from an empty
		// one, which becomes a zero-length array.
		String[] packages = packagesArray == null ? null : new String[packagesArray
				.length()];
		if (packages != null) {
			for (int i = 0; i < packages.length; ++i) {
				packages[i] = packagesArray.optString(i);
			}
		}

		return new BannerBlock(BannerBlock.DEFAULT_STREAM_POSITION, json.optString("img"),
				json.optString("link"), packages, json.optInt("ratelimit"));
	}

	/**
	 * Expects a top-level array of photo objects; photos whose constructor failed are left out,
	 * while a non-object element throws.
	 */
	public static ArrayList<PhotoInfo> parsePhotosGet(String res)
			throws JSONException {
		ArrayList<PhotoInfo> photos = new ArrayList<PhotoInfo>();
		JSONArray jsonArray = new JSONArray(res);
		int len = jsonArray.length();
		for (int i = 0; i < len; ++i) {
			PhotoInfo photo = parsePhoto(jsonArray.getJSONObject(i));
			if (photo != null) {
				photos.add(photo);
			}
		}

		return photos;
	}

	/**
	 * Handles two response shapes: a single-target result when the key literally named
	 * "is_subcribe" is present, and otherwise a bulk result built from lists of uids sorted into
	 * outcome groups.
	 */
	public static FriendsAddResult parseFriendsAdd(String res)
			throws JSONException {
		FriendsAddResult result;
		JSONObject json = new JSONObject(res);

		int isSubscribe = json.optInt("is_subcribe", -1);
		// -1 is the default that marks the key as absent; 0 gives a non-subscription single result
		// and any positive value a subscription one.
		if (isSubscribe >= 0) {
			boolean isRequest = readInt(json, "is_request") != 0;
			boolean added = readInt(json, JSON_ADDED) != 0;
			boolean sended = readInt(json, JSON_SENDED) != 0;
			boolean isFriend = readInt(json, JSON_IS_FRIEND) != 0;
			result = new FriendsAddResult(isSubscribe != 0, isRequest, added,
					sended, isFriend);
		} else {
			String[] blackList = parseUidArray(json
					.optJSONArray("blacklist_uids"));
			String[] alreadyFriends = parseUidArray(json
					.optJSONArray("already_friends_uids"));
			String[] banned = parseUidArray(json.optJSONArray("banned_uids"));
			String[] rateLimited = parseUidArray(json
					.optJSONArray("ratelimited_uids"));
			String[] delayed = parseUidArray(json.optJSONArray("delayed_uids"));
			String[] requestAlreadySent = parseUidArray(json
					.optJSONArray("already_request_sent_uids"));
			String[] requestSent = parseUidArray(json
					.optJSONArray("request_sent_uids"));
			String[] added = parseUidArray(json.optJSONArray("added_uids"));
			// optString turns a numeric 1 into "1", so both the number and the string form mark
			// that something was sent.
			boolean somethingWasSent = "1".equals(json
					.optString("something_was_sent"));
			result = new FriendsAddResult(added, alreadyFriends,
					requestAlreadySent, banned, blackList, delayed,
					rateLimited, requestSent, somethingWasSent);
		}

		return result;
	}

	/**
	 * Returns null for both a missing and an empty array, so FriendsAddResult never receives a
	 * zero-length uid list; elements are read with getString.
	 */
	private static String[] parseUidArray(JSONArray array) throws JSONException {
		if (array == null) {
			return null;
		} else {
			int len = array.length();
			if (len <= 0) {
				return null;
			} else {
				String[] res = new String[len];
				for (int i = 0; i < len; i++) {
					res[i] = array.getString(i);
				}
				return res;
			}
		}
	}

	/**
	 * Dispatches a raw response to the parser for its request type and returns that parser's
	 * result as Object, so callers must cast to the type each branch produces. o starts as the raw
	 * string, which matters for the branches that assign nothing.
	 */
	public Object parseResult(String res, RequestType requestType,
			Map<String, String> params) throws JSONException {
		Object o = res;
		switch (requestType) {
		// Stream, micropost and by-author requests all yield a List of FeedEvent from
		// parseStreamGet.
		case GET_STREAM_LAST:
		case GET_STREAM_PREVIOUS:
		case MICROPOST_GET:
			o = parseStreamGet(res);
			break;
		case GET_USERS_INFO:
			o = parseUsersGetInfo(res);
			break;
		case GET_FRIENDS_LAST:
		case GET_FRIENDS_PREVIOUS:
		case GET_FRIENDS_WITH_MUSIC_PREVIOUS:
		case GET_FRIENDS_WITH_MUSIC_LAST:
			o = parseFriends(res);
			break;
		case GET_GUESTS_LAST:
		case GET_GUESTS_PREVIOUS:
			o = parseGuestsInfo(res);
			break;
		case GET_INVITATION_COUNT:
		case GET_UNREAD_COUNT:
			o = parseCount(res);
			break;
		case POST_STREAM_COMMENT:
			o = parseStreamCommentResult(res);
			break;
		case POST_STREAM_LIKE:
			o = parseStreamLikeResult(res);
			break;
		case POST_STREAM_UNLIKE:
			o = parseStreamUnlikeResult(res);
			break;
		case GET_ALBUMS:
			o = parseAlbums(res);
			break;
		case GET_PHOTOS:
			o = parsePhotosGet(res);
			break;
		case GET_STREAM_BY_AUTHOR_LAST:
		case GET_STREAM_BY_AUTHOR_PREVIOUS:
		case GET_STREAM_FREE_LAST:
		case GET_STREAM_FREE_PREVIOUS:
			o = parseStreamGet(res);
			break;
		case UPLOAD_PHOTO_URL:
		case UPLOAD_PHOTO_FILE:
		case PHOTOS_UPLOAD_AVATAR:
			o = parseUploadImage(res);
			break;
		case GET_COMMENTS_LAST:
		case GET_COMMENTS_PREVIOUS:
			o = parseStreamGetComments(res);
			break;
		case GET_SUGGESTS:
		case USERS_TOP_CONTENT:
			o = parseInfoBlockUsers(res);
			break;
		case SEARCH_USERS_LAST:
		case SEARCH_USERS_PREVIOUS:
			o = parseUsersSearch(res);
			break;
		case GET_COUNTRIES:
			o = parseCountries(res);
			break;
		case GET_REGIONS:
			o = parseRegions(res);
			break;
		case GET_CITIES:
			o = parseCities(res);
			break;
		case GET_PROFILE_CITIES:
			o = parseProfileCities(res);
			break;
		case GET_PHOTO_STREAM_LAST:
		case GET_PHOTO_STREAM_PREVIOUS:
			o = parsePhotoStream(res);
			break;
		case GET_PHOTO_STAT:
			o = parsePhotoStat(res);
			break;
		// These types assign nothing, so they return the unchanged response string held in o since
		// the start of the method.
		case POST_STREAM_SHARE:
		case POST_STREAM_TEXT:
		case POST_STREAM:
		case GUEST_ADD:
		case MOBILE_UNREGISTER:
		case MOBILE_REGISTER:
		case MULTIPOST_SEND:
		case PHOTOS_SET_AVATAR:
		case STAT_CONSUMER:
			break;
		case PHOTOS_GET_STREAM:
			o = parsePhotosGetStream(res);
			break;
		case USERS_GET_COVER:
		case USERS_SET_COVER:
			o = parseCover(res);
			break;
		case FRIENDS_GET_COMMON_LAST:
		case FRIENDS_GET_COMMON_PREVIOUS:
			o = parseCommonFriends(res);
			break;
		case GET_FRIENDS_ONLINE:
			o = parseFriendsGetOnline(res);
			break;
		// Only this branch, GET_MAIL_USER_PROFILE and GET_THREAD_BY_ID read params; for these the
		// map must hold the keys they look up.
		case USERS_LOOK:
			o = parseContactSearchResults(res, params.get("phones"),
					params.get("emails"));
			break;
		case FRIENDS_ADD:
			o = parseFriendsAdd(res);
			break;
		case FRIENDS_REMOVE:
			o = parseFriendRemove(res);
			break;
		case FRIENDS_SEARCH:
			o = parseUsersSearch(res);
			break;
		case FRIENDS_INCUBATOR:
			o = parsePaginationUsersInfo(res);
			break;
		case GET_THREAD:
		case GET_THREAD_LAST:
		case GET_THREAD_PREVIOUS:
		case GET_THREAD_AFTER:
			o = parseThread(res);
			break;
		case GET_THREADS_LIST_LAST:
		case GET_THREADS_LIST_PREVIOUS:
		case DIALOGUES_GET_COMPANIONS:
			o = parseMessagesThreads(res);
			break;
		case HAS_NEW_MESSAGES:
			o = parseHasNewMessages(res);
			break;
		case POST_MESSAGE:
			o = parseMessagePost(res);
			break;
		case DELETE_MESSAGE:
			o = parseMessageDelete(res);
			break;
		case DELETE_THREAD:
			o = parseMessageDeleteThread(res);
			break;
		case AUDIO_ALBUMS_FREE:
			o = parseMusicAlbumsFree(res);
			break;
		case AUDIO_GET_FIRST:
		case AUDIO_GET_PREVIOUS:
			o = parsePaginatedAudioGet(res);
			break;
		case AUDIO_GET_TOP:
		case GET_AUDIO_TOP_FREE:
			o = parseAudioGet(res);
			break;
		case AUDIO_SEARCH:
			o = parseAudioSearch(res);
			break;
		case AUDIO_LINK:
			o = parseAudioLink(res);
			break;
		case AUDIO_UNLINK:
			o = parseAudioUnlink(res);
			break;
		case DIALOGS_FROM_FRIENDS:
			o = parseSearchDialogsInFriends(res);
			break;
		case GET_MPOP_TOKEN:
			o = parseMpop(res);
			break;
		case USER_PHONES_ADD:
			o = parseUserPhonesAdd(res);
			break;
		case USER_PHONES_VERIFY:
			o = parseUserPhonesVerify(res);
			break;
		case VERIFY_TOKENS_SEND:
			o = parseVerifyTokensSend(res);
			break;
		case VERIFY_TOKENS_CHECK:
			o = parseVerifyTokensCheck(res);
			break;
		case GET_MAIL_USER_PROFILE:
			o = parseMailUserProfile(res, params);
			break;
		case NOTIFY_GET:
			o = this.parseNotifyGet(res);
			break;
		case NOTIFY_ACTION:
			o = this.parseNotifyAction(res);
			break;
		case GROUPS_SUBSCRIBE:
			o = this.parseSubscribe(res);
			break;
		case GROUPS_UNSUBSCRIBE:
			o = this.parseUnsubscribe(res);
			break;
		case DELETE_STREAM_COMMENT:
			o = this.parseStreamDeleteCommentResult(res);
			break;
		case DELETE_STREAM_EVENT:
			o = parseStreamDeleteEventResult(res);
			break;
		case PHOTOS_DEL:
			o = parsePhotosDel(res);
			break;
		case LIKES_SHOW:
			o = parseLikesShow(res);
			break;
		case GET_VIRAL_SUGGESTIONS:
			o = parseViralUserList(res);
			break;
		case STREAM_ABUSE:
			o = parseStreamAbuse(res);
			break;
		case STREAM_GET_INFO_BLOCKS:
			o = parseGetInfoBlocks(res);
			break;
		case GET_GROUPS_FIRST:
		case GET_GROUPS_PREVIOUS:
		case GROUPS_SEARCH:
			o = parseGroups(res);
			break;
		case COPY_PHOTOS:
		case MOVE_PHOTOS:
			o = parseCopyPhotos(res);
			break;
		case GET_TELED_USER_INFO:
			o = parseTeledUserInfo(res);
			break;
		case GET_VIDEO_METADATA:
			o = parseVideoMetadata(res);
			break;
		case VIDEO_TOP:
			o = parseVideoTop(res);
			break;
		case VIDEO_LAST:
			o = parseVideoLast(res);
			break;
		case VIDEO_ALBUMS:
			o = parseVideoAlbums(res);
			break;
		case VIDEO_RECOMMENDED:
			o = parseRecommendedVideo(res);
			break;
		case VIDEO_GET:
			o = parseVideoFromAlbum(res);
			break;
		case VIDEO_ADD:
			o = parseVideoAdd(res);
			break;
		case VIDEO_DEL:
			o = parseVideoDel(res);
			break;
		case VIDEO_SEARCH:
			o = parseVideoSearch(res);
			break;
		case VIDEO_RELATED:
			o = parseVideoRelated(res);
			break;
		case VIDEO_BY_THREAD_ID:
			o = parseVideoByThreadId(res);
			break;
		// These profile-edit requests all resolve to a Boolean that is true only for status "OK".
		case SAVE_ANKETA:
		case DELETE_JOB:
		case DELETE_EDUCATION:
		case SET_FRIENDS_ONLY:
			o = parseAnketaResponse(res);
			break;
		// The request type is passed on because it selects which id object, edu_ids or career_ids,
		// holds the saved id.
		case SAVE_JOB:
		case SAVE_EDUCATION:
			o = parseSaveJobAndEducation(requestType, res);
			break;
		case SUGGEST_JOB:
		case SUGGEST_SCHOOL:
		case SUGGEST_INSTITUTE:
		case SUGGEST_COLLEGE:
		case SUGGEST_FACULTY:
		case SUGGEST_CATHEDRA:
			o = parseSuggest(res);
			break;
		case GET_THREAD_BY_ID:
			o = parseGetThreadById(params, res);
			break;
		case POST_MESSAGE_DEFERRED:
			o = parsePostMessageDeferred(res);
			break;
		case SIGNUP:
			o = parseSignup(res);
			break;
		case SEND_REG_SMS_CODE:
			o = parseSendRegSmsCode(res);
			break;
		case CONFIRM_REGISTRATION:
			o = parseConfirmRegistration(res);
			break;
		case GET_ALTERATIVE_EMAILS:
			o = parseAlternativeEmails(res);
			break;
		case CHECK_EMAIL:
			o = parseIsEmailExists(res);
			break;
		// These requests deliberately yield null, so callers get neither the raw text nor a parsed
		// value.
		case SEND_VIRAL_EMAILS:
		case USERS_SET_ONLINE:
		case MESSAGE_SET_READ:
		case POST_MESSAGE_TYPE_STATUS:
		case SEND_EXTERNAL_APP_INFO:
		case SEND_SHARE_STATS:
			o = null;
			break;
		case GROUPS_CATEGORY_FREE:
			o = parseCategories(res);
			break;
		case GET_COUNTRY_CODE_BY_IP:
			o = parseGetCountryCodeByIp(res);
			break;
		case STREAM_FILTERS:
			o = parseStreamFilters(res);
			break;
		case GET_ATTACHMENTS:
			o = parseAttachments(res);
			break;
		// Any request type without a case here throws, so a new RequestType needs its own branch
		// before it can be parsed.
		default:
			throw new IllegalArgumentException(
					"Unknown type + [" + requestType + "] of request");
		}

		return o;
	}

	/**
	 * Reads a top-level array of filters; only a default value of exactly 1 marks the default
	 * filter, and missing link or name fields become "".
	 */
	private List<StreamFilter> parseStreamFilters(String res)
			throws JSONException {
		JSONArray jsonArray = new JSONArray(res);
		List<StreamFilter> streamFilters = new ArrayList<StreamFilter>(
				jsonArray.length());
		StreamFilter item = null;
		JSONObject jsonItem = null;
		for (int i = 0; i < jsonArray.length(); ++i) {
			jsonItem = jsonArray.getJSONObject(i);
			item = new StreamFilter();
			item.setDefault(jsonItem.optInt(JSON_STREAM_FILTERS_DEFAULT) == 1);
			item.setLink(jsonItem.optString(JSON_STREAM_FILTER_GROUP));
			item.setName(jsonItem.optString(JSON_NAME));
			streamFilters.add(item);
		}
		return streamFilters;
	}

	/**
	 * Expects a top-level array of category objects; missing fields become 0 or "".
	 */
	public List<Category> parseCategories(String res) throws JSONException {
		JSONArray array = new JSONArray(res);
		List<Category> categories = new ArrayList<Category>();
		JSONObject item = null;
		for (int i = 0; i < array.length(); i++) {
			item = array.getJSONObject(i);
			Category category = new Category();
			category.setId(item.optInt("category_id"));
			category.setGroupsCount(item.optInt("groups_cnt"));
			category.setName(item.optString("category_name"));
			category.setFiledUrl(item.optString("pic_filed"));
			categories.add(category);
		}
		return categories;
	}

	/**
	 * Chooses the parser by the "type" parameter, compared case-insensitively with ShareTool
	 * content type names, so the returned object is a List of FeedEvent, a list of PhotoInfo or a
	 * VideoClip; a null or unmatched type falls back to the stream parser.
	 */
	private Object parseGetThreadById(Map<String, String> params, String res)
			throws JSONException {
		final String type = params.get("type");
		if (type == null) {
			return parseStreamGet(res);
		} else if (type.equalsIgnoreCase(ShareTool.ContentType.PHOTO.name())) {
			return parsePhotosGet(res);
		} else if (type.equalsIgnoreCase(ShareTool.ContentType.VIDEO.name())) {
			return parseVideoByThreadId(res);
		} else {
			return parseStreamGet(res);
		}
	}

	/**
	 * Logs the raw response, then treats any status other than "OK" (any case) as a failure by
	 * throwing JSONException; on success it returns the id, or "" when the id is absent.
	 */
	private String parsePostMessageDeferred(String res) throws JSONException {
		DebugLog.v(TAG, "Post deferred response: " + res);
		JSONObject jsonObject = new JSONObject(res);
		if (!jsonObject.optString(JSON_STATUS).equalsIgnoreCase(STATUS_OK)) {
			throw new JSONException("Failed to send deferred message");
		}
		return jsonObject.optString(JSON_ID);

	}

	/**
	 * Returns -1 when the status is not exactly "OK" or the id object is missing. Otherwise it
	 * takes the value under whichever key the object's iterator yields first, e.g.
	 * {"career_ids":{"x":"42"}} gives 42.
	 */
	private Integer parseSaveJobAndEducation(RequestType requestType,
			String res) throws JSONException {
		String educationJobIdsResultName = (requestType == RequestType.SAVE_EDUCATION) ? "edu_ids"
				: "career_ids";
		JSONObject jsonObject = new JSONObject(res);
		JSONObject data = jsonObject.optJSONObject(educationJobIdsResultName);
		String status = jsonObject.optString("status");
		if (status == null || !status.equals(STATUS_OK)
				|| data == null) {
			return -1;
		}

		// Take first value of data as the saved id.
		String jobIdStr = data.getString(data.keys().next());

		// Integer.valueOf throws NumberFormatException when that first value is not a whole
		// number.
		return Integer.valueOf(jobIdStr);
	}

	/**
	 * True only for a status exactly equal to "OK"; a missing status reads as "" and gives false.
	 */
	private Boolean parseAnketaResponse(String res) throws JSONException {
		JSONObject jsonObject = new JSONObject(res);
		String status = jsonObject.optString("status");
		if (status == null || !status.equals(STATUS_OK)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Reads next_offset and total from the nested pagination object, defaulting both to 0 when it
	 * is absent, and leaves data null for the caller to fill.
	 */
	private <T> PaginationResponse<T> parsePaginationResponse(JSONObject json) {
		int nextOffset = 0;
		int totalCount = 0;

		JSONObject pagination = json.optJSONObject(JSON_PAGINATION);
		if (pagination != null) {
			nextOffset = pagination.optInt(JSON_NEXT_OFFSET);
			totalCount = pagination.optInt(JSON_TOTAL);
		}

		return new PaginationResponse<T>(nextOffset, totalCount, null);
	}

	/**
	 * optString never returns null, so a missing type or method reads as "" and ends in the
	 * matching invalid-value exception rather than the null checks. Only the stream position and
	 * block type end up in the config object.
	 */
	private InfoBlockConfig parseInfoBlocksConfig(JSONObject json)
			throws JSONException {
		String type = json.optString(JSON_TYPE);
		if (type == null) {
			throw new JSONException("No type in getInfoBlocks.config: " + json);
		}
		final BlockConfig.Type t;
		if (type.equals("topUsers")) {
			t = BlockConfig.Type.TOP_USERS;
		} else if (type.equals("topContent")) {
			t = BlockConfig.Type.TOP_CONTENT;
		} else if (type.equals("suggests")) {
			t = BlockConfig.Type.SUGGESTS;
		} else {
			throw new JSONException("Invalid type in getInfoBlocks.config: "
					+ json);
		}

		String method = json.optString(JSON_METHOD);
		if (method == null) {
			throw new JSONException("No method in getInfoBlocks.config " + json);
		}

		final RequestType requestType;
		// The method must be one of the two known API methods or the whole config entry is
		// rejected with JSONException.
		if (method.equals(METHOD_USERS_TOP_CONTENT)) {
			requestType = RequestType.USERS_TOP_CONTENT;
		} else if (method.equals(METHOD_FRIENDS_GET_SUGGESTS)) {
			requestType = RequestType.GET_SUGGESTS;
		} else {
			throw new JSONException("Invalid method in getInfoBlocks.config "
					+ json);
		}

		InfoBlockConfig infoBlockConfig = new InfoBlockConfig(
				json.optInt(JSON_STREAM_POS), t);
		infoBlockConfig.setType(t);

		return infoBlockConfig;
	}

	/**
	 * config and data are parallel arrays matched by index: entry i of config describes entry i of
	 * data. config is mandatory, while a missing data array gives an empty list.
	 */
	public List<Block> parseGetInfoBlocks(String res) throws JSONException {
		JSONObject json = new JSONObject(res);
		JSONArray data = json.optJSONArray(JSON_DATA);
		JSONArray config = json.getJSONArray(JSON_CONFIG);

		List<Block> blocks = new ArrayList<Block>();
		if (data == null) {
			return blocks;
		}

		// A data entry missing or of the wrong shape for its config throws out of the method, so
		// one bad block discards all blocks of the response.
		for (int i = 0; i < config.length(); ++i) {
			InfoBlockConfig infoBlockConfig = parseInfoBlocksConfig(config
					.getJSONObject(i));
			ListInfoBlock<?> block = null;

			switch (infoBlockConfig.getType()) {
			case SUGGESTS:
				block = parseSuggestsInfoBlock(data.getJSONArray(i),
						infoBlockConfig);
				break;
			// Top-content data entries are objects wrapping their own data array of communities,
			// while suggests and top users are plain arrays of people.
			case TOP_CONTENT:
				block = parseCommunitiesInfoBlock(
						data.getJSONObject(i).getJSONArray(JSON_DATA),
						infoBlockConfig);
				break;
			case TOP_USERS:
				block = parseSuggestsInfoBlock(data.getJSONArray(i),
						infoBlockConfig);
				break;
			default:
				break;
			}

			// Blocks with no items come back as null from the helpers and are left out.
			if (block != null) {
				blocks.add(block);
			}
		}

		return blocks;
	}

	/**
	 * Builds a block only when at least one entry was read; a JSONException anywhere drops the
	 * whole block and returns null.
	 */
	private ListInfoBlock<Person> parseSuggestsInfoBlock(JSONArray data,
			InfoBlockConfig config) {
		ListInfoBlock<Person> block = null;
		try {
			List<Person> users = new ArrayList<Person>();
			int len = data.length();

			for (int i = 0; i < len; i++) {
				Person u = (Person) parseUser(data.getJSONObject(i));
				users.add(u);
			}

			if (users.size() > 0) {
				block = new ListInfoBlock<Person>();
				block.setContent(users);
				block.setConfig(config);
			}
		} catch (JSONException e) {
			DebugLog.printStackTrace(e);
		}
		return block;
	}

	/**
	 * Same flow as parseSuggestsInfoBlock, but each entry is cast to Community, so every entry
	 * must carry the subscribe key that makes parseUser build a Community.
	 */
	private ListInfoBlock<Community> parseCommunitiesInfoBlock(JSONArray data,
			InfoBlockConfig config) {
		ListInfoBlock<Community> block = null;
		try {
			List<Community> communities = new ArrayList<Community>();
			int len = data.length();

			for (int i = 0; i < len; i++) {
				Community u = (Community) parseUser(data.getJSONObject(i));
				communities.add(u);
			}

			if (communities.size() > 0) {
				block = new ListInfoBlock<Community>();
				block.setContent(communities);
				block.setConfig(config);
			}
		} catch (JSONException e) {
			DebugLog.printStackTrace(e);
		}
		return block;
	}

	/**
	 * Pagination comes from the nested pagination object; data stays null when the data array is
	 * absent.
	 */
	public PaginationResponse<ArrayList<User>> parsePaginationUsersInfo(
			String res) throws JSONException {
		JSONObject json = new JSONObject(res);

		PaginationResponse<ArrayList<User>> response = parsePaginationResponse(json);
		JSONArray jsonArray = json.optJSONArray(JSON_DATA);
		if (jsonArray != null) {
			response.data = parseUsersJsonArray(jsonArray);
		}
		return response;
	}

	/**
	 * All four fields are mandatory and read with get*, so any missing one throws JSONException;
	 * expires_in must be an integer.
	 */
	public AuthorizationInfo parseAuthInfo(String json) throws JSONException {
		AuthorizationInfo o = new AuthorizationInfo();
		JSONObject jsonObject = new JSONObject(json);
		o.refreshToken = jsonObject.getString(AUTH_REFRESH_TOKEN);
		o.expireIn = jsonObject.getInt(AUTH_EXPIRES_IN);
		o.uid = jsonObject.getString(AUTH_X_MAILRU_VID);
		o.accessToken = jsonObject.getString(AUTH_ACCESS_TOKEN);
		return o;
	}

	/**
	 * Only the presence of the error key matters, whatever its value; a response that is not a
	 * JSON object throws instead.
	 */
	public boolean findError(String response) throws JSONException {
		JSONObject jsonObject = new JSONObject(response);
		if (jsonObject.has(JSON_ERROR)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Parses a top-level array with subevent parsing enabled, drops events that parseFeedEvent
	 * rejects, then measures texts once the whole list exists; a non-object element throws before
	 * any measuring.
	 */
	public List<FeedEvent> parseStreamGet(String res) throws JSONException {
		List<FeedEvent> events = new ArrayList<FeedEvent>();

		JSONArray jsonArray = new JSONArray(res);
		for (int i = 0; i < jsonArray.length(); ++i) {
			JSONObject jsonEvent = jsonArray.getJSONObject(i);
			FeedEvent event = parseFeedEvent(jsonEvent, false);
			if (event != null) {
				events.add(event);
			}
		}

		measureTexts(events);

		return events;
	}

	/**
	 * Measures text elements of every feed event and its subevent.
	 */
	private void measureTexts(List<FeedEvent> events) {
		if (events != null && !events.isEmpty()) {
			for (FeedEvent event : events) {
				FeedTextMeasurer.measure(event);
				// The subevent is measured separately because it is a FeedEvent of its own and
				// keeps its own text.
				if (event.subevent != null) {
					FeedTextMeasurer.measure(event.subevent);
				}
			}
		}
	}

	/**
	 * && binds tighter than ||, so status posts always qualify, while community and multipost
	 * events qualify only when they carry no photos, no link and no music.
	 */
	private boolean isTextMeasuringRequired(FeedEvent event) {
		final int type = event.type;
		/**
		 * Text shouldn't be measured if event doesn't contain it.
		 */
		return (type == FeedEvent.TYPE_POST_STATUS)
				|| (type == FeedEvent.TYPE_COMMUNITY || type == FeedEvent.TYPE_MULTIPOST)
				&& (event.attachedPhotos == null || event.attachedPhotos
						.isEmpty()) && event.attachedLink == null
				&& (event.attachedMusic == null || event.attachedMusic.isEmpty());
	}

	/**
	 * Builds one feed event or returns null to drop it. With checkEventType false the event may
	 * wrap a subevent, which is parsed with checkEventType true, so nesting stops after one level.
	 * The order of steps matters: support check, type and subtype filling, authors, then fields,
	 * and attachments last.
	 */
	private FeedEvent parseFeedEvent(JSONObject jsonEvent,
			boolean checkEventType) {
		FeedEvent event = null;
		try {
			// A type text like "a-b" with non-numeric parts makes Integer.parseInt throw; the
			// catch at the end then drops the event.
			int type = getEventType(jsonEvent);
			int subtype = getEventSubtype(jsonEvent);
			FeedEvent subevent = null;
			// subtypes 1 (like) and 2 (comment) may wrap a subevent
			if (!checkEventType
					&& (subtype == FeedEvent.SUBTYPE_LIKE || subtype == FeedEvent.SUBTYPE_COMMENT)) {
				// A subevent that is unsupported or fails to parse drops the whole outer event, so
				// a like or comment never appears without the item it refers to.
				JSONObject jsonSubEvent = readJsonObject(jsonEvent,
						JSON_SUBEVENT);
				if (jsonSubEvent != null) {
					subevent = parseFeedEvent(jsonSubEvent, true);
					if (subevent == null) {
						return null;
					}
				}
			}
			// The support check runs after the subevent is read because untyped, like and comment
			// events are accepted only when their subevent is supported.
			if (!isSupportedFeedEvent(type, subtype, subevent)) {
				return null;
			}
			event = new FeedEvent();
			event.type = type;
			event.subtype = subtype;
			event.subevent = subevent;
			// fillType runs before fillSubtype because the community case in fillSubtype reads a
			// type that fillType may have copied from the subevent; parseAuthors runs after both
			// because its comment-author fallback tests SUBTYPE_COMMENT.
			fillType(event);
			fillSubtype(event);
			parseAuthors(jsonEvent, event);
			if (event.authors.size() < 1) {
				// events without authors are skipped
				return null;
			}

			// Only the multipost app marker sets typeName; every other value leaves the field at
			// its default.
			if (JSON_MULTIPOST_APP.equals(readString(jsonEvent, JSON_TYPE_NAME))) {
				event.typeName = FeedEvent.TYPE_NAME.MULTIPOST_APP;
			}
			event.id = readString(jsonEvent, JSON_ID);
			// Seconds become milliseconds; a missing time stays 0, which the comment branch below
			// may replace.
			event.time = readLong(jsonEvent, JSON_TIME)
					* 1000L;
			event.title = readString(jsonEvent, JSON_TITLE);
			event.threadId = readString(jsonEvent, JSON_THREAD_ID);
			event.huid = readString(jsonEvent, JSON_HUID);
			event.description = readString(jsonEvent, JSON_DESCRIPTION);
			event.userText = readString(jsonEvent, JSON_USER_TEXT);
			event.orig_id = readString(jsonEvent, JSON_ORIG_ID);
			event.virginType = readString(jsonEvent, JSON_TYPE);

			JSONArray jsonMediaArray = jsonEvent.optJSONArray(JSON_TEXT_MEDIA);
			if (jsonMediaArray != null) {
				parseFeedTextMedia(jsonMediaArray, event);
			}

			// For comment events the comment's text replaces user_text, the comment's time is used
			// only when the top-level time is 0, and the comment's text media are added after the
			// event's own, so attachedUsers can hold people from both.
			if (event.subtype == FeedEvent.SUBTYPE_COMMENT) {
				JSONObject jsonCommentObject = readJsonObject(jsonEvent,
						JSON_COMMENT);
				if (jsonCommentObject != null) {
					event.userText = readString(jsonCommentObject, JSON_TEXT);
					if (event.time == 0) {
						event.time = readLong(jsonCommentObject, JSON_TIME)
								* 1000L;
					}
					jsonMediaArray = jsonCommentObject
							.optJSONArray(JSON_TEXT_MEDIA);
					if (jsonMediaArray != null) {
						parseFeedTextMedia(jsonMediaArray, event);
					}
				}
			}
			// The app object that produced the event is read with the same parser as games in
			// messages and notifications.
			JSONObject jsonGenerator = readJsonObject(jsonEvent, JSON_APP);
			if (jsonGenerator != null) {
				event.generator = parseGame(jsonGenerator);
			}

			// Entries with text become links, while textless entries only remember their href, the
			// last one winning. Example: [{text:"Play",href:a},{href:b}] gives one link "Play" to
			// a and b is ignored; [{href:b},{href:c}] gives a single textless link to c.
			JSONArray jsonActionLinks = jsonEvent
					.optJSONArray("action_links");
			if (jsonActionLinks != null) {
				ArrayList<ActionLink> actionLinks = new ArrayList<ActionLink>(
						jsonActionLinks.length());
				event.actionLinks = actionLinks;
				String href = null;
				for (int j = 0; j < jsonActionLinks.length(); j++) {
					JSONObject jsonActionLink = jsonActionLinks.getJSONObject(j);
					if (!jsonActionLink.isNull(JSON_TEXT)) {
						ActionLink actionLink = new ActionLink();
						actionLink.text = jsonActionLink
								.optString(JSON_TEXT);
						actionLink.url = jsonActionLink
								.optString(JSON_HREF);
						actionLinks.add(actionLink);
					} else {
						href = jsonActionLink.optString(JSON_HREF);
					}
				}
				if (actionLinks.isEmpty() && !TextUtils.isEmpty(href)) {
					ActionLink actionLink = new ActionLink();
					actionLink.url = href;
					actionLinks.add(actionLink);
				}
			}

			// Audio events can never be commented and have comment reading switched off; other
			// types take is_commentable, where only 1 means true.
			event.likesCount = readInt(jsonEvent, JSON_LIKES_COUNT);
			event.commentsCount = readInt(jsonEvent, JSON_COMMENTS_COUNT);
			if (type == FeedEvent.TYPE_AUDIO) {
				event.isCommentable = false;
				event.canReadComments = false;
			} else {
				event.isCommentable = (1 == jsonEvent
						.optInt(JSON_IS_COMMENTABLE));
			}

			// The same variable is reused for two unrelated flags; each is switched on only by the
			// exact value 1.
			int isLiked = readInt(jsonEvent, JSON_IS_LIKEABLE);
			if (isLiked == TRUE) {
				event.isLikeable = true;
			}

			isLiked = readInt(jsonEvent, JSON_IS_LIKED_BY_ME);
			if (isLiked == TRUE) {
				event.isLikedByMe = true;
			}

			// May be null; parseAbuseParams returns null for several cases listed there.
			event.abuseParams = parseAbuseParams(jsonEvent);
			event.clickUrl = jsonEvent.optString(JSON_CLICK_URL);
			event.externalUrl = jsonEvent.optString("external_url");

			// Plain attachments win; attachments_by_type is read only when attachments is missing
			// or empty. This runs last because photo times fall back to event.time and video-share
			// attachments copy event.title.
			JSONArray jsonAttachments = readJsonArray(jsonEvent,
					JSON_ATTACHMENTS);
			if (jsonAttachments != null && jsonAttachments.length() > 0) {
				parseAttachments(jsonAttachments, event);
			} else {
				JSONArray attachmentsByType = readJsonArray(jsonEvent,
						JSON_ATTACHMENTS_BY_TYPE);
				if (attachmentsByType != null && attachmentsByType.length() > 0) {
					parseAttachmentsByType(attachmentsByType, event);
				}
			}

			return event;
		} catch (Exception e) {
			DebugLog.printStackTrace(e);
		}

		return null;
	}

	/**
	 * These must equal the method names sent in an info-block config entry, or
	 * parseInfoBlocksConfig rejects that entry.
	 */
	private static final String METHOD_USERS_TOP_CONTENT = "users.topContent";
	private static final String METHOD_FRIENDS_GET_SUGGESTS = "friends.getSuggests";
	/**
	 * Compared with the object and type texts of attachments in parseAttachmentsByType and
	 * parsePhotoStream; parseAttachments uses the same words as literals.
	 */
	private static final String ATTACHMENT_LINK = "link";
	private static final String ATTACHMENT_MUSIC = "music";
	private static final String ATTACHMENT_IMAGE = "image";
	private static final String ATTACHMENT_VIDEO = "video";

	/**
	 * Only user items add to the comment's attached users, and each is cast to Person. A missing
	 * object key or a failed cast jumps to the catch, which ends the loop: users added before the
	 * failure stay, later items are skipped.
	 */
	private void parseCommentTextMedia(JSONArray jsonArray, Comment event) {
		try {
			for (int i = 0; i < jsonArray.length(); ++i) {
				JSONObject jsonItem = jsonArray.getJSONObject(i);
				String type = jsonItem
						.getString(JSON_OBJECT);
				if (type != null) {
					switch (type) {
					case JSON_USER:
						Person user = (Person) parseUser(jsonItem
								.getJSONObject(JSON_CONTENT));
						event.attachedUsers.add(user);
						break;
					case JSON_VIDEO:
						break;
					case JSON_PHOTO:
						break;
					default:
						break;
					}
				}
			}
		} catch (Exception e) {
			DebugLog.e(TAG, "parse comment attachments failed", e);
		}
	}

	/**
	 * Same flow as parseCommentTextMedia but fills the feed event's attached users; a failure
	 * likewise stops at the failing item and keeps earlier ones.
	 */
	private void parseFeedTextMedia(JSONArray jsonArray, FeedEvent event) {
		try {
			for (int i = 0; i < jsonArray.length(); ++i) {
				JSONObject jsonItem = jsonArray.getJSONObject(i);
				String type = jsonItem
						.getString(JSON_OBJECT);
				if (type != null) {
					switch (type) {
					case JSON_USER:
						Person user = (Person) parseUser(jsonItem
								.getJSONObject(JSON_CONTENT));
						event.attachedUsers.add(user);
						break;
					case JSON_VIDEO:
						break;
					case JSON_PHOTO:
						break;
					default:
						break;
					}
				}
			}
		} catch (Exception e) {
			DebugLog.e(TAG, "parse comment attachments failed", e);
		}
	}

	/**
	 * Returns null when the abuse object is absent or empty, when any value contains ":", or on
	 * error; otherwise a map of the non-empty values. Example: {"a":"1","b":""} gives {a=1}, while
	 * {"a":"x:y"} gives null.
	 */
	private Map<String, String> parseAbuseParams(JSONObject jsonEvent) {
		try {
			if (jsonEvent.has(JSON_ABUSE)) {
				JSONObject abuse = jsonEvent
						.getJSONObject(JSON_ABUSE);
				if (abuse.length() > 0) {
					Map<String, String> params = new HashMap<String, String>();
					Iterator<String> keys = abuse.keys();
					while (keys.hasNext()) {
						String key = keys.next();
						String param = abuse.optString(key);
						if (param != null && param.contains(":")) {
							// обнаружил сложную структуру, не буду пытаться это
							// парсить
							return null;
						}
						if (!TextUtils.isEmpty(param)) {
							// сохраняю те параметры, которые выглядят не
							// сложно.
							params.put(key, param);
						}

					}
					return params;
				}
			}
		} catch (Exception e) {
			DebugLog.printStackTrace(e);
		}
		return null;
	}

	// subtypes: 0 event, 1 like, 2 comment
	private void fillSubtype(FeedEvent event) {
		// Acts only when the server sent no known subtype. Types without a case here, such as game
		// events or video shares, keep SUBTYPE_UNKNOWN; a community event becomes a comment when
		// it has a subevent and a plain event otherwise.
		if (event.subtype == FeedEvent.SUBTYPE_UNKNOWN) {
			switch (event.type) {
			case FeedEvent.TYPE_POST_PHOTO:
			case FeedEvent.TYPE_VIDEO:
			case FeedEvent.TYPE_AUDIO:
			case FeedEvent.TYPE_POST_STATUS:
			case FeedEvent.TYPE_POST_LINK:
			case FeedEvent.TYPE_MULTIPOST:
			case FeedEvent.TYPE_COMMUNITY_VIDEO:
			case FeedEvent.TYPE_COMMUNITY_PHOTO:
				event.subtype = FeedEvent.SUBTYPE_EVENT;
				break;
			case FeedEvent.TYPE_LIKE:
				event.subtype = FeedEvent.SUBTYPE_LIKE;
				break;
			case FeedEvent.TYPE_COMMUNITY:
				if (event.subtype == FeedEvent.SUBTYPE_UNKNOWN) {
					if (event.subevent == null) {
						event.subtype = FeedEvent.SUBTYPE_EVENT;
					} else {
						event.subtype = FeedEvent.SUBTYPE_COMMENT;
					}
				}
				break;
			case FeedEvent.TYPE_COMMENT_PHOTO:
			case FeedEvent.TYPE_COMMENT_LINK:
			case FeedEvent.TYPE_COMMENT_STATUS:
				event.subtype = FeedEvent.SUBTYPE_COMMENT;
				break;
			}
		}
	}

	/**
	 * Acts only on an untyped event with a subevent and copies four kinds of subevent type.
	 * Example: an untyped like of a community photo becomes TYPE_COMMUNITY_PHOTO, while an untyped
	 * like of a status post stays TYPE_UNKNOWN.
	 */
	private void fillType(FeedEvent event) {
		if (event.type == FeedEvent.TYPE_UNKNOWN) {
			if (event.subevent != null) {
				if (event.subevent.type == FeedEvent.TYPE_COMMUNITY) {
					event.type = FeedEvent.TYPE_COMMUNITY;
				} else if (event.subevent.type == FeedEvent.TYPE_AUDIO) {
					event.type = FeedEvent.TYPE_AUDIO;
				} else if (event.subevent.type == FeedEvent.TYPE_COMMUNITY_PHOTO) {
					event.type = FeedEvent.TYPE_COMMUNITY_PHOTO;
				} else if (event.subevent.type == FeedEvent.TYPE_COMMUNITY_VIDEO) {
					event.type = FeedEvent.TYPE_COMMUNITY_VIDEO;
				}
			}
		}
	}

	/**
	 * Clears earlier authors, then uses the authors array when present, else the single author
	 * object, else, for comment events only, the author inside the comment object; authors that
	 * parseUser rejects are skipped, which can leave the list empty and make parseFeedEvent drop
	 * the event.
	 */
	private void parseAuthors(JSONObject jsonEvent, FeedEvent event)
			throws JSONException {
		event.authors.clear();

		JSONArray jsonAuthors = readJsonArray(jsonEvent, JSON_AUTHORS);
		if (jsonAuthors != null) {
			for (int i = 0; i < jsonAuthors.length(); ++i) {
				JSONObject jsonAuthor = jsonAuthors.getJSONObject(i);
				User author = parseUser(jsonAuthor);
				if (author != null) {
					event.authors.add(author);
				}
			}
		} else {
			JSONObject jsonAuthor = readJsonObject(jsonEvent,
					JSON_AUTHOR);
			if (jsonAuthor != null) {
				User author = parseUser(jsonAuthor);
				if (author != null) {
					event.authors.add(author);
				}
			} else if (event.subtype == FeedEvent.SUBTYPE_COMMENT) {
				JSONObject jsonCommentObject = readJsonObject(jsonEvent,
						JSON_COMMENT);
				if (jsonCommentObject != null) {
					jsonAuthor = readJsonObject(jsonCommentObject,
							JSON_AUTHOR);
					if (jsonAuthor != null) {
						User author = parseUser(jsonAuthor);
						if (author != null) {
							event.authors.add(author);
						}
					}
				}

			}
		}
	}

	/**
	 * Wraps a top-level attachment array in a fresh FeedEvent that serves only as a container for
	 * the attachment lists; no time or title is set on it first.
	 */
	private Object parseAttachments(String res) throws JSONException {
		JSONArray jsonArray = new JSONArray(res);
		FeedEvent event = new FeedEvent();
		parseAttachments(jsonArray, event);
		return event;
	}

	/**
	 * Each group sets a count for its type and then appends its own mandatory attachments array to
	 * the same event, so photos from several groups end up in one list; link groups set no count.
	 */
	private void parseAttachmentsByType(JSONArray jsonAttachmentsByType,
			FeedEvent event) throws JSONException {
		JSONObject jsonAttachmentsByTypeItem = null;
		JSONArray jsonAttachments = null;
		for (int i = 0; i < jsonAttachmentsByType.length(); i++) {
			jsonAttachmentsByTypeItem = jsonAttachmentsByType.getJSONObject(i);
			int count = readInt(jsonAttachmentsByTypeItem, JSON_COUNT);
			String type = readString(jsonAttachmentsByTypeItem,
					JSON_TYPE);
			switch (type) {
			case ATTACHMENT_IMAGE:
				event.attachedPhotosCount = count;
				break;
			case ATTACHMENT_MUSIC:
				event.attachedMusicCount = count;
				break;
			case ATTACHMENT_VIDEO:
				event.attachedVideosCount = count;
				break;
			default:
				break;
			}
			jsonAttachments = jsonAttachmentsByTypeItem
					.getJSONArray(JSON_ATTACHMENTS);
			parseAttachments(jsonAttachments, event);
		}

	}

	/**
	 * Merges every item into one VideoAttachment that is added once: an image item sets the
	 * preview, a video item sets the click URL and copies the event title, which parseFeedEvent
	 * has already read.
	 */
	private void parseVideoShareAttachements(JSONArray jsonArray, FeedEvent event)
			throws JSONException {
		final VideoAttachment attachment = new VideoAttachment();

		for (int i = 0; i < jsonArray.length(); ++i) {
			JSONObject jsonItem = jsonArray.getJSONObject(i);
			String object = readString(jsonItem, JSON_OBJECT);

			if (object.equals("image")) {
				attachment
						.setPreviewFiled(jsonItem.optString(JSON_SRC_FILED));
			} else if (object.equals("video")) {
				attachment.setClickUrl(jsonItem.optString(JSON_CLICK_URL));
				attachment.setTitle(event.title);
				attachment.setClickUrl(jsonItem.optString(JSON_CLICK_URL));
				event.clickUrl = attachment.getClickUrl();
			}
		}
		event.attachedVideos.add(attachment);
	}

	/**
	 * Video-share events take the merged path; otherwise each item is routed by its object text. A
	 * later link replaces an earlier one, photos without a creation time take event.time, and
	 * items with no object are ignored.
	 */
	private void parseAttachments(JSONArray jsonArray, FeedEvent event)
			throws JSONException {
		if (event.type == FeedEvent.TYPE_VIDEO_SHARE) {
			parseVideoShareAttachements(jsonArray, event);
		} else {
			for (int i = 0; i < jsonArray.length(); ++i) {
				JSONObject jsonItem = jsonArray.getJSONObject(i);
				String object = readString(jsonItem, JSON_OBJECT);
				if (object != null) {
					if (object.equals("link")) {
						event.attachedLink = parseLink(jsonItem);
					} else if (object.equals("image")) {
						final PhotoInfo photo = parsePhoto(jsonItem);
						if (photo != null) {
							if (photo.created == 0) {
								photo.created = event.time;
							}
							event.attachedPhotos.add(photo);
						}
					} else if (object.equals("music")) {
						final MusicTrack track = parseMusicAttachment(jsonItem);
						if (track != null) {
							event.attachedMusic.add(track);
						}
					} else if (object.equals("video")) {
						final VideoAttachment attachment = parseVideoAttachment(jsonItem);
						if (attachment != null) {
							event.attachedVideos.add(attachment);
						}
					}
				}
			}
		}
	}

	/**
	 * Never returns null; missing fields become 0 or "", and duration seconds become milliseconds,
	 * e.g. 95 gives 95000.
	 */
	private VideoAttachment parseVideoAttachment(JSONObject jsonItem) {
		final VideoAttachment attachment = new VideoAttachment();
		attachment.setPreviewFiled(jsonItem.optString(JSON_IMAGE_FILED));
		attachment.setThreadId(jsonItem.optString(JSON_THREAD_ID));
		attachment.setDuration(jsonItem.optInt(JSON_DURATION) * 1000);
		attachment.setLikedByMe(jsonItem.optInt(JSON_IS_LIKED_BY_ME) == 1);
		attachment.setLikesCount(jsonItem.optInt(JSON_LIKES_COUNT));
		attachment.setCommentsCount(jsonItem.optInt(JSON_COMMENTS_COUNT));
		attachment.setTitle(jsonItem.optString(JSON_TITLE));
		attachment.setClickUrl(jsonItem.optString(JSON_CLICK_URL));
		attachment.setViewCount(jsonItem.optInt(JSON_VIEW_COUNT));
		return attachment;
	}

	/**
	 * Returns null unless both mid and file_url are non-empty. Missing title or artist take string
	 * resources of the app instance, and the duration text is minutes and zero-padded seconds,
	 * e.g. 185 gives "3:05" and 9 gives "0:09".
	 */
	private MusicTrack parseMusicAttachment(JSONObject jsonItem) {
		Context context = MyWorldApp.getInstance();
		try {
			String mid = jsonItem.optString(JSON_MID, null);
			String link = jsonItem.optString(JSON_FILE_URL, null);
			if (!TextUtils.isEmpty(mid) && !TextUtils.isEmpty(link)) {
				MusicTrack track = new MusicTrack();
				track.mid = mid;
				track.link = link;
				track.title = jsonItem.optString(JSON_NAME, null);
				track.artist = jsonItem.optString(JSON_AUTHOR, null);
				track.isAdded = readInt(jsonItem, JSON_IS_ADDED) == TRUE;
				if (TextUtils.isEmpty(track.title)) {
					track.title = context.getString(R.string.default_track_title);
				}
				if (TextUtils.isEmpty(track.artist)) {
					track.artist = context.getString(R.string.default_track_artist);
				}
				track.duration = jsonItem.optInt(JSON_DURATION, 0);
				StringBuilder builder = new StringBuilder();
				builder.append(track.duration / 60);
				builder.append(":");
				int seconds = track.duration % 60;
				if (seconds < 10) {
					builder.append(0);
				}
				builder.append(seconds);
				track.durationStr = builder.toString();
				return track;
			}
		} catch (Exception e) {
			DebugLog.printStackTrace(e);
		}
		return null;
	}

	/**
	 * Takes href and falls back to url when href is missing or null; any exception gives null.
	 */
	private Link parseLink(JSONObject jsonItem) {
		try {
			Link link = new Link();
			link.text = readString(jsonItem, JSON_TEXT);
			link.url = readString(jsonItem, JSON_HREF);
			if (link.url == null) {
				link.url = readString(jsonItem, JSON_URL);
			}
			return link;
		} catch (Exception e) {
			DebugLog.printStackTrace(e);
		}
		return null;
	}

	/**
	 * A missing or JSON-null key gives defaultValue instead of null, which parseAudio uses to keep
	 * fields non-null.
	 */
	private String readString(JSONObject json, String name, String defaultValue)
			throws JSONException {
		if (!json.isNull(name)) {
			return json.optString(name, defaultValue);
		} else {
			return defaultValue;
		}
	}

	/**
	 * Returns null for a missing key, for JSON null, and for a value that is not an array.
	 */
	private JSONArray readJsonArray(JSONObject jsonEvent, String name)
			throws JSONException {
		if (!jsonEvent.isNull(name)) {
			return jsonEvent.optJSONArray(name);
		}

		return null;
	}

	/**
	 * A type text "a-b" becomes a*100+b, e.g. "1-7" gives 107 and "12-3" gives 1203; text without
	 * exactly one dash gives TYPE_UNKNOWN, and non-numeric parts throw NumberFormatException.
	 */
	private int getEventType(JSONObject jsonEvent) throws JSONException {
		String stype = readString(jsonEvent, JSON_TYPE);
		if (stype != null) {
			String[] types = stype.split("-");
			if (types != null) {
				if (types.length == 2) {
					return Integer.parseInt(types[0]) * 100
							+ Integer.parseInt(types[1]);
				}
			}
		}

		return FeedEvent.TYPE_UNKNOWN;
	}

	/**
	 * Only the exact texts "event", "like" and "comment" are recognized; anything else, or no
	 * subtype, gives SUBTYPE_UNKNOWN.
	 */
	private int getEventSubtype(JSONObject jsonEvent) throws JSONException {
		String ssubtype = readString(jsonEvent, JSON_SUBTYPE);
		if (ssubtype != null) {
			if (ssubtype.equals("event")) {
				return FeedEvent.SUBTYPE_EVENT;
			} else if (ssubtype.equals("like")) {
				return FeedEvent.SUBTYPE_LIKE;
			} else if (ssubtype.equals("comment")) {
				return FeedEvent.SUBTYPE_COMMENT;
			}
		}

		return FeedEvent.SUBTYPE_UNKNOWN;
	}

	/**
	 * Decides whether a top-level event is kept. Plain content types always pass, comment and like
	 * types need a supported subevent, and every type not listed is dropped.
	 */
	private boolean isSupportedFeedEvent(int type, int subtype,
			FeedEvent subevent) {
		switch (type) {
		case FeedEvent.TYPE_UNKNOWN:
			// untyped events are supported only as likes or comments of a supported subevent
			return (subtype == FeedEvent.SUBTYPE_LIKE || subtype == FeedEvent.SUBTYPE_COMMENT) && subevent != null
					&& isSupportedEventType(subevent.type);
		case FeedEvent.TYPE_POST_PHOTO:
		case FeedEvent.TYPE_VIDEO:
		case FeedEvent.TYPE_AUDIO:
		case FeedEvent.TYPE_POST_STATUS:
		case FeedEvent.TYPE_POST_LINK:
		case FeedEvent.TYPE_GAME_EVENT_LEGACY:
		case FeedEvent.TYPE_VIDEO_SHARE:
		case FeedEvent.TYPE_COMMUNITY:
		case FeedEvent.TYPE_MULTIPOST:
		case FeedEvent.TYPE_COMMUNITY_VIDEO:
		case FeedEvent.TYPE_COMMUNITY_PHOTO:
		case FeedEvent.TYPE_GAME_EVENT:
			return true;

		// These types describe an action on another item, so they are kept only with a supported
		// subevent.
		case FeedEvent.TYPE_COMMENT_PHOTO:
		case FeedEvent.TYPE_LIKE:
		case FeedEvent.TYPE_COMMENT_LINK:
		case FeedEvent.TYPE_COMMENT_STATUS:
			return subevent != null && isSupportedEventType(subevent.type);

		default:
			return false;
		}
	}

	/**
	 * Accepts more types than isSupportedFeedEvent's unconditional group, including comment and
	 * like types, because it is applied to subevents, which were already checked when they were
	 * parsed.
	 */
	private boolean isSupportedEventType(int type) {
		switch (type) {
		case FeedEvent.TYPE_POST_PHOTO:
		case FeedEvent.TYPE_VIDEO:
		case FeedEvent.TYPE_AUDIO:
		case FeedEvent.TYPE_COMMENT_PHOTO:
		case FeedEvent.TYPE_POST_STATUS:
		case FeedEvent.TYPE_POST_LINK:
		case FeedEvent.TYPE_LIKE:
		case FeedEvent.TYPE_GAME_EVENT_LEGACY:
		case FeedEvent.TYPE_VIDEO_SHARE:
		case FeedEvent.TYPE_COMMENT_LINK:
		case FeedEvent.TYPE_COMMENT_STATUS:
		case FeedEvent.TYPE_COMMUNITY:
		case FeedEvent.TYPE_MULTIPOST:
		case FeedEvent.TYPE_COMMUNITY_VIDEO:
		case FeedEvent.TYPE_COMMUNITY_PHOTO:
		case FeedEvent.TYPE_GAME_EVENT:
			return true;
		default:
			return false;
		}
	}

	/**
	 * A missing count gives 0.
	 */
	public Integer parseCount(String res) throws JSONException {
		JSONObject jsonObject = new JSONObject(res);
		Integer count = readInt(jsonObject, JSON_COUNT);
		return count;
	}

	/**
	 * The comment flag is mandatory; only "1" counts as success, and then the id is mandatory too;
	 * any other flag gives null.
	 */
	public String parseStreamCommentResult(String res) throws JSONException {
		JSONObject jsonObject = new JSONObject(res);
		String comment = jsonObject.getString(JSON_COMMENT);

		if (comment.equals("1")) {
			// если успешный результат, то придёт ещё и id новой записи в ленте
			String id = jsonObject.getString(JSON_ID);
			return id;
		}

		return null;
	}

	/**
	 * The deleted key is mandatory and only the text "1" means success.
	 */
	public Boolean parseStreamDeleteCommentResult(String res)
			throws JSONException {
		JSONObject jsonObject = new JSONObject(res);
		String deleted = jsonObject.getString(JSON_DELETED);
		return deleted.equals("1");
	}

	/**
	 * Same contract as parseStreamDeleteCommentResult, used for deleting whole stream events.
	 */
	public Boolean parseStreamDeleteEventResult(String res)
			throws JSONException {
		JSONObject jsonObject = new JSONObject(res);
		String deleted = jsonObject.getString(JSON_DELETED);
		return deleted.equals("1");
	}

	/**
	 * The like key is mandatory; only "1" means the like was stored.
	 */
	public Boolean parseStreamLikeResult(String res) throws JSONException {
		JSONObject jsonObject = new JSONObject(res);
		String like = jsonObject.getString(LIKE);
		return like.equals("1");
	}

	/**
	 * The unlike key is mandatory; only "1" means the like was removed.
	 */
	public Boolean parseStreamUnlikeResult(String res) throws JSONException {
		JSONObject jsonObject = new JSONObject(res);
		String unlike = jsonObject.getString(UNLIKE);
		return unlike.equals("1");
	}

	public Pair<Integer, List<Comment>> parseStreamGetComments(String res)
			throws JSONException {
		JSONObject jsonObject = new JSONObject(res);
		return parseComments(jsonObject);
	}

	/**
	 * Returns the total comment count with the parsed comments; a missing comments array gives an
	 * empty list, but total_count is mandatory and throws only after the list is built.
	 */
	private Pair<Integer, List<Comment>> parseComments(JSONObject jsonObject)
			throws JSONException {
		List<Comment> comments = new ArrayList<Comment>();

		JSONArray jsonArray = readJsonArray(jsonObject, JSON_COMMENTS);
		if (jsonArray != null) {
			final int length = jsonArray.length();
			JSONObject jsonComment;
			Comment comment;
			for (int i = 0; i < length; ++i) {
				jsonComment = jsonArray.getJSONObject(i);
				if (jsonComment == null) {
					continue;
				}
				comment = parseComment(jsonComment);
				if (comment.user != null) {
					// Inserting at the front reverses the server order: [c1, c2, c3] becomes [c3,
					// c2, c1]. Comments whose author and reply-to author both fail parseUser are
					// dropped.
					comments.add(0, comment);
				}
			}
		}
		Integer totalCount = jsonObject.getInt(JSON_TOTAL_COUNT);
		return new Pair<Integer, List<Comment>>(totalCount, comments);
	}

	/**
	 * Returns null for null input; id and text are mandatory, and the user falls back to the
	 * rt_author object when the author object is missing or has no uid.
	 */
	private Comment parseComment(JSONObject jsonComment) throws JSONException {
		if (jsonComment != null) {
			Comment comment = new Comment();
			comment.id = jsonComment.getString(JSON_ID);
			comment.text = jsonComment.getString(JSON_TEXT);
			if (comment.text != null) {
				comment.text = comment.text.trim();
			}
			comment.time = jsonComment.optLong(JSON_TIME)
					* 1000L;
			comment.user = parseUser(jsonComment.optJSONObject(JSON_AUTHOR));
			if (comment.user == null) {
				comment.user = parseUser(jsonComment.optJSONObject(JSON_REPLY_TO_USER));
			}
			comment.rt = jsonComment.optString(JSON_RT);

			JSONArray textMediaArray = jsonComment.optJSONArray(JSON_TEXT_MEDIA);
			if (textMediaArray != null) {
				parseCommentTextMedia(textMediaArray, comment);
			}
			return comment;
		}

		return null;
	}

	/**
	 * Expects a top-level array of user objects.
	 */
	public List<User> parseUsersGetInfo(String res) throws JSONException {
		JSONArray jsonArray = new JSONArray(res);
		return parseUsersJsonArray(jsonArray);
	}

	/**
	 * Same pagination flow as parsePaginationUsersInfo; data stays null without a data array.
	 */
	public PaginationResponse<ArrayList<User>> parseFriends(String res)
			throws JSONException {
		JSONObject json = new JSONObject(res);

		PaginationResponse<ArrayList<User>> response = parsePaginationResponse(json);

		JSONArray jsonArray = json.optJSONArray(JSON_DATA);
		if (jsonArray != null) {
			response.data = parseUsersJsonArray(jsonArray);
		}
		return response;
	}

	/**
	 * Each entry either marks an invisible guest or wraps a guest user object. Invisible guests
	 * never go through parseUser: they get a placeholder Person with a localized name and the
	 * invisible value as uid. Entries whose user fails to parse are dropped, and visit time is
	 * converted from seconds to milliseconds.
	 */
	public List<User> parseGuestsInfo(String res) throws JSONException {
		Context context = MyWorldApp.getInstance();
		JSONArray jsonArray = new JSONArray(res);
		List<User> guests = new ArrayList<User>();
		User guestUser;

		int len = jsonArray.length();
		for (int i = 0; i < len; ++i) {
			JSONObject jsonGuest = jsonArray.getJSONObject(i);

			if (jsonGuest.has(JSON_INVISIBLE)) {
				User u = new Person();
				u.isInvisible = true;
				u.firstName = context.getString(R.string.invisible);
				u.uid = jsonGuest.optString(JSON_INVISIBLE);
				guestUser = u;
			} else {
				guestUser = parseUser(readJsonObject(jsonGuest, JSON_GUEST));
			}

			if (guestUser != null) {
				guestUser.visitTime = readLong(jsonGuest, JSON_TIME)
						* 1000L;
				guests.add(guestUser);
			}
		}

		return guests;
	}

	/**
	 * Returns a pair of top and all lists, both always non-null and possibly empty; each comes
	 * from an object mapping ids to names.
	 */
	private Pair<List<GeoParam>, List<GeoParam>> parseGeoData(String res)
			throws JSONException {
		Pair<List<GeoParam>, List<GeoParam>> pair;
		List<GeoParam> top = new ArrayList<GeoParam>();
		List<GeoParam> all = new ArrayList<GeoParam>();
		pair = new Pair<List<GeoParam>, List<GeoParam>>(top, all);

		JSONObject jsonResult = new JSONObject(res);

		JSONObject topJson = jsonResult.optJSONObject(JSON_GEODATA_TOP);
		if (topJson != null) {
			top.addAll(parseGeoList(topJson));
		}

		JSONObject allJson = jsonResult.optJSONObject(JSON_GEODATA_ALL);
		if (allJson != null) {
			all.addAll(parseGeoList(allJson));
		}
		return pair;
	}

	/**
	 * Each element is an array: index 0 is the mandatory title, index 1 is passed as text and
	 * index 2 as a number, both 0 when missing. The result is sorted by SuggestItem.count in
	 * descending order.
	 */
	public List<SuggestItem> parseSuggest(String res) throws JSONException {
		List<SuggestItem> suggestions = new ArrayList<SuggestItem>();
		JSONArray jArray = new JSONArray(res);
		JSONArray jItem;
		String title;
		String count;
		int j;
		for (int i = 0; i < jArray.length(); i++) {
			jItem = jArray.getJSONArray(i);
			title = jItem.getString(0);
			j = jItem.optInt(1);
			count = Integer.toString(j);
			j = jItem.optInt(2);
			suggestions.add(new SuggestItem(title, count, j));
		}
		Collections.sort(suggestions, new Comparator<SuggestItem>() {
			@Override
			public int compare(SuggestItem lhs, SuggestItem rhs) {
				return rhs.count - lhs.count;
			}
		});
		return suggestions;
	}

	/**
	 * Only the full list is sorted, by GeoParam's natural order; the top list keeps the order read
	 * from the response.
	 */
	public Pair<List<GeoParam>, List<GeoParam>> parseCountries(String res)
			throws JSONException {
		Pair<List<GeoParam>, List<GeoParam>> pair = parseGeoData(res);
		Collections.sort(pair.second);
		return pair;
	}

	/**
	 * Each key is an id and its value the name; the list follows the order of the object's key
	 * iterator, and a non-text value is read with getString.
	 */
	private List<GeoParam> parseGeoList(JSONObject json) throws JSONException {
		List<GeoParam> geoList = new ArrayList<GeoParam>();

		Iterator<String> keyIt = json.keys();
		while (keyIt.hasNext()) {
			GeoParam param = new GeoParam();
			param.id = keyIt.next();
			param.name = json.getString(param.id);
			geoList.add(param);
		}

		return geoList;
	}

	/**
	 * Sorts the full list, then adds a localized "any" entry with no id at the front of the top
	 * list when it has items, otherwise at the front of the full list when it has items; with both
	 * empty nothing is added.
	 */
	public Pair<List<GeoParam>, List<GeoParam>> parseRegions(String res)
			throws JSONException {
		Context context = MyWorldApp.getInstance();
		Pair<List<GeoParam>, List<GeoParam>> pair = parseGeoData(res);
		List<GeoParam> all = pair.second;
		Collections.sort(all);

		GeoParam any = new GeoParam();
		any.name = context.getString(R.string.any);

		List<GeoParam> top = pair.first;
		if (top != null && !top.isEmpty()) {
			top.add(0, any);
		} else if (!all.isEmpty()) {
			all.add(0, any);
		}
		return pair;
	}

	/**
	 * Same steps as parseRegions for cities: sort the full list, then put the localized "any"
	 * entry in front of the first non-empty list.
	 */
	public Pair<List<GeoParam>, List<GeoParam>> parseCities(String res)
			throws JSONException {
		Context context = MyWorldApp.getInstance();
		Pair<List<GeoParam>, List<GeoParam>> pair = parseGeoData(res);
		List<GeoParam> all = pair.second;
		Collections.sort(all);

		GeoParam any = new GeoParam();
		any.name = context.getString(R.string.any);

		List<GeoParam> top = pair.first;
		if (top != null && !top.isEmpty()) {
			top.add(0, any);
		} else if (!all.isEmpty()) {
			all.add(0, any);
		}
		return pair;
	}

	/**
	 * Here the whole response is one id-to-name object, returned sorted.
	 */
	public List<GeoParam> parseProfileCities(String res) throws JSONException {
		JSONObject json = new JSONObject(res);
		List<GeoParam> geoList = parseGeoList(json);
		Collections.sort(geoList);

		return geoList;
	}

	/**
	 * Communities are skipped without changing the total, while the current user is removed and
	 * lowers it. Example: total_count 10 with the current user among the results gives 9 and a
	 * list without that user.
	 */
	public Pair<Integer, ArrayList<User>> parseUsersSearch(String res)
			throws JSONException {
		JSONObject jsonResult = new JSONObject(res);

		int totalCount = readInt(jsonResult, JSON_TOTAL_COUNT);

		ArrayList<User> users = new ArrayList<User>();
		JSONArray usersJson = readJsonArray(jsonResult, JSON_USERS);
		if (usersJson != null) {
			final String currentUserId = PrefUtils.getUid();

			int len = usersJson.length();
			JSONObject jsonUser;
			User u;
			for (int i = 0; i < len; ++i) {
				jsonUser = usersJson.getJSONObject(i);
				if (jsonUser.has(JSON_SUBSCRIBE)) {
					// communities are skipped
					continue;
				}
				u = parseUser(jsonUser);
				if (u != null) {
					if (!u.uid.equals(currentUserId)) {
						users.add(u);
					} else {
						--totalCount;
					}
				}
			}
		}

		return new Pair<Integer, ArrayList<User>>(totalCount, users);
	}

	/**
	 * pid is mandatory and returned as text.
	 */
	public String parseCopyPhotos(String res) throws JSONException {
		JSONObject json = new JSONObject(res);
		String id = json.getString(JSON_PID);
		return id;
	}

	/**
	 * Collects photos posted by other people from a list of feed events. A LinkedHashSet keeps
	 * each photo once, as PhotoInfo's equality defines it, in first-seen order.
	 */
	public List<PhotoInfo> parsePhotoStream(String res) throws JSONException {
		Set<PhotoInfo> photos = new LinkedHashSet<PhotoInfo>();

		JSONArray eventsJson = new JSONArray(res);
		int len = eventsJson.length();
		final String currentUserId = PrefUtils.getUid();
		// parse events
		for (int i = 0; i < len; ++i) {
			JSONObject e = eventsJson.getJSONObject(i);
			final String eventId = readString(e, JSON_ID);
			// When a subevent exists it supplies the thread, type, attachments, authors and time,
			// while the event id still comes from the outer event.
			final JSONObject subEvent = readJsonObject(e, JSON_SUBEVENT);
			if (subEvent != null) {
				e = subEvent;
			}
			final String threadId = readString(e, JSON_THREAD_ID);

			int type = getEventType(e);
			if (type == FeedEvent.TYPE_POST_PHOTO) {
				JSONArray attachments = readJsonArray(e,
						JSON_ATTACHMENTS);
				if (attachments != null) {
					int eLen = attachments.length();
					FeedEvent event = new FeedEvent();
					// parse photos
					for (int j = 0; j < eLen; ++j) {
						JSONObject a = attachments.getJSONObject(j);
						String object = readString(a, JSON_OBJECT);
						if (object != null
								&& object.equals(ATTACHMENT_IMAGE)) {
							PhotoInfo photo = parsePhoto(a);
							if (photo != null) {
								// Authors are parsed again for every photo; a photo is kept only
								// when its first author exists and is not the stored current user.
								event.authors.clear();
								parseAuthors(e, event);
								if (!event.authors.isEmpty()
										&& !event.authors.get(0).uid
												.equals(currentUserId)) {
									if (photo.created == 0) {
										photo.created = readLong(e, JSON_TIME)
												* 1000L;
									}
									photo.owner = event.authors.get(0);
									photo.eventId = eventId;
									photo.threadId = threadId;
									photos.add(photo);
								}
							}
						}
					}
				}
			}
		}

		// Copying into an ArrayList keeps the set's first-seen order.
		return new ArrayList<PhotoInfo>(photos);
	}

	/**
	 * Any JSONException while reading fields is logged and the partly filled photo is returned; a
	 * response that is not an object throws before that.
	 */
	public PhotoInfo parseUploadImage(String res) throws JSONException {
		PhotoInfo photo = null;
		JSONObject json = new JSONObject(res);
		try {
			photo = new PhotoInfo();
			photo.threadId = readString(json, JSON_THREAD_ID);
			photo.width = readInt(json, JSON_WIDTH);
			photo.height = readInt(json, JSON_HEIGHT);
			photo.ownerId = readString(json, JSON_OWNER);
			photo.url = readString(json, JSON_SRC);
			photo.aid = readString(json, JSON_AID);
			photo.pid = readString(json, JSON_PID);
			photo.title = readString(json, JSON_TITLE);
		} catch (JSONException e) {
			DebugLog.printStackTrace(e);
		}

		return photo;
	}

	/**
	 * target_album is mandatory because getJSONObject throws when it is absent; comment reading is
	 * allowed only for a positive can_read_comment, and the upload time is converted to
	 * milliseconds.
	 */
	public PhotoStat parsePhotoStat(String res) throws JSONException {
		JSONObject json = new JSONObject(res);

		PhotoStat ps = new PhotoStat();
		ps.commentsCount = readInt(json, JSON_COMMENTS_COUNT);
		ps.likesCount = readInt(json, JSON_LIKES_COUNT);
		int isLiked = readInt(json, JSON_IS_LIKED_BY_ME);
		if (isLiked == TRUE) {
			ps.isLikedByMe = true;
		}
		ps.threadId = readString(json, JSON_THREAD_ID);
		ps.clickUrl = readString(json, JSON_CLICK_URL);
		ps.isCommentable = readInt(json, JSON_IS_COMMENTABLE) > 0;

		JSONObject targetAlbum = json.getJSONObject(JSON_TARGET_ALBUM);
		if (targetAlbum != null) {
			ps.canReadComments = readInt(targetAlbum, JSON_CAN_READ_COMMENT) > 0;
		}
		ps.uploadedAt = readLong(json, JSON_UPLOADED_AT)
				* 1000L;
		return ps;
	}

	/**
	 * Matches readInt's default of 0, which is why parseUser treats a user without a sex field as
	 * male.
	 */
	private static final int SEX_MALE = 0;
	private static final String JSON_SHOW_RECOMMENDED_VIDEO = "show_recommended_video";
	private static final String JSON_ADMAN_ENABLED = "adman_enabled";
	private static final String JSON_VERSION = "version";
	private static final String JSON_VERSION_MANDATORY = "mandatory_version";
	private static final String JSON_VIEW_COUNT = "view_count";
	private static final String JSON_IMAGE_FILED = "image_filed";
	private static final String JSON_DURATION = "duration";
	/**
	 * Names the configuration sections by client version; parseVersionInfo requires the
	 * version_2.8 object.
	 */
	private static final String VERSION_2_7 = "version_2.7";
	private static final String VERSION_2_8 = "version_2.8";

	/**
	 * Builds the app configuration: versions, ad and video switches, release notes, viral rate,
	 * promoted games, promo blocks, banners, ad block layout and the rb banner timing. Several
	 * keys are mandatory through get* calls, so a response missing them throws rather than
	 * returning a partial config.
	 */
	public ApplicationConfig parseVersionInfo(String res) throws JSONException {
		ApplicationConfig config = new ApplicationConfig();
		JSONObject jsonResult = new JSONObject(res);
		config.setMandatoryVersion(readString(jsonResult, JSON_VERSION_MANDATORY));
		config.setVersion(readString(jsonResult, JSON_VERSION));
		config.setAdmanEnabled(jsonResult.optInt(JSON_ADMAN_ENABLED, 0) == 1);
		config.setShowRecommendedVideo(jsonResult
				.optInt(JSON_SHOW_RECOMMENDED_VIDEO) == 1);
		StringBuilder sb = new StringBuilder();
		JSONArray description = readJsonArray(jsonResult, JSON_VERSION_DESCRIPTION);
		// Each description line is followed by a newline, e.g. ["a","b"] gives "a\nb\n"; a missing
		// array gives "".
		for (int i = 0; description != null && i < description.length(); i++) {
			sb.append(description.getString(i));
			sb.append("\n");
		}
		config.setDescription(sb.toString());

		// version_2.8 and its viral_friendship_rate are mandatory.
		JSONObject version28 = jsonResult.getJSONObject(VERSION_2_8);
		config.setViralRate(version28.getInt("viral_friendship_rate"));

		// Promoted games are read only when adman is enabled; then promoted_games is mandatory and
		// each game needs name, url and new. A stored random key is appended to non-empty icon
		// URLs, e.g. "i.png" with key r becomes "i.png?randomKey=r".
		if (config.isAdmanEnabled()) {
			String random = PrefUtils.getAvatarRandomKey();
			String randomKeyPostfix = TextUtils.isEmpty(random) ? "" : "?randomKey=" + random;
			JSONArray promotedGames = version28
					.getJSONArray("promoted_games");
			List<AdBanner> games = new LinkedList<AdBanner>();
			config.setPromotedGames(games);
			for (int i = 0; i < promotedGames.length(); ++i) {
				JSONObject jsonGame = promotedGames.getJSONObject(i);
				AdBanner game = new AdBanner();
				game.setName(jsonGame
						.getString(JSON_NAME));
				game.setLink(jsonGame
						.getString(JSON_URL));
				game.setNew(jsonGame
						.getBoolean(JSON_NEW));
				game.setIconUrl(jsonGame
						.optString(JSON_ICON));
				if (!TextUtils.isEmpty(game.getIconUrl())) {
					game.setIconUrl(game.getIconUrl()+randomKeyPostfix);
				}
				games.add(game);
			}
		}

		ArrayList<PromoBlock.PromoBlockConfig> promoConfigs = new ArrayList<PromoBlock.PromoBlockConfig>();
		JSONArray promoJsonArray = readJsonArray(jsonResult,
				"promo_blocks");
		// Each entry should name one promo kind; welcome is checked first, then music, then video,
		// and the first present key wins with its value as the block position. Entries with none
		// of them are ignored.
		if (promoJsonArray != null) {
			for (int i = 0; i < promoJsonArray.length(); ++i) {
				final JSONObject promoJson = promoJsonArray.getJSONObject(i);
				if (promoJson
						.opt("welcome") != null) {
					promoConfigs.add(new PromoBlock.PromoBlockConfig(promoJson
							.optInt("welcome"),
							BlockConfig.Type.PROMO_WELCOME));
				} else if (promoJson
						.opt("music") != null) {
					promoConfigs.add(new PromoBlock.PromoBlockConfig(promoJson
							.optInt("music"),
							BlockConfig.Type.PROMO_MUSIC));
				} else if (promoJson
						.opt("video") != null) {
					promoConfigs.add(new PromoBlock.PromoBlockConfig(promoJson
							.optInt("video"),
							BlockConfig.Type.PROMO_VIDEO));
				}
			}
		}
		config.setPromoConfigs(promoConfigs);

		// Each banner is null when promo_banners or its tag is missing.
		JSONObject promoBannersJson = jsonResult.optJSONObject("promo_banners");
		config.setFeedBanner(parseBanner(promoBannersJson, "default"));
		config.setMusicBanner(parseBanner(promoBannersJson, "music"));
		config.setMaxAdmanBanners(jsonResult.optInt("adman_max_banners"));

		// Without ad_blocks the banner layout keeps the config's defaults; with it, missing
		// numbers become 0 and the boolean switches need exactly 1.
		JSONObject ad_blocksJson = jsonResult.optJSONObject("ad_blocks");
		if (ad_blocksJson != null) {
			config.setBannerFirstPosition(ad_blocksJson.optInt("start"));
			config.setBannerOffset(ad_blocksJson.optInt("offset"));
			config.setBannerTotalCount(ad_blocksJson.optInt("count"));
			config.setBannerShowInUserFeed(ad_blocksJson
					.optInt("showAtUserFeed") == 1);
			JSONArray jsonArray = ad_blocksJson
					.optJSONArray("showForFeedFilters");
			List<String> showForfilters = new ArrayList<String>();
			for (int i = 0; jsonArray != null && i < jsonArray.length(); ++i) {
				showForfilters.add((String) jsonArray.get(i));
			}
			config.setBannerForFeedFilters(showForfilters);
			config.setBannerShowForUnreg(ad_blocksJson.optInt("showForUnreg") == 1);
		}

		// The mere presence of rbBanners enables them; the reopen time arrives in minutes, e.g. 30
		// gives 1,800,000 ms.
		JSONObject rbBanners = jsonResult.optJSONObject("rbBanners");
		if (rbBanners != null) {
			config.setRbBannersEnabled(true);
			long reopenTime = rbBanners.optLong("reopen_time_minute");
			config.setRbReopenTimeoutMs(reopenTime * 60 * 1000);
			config.setRbFeedBannerPosition(rbBanners.optInt("feed_position"));
		}

		return config;
	}

	/**
	 * Returns total_count, 0 when absent, with the photos that parsed; a missing photos array
	 * gives an empty list.
	 */
	public Pair<Integer, List<PhotoInfo>> parsePhotosGetStream(String res)
			throws JSONException {
		JSONObject json = new JSONObject(res);

		Integer totalCount = readInt(json, JSON_TOTAL_COUNT);

		List<PhotoInfo> photos = new ArrayList<PhotoInfo>();
		JSONArray photosJson = readJsonArray(json, JSON_PHOTOS);
		if (photosJson != null) {
			int len = photosJson.length();
			for (int i = 0; i < len; ++i) {
				PhotoInfo p = parsePhoto(photosJson.getJSONObject(i));
				if (p != null) {
					photos.add(p);
				}
			}
		}

		return new Pair<Integer, List<PhotoInfo>>(totalCount, photos);
	}

	/**
	 * Albums whose size is 0 are left out, so empty albums never reach the caller.
	 */
	public List<Album> parseAlbums(String res) throws JSONException {
		List<Album> albums = new ArrayList<Album>();

		JSONArray albumsJson = new JSONArray(res);
		int len = albumsJson.length();
		for (int i = 0; i < len; ++i) {
			Album a = new Album(albumsJson.getJSONObject(i));
			if (a.size > 0) {
				albums.add(a);
			}
		}

		return albums;
	}

	/**
	 * The cover is the top-level object itself, so failures give null through parsePhoto.
	 */
	public PhotoInfo parseCover(String res) throws JSONException {
		JSONObject json = new JSONObject(res);
		return parsePhoto(json);
	}

	/**
	 * total_count defaults to 0 and a missing friends array gives an empty list.
	 */
	public Pair<Integer, ArrayList<User>> parseCommonFriends(String res)
			throws JSONException {
		JSONObject jsonResult = new JSONObject(res);

		Integer totalCount = readInt(jsonResult, JSON_TOTAL_COUNT);

		ArrayList<User> friends;
		JSONArray friendsJson = readJsonArray(jsonResult, JSON_COMMON_FRIENDS);
		if (friendsJson != null) {
			friends = parseUsersJsonArray(friendsJson);
		} else {
			friends = new ArrayList<User>();
		}

		return new Pair<Integer, ArrayList<User>>(totalCount, friends);
	}

	/**
	 * The response maps each looked-up phone or email to an array of users. Both parameters are
	 * comma-separated lists and must be non-null; phone matches come first, each phone keeps every
	 * matching user, and each email keeps only its first user.
	 */
	public List<User> parseContactSearchResults(String res, String phones,
			String emails) throws JSONException {
		JSONObject usersJson = new JSONObject(res);

		List<User> users = new ArrayList<User>();

		for (String phone : phones.split(",")) {
			User u;
			if (usersJson.has(phone)) {
				JSONArray uArray = readJsonArray(usersJson, phone);
				if (uArray != null && uArray.length() > 0) {
					for (int i = 0; i < uArray.length(); ++i) {
						u = parseUser(uArray.getJSONObject(i));
						if (u != null) {
							u.phone = new Phone(phone);
							users.add(u);
						}
					}
				}
			}
		}

		// Unlike phones, only the first user under an email is used, and that user's email field
		// is overwritten with the searched address.
		for (String email : emails.split(",")) {
			User u;
			if (usersJson.has(email)) {
				JSONArray uArray = readJsonArray(usersJson, email);
				if (uArray != null && uArray.length() > 0) {
					u = parseUser(uArray.getJSONObject(0));
					if (u != null) {
						u.email = email;
						users.add(u);
					}
				}
			}
		}

		return users;
	}

	/**
	 * Only create_my equal to 1 counts as true.
	 */
	public boolean parseUsersCreateMy(String res) throws JSONException {
		JSONObject json = new JSONObject(res);

		boolean createMy = readInt(json, JSON_CREATE_MY) == TRUE;

		return createMy;
	}

	/**
	 * True only for status exactly "OK".
	 */
	public boolean parseFriendRemove(String res) throws JSONException {
		JSONObject json = new JSONObject(res);
		return json.optString(JSON_STATUS).equals(OK);
	}

	/**
	 * Builds one Dialog per thread; dialogs whose user fails to parse are not returned.
	 */
	public List<Dialog> parseMessagesThreads(String res) throws JSONException {
		List<Dialog> threads = new ArrayList<Dialog>();
		JSONArray jsonArray = new JSONArray(res);

		int len = jsonArray.length();
		for (int i = 0; i < len; ++i) {
			JSONObject jsonThread = jsonArray.getJSONObject(i);
			Dialog t = new Dialog();
			t.id = readString(jsonThread, JSON_ID_UPPER_CASE);
			t.incoming = readInt(jsonThread, JSON_INCOMING);
			t.outgoing = readInt(jsonThread, JSON_OUTGOING);
			t.time = readLong(jsonThread, JSON_TIME)
					* 1000L;
			t.unread = readInt(jsonThread, JSON_UNREAD);
			t.user = parseUser(readJsonObject(jsonThread, JSON_USER));

			// last_message comes in two shapes: an object with id, text, type and read state, or
			// plain text, which optString yields when it is not an object.
			JSONObject lastMessageExt = jsonThread
					.optJSONObject("last_message");
			if (lastMessageExt != null) {
				t.lastMessageId = lastMessageExt
						.getString(JSON_ID_UPPER_CASE);
				t.lastMessage = lastMessageExt
						.getString(JSON_FILTERED_MESSAGE);
				// Type 0 marks the current user's own message; is_read defaults to 1, so a missing
				// flag reads as Read. App messages have their payload stripped by
				// MessageDivider.trimAppPayload.
				t.isLastMessageSelf = lastMessageExt.getInt(JSON_TYPE) == 0;
				t.lastMessageState = lastMessageExt.optInt(
						"is_read", 1) == 1 ? Message.State.Read
						: Message.State.Sent;
				if (lastMessageExt.optInt("is_app_message") == 1) {
					t.lastMessage = MessageDivider
							.trimAppPayload(t.lastMessage);
				}
			} else {
				t.lastMessage = jsonThread.optString("last_message");
				t.isLastMessageSelf = false;
			}

			// The dialog is added before the steps below, but they change the same object, so the
			// list sees their effects.
			if (t.user != null) {
				threads.add(t);
			}

			// A thread-level is_friend of "1" upgrades the user to Friend even when the user
			// object itself did not say so.
			if (t.user != null
					&& t.user.friendshipState != User.FriendshipState.Friend) {
				String isFriend = readString(jsonThread, JSON_IS_FRIEND);
				if (isFriend != null && isFriend.equals("1")) {
					t.user.friendshipState = User.FriendshipState.Friend;
				}
			}
			t.protoUserDialogId = readString(jsonThread, "deferred_id");
		}

		return threads;
	}

	/**
	 * Reads only the first entry; an empty array returns a blank Dialog rather than null.
	 */
	public Dialog parseHasNewMessages(String res) throws JSONException {
		Dialog t = new Dialog();
		JSONArray jsonArray = new JSONArray(res);
		if (jsonArray.length() > 0) {
			JSONObject json = jsonArray.getJSONObject(0);
			t.id = readString(json, JSON_ID_UPPER_CASE);
			t.incoming = readInt(json, JSON_INCOMING);
			t.outgoing = readInt(json, JSON_OUTGOING);
			t.time = readLong(json, JSON_TIME) * 1000L;
			t.unread = readInt(json, JSON_UNREAD);
		}
		return t;
	}

	/**
	 * Messages are inserted at the front, so the result is in reverse response order.
	 */
	public List<Message> parseThread(String res) throws JSONException {
		List<Message> messages = new ArrayList<Message>();

		JSONArray jsonArray = new JSONArray(res);

		int len = jsonArray.length();
		for (int i = 0; i < len; ++i) {
			JSONObject jsonMessage = jsonArray.getJSONObject(i);

			Message message = parseMessage(jsonMessage);
			messages.add(0, message);
		}

		return messages;
	}

	/**
	 * A message counts as a game message only when is_app_message is 1 and its text contains
	 * "<app_payload"; game messages keep the raw text and get no parts, while ordinary messages
	 * are split by MessageDivider.divide.
	 */
	private Message parseMessage(JSONObject jsonMessage) throws JSONException {
		boolean isGameMessage;
		String messageText = jsonMessage.optString(JSON_FILTERED_MESSAGE, "");
		if (jsonMessage.optInt("is_app_message") == 1
				&& messageText.indexOf("<app_payload") >= 0) {
			isGameMessage = true;
		} else {
			isGameMessage = false;
		}

		final Message m;
		if (isGameMessage) {
			m = new GameMessage();
		} else {
			Message message = new Message();
			m = message;
			message.parts = MessageDivider.divide(messageText);
		}
		m.text = messageText;
		m.time = readLong(jsonMessage, JSON_TIME)
				* 1000L;
		m.state = jsonMessage.optInt("is_read", 1) == 1 ? Message.State.Read
				: Message.State.Sent;
		m.id = readString(jsonMessage, JSON_ID_UPPER_CASE);
		m.userId = readString(jsonMessage, JSON_AUTHOR_ID);
		// numeric_id defaults to "0"; any non-numeric text makes Long.parseLong throw
		// NumberFormatException.
		m.numericId = Long.parseLong(jsonMessage.optString(
				"numeric_id", "0"));

		// Here type 1 means incoming and anything else outgoing.
		int type = readInt(jsonMessage, JSON_TYPE);
		if (type == 1) {
			m.isIncoming = true;
		} else {
			m.isIncoming = false;
		}
		// Game messages need the app object, since getJSONObject throws without it; its id, title,
		// URL and icon are copied onto the message.
		if (isGameMessage) {
			Game appGame = parseGame(jsonMessage
					.getJSONObject(JSON_APP));
			GameMessage gameMessage = (GameMessage) m;
			gameMessage.gameId = appGame.getId();
			gameMessage.gameTitle = appGame.getTitle();
			gameMessage.gameUrl = appGame.getUrl();
			gameMessage.gameIconUrl = appGame.getIconUrl();
		}
		return m;
	}

	/**
	 * Returns null when the post object is missing.
	 */
	public Message parseMessagePost(String res) throws JSONException {
		JSONObject jsonResult = new JSONObject(res);

		JSONObject jsonMessage = readJsonObject(jsonResult, JSON_POST);
		if (jsonMessage != null) {
			return parseMessage(jsonMessage);
		}

		return null;
	}

	/**
	 * Expects a top-level array of track objects, each read by parseAudio.
	 */
	public List<MusicTrack> parseAudioGet(String res) throws JSONException {
		List<MusicTrack> result = new ArrayList<MusicTrack>();
		JSONArray array = new JSONArray(res);
		int length = array.length();
		for (int i = 0; i < length; i++) {
			result.add(parseAudio(array.getJSONObject(i)));
		}
		return result;
	}

	/**
	 * Unlike parsePaginationResponse, next_offset and total are read from the top level here, and
	 * the "music" array is mandatory.
	 */
	public PaginationResponse<ArrayList<MusicTrack>> parsePaginatedAudioGet(
			String response) throws JSONException {
		JSONObject json = new JSONObject(response);
		int nextOffset = json.optInt("next_offset");
		int total = json.optInt("total");
		final ArrayList<MusicTrack> data = new ArrayList<MusicTrack>();
		JSONArray jsonMusic = json
				.getJSONArray(JSON_AUDIO_LIST);
		if (jsonMusic != null) {
			int length = jsonMusic.length();
			for (int i = 0; i < length; i++) {
				data.add(parseAudio(jsonMusic.getJSONObject(i)));
			}
		}

		return new PaginationResponse<ArrayList<MusicTrack>>(nextOffset, total,
				data);
	}

	/**
	 * Link, owner, uploader and mid default to "" while artist and title may be null before
	 * falling back to string resources. The duration text is minutes and zero-padded seconds, e.g.
	 * 65 gives "1:05" and 600 gives "10:00".
	 */
	public MusicTrack parseAudio(JSONObject json) throws JSONException {
		Context context = MyWorldApp.getInstance();
		MusicTrack track = new MusicTrack();
		track.link = readString(json, JSON_LINK, "");
		track.owner = readString(json, JSON_OWNER, "");
		track.isAdded = readInt(json, JSON_IS_ADDED) == TRUE;
		track.duration = readInt(json, JSON_DURATION);
		track.size = readLong(json, JSON_SIZE);
		track.uploader = readString(json, JSON_UPLOADER, "");
		track.mid = readString(json, JSON_MID, "");
		track.artist = readString(json, JSON_ARTIST);
		track.title = readString(json, JSON_TITLE);
		StringBuilder builder = new StringBuilder();
		builder.append(track.duration / 60);
		builder.append(":");
		int seconds = track.duration % 60;
		if (seconds < 10) {
			builder.append(0);
		}
		builder.append(seconds);
		track.durationStr = builder.toString();
		if (TextUtils.isEmpty(track.title)) {
			track.title = context.getString(R.string.default_track_title);
		}
		if (TextUtils.isEmpty(track.artist)) {
			track.artist = context.getString(R.string.default_track_artist);
		}
		return track;
	}

	/**
	 * The result array is read only when total is positive, so a total of 0 gives an empty list
	 * even if results are present.
	 */
	public Pair<Integer, List<MusicTrack>> parseAudioSearch(String res)
			throws JSONException {
		List<MusicTrack> tracks = new ArrayList<MusicTrack>();
		JSONObject json = new JSONObject(res);
		int total = readInt(json, JSON_TOTAL);
		if (total > 0) {
			JSONArray jsonArray = readJsonArray(json, JSON_RESULT);
			if (jsonArray != null) {
				int length = jsonArray.length();
				for (int i = 0; i < length; i++) {
					tracks.add(parseAudio(jsonArray.getJSONObject(i)));
				}
			}
		}
		return new Pair<Integer, List<MusicTrack>>(total, tracks);
	}

	/**
	 * True only when linkAudio equals 1.
	 */
	public boolean parseAudioLink(String res) throws JSONException {
		final JSONObject json = new JSONObject(res);
		return (readInt(json, JSON_LINK_AUDIO) == TRUE);
	}

	/**
	 * True only when unlinkAudio equals 1.
	 */
	public boolean parseAudioUnlink(String res) throws JSONException {
		final JSONObject json = new JSONObject(res);
		return (readInt(json, JSON_UNLINK_AUDIO) == TRUE);
	}

	/**
	 * Reuses the user search parser, so communities and the current user are already removed; each
	 * friend becomes a Dialog with an empty id.
	 */
	public List<Dialog> parseSearchDialogsInFriends(String res)
			throws JSONException {
		List<Dialog> dialogs = new ArrayList<Dialog>();
		Pair<Integer, ArrayList<User>> friends = parseUsersSearch(res);
		if (friends != null && friends.second != null
				&& !friends.second.isEmpty()) {
			for (User u : friends.second) {
				Dialog d = new Dialog();
				d.id = "";
				d.user = u;
				dialogs.add(d);
			}
		}
		return dialogs;
	}

	/**
	 * Statuses 0 and 200 pass, and a missing status reads as 0; 429 and 449 throw their own
	 * messages, and every other status throws with the body text, or "unknown" when the body is
	 * not an object.
	 */
	private void checkStatus(JSONObject response) throws JSONException {
		int status = response.optInt(JSON_STATUS);
		if (status != 0 && status != 200) {
			String body = "unknown";
			if (response.optJSONObject("body") != null) {
				body = response.optJSONObject("body").toString();
			}
			if (status == 429) {
				throw new JSONException("Limit exceeded");
			} else if (status == 449) {
				throw new JSONException("Bad code 5 times");
			} else {
				throw new JSONException(
						"Error status in parse. Body is: " + body);
			}
		}
	}

	/**
	 * The body object is mandatory; the token is null when absent.
	 */
	public String parseMpop(String res) throws JSONException {
		final JSONObject json = new JSONObject(res);
		final JSONObject body = json.getJSONObject(JSON_BODY);
		return readString(body, JSON_TOKEN);
	}

	/**
	 * After the status check, returns the first element of the mandatory body array, which must be
	 * text.
	 */
	public String parseUserPhonesAdd(String res) throws JSONException {
		final JSONObject json = new JSONObject(res);
		checkStatus(json);
		final JSONArray bodyArray = json.getJSONArray("body");
		return (String) bodyArray.get(0);
	}

	/**
	 * After the status check, returns the mandatory body as text.
	 */
	public String parseUserPhonesVerify(String res) throws JSONException {
		final JSONObject json = new JSONObject(res);
		checkStatus(json);
		final String body = json.getString("body");
		return body;
	}

	/**
	 * Returns true or throws: success is signalled only by checkStatus not throwing.
	 */
	public boolean parseVerifyTokensCheck(String res) throws JSONException {
		final JSONObject json = new JSONObject(res);
		checkStatus(json);
		return true;
	}

	/**
	 * Same contract as parseVerifyTokensCheck: true when the status passes, otherwise
	 * JSONException.
	 */
	public boolean parseVerifyTokensSend(String res) throws JSONException {
		final JSONObject json = new JSONObject(res);
		checkStatus(json);
		return true;
	}

	/**
	 * Returns the id of the first phone entry whose first seven characters equal the first seven
	 * of the "phone" parameter, or null when none matches; the parameter must be present and each
	 * entry needs phone and id.
	 */
	private String parseMailUserProfile(String response, Map<String, String> params)
			throws JSONException {
		String phone = params.get("phone");
		final JSONObject json = new JSONObject(response);
		final JSONObject body = json.getJSONObject(JSON_BODY);
		final JSONArray phones = body.getJSONArray("phones");
		for (int i = 0; i < phones.length(); i++) {
			String networkphone = phones.getJSONObject(i).getString("phone");
			String uid = phones.getJSONObject(i).getString(JSON_ID);
			if (networkphone.substring(0, 7).equals(phone.substring(0, 7))) {
				return uid;
			}
		}
		return null;
	}

	/**
	 * Turns each notification entry into a typed Notification chosen by its type text. Every entry
	 * shares user, time, id and fresh flag; comment types replace the user with the commenter and
	 * attach the parsed comment.
	 */
	public List<Notification> parseNotifyGet(String res) throws JSONException {
		List<Notification> notifications = new ArrayList<Notification>();
		JSONArray jsonArray = new JSONArray(res);
		for (int count = 0; count < jsonArray.length(); count++) {
			JSONObject json = jsonArray.getJSONObject(count);
			User u = parseUser(readJsonObject(json, JSON_USER));
			Date time = new Date(
					readLong(json, JSON_TIME) * 1000L);
			String id = readString(json, JSON_ID);
			// Only fresh equal to 1 marks the notification as new.
			boolean f = (readInt(json, JSON_IS_FRESH) == TRUE);
			String notifyType = readString(json, JSON_TYPE);
			Notification notification = null;

			// The user's own parsed friendship state decides between an accepted friendship and a
			// friendship request.
			if (notifyType.equals(JSON_FRIENDSHIP)) {
				notification = new FriendshipNotification(
						(u.friendshipState == User.FriendshipState.Friend) ? Notification.TYPE.FRIENDSHIP_ACCEPTED
								: Notification.TYPE.FRIENDSHIP_ASK, u, id,
						time, f);
			} else if (notifyType.equals("like_photo")) {
				PhotoInfo p = parsePhoto(readJsonObject(json, JSON_PHOTO));
				int alc = readInt(json, JSON_AUTHORS_COUNT);
				notification = new PhotoEventNotification(
						Notification.TYPE.PHOTO_LIKE, u, id, time, f, p, alc);
			} else if (notifyType.equals("comment_photo")) {
				PhotoInfo p = parsePhoto(readJsonObject(json, JSON_PHOTO));
				// For comment notifications the commenter becomes the main user; the photo branch
				// keeps no other user, while the micropost, share and multipost branches keep the
				// original user as a separate field.
				u = parseUser(readJsonObject(json, JSON_COMMENTER));
				int ccount = readInt(json, JSON_COMMENTS_COUNT);
				PhotoEventNotification ev = new PhotoEventNotification(
						Notification.TYPE.PHOTO_COMMENT, u, id, time, f, p,
						ccount);
				ev.setComment(parseComment(json.optJSONObject(JSON_COMMENT)));
				notification = ev;
			} else if (notifyType.equals("comment_micropost")) {
				String tid = readString(json, JSON_THREAD_ID);
				User orig = parseUser(readJsonObject(json, JSON_USER));
				u = parseUser(readJsonObject(json, JSON_COMMENTER));
				int ccount = readInt(json, JSON_COMMENTS_COUNT);
				MicropostEventNotification ev = new MicropostEventNotification(
						Notification.TYPE.MICROPOST_COMMENT, u, id, time, f,
						tid, ccount, orig);
				ev.setComment(parseComment(json.optJSONObject(JSON_COMMENT)));
				notification = ev;

			} else if (notifyType.equals("like_micropost")) {
				String tid = readString(json, JSON_THREAD_ID);
				int alc = readInt(json, JSON_AUTHORS_COUNT);
				User orig = parseUser(readJsonObject(json, JSON_USER));
				notification = new MicropostEventNotification(
						Notification.TYPE.MICROPOST_LIKE, u, id, time, f, tid,
						alc, orig);
			} else if (notifyType.equals("like_share")) {
				String tid = readString(json, JSON_THREAD_ID);
				int alc = readInt(json, JSON_AUTHORS_COUNT);
				User orig = parseUser(readJsonObject(json, JSON_USER));
				// The share object and its img_url are mandatory for share notifications.
				JSONObject shareObj = jsonArray.getJSONObject(count)
						.getJSONObject(JSON_SHARE);
				String imgUrl = shareObj.getString("img_url");
				Share share = new Share(imgUrl);
				notification = new ShareEventNotification(
						Notification.TYPE.SHARE_LIKE, u, id, time, f, tid, alc,
						orig, share);
			} else if (notifyType.equals("comment_share")) {
				String tid = readString(json, JSON_THREAD_ID);
				User orig = parseUser(readJsonObject(json, JSON_USER));
				u = parseUser(readJsonObject(json, JSON_COMMENTER));
				int ccount = readInt(json, JSON_COMMENTS_COUNT);
				JSONObject shareObj = jsonArray.getJSONObject(count)
						.getJSONObject(JSON_SHARE);
				String imgUrl = shareObj.getString("img_url");
				Share share = new Share(imgUrl);
				ShareEventNotification ev = new ShareEventNotification(
						Notification.TYPE.SHARE_COMMENT, u, id, time, f, tid,
						ccount, orig, share);
				ev.setComment(parseComment(json.optJSONObject(JSON_COMMENT)));
				notification = ev;
			} else if (notifyType.equals("like_user_multipost")) {
				String tid = readString(json, JSON_THREAD_ID);
				int alc = readInt(json, JSON_AUTHORS_COUNT);
				User orig = parseUser(readJsonObject(json, JSON_USER));
				String[] previews = parsePreviews(readJsonArray(json, JSON_PREVIEWS));
				notification = new MultipostEventNotification(
						Notification.TYPE.MULTIPOST_LIKE, u, id, time, f, tid,
						alc, orig, previews);
			} else if (notifyType.equals("comment_user_multipost")
					|| notifyType.equals("comment_group_multipost")) {
				String tid = readString(json, JSON_THREAD_ID);
				User orig = parseUser(readJsonObject(json, JSON_USER));
				u = parseUser(readJsonObject(json, JSON_COMMENTER));
				int ccount = readInt(json, JSON_COMMENTS_COUNT);
				String[] previews = parsePreviews(readJsonArray(json, JSON_PREVIEWS));
				MultipostEventNotification ev = new MultipostEventNotification(
						Notification.TYPE.MULTIPOST_COMMENT, u, id, time, f,
						tid, ccount, orig, previews);
				ev.setComment(parseComment(json.optJSONObject(JSON_COMMENT)));
				notification = ev;
			} else if (notifyType.equals("like_video")) {
				VideoInfo video = parseVideo(readJsonObject(json, JSON_VIDEO));
				int alc = readInt(json, JSON_AUTHORS_COUNT);
				notification = new VideoEventNotification(
						Notification.TYPE.VIDEO_LIKE, u, id, time, f, alc, video);
			} else if (notifyType.equals("comment_video")) {
				VideoInfo video = parseVideo(readJsonObject(json, JSON_VIDEO));
				u = parseUser(readJsonObject(json, JSON_COMMENTER));
				int ccount = readInt(json, JSON_COMMENTS_COUNT);
				VideoEventNotification ev = new VideoEventNotification(
						Notification.TYPE.VIDEO_COMMENT, u, id, time, f,
						ccount, video);
				ev.setComment(parseComment(json.optJSONObject(JSON_COMMENT)));
				notification = ev;
			} else if (notifyType.equals("app_ios_android_notify")) {
				Game game = parseGame(readJsonObject(json, JSON_APP));
				String message = json.optString("notify_text");
				notification = new GameNotification(
						Notification.TYPE.GAME_NOTIFY, u, id, time, f, game,
						message);
			} else if (notifyType.equals("app_invite_mobile")
					|| notifyType.equals("app_invite_mobile_web")) {
				Game game = parseGame(readJsonObject(json, JSON_APP));
				String message = null;
				notification = new GameNotification(
						notifyType.equals("app_invite_mobile_web") ? Notification.TYPE.GAME_INVITE_WEB
								: Notification.TYPE.GAME_INVITE,
						u, id, time, f, game, message);
			} else if (notifyType.equals("app_request_mobile")
					|| notifyType.equals("app_request_mobile_web")) {
				Game game = parseGame(readJsonObject(json, JSON_APP));
				String message = json.optString("notify_text");
				notification = new GameNotification(
						notifyType.equals("app_request_mobile_web") ? Notification.TYPE.GAME_REQUEST_WEB
								: Notification.TYPE.GAME_REQUEST,
						u, id, time, f, game, message);
			} else {
				// Unknown types are logged and skipped, so the list holds only recognized
				// notifications.
				DebugLog.e(TAG, "Invalid notification type: " + notifyType);
				continue;
			}
			notifications.add(notification);
		}
		return notifications;
	}

	/**
	 * Returns null for a missing array; each element is read as text.
	 */
	private String[] parsePreviews(JSONArray jsonArray) throws JSONException {
		if (jsonArray == null) {
			return null;
		}
		String[] previews = new String[jsonArray.length()];
		for (int i = 0; i < previews.length; i++) {
			previews[i] = jsonArray.getString(i);
		}
		return previews;
	}

	/**
	 * True only when result equals 1.
	 */
	public boolean parseNotifyAction(String res) throws JSONException {
		JSONObject json = new JSONObject(res);
		return (readInt(json, JSON_RESULT) == TRUE);
	}

	/**
	 * With status "OK", subscribe 1 means Subscribed and anything else Waiting; any other status
	 * means None.
	 */
	public Community.SubscriptionState parseSubscribe(String res) throws JSONException {
		final Community.SubscriptionState state;
		JSONObject json = new JSONObject(res);
		if (json.optString(JSON_STATUS).equals("OK")) {
			final int subscribe = json.optInt(JSON_SUBSCRIBE);
			if (subscribe == 1) {
				state = Community.SubscriptionState.Subscribed;
			} else {
				state = Community.SubscriptionState.Waiting;
			}
		} else {
			state = Community.SubscriptionState.None;
		}
		return state;
	}

	/**
	 * True only for status exactly "OK".
	 */
	public boolean parseUnsubscribe(String res) throws JSONException {
		JSONObject json = new JSONObject(res);
		String status = json.optString(JSON_STATUS);
		return (status != null && status.equals(OK));
	}

	/**
	 * Returns the deleted value as a number, 0 when missing.
	 */
	public int parseMessageDelete(String res) throws JSONException {
		JSONObject json = new JSONObject(res);
		return readInt(json, JSON_DELETED);
	}

	public int parseMessageDeleteThread(String res) throws JSONException {
		JSONObject json = new JSONObject(res);
		return readInt(json, JSON_DELETED);
	}

	/**
	 * Any positive deleted value counts as success, unlike parseVideoDel, which needs exactly 1.
	 */
	public boolean parsePhotosDel(String res) throws JSONException {
		JSONObject json = new JSONObject(res);
		return json.optInt(JSON_DELETED, 0) > 0;
	}

	public List<User> parseViralUserList(String res) throws JSONException {
		JSONArray jsonArray = new JSONArray(res);
		return parseUsersJsonArray(jsonArray);
	}

	/**
	 * The users list stays null when no user parsed, so callers must handle null as well as an
	 * empty count.
	 */
	public Pair<Integer, List<User>> parseLikesShow(String res)
			throws JSONException {
		JSONObject json = new JSONObject(res);
		Integer count = json.optInt(JSON_COUNT);
		List<User> users = null;
		JSONArray usersArray = json.optJSONArray(JSON_USERS);
		if (usersArray != null) {
			final int length = usersArray.length();
			JSONObject jsonUser;
			User u;
			for (int i = 0; i < length; ++i) {
				jsonUser = usersArray.getJSONObject(i);
				if (jsonUser == null) {
					continue;
				}
				u = parseUser(jsonUser);
				if (u != null) {
					if (users == null) {
						users = new ArrayList<User>(length);
					}
					users.add(u);
				}
			}
		}
		return new Pair<Integer, List<User>>(count, users);
	}

	/**
	 * Same pagination flow as parseFriends.
	 */
	public PaginationResponse<ArrayList<User>> parseFriendsGetOnline(String res)
			throws JSONException {
		JSONObject json = new JSONObject(res);

		PaginationResponse<ArrayList<User>> response = parsePaginationResponse(json);
		JSONArray jsonArray = json.optJSONArray(JSON_DATA);
		if (jsonArray != null) {
			response.data = parseUsersJsonArray(jsonArray);
		}
		return response;
	}

	/**
	 * Expects a top-level array of app objects.
	 */
	public List<Game> parseGames(String json) throws JSONException {
		ArrayList<Game> games = new ArrayList<Game>();
		JSONArray array = new JSONArray(json);
		for (int i = 0; i < array.length(); i++) {
			games.add(parseGame(array.getJSONObject(i)));
		}
		return games;
	}

	/**
	 * The icon comes from img_url_200x200 when that key exists, else from the 200x200 entry of an
	 * images object; fullscreen and rotation lock need exactly 1.
	 */
	public Game parseGame(JSONObject jsonApp) throws JSONException {
		Game game = new Game();
		game.setId(jsonApp.optInt(JSON_ID));
		game.setTitle(jsonApp.optString(JSON_NAME));
		if (jsonApp.has("img_url_200x200")) {
			game.setIconUrl(jsonApp.optString("img_url_200x200"));
		} else if (jsonApp.has("images")) {
			JSONObject images = jsonApp.getJSONObject("images");
			game.setIconUrl(images.optString("200x200"));
		}
		game.setInstallCount(jsonApp.optInt("installations_total"));
		game.setUrl(jsonApp.optString(JSON_URL));
		game.setDesc(jsonApp.optString(JSON_DESCRIPTION));
		game.setFullscreen(jsonApp.optInt("mobile_fullscreen") == 1);
		game.setLockRotation(jsonApp.optInt("lock_rotation") == 1);
		return game;
	}

	/**
	 * Pagination is read from the top level: groups_count is the total and next_offset the offset;
	 * the groups array is mandatory.
	 */
	public PaginationResponse<ArrayList<User>> parseGroups(String res)
			throws JSONException {
		JSONObject json = new JSONObject(res);

		int totalCount = json.optInt(JSON_GROUPS_COUNT);
		int nextOffset = json.optInt(JSON_NEXT_OFFSET);

		ArrayList<User> groups = parseUsersJsonArray(json
				.getJSONArray(JSON_GROUPS));

		return new PaginationResponse<ArrayList<User>>(nextOffset, totalCount,
				groups);
	}

	/**
	 * The users object maps uids to small status objects; each becomes a Person with only uid,
	 * online state and last visit, and online is mandatory.
	 */
	private ArrayList<Person> parseTeledUserInfo(String res)
			throws JSONException {
		ArrayList<Person> persons = new ArrayList<Person>();
		JSONObject usersJson = new JSONObject(res).getJSONObject(JSON_USERS);
		Iterator<String> keys = usersJson.keys();
		while (keys.hasNext()) {
			String uid = keys.next();
			JSONObject jsonUser = usersJson.getJSONObject(uid);
			Person person = new Person();
			person.uid = uid;
			person.isOnline = jsonUser.getInt("online") == 1;
			person.lastVisit = JSONUtils.getLong(jsonUser, JSON_LAST_VISIT)
					* 1000L;
			persons.add(person);
		}
		return persons;
	}

	/**
	 * Fills metadata only for a non-empty response without an error key; the video key is taken
	 * from stored preferences, not from the response.
	 */
	public VideoClip.Metadata parseVideoMetadata(String res)
			throws JSONException {
		VideoClip.Metadata metadata = new VideoClip.Metadata();
		JSONObject json = new JSONObject(res);
		if (json.length() > 0 && !json.has(JSON_ERROR)) {
			metadata.setVersion(json.optInt(JSON_VERSION, 0));
			JSONObject meta = json.optJSONObject("meta");
			metadata.setAccid(meta.optString(JSON_ACCID));
			metadata.setExternalId(meta.optString(JSON_EXTERNAL_ID));
			metadata.setVideoKey(PrefUtils.getVideoKey());
		}
		return metadata;
	}

	/**
	 * Reads the data array and keeps only clips that have at least one playable URL.
	 */
	public List<VideoClip> parseVideoTop(String res) throws JSONException {
		List<VideoClip> clips = new ArrayList<VideoClip>();
		JSONArray data = new JSONObject(res).optJSONArray(JSON_DATA);
		if (data != null && data.length() > 0) {
			int len = data.length();
			for (int i = 0; i < len; ++i) {
				VideoClip clip = parseVideoObject(data.getJSONObject(i));
				if (clip != null) {
					clips.add(clip);
				}
			}
		}
		return clips;
	}

	/**
	 * Builds a clip and its album from one video object, returning null when the object is null or
	 * no playable URL is found.
	 */
	private VideoClip parseVideoObject(JSONObject json) throws JSONException {
		if (json == null) {
			return null;
		}
		VideoClip clip = new VideoClip();
		VideoAlbum album = new VideoAlbum();
		clip.setAlbum(album);
		clip.setThreadId(json.optString(JSON_THREAD_ID));
		clip.setTitle(json.optString(JSON_TITLE));
		clip.setDescription(json.optString(JSON_COMMENT));
		// optString renders JSON null as the text "null", which is mapped back to a null
		// description.
		if (clip.getDescription().equals("null")) {
			clip.setDescription(null);
		}
		clip.setId(json.optString(JSON_ID));
		album.setId(json.optString(JSON_ALBUM));
		clip.setOwnerDir(json.optString(JSON_OWNER_DIR));
		clip.setOwner(parseUser(json.optJSONObject(JSON_OWNER)));
		// Duration arrives as possibly fractional seconds and is truncated to milliseconds, e.g.
		// 12.5 gives 12500.
		clip.setDuration((int) (json.optDouble(JSON_DURATION) * 1000.0));
		clip.setDate(JSONUtils.getLong(json, JSON_TIME) * 1000L);
		clip.setPreviewFiled(json.optString(JSON_IMAGE_FILED));
		clip.setViewCount(json.optInt(JSON_VIEW_COUNT));
		clip.setLikesCount(json.optInt(JSON_LIKES_COUNT));
		clip.setCommentsCount(json.optInt(JSON_COMMENTS_COUNT));
		clip.setLikedByMe(json.optInt(JSON_IS_LIKED_BY_ME) == 1);
		clip.setCommentable(json.optInt(JSON_IS_COMMENTABLE, 1) == 1);
		clip.setLikeable(json.optInt(JSON_IS_LIKEABLE, 1) == 1);
		clip.setAbuseParams(parseAbuseParams(json));
		clip.setClickUrl(json.optString(JSON_CLICK_URL));
		clip.setMetadataUrl(json.optString(JSON_METADATA_URL));
		if (clip.isLikeable() && clip.getOwner() != null) {
			// own videos can't be liked
			clip.setLikeable(!PrefUtils.isCurrentUser(clip.getOwner().uid));
		}

		// Only qualities that VideoQualityManager supports and that have a non-empty URL are kept,
		// stored under the user-facing name from modifyForUser; if two source qualities map to the
		// same name, the later one in key order wins.
		JSONObject videoUrls = json.optJSONObject(JSON_VIDEO_URL);
		if (videoUrls != null) {
			Iterator<String> keys = videoUrls.keys();
			VideoQualityManager qualityManager = new VideoQualityManager();
			while (keys.hasNext()) {
				String quality = keys.next();
				if (qualityManager.isSupportedQuality(quality)) {
					String url = videoUrls.getString(quality);
					if (!TextUtils.isEmpty(url)) {
						String userQuality = qualityManager.modifyForUser(quality);
						clip.getUrls().put(userQuality, url);
					}
				}
			}
		}

		// clips without any playable url are skipped
		if (clip.getUrls().isEmpty()) {
			return null;
		}
		// Without target_album, the album name and comment reading keep their defaults; with it,
		// can_read_comment defaults to 1.
		JSONObject targetAlbum = json.optJSONObject(JSON_TARGET_ALBUM);
		if (targetAlbum != null) {
			album.setName(targetAlbum.optString(JSON_NAME));
			clip.setCanReadComments(targetAlbum.optInt(JSON_CAN_READ_COMMENT, 1) > 0);
		}
		return clip;
	}

	/**
	 * Always returns a non-null data list, empty when the data array is missing, and leaves out
	 * clips without playable URLs.
	 */
	public PaginationResponse<List<VideoClip>> parseVideoLast(String res)
			throws JSONException {
		JSONObject json = new JSONObject(res);
		PaginationResponse<List<VideoClip>> response = parsePaginationResponse(json);
		if (response != null) {
			JSONArray data = json.optJSONArray(JSON_DATA);
			response.data = new ArrayList<VideoClip>();
			if (data != null && data.length() > 0) {
				int len = data.length();
				for (int i = 0; i < len; ++i) {
					VideoClip clip = parseVideoObject(data.getJSONObject(i));
					if (clip != null) {
						response.data.add(clip);
					}
				}
			}
		}
		return response;
	}

	public List<VideoClip> parseRecommendedVideo(String res)
			throws JSONException {
		JSONObject json = new JSONObject(res);
		List<VideoClip> clips = new ArrayList<VideoClip>();
		JSONArray data = json.optJSONArray(JSON_DATA);
		if (data != null && data.length() > 0) {
			int len = data.length();
			for (int i = 0; i < len; ++i) {
				VideoClip clip = parseVideoObject(data.getJSONObject(i));
				if (clip != null) {
					clips.add(clip);
				}
			}
		}
		return clips;
	}

	/**
	 * Album contents use the same response shape as the latest-videos list.
	 */
	public PaginationResponse<List<VideoClip>> parseVideoFromAlbum(String res)
			throws JSONException {
		return parseVideoLast(res);
	}

	/**
	 * Search results use the same response shape as the latest-videos list.
	 */
	public PaginationResponse<List<VideoClip>> parseVideoSearch(String res)
			throws JSONException {
		return parseVideoLast(res);
	}

	/**
	 * Returns null for a null object; privacy "4", "3" and "0" map to friends-only, password and
	 * only-me, and any other value to NONE.
	 */
	private VideoAlbum parseVideoAlbum(JSONObject json) throws JSONException {
		if (json == null) {
			return null;
		}
		VideoAlbum album = new VideoAlbum();
		album.setOwner(parseUser(json.optJSONObject(JSON_OWNER)));
		album.setPreviewFiled(json.optString(JSON_IMAGE_FILED));
		album.setCount(json.optInt(JSON_COUNT));
		album.setName(json.optString(JSON_NAME));
		album.setHasAccess(json.optInt(JSON_HAS_ACCESS) == 1);
		album.setId(json.optString(JSON_ID));
		album.setOwnerDir(json.optString(JSON_OWNER_DIR));
		String privacy = json.optString(JSON_PRIVACY);
		if (privacy.equals("4")) {
			album.setPrivacy(VideoAlbum.AlbumPrivacy.FRIENDS_ONLY);
		} else if (privacy.equals("3")) {
			album.setPrivacy(VideoAlbum.AlbumPrivacy.PASSWORD);
		} else if (privacy.equals("0")) {
			album.setPrivacy(VideoAlbum.AlbumPrivacy.ONLY_ME);
		} else {
			album.setPrivacy(VideoAlbum.AlbumPrivacy.NONE);
		}
		return album;
	}

	/**
	 * Unlike parseVideoLast, data stays null when the data array is missing or empty.
	 */
	public PaginationResponse<List<VideoAlbum>> parseVideoAlbums(String res)
			throws JSONException {
		JSONObject json = new JSONObject(res);
		PaginationResponse<List<VideoAlbum>> response = parsePaginationResponse(json);
		if (response != null) {
			JSONArray data = json.optJSONArray(JSON_DATA);
			if (data != null && data.length() > 0) {
				int len = data.length();
				response.data = new ArrayList<VideoAlbum>();
				for (int i = 0; i < len; ++i) {
					VideoAlbum album = parseVideoAlbum(data.getJSONObject(i));
					if (album != null) {
						response.data.add(album);
					}
				}
			}
		}
		return response;
	}

	/**
	 * Success is simply the absence of an error key.
	 */
	public Boolean parseVideoAdd(String res) throws JSONException {
		JSONObject json = new JSONObject(res);
		return !json.has(JSON_ERROR);
	}

	/**
	 * Only deleted equal to exactly 1 counts as success.
	 */
	public Boolean parseVideoDel(String res) throws JSONException {
		JSONObject json = new JSONObject(res);
		return json.optInt(JSON_DELETED, 0) == 1;
	}

	/**
	 * Returns null, not an empty list, for an empty array.
	 */
	public List<VideoClip> parseVideoRelated(String res) throws JSONException {
		JSONArray jsonArray = new JSONArray(res);
		int len = jsonArray.length();
		List<VideoClip> clips = null;
		if (len > 0) {
			clips = new ArrayList<VideoClip>();
			for (int i = 0; i < len; ++i) {
				VideoClip clip = parseVideoObject(jsonArray.getJSONObject(i));
				if (clip != null) {
					clips.add(clip);
				}
			}
		}
		return clips;
	}

	/**
	 * An error key turns into a RuntimeException with no message; otherwise the result is null
	 * when the clip has no playable URL.
	 */
	public VideoClip parseVideoByThreadId(String res) throws JSONException {
		JSONObject json = new JSONObject(res);
		if (json.has(JSON_ERROR)) {
			throw new RuntimeException();
		}
		return parseVideoObject(json);
	}

	/**
	 * Returns null when the data array is missing; otherwise fills users, the offset from
	 * next_offset and the total from total_count, both at the top level.
	 */
	public PaginationResponse<List<User>> parseInfoBlockUsers(String res)
			throws JSONException {
		PaginationResponse<List<User>> response = new PaginationResponse<List<User>>();
		JSONObject json = new JSONObject(res);
		JSONArray data = json.optJSONArray(JSON_DATA);
		if (data == null) {
			return null;
		}
		response.data = parseUsersJsonArray(data);
		if (response.data == null) {
			return null;
		}
		response.offset = json.optInt(JSON_NEXT_OFFSET);
		response.totalCount = json.optInt(JSON_TOTAL_COUNT);
		return response;
	}

	/**
	 * Status 200 means success with the body text; any other status gives a failed response with
	 * errors read from the body object, or null errors when the body is not an object.
	 */
	public RegResponse<String> parseSignup(String res) throws JSONException {
		JSONObject json = new JSONObject(res);
		RegResponse<String> response;
		if (json.optInt(JSON_STATUS) == 200) {
			String body = json.optString(JSON_BODY, "");
			response = new RegResponse<String>(true, body, null);
		} else {
			JSONObject errorsJson = json.optJSONObject(JSON_BODY);
			List errors = errorsJson != null ? new RegErrorsParser()
					.parseErrors(errorsJson) : null;
			response = new RegResponse<String>(false, null, errors);
		}
		return response;
	}

	/**
	 * Same success rule as parseSignup, but a success carries no data.
	 */
	public RegResponse<Void> parseSendRegSmsCode(String res)
			throws JSONException {
		JSONObject json = new JSONObject(res);
		RegResponse<Void> response;
		if (json.optInt(JSON_STATUS) == 200) {
			json.optString(JSON_BODY, "");
			response = new RegResponse<Void>(true, null, null);
		} else {
			JSONObject errorsJson = json.optJSONObject(JSON_BODY);
			List errors = errorsJson != null ? new RegErrorsParser()
					.parseErrors(errorsJson) : null;
			response = new RegResponse<Void>(false, null, errors);
		}
		return response;
	}

	/**
	 * Same shape as parseSendRegSmsCode, used for the final confirmation step.
	 */
	public RegResponse<Void> parseConfirmRegistration(String res)
			throws JSONException {
		JSONObject json = new JSONObject(res);
		RegResponse<Void> response;
		if (json.optInt(JSON_STATUS) == 200) {
			json.optString(JSON_BODY, "");
			response = new RegResponse<Void>(true, null, null);
		} else {
			JSONObject errorsJson = json.optJSONObject(JSON_BODY);
			List errors = errorsJson != null ? new RegErrorsParser()
					.parseErrors(errorsJson) : null;
			response = new RegResponse<Void>(false, null, errors);
		}
		return response;
	}

	/**
	 * Returns null unless status is 200 and the body holds a non-empty alternatives array; status
	 * is mandatory.
	 */
	public List<String> parseAlternativeEmails(String res)
			throws JSONException {
		JSONObject json = new JSONObject(res);
		int status = json.getInt(JSON_STATUS);
		List<String> alternatives = null;
		if (status == 200) {
			JSONObject body = json.optJSONObject(JSON_BODY);
			if (body != null) {
				JSONArray jsonAlternatives = body.optJSONArray(JSON_ALTERNATIVES);
				if (jsonAlternatives != null) {
					int len = jsonAlternatives.length();
					if (len > 0) {
						alternatives = new ArrayList<String>();
					}
					for (int i = 0; i < len; ++i) {
						alternatives.add(jsonAlternatives.getString(i));
					}
				}
			}
		}
		return alternatives;
	}

	/**
	 * exists is true unless it equals the text "false", so a missing key counts as existing; the
	 * result is null unless status is 200 and a body object exists, and alternatives stay null
	 * when empty.
	 */
	public Pair<Boolean, ArrayList<String>> parseIsEmailExists(String res)
			throws JSONException {
		JSONObject json = new JSONObject(res);
		int status = json.getInt(JSON_STATUS);
		ArrayList<String> alternatives = null;
		Pair<Boolean, ArrayList<String>> result = null;
		if (status == 200) {
			JSONObject body = json.optJSONObject(JSON_BODY);
			if (body != null) {
				boolean exists = !body.optString(JSON_EXISTS, "").equals("false");
				JSONArray jsonAlternatives = body.optJSONArray(JSON_ALTERNATIVES);
				if (jsonAlternatives != null) {
					int len = jsonAlternatives.length();
					if (len > 0) {
						alternatives = new ArrayList<String>();
					}
					for (int i = 0; i < len; ++i) {
						alternatives.add(jsonAlternatives.getString(i));
					}
				}
				result = new Pair<Boolean, ArrayList<String>>(exists, alternatives);
			}
		}
		return result;
	}

	/**
	 * Returns 0 when rb_country is missing.
	 */
	public int parseGetCountryCodeByIp(String res) throws JSONException {
		JSONObject json = new JSONObject(res);
		return json.optInt(JSON_RB_COUNTRY, 0);
	}

	/**
	 * Reads the capitalized keys Status and Continue; returns the continue URL only when Status
	 * equals "OK" in any case, otherwise null.
	 */
	public String parseSecStepContinueUrl(String res) throws JSONException {
		JSONObject json = new JSONObject(res);
		String status = json.optString(JSON_TWO_STEP_STATUS);
		if (status != null && status.equalsIgnoreCase(OK)) {
			return json.optString(JSON_CONTINUE);
		}
		return null;
	}

	/**
	 * Ignores the response and always reports success.
	 */
	public boolean parseStreamAbuse(String res) throws JSONException {
		return true;
	}

	private static final String JSON_USERS = "users";
	private static final String JSON_ONLINE = "is_online";
	private static final String JSON_LAST_VISIT = "last_visit";

	private static final String JSON_ID = "id";
	private static final String JSON_VERSION_DESCRIPTION = "description";
	/**
	 * Message and dialog objects use the upper-case "ID" key, unlike most other objects.
	 */
	private static final String JSON_ID_UPPER_CASE = "ID";
	private static final String JSON_ERROR_MSG = "error_msg";
	private static final String JSON_ERROR_CODE = "error_code";

	private static final String JSON_TYPE = "type";
	private static final String JSON_TIME = "time";
	private static final String JSON_USER = "user";
	private static final String JSON_COUNT = "count";
	private static final String JSON_TEXT = "text";
	private static final String JSON_AUTHORS = "authors";
	private static final String JSON_AUTHOR = "author";
	private static final String JSON_TITLE = "title";
	private static final String JSON_THREAD_ID = "thread_id";
	private static final String JSON_HUID = "huid";
	private static final String JSON_FAKE = "";
	private static final String JSON_USER_TEXT = "user_text";
	private static final String JSON_ORIG_ID = "orig_id";
	private static final String JSON_CLICK_URL = "click_url";
	private static final String JSON_EXTERNAL_ID = "externalId";

	private static final String JSON_FILTERED_MESSAGE = "filtered_message";
	private static final String JSON_INCOMING = "incoming";
	private static final String JSON_OUTGOING = "outgoing";
	private static final String JSON_UNREAD = "unread";

	private static final String JSON_UID = "uid";
	private static final String JSON_NICK = "nick";
	private static final String JSON_SEX = "sex";
	private static final String JSON_VIP = "vip";
	private static final String JSON_IS_FRIEND = "is_friend";
	private static final String JSON_IS_FRESH = "fresh";
	private static final String JSON_BIRTHDAY = "birthday";
	private static final String JSON_LOCATION = "location";
	private static final String JSON_COUNTRY = "country";
	private static final String JSON_REGION = "region";
	private static final String JSON_FIRST_NAME = "first_name";
	private static final String JSON_LAST_NAME = "last_name";
	private static final String JSON_POSTERS = "posters";
	private static final String JSON_AUTHORS_COUNT = "authors_count";
	private static final String JSON_COMMENTS_COUNT = "comments_count";
	private static final String JSON_IS_COMMENTABLE = "is_commentable";
	private static final String JSON_IS_LIKEABLE = "is_likeable";
	private static final String JSON_IS_LIKED_BY_ME = "is_liked_by_me";
	private static final String JSON_COMMENTER = "commenter";
	private static final String JSON_COMMENT = "comment";
	/**
	 * A reply comment's fallback user is read from this key when the author object yields no user.
	 */
	private static final String JSON_REPLY_TO_USER = "rt_author";
	private static final String JSON_LIKES_COUNT = "likes_count";
	private static final String JSON_TOTAL = "total";
	private static final String JSON_NEXT_OFFSET = "next_offset";
	private static final String JSON_GROUPS = "groups";
	private static final String JSON_GROUPS_COUNT = "groups_count";
	private static final String JSON_TOTAL_COUNT = "total_count";
	private static final String JSON_DELETED = "deleted";
	private static final String JSON_GUEST = "guest";
	private static final String JSON_INVISIBLE = "invisible";
	private static final String JSON_COMMON_FRIENDS = "common_friends";
	private static final String JSON_COMMON_FRIENDS_COUNT = "common_friends_count";
	private static final String JSON_ADDED = "added";
	private static final String JSON_IS_ADDED = "is_added";
	private static final String JSON_SENDED = "sended";
	private static final String JSON_PHOTO = "photo";
	private static final String JSON_PHOTOS = "photos";
	private static final String JSON_ALBUM = "album";
	private static final String JSON_ALBUM_ID = "album_id";
	private static final String JSON_SRC_BIG = "src_big";
	private static final String JSON_SRC_HI_RES = "src_hires";
	private static final String JSON_PIC_BIG = "pic_big";
	private static final String JSON_CREATE_MY = "create_my";
	private static final String JSON_DIALOGS_UNREAD = "dialogues_unread";

	private static final String JSON_IS_VERIFIED = "is_verified";
	private static final String JSON_HAS_PIC = "has_pic";
	private static final String JSON_MARITAL_STATUS = "marital_status";

	private static final String JSON_SRC_HI_RES_FILED = "src_hires_filed";

	private static final String JSON_PAGINATION = "pagination";
	private static final String JSON_STATUS = "status";
	private static final String JSON_USER_BLACKLISTED = "user_blacklisted";
	private static final String JSON_DATA = "data";
	private static final String JSON_CONFIG = "config";
	private static final String JSON_ERROR = "error";
	private static final String JSON_MOBILE = "mobapp";
	private static final String JSON_CATHEDRA_ID = "subfaculty_id";
	private static final String JSON_CATHEDRA_NAME = "sub_faculty_name";

	/**
	 * Keys of the token response read by parseAuthInfo; all four are mandatory there.
	 */
	private static final String AUTH_REFRESH_TOKEN = "refresh_token";
	private static final String AUTH_EXPIRES_IN = "expires_in";
	private static final String AUTH_X_MAILRU_VID = "x_mailru_vid";
	private static final String AUTH_ACCESS_TOKEN = "access_token";

	private static final String JSON_COVER_PID = "cover_pid";
	private static final String JSON_COVER_URL = "cover_url";
	private static final String JSON_COVER_URL_FILED = "cover_url_filed";

	private static final String JSON_PARTNER_UID = "partner_uid";
	private static final String JSON_PARTNER_FIRST_NAME = "partner_first_name";
	private static final String JSON_PARTNER_LAST_NAME = "partner_last_name";
	private static final String JSON_CONFIRMED = "confirmed";

	/**
	 * Paginated audio responses keep their tracks under "music".
	 */
	private static final String JSON_AUDIO_LIST = "music";
	private static final String JSON_RESULT = "result";
	private static final String JSON_URL_JPG = "url_jpg";

	private static final String JSON_STATUS_TEXT = "status_text";
	private static final String JSON_TEXT_MEDIA = "text_media";

	private static final String JSON_NEW_GUESTS = "new_guests";
	private static final String JSON_EVENTS_WSUM = "events_wsum";

	private static final String JSON_HAS_ACCESS = "has_access";

	private static final String JSON_MY_FOR_FRIEND = "my_for_friend";
	private static final String JSON_VIDEOS = "videos";
	private static final String JSON_MID = "mid";
	private static final String JSON_AUDIO_COUNT = "audio_count";
	private static final String JSON_LINK_AUDIO = "linkAudio";
	private static final String JSON_UNLINK_AUDIO = "unlinkAudio";

	private static final String JSON_SUBEVENT = "subevent";

	private static final String JSON_FILE_URL = "file_url";
	private static final String JSON_SUSPENDED = "suspended";
	private static final String JSON_STREAM_POS = "stream_position";
	private static final String JSON_COUNT_TO_SHOW = "count_to_show";
	private static final String JSON_METADATA_URL = "meta_url";
	private static final String JSON_AVATAR_THREAD_ID = "avatar_thread_id";
	private static final String JSON_STREAM = "stream";
	private static final String JSON_RENEWAL_INTERVAL = "renewal_interval";
	private static final String JSON_GENERATOR = "generator";
	private static final String JSON_APP = "app";

	private static final String JSON_FRIEND_PROPOSALS = "friendship_proposals";
	private static final String JSON_SUBSCRIBE = "subscribe";
	private static final String JSON_SUBSCRIBERS_COUNT = "subscribers_count";

	private static final String JSON_PREVIEWS = "previews";

	private static final String JSON_MULTIPOST_ID = "multipost_id";

	private static final String COMMENT = "comment";
	private static final String COUNT = "count";
	private static final String DELETED = "deleted";
	private static final String ID = "id";
	private static final String LIKE = "like";
	private static final String UNLIKE = "unlike";
	private static final String JSON_ABUSE = "abuse";
	private static final String JSON_ACCID = "accId";
	private static final String JSON_AID = "aid";
	private static final String JSON_ALTERNATIVES = "alternatives";
	private static final String JSON_ARTIST = "artist";
	private static final String JSON_ATTACHMENTS = "attachments";
	private static final String JSON_ATTACHMENTS_BY_TYPE = "attachments_by_type";
	private static final String JSON_AUTHOR_ID = "author_id";
	private static final String JSON_BODY = "body";
	private static final String JSON_CAN_READ_COMMENT = "can_read_comment";
	private static final String JSON_CITY = "city";
	private static final String JSON_COMMENTS = "comments";
	private static final String JSON_CONTENT = "content";
	/**
	 * The two-step keys are capitalized, unlike the other response keys, and lookups are
	 * case-sensitive.
	 */
	private static final String JSON_CONTINUE = "Continue";
	private static final String JSON_COUNTERS = "counters";
	private static final String JSON_CREATED = "created";
	private static final String JSON_DESC = "desc";
	private static final String JSON_DESCRIPTION = "description";
	private static final String JSON_EMAIL = "email";
	private static final String JSON_EXISTS = "exists";
	private static final String JSON_FRIENDSHIP = "friendship";
	private static final String JSON_FRIENDS_COUNT = "friends_count";
	private static final String JSON_GA_ENABLED = "ga_enabled";
	/**
	 * Geo responses hold two id-to-name objects under these keys, read into the all and top lists.
	 */
	private static final String JSON_GEODATA_ALL = "all";
	private static final String JSON_GEODATA_TOP = "top";
	private static final String JSON_HD = "hd";
	private static final String JSON_HEIGHT = "height";
	private static final String JSON_HREF = "href";
	private static final String JSON_ICON = "icon";
	private static final String JSON_LINK = "link";
	private static final String JSON_METHOD = "method";
	private static final String JSON_MULTIPOST_APP = "user_multipost_app";
	private static final String JSON_NAME = "name";
	private static final String JSON_NEW = "new";
	private static final String JSON_OBJECT = "object";
	private static final String JSON_OWNER = "owner";
	private static final String JSON_OWNER_DIR = "owner_dir";
	private static final String JSON_OWNER_ID = "owner_id";
	private static final String JSON_P = "p";
	private static final String JSON_PIC_ID = "pic_id";
	private static final String JSON_PID = "pid";
	private static final String JSON_POST = "post";
	private static final String JSON_PRIVACY = "privacy";
	private static final String JSON_PRIVILEGES = "privileges";
	private static final String JSON_PUBLIC_PHOTO_COUNT = "public_photo_count";
	private static final String JSON_RB_COUNTRY = "rb_country";
	private static final String JSON_RELATION = "relationship";
	private static final String JSON_SD = "sd";
	private static final String JSON_SHARE = "share";
	private static final String JSON_SHARE_ID = "share_id";
	private static final String JSON_SIZE = "size";
	private static final String JSON_SRC = "src";
	private static final String JSON_SRC_BIG_FILED = "src_big_filed";
	private static final String JSON_SRC_FILED = "src_filed";
	private static final String JSON_SRC_SMALL = "src_small";
	private static final String JSON_STREAM_FILTERS = "filters";
	private static final String JSON_STREAM_FILTERS_DEFAULT = "default";
	private static final String JSON_STREAM_FILTER_GROUP = "filter_group";
	private static final String JSON_SUBTYPE = "subtype";
	private static final String JSON_TARGET_ALBUM = "target_album";
	private static final String JSON_TOKEN = "token";
	/**
	 * Read only by parseSecStepContinueUrl together with the capitalized Continue key.
	 */
	private static final String JSON_TWO_STEP_STATUS = "Status";
	private static final String JSON_UPLOADED_AT = "uploaded_at";
	private static final String JSON_UPLOADER = "uploader";
	private static final String JSON_URL = "url";
	private static final String JSON_VIDEO = "video";
	private static final String JSON_VIDEO_URL = "video_url";
	private static final String JSON_WIDTH = "width";

}
