// Stand-in for the app's servers (test replacement server): the sign-up API
// (my-api.e.pelraro.ru/api/v1/...: user/exists, user/signup, tokens/send, user/signup/confirm)
// and the phone check on the same host (tokens, user/phones/add, user/phones/verify,
// user/phones/verify/confirm), plus the platform method groups.subscribe for categories.
package ru.pelraro.stubserver;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers {"status":200,"body":...}, or {"status":400,"body":{field:{"error":kind}}} as
 * RegErrorsParser reads it. Sign-up answers always go out with HTTP 200 (the app reads the status
 * in the body); the phone check's errors go out with HTTP 400, which the app turns into an
 * exception carrying the field errors. A sign-up waits for the SMS code sent by tokens/send; the
 * account exists (and can log in) once user/signup/confirm gets that code. An account whose
 * phone is not verified is refused the platform methods that act for the user (error 107) until
 * user/phones/verify/confirm gets the code sent to its new phone.
 */
class SignupApi {
    static final String HOST = "my-api.e.pelraro.ru";
    private static final String ROOT = "/api/v1/";
    private static final Pattern LOGIN = Pattern.compile("[a-z0-9][a-z0-9._-]{2,29}[a-z0-9]");
    private static final Pattern PHONE = Pattern.compile("[0-9]{11}");

    /** A sign-up waiting for its code. */
    private static class Pending {
        String email;
        String password;
        String firstName;
        String lastName;
        int sex;
        String phone;
        String code;
    }

    /** A phone added by an account (user/phones/add), and its running check. */
    private static class Phone {
        final String id;
        final String uid;
        final String number;
        String checkId;
        String code;

        Phone(String id, String uid, String number) {
            this.id = id;
            this.uid = uid;
            this.number = number;
        }
    }

    private final Store mStore;
    private final Random mRandom = new Random();
    private long mNextId = 1;
    /** reg id -> sign-up. */
    private final Map<String, Pending> mPending = new HashMap<>();
    /** token (the "tokens" answer) -> uid. */
    private final Map<String, String> mTokens = new HashMap<>();
    /** phone id -> phone. */
    private final Map<String, Phone> mPhones = new HashMap<>();

    private SignupApi(Store store) {
        mStore = store;
    }

    static void install(StubServer server, PlatformApi api, Store store) {
        SignupApi signup = new SignupApi(store);
        server.route(HOST, ROOT + "user/exists", signup::userExists);
        server.route(HOST, ROOT + "user/signup", signup::signup);
        server.route(HOST, ROOT + "tokens/send", signup::tokensSend);
        server.route(HOST, ROOT + "user/signup/confirm", signup::signupConfirm);
        server.route(HOST, ROOT + "tokens", signup::token);
        server.route(HOST, ROOT + "user/phones/add", signup::phonesAdd);
        server.route(HOST, ROOT + "user/phones/verify", signup::phonesVerify);
        server.route(HOST, ROOT + "user/phones/verify/confirm", signup::phonesVerifyConfirm);
        api.register("groups.subscribe", false, signup::groupsSubscribe);
        api.requireVerified("users.setOnline", "stream.postText", "multipost.send", "stream.comment",
                "messages.post", "friends.add", "groups.subscribe");
    }

    // ---------------------------------------------------------------- sign-up

    /**
     * email (optional), name {"first","last"}, birthday {"day","month","year"}: whether the
     * address is taken, and free addresses made of the names (and the year).
     */
    Reply userExists(Call call) {
        String email = call.param("email");
        String domain = email != null && email.contains("@") ? email.substring(email.indexOf('@') + 1) : "example.com";
        Map<String, Object> body = new LinkedHashMap<>();
        if (email != null) {
            body.put("exists", taken(email));
        }
        body.put("alternatives", alternatives(field(call.param("name"), "first"), field(call.param("name"), "last"),
                field(call.param("birthday"), "year"), domain));
        return ok(body);
    }

    /**
     * login, domain, password, sex, name, birthday, phones [{"phone"}]: checks every field and
     * keeps the sign-up under a new reg id (the answer's body) until it is confirmed.
     */
    Reply signup(Call call) {
        // The app URL-encodes login and password before the form encoding.
        String login = decode(call.param("login"));
        String password = decode(call.param("password"));
        String first = field(call.param("name"), "first");
        String last = field(call.param("name"), "last");
        String phone = field(call.param("phones"), "phone");
        Map<String, Object> errors = new LinkedHashMap<>();
        if (blank(first)) {
            errors.put("name.first", error("required"));
        }
        if (blank(last)) {
            errors.put("name.last", error("required"));
        }
        String birthdayError = birthdayError(call.param("birthday"));
        if (birthdayError != null) {
            errors.put("birthday", error(birthdayError));
        }
        String email = login + "@" + call.param("domain");
        if (blank(login)) {
            errors.put("login", error("required"));
        } else if (!LOGIN.matcher(login.toLowerCase()).matches()) {
            errors.put("login", error("invalid"));
        } else if (taken(email)) {
            errors.put("login", error("exists"));
        }
        if (blank(password)) {
            errors.put("password", error("required"));
        } else if (password.matches("[0-9]+")) {
            errors.put("password", error("invalid_only_digits"));
        } else if (password.equalsIgnoreCase(login) || password.equalsIgnoreCase(email)) {
            errors.put("password", error("invalid_as_username"));
        } else if (password.length() < 6 || password.chars().distinct().count() < 3) {
            errors.put("password", error("invalid_weak"));
        }
        if (blank(phone)) {
            errors.put("phones[0].phone", error("required"));
        } else if (!PHONE.matcher(phone).matches()) {
            errors.put("phones[0].phone", error("invalid"));
        }
        if (!errors.isEmpty()) {
            return Reply.json(Json.obj("status", 400, "body", errors));
        }
        Pending pending = new Pending();
        pending.email = email;
        pending.password = password;
        pending.firstName = first.trim();
        pending.lastName = last.trim();
        pending.sex = "female".equals(call.param("sex")) ? 1 : 0;
        pending.phone = phone;
        String regId = newId("reg");
        mPending.put(regId, pending);
        return ok(regId);
    }

    /**
     * reg_token {"id","target"}: sends a new code by SMS, for a sign-up (target user/signup) or
     * for a phone check (target user/phones/verify, with the check id from user/phones/verify).
     */
    Reply tokensSend(Call call) {
        String regToken = call.param("reg_token");
        String id = field(regToken, "id");
        if ("user/phones/verify".equals(field(regToken, "target"))) {
            Phone phone = phoneByCheck(id);
            if (phone == null || !phone.uid.equals(mTokens.get(call.param("token")))) {
                return fail(400, "reg_token.id", "invalid");
            }
            phone.code = newCode();
            mStore.sendSms(phone.number, phone.code);
            return ok(Json.obj());
        }
        Pending pending = mPending.get(id);
        if (pending == null) {
            return Reply.json(Json.obj("status", 400, "body", Json.obj("reg_token.id", error("invalid"))));
        }
        pending.code = newCode();
        mStore.sendSms(pending.phone, pending.code);
        return ok(Json.obj());
    }

    /** reg_token {"id","value"}: the right code makes the account; it can log in from then on. */
    Reply signupConfirm(Call call) {
        String id = field(call.param("reg_token"), "id");
        Pending pending = mPending.get(id);
        if (pending == null) {
            return Reply.json(Json.obj("status", 400, "body", Json.obj("reg_token.id", error("invalid"))));
        }
        if (pending.code == null || !pending.code.equals(field(call.param("reg_token"), "value"))) {
            return Reply.json(Json.obj("status", 400, "body", Json.obj("reg_token.value", error("invalid"))));
        }
        if (taken(pending.email)) {
            mPending.remove(id);
            return Reply.json(Json.obj("status", 400, "body", Json.obj("login", error("exists"))));
        }
        mPending.remove(id);
        User user = mStore.addUser(pending.email, pending.password, pending.firstName, pending.lastName);
        user.sex = pending.sex;
        return ok(Json.obj("email", user.login));
    }

    // ---------------------------------------------------------------- phone check

    /** email: a token for the phone calls of that account (the app sends no password here). */
    Reply token(Call call) {
        User user = mStore.userByLogin(call.param("email"));
        if (user == null) {
            return fail(400, "email", "not_exists");
        }
        String token = newId("tok");
        mTokens.put(token, user.uid);
        return ok(Json.obj("token", token));
    }

    /** token, phones [{"phone"}]: adds the phone to the account; the body is its id. */
    Reply phonesAdd(Call call) {
        User user = mStore.user(mTokens.get(call.param("token")));
        if (user == null) {
            return fail(403, "token", "invalid");
        }
        String number = decode(field(call.param("phones"), "phone"));
        if (number == null || !PHONE.matcher(number).matches()) {
            return fail(400, "phones[0].phone", "invalid");
        }
        Phone phone = new Phone(newId("ph"), user.uid, number);
        mPhones.put(phone.id, phone);
        return ok(List.of(phone.id));
    }

    /** token, id (phone id): starts a check; the body is the check id that tokens/send takes. */
    Reply phonesVerify(Call call) {
        Phone phone = mPhones.get(call.param("id"));
        User user = mStore.user(mTokens.get(call.param("token")));
        if (phone == null || user == null || !phone.uid.equals(user.uid)) {
            return fail(400, "id", "invalid");
        }
        if (user.verified) {
            return fail(400, "id", "already_verified");
        }
        phone.checkId = newId("chk");
        phone.code = null;
        return ok(phone.checkId);
    }

    /** token, id (phone id), reg_token {"id" (check id), "value"}: the right code verifies the account. */
    Reply phonesVerifyConfirm(Call call) {
        Phone phone = mPhones.get(call.param("id"));
        String regToken = call.param("reg_token");
        if (phone == null || phone.checkId == null || !phone.checkId.equals(field(regToken, "id"))
                || !phone.uid.equals(mTokens.get(call.param("token")))) {
            return fail(400, "reg_token.id", "invalid");
        }
        if (phone.code == null || !phone.code.equals(field(regToken, "value"))) {
            return fail(400, "reg_token.value", "invalid");
        }
        phone.checkId = null;
        mStore.user(phone.uid).verified = true;
        return ok(Json.obj());
    }

    // ---------------------------------------------------------------- platform

    /** category (comma separated ids): subscribes the user to the categories' communities. */
    Object groupsSubscribe(Call call, User me) throws ApiError {
        String categories = call.param("category");
        if (categories == null || categories.isBlank()) {
            throw new ApiError(ApiError.BAD_PARAM, "category is required");
        }
        List<Category> found = new ArrayList<>();
        for (String id : categories.split(",")) {
            Category category;
            try {
                category = mStore.category(Integer.parseInt(id.trim()));
            } catch (NumberFormatException e) {
                category = null;
            }
            if (category == null) {
                throw new ApiError(ApiError.NOT_FOUND, "No such category: " + id);
            }
            found.add(category);
        }
        for (Category category : found) {
            category.subscribers.add(me.uid);
        }
        return Json.obj("status", "OK", "subscribe", 1);
    }

    // ---------------------------------------------------------------- helpers

    private boolean taken(String email) {
        return mStore.userByLogin(email) != null;
    }

    /** Up to three free addresses: first.last, last.first, then with the birth year or a number. */
    private List<Object> alternatives(String first, String last, String year, String domain) {
        String f = latin(first);
        String l = latin(last);
        List<String> names = new ArrayList<>();
        if (!f.isEmpty() && !l.isEmpty()) {
            names.add(f + "." + l);
            names.add(l + "." + f);
        }
        String base = f.isEmpty() ? l : l.isEmpty() ? f : f + "." + l;
        if (!base.isEmpty()) {
            if (year != null) {
                names.add(base + year);
            }
            for (int i = 1; i < 100; i++) {
                names.add(base + i);
            }
        }
        List<Object> free = new ArrayList<>();
        for (String name : names) {
            if (free.size() == 3) {
                break;
            }
            if (LOGIN.matcher(name).matches() && !taken(name + "@" + domain)) {
                free.add(name + "@" + domain);
            }
        }
        return free;
    }

    private static String latin(String name) {
        return name == null ? "" : name.toLowerCase().replaceAll("[^a-z0-9]", "");
    }

    /** null when the birthday is a real past date, else the error kind. */
    private static String birthdayError(String json) {
        String day = field(json, "day");
        String month = field(json, "month");
        String year = field(json, "year");
        if (day == null || month == null || year == null) {
            return "required";
        }
        try {
            LocalDate date = LocalDate.of(Integer.parseInt(year), Integer.parseInt(month), Integer.parseInt(day));
            return date.isBefore(LocalDate.now()) && date.getYear() >= 1900 ? null : "invalid";
        } catch (NumberFormatException | DateTimeException e) {
            return "invalid";
        }
    }

    private Phone phoneByCheck(String checkId) {
        for (Phone phone : mPhones.values()) {
            if (checkId != null && checkId.equals(phone.checkId)) {
                return phone;
            }
        }
        return null;
    }

    private String newId(String prefix) {
        return prefix + (mNextId++) + Integer.toHexString(mRandom.nextInt(0x10000));
    }

    private String newCode() {
        return String.valueOf(100000 + mRandom.nextInt(900000));
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    private static Map<String, Object> error(String kind) {
        return Json.obj("error", kind);
    }

    private static Reply ok(Object body) {
        return Reply.json(Json.obj("status", 200, "body", body));
    }

    /** A phone-check error: the HTTP status and the same status in the body. */
    private static Reply fail(int status, String field, String kind) {
        return Reply.json(status, Json.obj("status", status, "body", Json.obj(field, error(kind))));
    }

    private static String decode(String s) {
        try {
            return s == null ? null : java.net.URLDecoder.decode(s, java.nio.charset.StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /**
     * The value of "key" in a flat JSON object (or in the first object of an array), as text; null
     * when absent. Enough for the small objects the app sends (name, birthday, phones, reg_token).
     */
    static String field(String json, String key) {
        if (json == null) {
            return null;
        }
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*(?:\"((?:\\\\.|[^\"\\\\])*)\"|([^,}\\]\\s]+))")
                .matcher(json);
        if (!m.find()) {
            return null;
        }
        if (m.group(1) == null) {
            return "null".equals(m.group(2)) ? null : m.group(2);
        }
        return m.group(1).replace("\\/", "/").replace("\\\"", "\"").replace("\\\\", "\\");
    }
}
