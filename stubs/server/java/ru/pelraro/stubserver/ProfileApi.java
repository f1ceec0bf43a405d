// Stand-in for the app's servers (test replacement server): profiles and the questionnaire (anketa):
// users.getInfo (the full person), users.setInfo, covers and avatars, guests, a user's posts, blocking,
// and the geo and suggest services the questionnaire picks its places from.
package ru.pelraro.stubserver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * What User does not hold of a person's page is kept here per uid ({@link Profile}): whether the
 * age shows, who may see the questionnaire, the relationship, jobs and places of study, the avatar
 * and cover (photos in {@link Photos}), the guests and whom the user blocked. Name, sex, birthday
 * and home place live on User, where the people search reads them.
 */
public final class ProfileApi {
    /** Avatars are served here as /avatar/PID.jpg (the app appends "?randomKey=..." to them). */
    static final String AVATAR_PATH = "/avatar/";
    /** The plain picture of a user without an avatar, served as /avatar/default.jpg. */
    static final String DEFAULT_AVATAR = "default";
    /** Where a person's page lives (the share link). */
    static final String PAGE_ROOT = "https://my.example/";
    /** The system albums avatars and covers are uploaded into. */
    static final String AVATAR_ALBUM = Photos.MY_PHOTO;
    static final String COVER_ALBUM = "_cover";

    static final Set<String> MARITAL = Set.of("na", "civil", "married", "looking_for", "divorced",
            "not_married", "widow", "sham_marriage", "promiscous", "entangled", "engaged", "has_friend",
            "single", "in_love");
    /** Marital states that name a partner. */
    static final Set<String> WITH_PARTNER = Set.of("civil", "married", "promiscous", "engaged", "has_friend",
            "in_love");
    static final Set<String> EDUCATION_TYPES = Set.of("school", "institute", "college");

    /** A job: place is a Geo city or country; dates "yyyy-MM-dd", leave "0000-00-00" = still there. */
    public static final class Job {
        public int id;
        public int placeId;
        public String company;
        public String position;
        public String enter;
        public String leave;
    }

    /** A place of study, like a job; names come from the suggest lists when their ids are known. */
    public static final class Education {
        public int id;
        public int placeId;
        public String type;
        public int instituteId;
        public String name;
        public String enter;
        public String leave;
        public int facultyId;
        public String facultyName;
        public int cathedraId;
        public String cathedraName;
    }

    /** A visit of a page: who came and when (seconds). */
    static final class Visit {
        final String uid;
        final long time;

        Visit(String uid, long time) {
            this.uid = uid;
            this.time = time;
        }
    }

    /** One person's page beyond User. */
    public static final class Profile {
        public boolean showAge = true;
        public boolean friendsOnly;
        public String marital = "na";
        public String partnerUid;
        public final List<Job> jobs = new ArrayList<>();
        public final List<Education> educations = new ArrayList<>();
        public String avatarPid;
        public String coverPid;
        /** Newest first, one per visitor. */
        final List<Visit> guests = new ArrayList<>();
        /** Whom this user blocked (stream.abuse disturber): they see the page as closed. */
        public final Set<String> blocked = new LinkedHashSet<>();
    }

    private final PlatformApi mApi;
    private final Store mStore;
    private final ProfileSuggest mSuggest = new ProfileSuggest();
    private final Map<String, Profile> mProfiles = new HashMap<>();
    private int mNextJobId = 1;
    private int mNextEducationId = 1;

    private ProfileApi(PlatformApi api, Store store) {
        mApi = api;
        mStore = store;
    }

    static ProfileApi install(StubServer server, PlatformApi api, Store store) {
        ProfileApi p = new ProfileApi(api, store);
        api.profiles = p;
        api.register("users.getInfo", true, p::getInfo);
        api.register("users.setInfo", false, p::setInfo);
        api.register("users.getCover", true, p::getCover);
        api.register("users.setCover", false, p::setCover);
        api.register("photos.uploadAvatar", false, p::uploadAvatar);
        api.register("guest.add", false, p::guestAdd);
        api.register("users.getGuests", false, p::getGuests);
        api.register("guest.del", false, p::guestDel);
        api.register("stream.getByAuthor", true, p::streamByAuthor);
        api.register("stream.abuse", false, p::abuse);
        server.route("*", "/platform/geo/*", store.geo::route);
        server.route("*", "/platform/suggest/*", p.mSuggest::route);
        server.route(Photos.PHOTO_HOST, AVATAR_PATH + "*", p::avatarImage);
        return p;
    }

    /** The page data of a user (made on first use). */
    public Profile profile(String uid) {
        return mProfiles.computeIfAbsent(uid, k -> new Profile());
    }

    // ---------------------------------------------------------------- users.getInfo

    /** uids (comma separated; none = me): the full persons (communities as CommunitiesApi shows them). */
    private Object getInfo(Call call, User me) throws ApiError {
        String uids = call.param("uids");
        List<Object> users = new ArrayList<>();
        if (uids == null || uids.isBlank()) {
            if (me == null) {
                throw new ApiError(ApiError.BAD_PARAM, "uids is required");
            }
            users.add(personJson(me, me));
        } else {
            for (String uid : uids.split(",")) {
                User user = mStore.user(uid);
                if (user != null) {
                    users.add(user.community ? communityJson(user, me) : personJson(user, me));
                }
            }
        }
        return users;
    }

    /** A community with its member count and whether the viewer waits to be let in. */
    private Map<String, Object> communityJson(User community, User viewer) {
        Map<String, Object> json = mApi.userJson(community, viewer);
        json.put("has_pic", 1);
        json.put("link", PAGE_ROOT + "community/" + community.uid + "/");
        return json;
    }

    /** A person as parseUser and parsePerson read it, as the viewer (null = guest) may see it. */
    Map<String, Object> personJson(User user, User viewer) {
        Map<String, Object> json = mApi.userJson(user, viewer);
        Profile p = profile(user.uid);
        boolean self = viewer != null && viewer.uid.equals(user.uid);
        if (!self && !p.showAge) {
            json.remove("birthday");
        }
        json.put("show_age", p.showAge ? 1 : 0);
        json.put("link", PAGE_ROOT + user.uid + "/");

        Map<String, Object> relationship = Json.obj("marital_status", p.marital);
        User partner = p.partnerUid == null ? null : mStore.user(p.partnerUid);
        if (partner != null) {
            relationship.put("partner_uid", partner.uid);
            relationship.put("partner_first_name", partner.firstName);
            relationship.put("partner_last_name", partner.lastName);
            // Confirmed once the partner names this user back.
            relationship.put("confirmed", user.uid.equals(profile(partner.uid).partnerUid) ? 1 : 0);
        }
        json.put("relationship", relationship);

        List<Object> jobs = new ArrayList<>();
        for (Job job : sortedJobs(p)) {
            jobs.add(jobJson(job));
        }
        json.put("job", jobs);
        if (!jobs.isEmpty()) {
            json.put("last_job", jobs.get(0));
        }
        List<Object> educations = new ArrayList<>();
        for (Education education : sortedEducations(p)) {
            educations.add(educationJson(education));
        }
        json.put("education", educations);
        if (!educations.isEmpty()) {
            json.put("last_education", educations.get(0));
        }

        int groups = 0;
        for (User u : mStore.users()) {
            if (u.community && u.friends.contains(user.uid)) {
                groups++;
            }
        }
        json.put("groups_count", groups);
        json.put("video_count", mStore.video.count(user.uid));

        boolean blockedViewer = viewer != null && p.blocked.contains(viewer.uid);
        json.put("privileges", Json.obj(
                "my_for_friend", p.friendsOnly ? 1 : 0,
                "public_photo_count", visiblePhotos(user, viewer),
                "audio_count", mStore.music.count(user.uid),
                "dialogues_possibility", blockedViewer ? 0 : 1,
                "user_blacklisted", blockedViewer ? 1 : 0));
        return json;
    }

    /** The user's picture under every pic_* key: the avatar (has_pic 1), or the default picture. */
    void pictures(User user, Map<String, Object> json) {
        Photos.Photo avatar = mStore.photos.photo(profile(user.uid).avatarPid);
        String url = "https://" + Photos.PHOTO_HOST + AVATAR_PATH + (avatar == null ? DEFAULT_AVATAR : avatar.pid) + ".jpg";
        for (String key : List.of("pic_22", "pic_32", "pic_40", "pic_small", "pic_50", "pic",
                "pic_128", "pic_180", "pic_190", "pic_big")) {
            json.put(key, url);
        }
        if (avatar != null) {
            json.put("has_pic", 1);
            json.put("pic_id", avatar.pid);
            json.put("avatar_thread_id", avatar.threadId());
        }
    }

    private int visiblePhotos(User owner, User viewer) {
        int count = 0;
        for (Photos.Photo photo : mStore.photos.photosOf(owner.uid)) {
            if (Photos.canSee(photo.album, owner, viewer)) {
                count++;
            }
        }
        return count;
    }

    private Map<String, Object> jobJson(Job job) {
        Map<String, Object> json = Json.obj(
                "career_id", job.id,
                "name", job.company,
                "position", job.position == null ? "" : job.position,
                "enter_date", job.enter + " 00:00:00",
                "leave_date", job.leave + " 00:00:00");
        Map<String, Object> location = mStore.geo.locationJson(job.placeId);
        json.put("location", location);
        return json;
    }

    private Map<String, Object> educationJson(Education e) {
        Map<String, Object> json = Json.obj(
                "edu_id", e.id,
                "institute_id", e.instituteId,
                "name", e.name,
                "type", e.type,
                "enter_date", e.enter + " 00:00:00",
                "leave_date", e.leave + " 00:00:00",
                "faculty_id", e.facultyId,
                "faculty_name", e.facultyName == null ? "" : e.facultyName,
                "subfaculty_id", e.cathedraId,
                "sub_faculty_name", e.cathedraName == null ? "" : e.cathedraName);
        json.put("location", mStore.geo.locationJson(e.placeId));
        return json;
    }

    /** Still there first, then by leaving and by starting, newest first (as the app sorts them). */
    private static final Comparator<String[]> NEWEST_FIRST = (a, b) -> {
        int r = leaveKey(b[1]).compareTo(leaveKey(a[1]));
        return r != 0 ? r : b[0].compareTo(a[0]);
    };

    private static String leaveKey(String leave) {
        return leave.startsWith("0000") ? "9999" : leave;
    }

    private static List<Job> sortedJobs(Profile p) {
        List<Job> jobs = new ArrayList<>(p.jobs);
        jobs.sort((a, b) -> NEWEST_FIRST.compare(new String[] {a.enter, a.leave}, new String[] {b.enter, b.leave}));
        return jobs;
    }

    private static List<Education> sortedEducations(Profile p) {
        List<Education> list = new ArrayList<>(p.educations);
        list.sort((a, b) -> NEWEST_FIRST.compare(new String[] {a.enter, a.leave}, new String[] {b.enter, b.leave}));
        return list;
    }

    // ---------------------------------------------------------------- users.setInfo

    /**
     * One of: my_for_friend (0/1: only friends see the questionnaire); jobs (a JSON array of one
     * job: career_id to change one, delete=1 to remove it); education (the same with edu_id); or
     * the general part: name, last_name, birthday (yyyy-MM-dd), sex, show_age, city (a city, or a
     * country when the country has no city picked), marital_status, partner (a friend).
     */
    private Object setInfo(Call call, User me) throws ApiError {
        Profile p = profile(me.uid);
        if (call.param("my_for_friend") != null) {
            p.friendsOnly = "1".equals(call.param("my_for_friend").trim());
            return Json.obj("status", "OK");
        }
        if (call.param("jobs") != null) {
            return setJob(p, first(call.param("jobs")));
        }
        if (call.param("education") != null) {
            return setEducation(p, first(call.param("education")));
        }
        return setGeneral(call, me, p);
    }

    private Object setGeneral(Call call, User me, Profile p) throws ApiError {
        String first = required(call, "name");
        String last = required(call, "last_name");
        Geo.Place place = mStore.geo.place(required(call, "city"));
        if (place == null) {
            throw new ApiError(ApiError.BAD_PARAM, "Unknown city: " + call.param("city"));
        }
        String birthday = birthday(required(call, "birthday"));
        String sex = required(call, "sex");
        if (!sex.equals("0") && !sex.equals("1")) {
            throw new ApiError(ApiError.BAD_PARAM, "sex must be 0 or 1");
        }
        String marital = call.param("marital_status") == null ? "na" : call.param("marital_status").trim();
        if (!MARITAL.contains(marital)) {
            throw new ApiError(ApiError.BAD_PARAM, "Unknown marital_status: " + marital);
        }
        String partner = call.param("partner");
        if (partner != null && !partner.isBlank()) {
            if (!WITH_PARTNER.contains(marital)) {
                throw new ApiError(ApiError.BAD_PARAM, "No partner for " + marital);
            }
            if (!me.friends.contains(partner.trim())) {
                throw new ApiError(ApiError.BAD_PARAM, "The partner must be a friend");
            }
        }
        me.firstName = first;
        me.lastName = last;
        me.birthday = birthday;
        me.sex = Integer.parseInt(sex);
        me.placeId = place.id;
        p.showAge = "1".equals(call.param("show_age"));
        p.marital = marital;
        p.partnerUid = partner == null || partner.isBlank() ? null : partner.trim();
        return Json.obj("status", "OK");
    }

    private Object setJob(Profile p, Map<String, Object> in) throws ApiError {
        Job job;
        if (in.get("career_id") != null) {
            job = null;
            int id = number(in.get("career_id"));
            for (Job j : p.jobs) {
                if (j.id == id) {
                    job = j;
                }
            }
            if (job == null) {
                throw new ApiError(ApiError.NOT_FOUND, "No such job: " + id);
            }
            if ("1".equals(String.valueOf(in.get("delete")))) {
                p.jobs.remove(job);
                return Json.obj("status", "OK");
            }
        } else {
            job = new Job();
        }
        Geo.Place place = mStore.geo.place(number(in.get("city_id")));
        String company = text(in.get("company"));
        if (place == null || company == null) {
            throw new ApiError(ApiError.BAD_PARAM, "city_id and company are required");
        }
        String enter = date(text(in.get("enter_date")), false);
        String leave = date(text(in.get("leave_date")), true);
        if (job.id == 0) {
            job.id = mNextJobId++;
            p.jobs.add(job);
        }
        job.placeId = place.id;
        job.company = company;
        job.position = text(in.get("position"));
        job.enter = enter;
        job.leave = leave;
        mSuggest.companyNamed(place.id, company);
        return Json.obj("status", "OK", "career_ids", Json.obj("0", String.valueOf(job.id)));
    }

    private Object setEducation(Profile p, Map<String, Object> in) throws ApiError {
        Education e;
        if (in.get("edu_id") != null) {
            e = null;
            int id = number(in.get("edu_id"));
            for (Education x : p.educations) {
                if (x.id == id) {
                    e = x;
                }
            }
            if (e == null) {
                throw new ApiError(ApiError.NOT_FOUND, "No such education: " + id);
            }
            if ("1".equals(String.valueOf(in.get("delete")))) {
                p.educations.remove(e);
                return Json.obj("status", "OK");
            }
        } else {
            e = new Education();
        }
        Geo.Place place = mStore.geo.place(number(in.get("city_id")));
        String type = text(in.get("type"));
        if (place == null || type == null || !EDUCATION_TYPES.contains(type)) {
            throw new ApiError(ApiError.BAD_PARAM, "city_id and type are required");
        }
        // institute_id: a suggested place of study, or "other" with its name in supname.
        int instituteId = 0;
        String name;
        if ("other".equals(String.valueOf(in.get("institute_id")))) {
            name = text(in.get("supname"));
        } else {
            ProfileSuggest.Item item = mSuggest.item(number(in.get("institute_id")));
            if (item == null || !item.kind.equals(type)) {
                throw new ApiError(ApiError.NOT_FOUND, "No such " + type + ": " + in.get("institute_id"));
            }
            instituteId = item.id;
            name = item.title;
        }
        if (name == null) {
            throw new ApiError(ApiError.BAD_PARAM, "supname is required");
        }
        String enter = date(text(in.get("enterdate")), false);
        String leave = date(text(in.get("leavedate")), true);
        if (e.id == 0) {
            e.id = mNextEducationId++;
            p.educations.add(e);
        }
        e.placeId = place.id;
        e.type = type;
        e.instituteId = instituteId;
        e.name = name;
        e.enter = enter;
        e.leave = leave;
        e.facultyId = number(in.get("faculty_id"));
        ProfileSuggest.Item faculty = mSuggest.item(e.facultyId);
        e.facultyName = faculty != null ? faculty.title : text(in.get("faculty_name"));
        e.cathedraId = number(in.get("subfaculty_id"));
        ProfileSuggest.Item cathedra = mSuggest.item(e.cathedraId);
        e.cathedraName = cathedra != null ? cathedra.title : text(in.get("sub_faculty_name"));
        return Json.obj("status", "OK", "edu_ids", Json.obj("0", String.valueOf(e.id)));
    }

    /** The first object of a JSON array parameter. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> first(String json) throws ApiError {
        try {
            Object value = JsonReader.read(json);
            if (value instanceof List<?> list && !list.isEmpty() && list.get(0) instanceof Map<?, ?>) {
                return (Map<String, Object>) list.get(0);
            }
        } catch (IllegalArgumentException e) {
            // answered below
        }
        throw new ApiError(ApiError.BAD_PARAM, "Expected a JSON array of one object: " + json);
    }

    /** yyyy-MM-dd of the past (a birthday), as dd.MM.yyyy. */
    private static String birthday(String value) throws ApiError {
        SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        in.setLenient(false);
        try {
            java.util.Date date = in.parse(value);
            if (date.getTime() > System.currentTimeMillis()) {
                throw new ApiError(ApiError.BAD_PARAM, "birthday is in the future");
            }
            return new SimpleDateFormat("dd.MM.yyyy", Locale.ROOT).format(date);
        } catch (ParseException e) {
            throw new ApiError(ApiError.BAD_PARAM, "Bad birthday: " + value);
        }
    }

    /** A yyyy-MM-dd date; "0000-00-00" only where allowed (a leave date: still there). */
    private static String date(String value, boolean zeroAllowed) throws ApiError {
        if (value != null && zeroAllowed && value.equals("0000-00-00")) {
            return value;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        format.setLenient(false);
        try {
            return format.format(format.parse(value == null ? "" : value));
        } catch (ParseException e) {
            throw new ApiError(ApiError.BAD_PARAM, "Bad date: " + value);
        }
    }

    // ---------------------------------------------------------------- cover and avatar

    /** uid2's cover photo, or {} when none is set. */
    private Object getCover(Call call, User me) throws ApiError {
        User owner = mStore.user(call.param("uid2"));
        if (owner == null) {
            throw new ApiError(ApiError.NOT_FOUND, "No such user: " + call.param("uid2"));
        }
        Photos.Photo cover = mStore.photos.photo(profile(owner.uid).coverPid);
        return cover == null ? Json.obj() : Photos.photoJson(cover, me);
    }

    /** img_file (an uploaded image) or img_url (one of the app's photo addresses): the new cover. */
    private Object setCover(Call call, User me) throws ApiError {
        Photos.Photo photo;
        Multipart body = Multipart.of(call);
        Multipart.FilePart file = body.files.get("img_file");
        if (file != null) {
            photo = store(me, COVER_ALBUM, file);
        } else {
            Photos.Photo source = photoAt(call.param("img_url"));
            if (source == null || !Photos.canSee(source.album, mStore.user(source.ownerUid), me)) {
                throw new ApiError(ApiError.BAD_PARAM, "img_file or img_url (a photo) is required");
            }
            photo = mStore.photos.copy(source, mStore.photos.albumForUpload(me.uid, COVER_ALBUM));
        }
        profile(me.uid).coverPid = photo.pid;
        return Photos.photoJson(photo, me);
    }

    /** img_file: the new avatar, kept in the user's photos; left, top, width (the square) are not applied. */
    private Object uploadAvatar(Call call, User me) throws ApiError {
        Multipart.FilePart file = Multipart.of(call).files.get("img_file");
        if (file == null) {
            throw new ApiError(ApiError.BAD_PARAM, "img_file is required");
        }
        Photos.Photo photo = store(me, AVATAR_ALBUM, file);
        profile(me.uid).avatarPid = photo.pid;
        return Photos.photoJson(photo, me);
    }

    private Photos.Photo store(User me, String aid, Multipart.FilePart file) throws ApiError {
        Photos.Photo photo = mStore.photos.add(mStore.photos.albumForUpload(me.uid, aid), file.data, file.contentType);
        if (photo == null) {
            throw new ApiError(ApiError.BAD_PARAM, "img_file is not an image");
        }
        return photo;
    }

    /** The photo a ...?pid=N or .../avatar/N.jpg address names, or null. */
    private Photos.Photo photoAt(String url) {
        if (url == null) {
            return null;
        }
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?:[?&]pid=|/avatar/)(\\d+)").matcher(url);
        return m.find() ? mStore.photos.photo(m.group(1)) : null;
    }

    /** GET /avatar/PID.jpg: the avatar image; /avatar/default.jpg: the default picture. */
    private Reply avatarImage(Call call) {
        String name = call.path.substring(call.path.lastIndexOf('/') + 1).replace(".jpg", "");
        Photos.Photo photo = mStore.photos.photo(name);
        if (photo == null && name.equals(DEFAULT_AVATAR)) {
            return Feed.picture(java.awt.Color.LIGHT_GRAY);
        }
        if (photo == null) {
            return Reply.text(404, "text/plain; charset=utf-8", "no such avatar");
        }
        Reply reply = new Reply(200, photo.data);
        reply.contentType = photo.contentType;
        return reply;
    }

    // ---------------------------------------------------------------- guests

    /** uid2: I visited uid2's page (own page and unknown users are not counted). */
    private Object guestAdd(Call call, User me) throws ApiError {
        User owner = mStore.user(call.param("uid2"));
        if (owner == null) {
            throw new ApiError(ApiError.NOT_FOUND, "No such user: " + call.param("uid2"));
        }
        if (owner != me && !owner.community) {
            addGuest(owner, me.uid);
        }
        return Json.obj("status", "OK");
    }

    /** guestUid visited owner's page now: it heads the owner's guests, counted as new. */
    public void addGuest(User owner, String guestUid) {
        List<Visit> guests = profile(owner.uid).guests;
        guests.removeIf(v -> v.uid.equals(guestUid));
        guests.add(0, new Visit(guestUid, System.currentTimeMillis() / 1000));
        owner.newGuests++;
    }

    /** offset, limit: my guests, newest first, as parseGuestsInfo reads them; the new-guests count clears. */
    private Object getGuests(Call call, User me) {
        me.newGuests = 0;
        List<Visit> guests = profile(me.uid).guests;
        int offset = Math.max(0, call.intParam("offset", 0));
        int limit = Math.max(1, call.intParam("limit", 20));
        List<Object> out = new ArrayList<>();
        for (int i = offset; i < Math.min(guests.size(), offset + limit); i++) {
            Visit visit = guests.get(i);
            User guest = mStore.user(visit.uid);
            if (guest != null) {
                out.add(Json.obj("guest", personJson(guest, me), "time", visit.time));
            }
        }
        return out;
    }

    /** uids, invisibles (comma separated): removes those guests from my list. */
    private Object guestDel(Call call, User me) throws ApiError {
        Set<String> gone = new LinkedHashSet<>();
        for (String name : List.of("uids", "invisibles")) {
            String value = call.param(name);
            if (value != null) {
                for (String uid : value.split(",")) {
                    if (!uid.isBlank()) {
                        gone.add(uid.trim());
                    }
                }
            }
        }
        if (gone.isEmpty()) {
            throw new ApiError(ApiError.BAD_PARAM, "uids is required");
        }
        profile(me.uid).guests.removeIf(v -> gone.contains(v.uid));
        return Json.obj("status", "OK");
    }

    // ---------------------------------------------------------------- posts and blocking

    /**
     * uid (the author), skip (the id of the last event shown), limit: the author's posts, newest
     * first; none of a page the viewer may not see (blocked, or friends only and no friend).
     */
    private Object streamByAuthor(Call call, User me) throws ApiError {
        User author = mStore.user(call.param("uid"));
        if (author == null) {
            throw new ApiError(ApiError.NOT_FOUND, "No such user: " + call.param("uid"));
        }
        Profile p = profile(author.uid);
        boolean self = me != null && me.uid.equals(author.uid);
        if (!self && ((me != null && p.blocked.contains(me.uid))
                || (p.friendsOnly && (me == null || !author.friends.contains(me.uid))))) {
            return List.of();
        }
        long skip = 0;
        try {
            skip = Long.parseLong(call.param("skip").trim());
        } catch (RuntimeException e) {
            // no skip: from the newest
        }
        int limit = Math.max(1, Math.min(100, call.intParam("limit", 20)));
        // Rendered as the feed renders them; events the feed cannot show (their post is gone) are left out.
        FeedApi feed = mApi.feed;
        List<Object> events = new ArrayList<>();
        for (Post post : mStore.stream(x -> x.authorUid.equals(author.uid)
                && (feed == null || feed.eventJson(x, me) != null), skip, limit)) {
            events.add(mApi.eventJson(post, me));
        }
        return events;
    }

    /**
     * disturber: I block that user (they see my page closed); or a complaint about a feed event
     * (its own parameters), which is only taken note of.
     */
    private Object abuse(Call call, User me) throws ApiError {
        String disturber = call.param("disturber");
        if (disturber != null) {
            User other = mStore.user(disturber);
            if (other == null || other == me) {
                throw new ApiError(ApiError.BAD_PARAM, "Bad disturber: " + disturber);
            }
            profile(me.uid).blocked.add(other.uid);
        }
        return Json.obj("status", "OK");
    }

    // ---------------------------------------------------------------- helpers

    private static String required(Call call, String name) throws ApiError {
        String value = call.param(name);
        if (value == null || value.isBlank()) {
            throw new ApiError(ApiError.BAD_PARAM, name + " is required");
        }
        return value.trim();
    }

    private static String text(Object value) {
        if (value == null) {
            return null;
        }
        String s = String.valueOf(value).trim();
        return s.isEmpty() ? null : s;
    }

    private static int number(Object value) {
        if (value instanceof Number n) {
            return n.intValue();
        }
        try {
            return Integer.parseInt(String.valueOf(value).trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** For tests and the seed: whether uid has blocked other. */
    public boolean blocks(String uid, String other) {
        return profile(uid).blocked.contains(other);
    }

    /** The uids of a user's guests, newest first. */
    public List<String> guestsOf(String uid) {
        List<String> out = new ArrayList<>();
        for (Iterator<Visit> it = profile(uid).guests.iterator(); it.hasNext(); ) {
            out.add(it.next().uid);
        }
        return out;
    }
}
