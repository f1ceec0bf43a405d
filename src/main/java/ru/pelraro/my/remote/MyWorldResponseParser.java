/*
 * Declares the parsing contract for MyWorld API responses: each method takes the raw response body
 * for one kind of request and returns typed model objects, such as users, albums, photos, dialogs,
 * videos, music tracks, feed events and notifications. Results come as plain lists, as
 * PaginationResponse wrappers, as Pair values or as flags. Every method declares JSONException, so
 * malformed or unexpected JSON reaches the caller as a checked exception. parseResult offers one
 * generic entry point keyed by request type.
 */
package ru.pelraro.my.remote;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.my.notification.Notification;
import ru.pelraro.my.remote.model.Album;
import ru.pelraro.my.remote.model.AuthorizationInfo;
import ru.pelraro.my.remote.model.Comment;
import ru.pelraro.my.remote.model.Community;
import ru.pelraro.my.remote.model.Dialog;
import ru.pelraro.my.remote.model.FeedEvent;
import ru.pelraro.my.remote.model.Game;
import ru.pelraro.my.remote.model.GeoParam;
import ru.pelraro.my.remote.model.Message;
import ru.pelraro.my.remote.model.MusicTrack;
import ru.pelraro.my.remote.model.PhotoInfo;
import ru.pelraro.my.remote.model.PhotoStat;
import ru.pelraro.my.remote.model.StreamFilter;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.remote.model.VideoAlbum;
import ru.pelraro.my.remote.model.VideoClip;
import ru.pelraro.my.remote.model.block.Block;
import ru.pelraro.my.remote.request.RequestType;
import ru.pelraro.my.remote.util.PaginationResponse;

/**
 * Every method takes the response as a String, except parseStreamFilter, which takes an already
 * parsed JSONObject.
 */
public interface MyWorldResponseParser {
    /**
     * Returns only a flag, with no error code or message, so a caller that needs the details must
     * read them from the response some other way.
     */
    boolean findError(String response) throws JSONException;

    /**
     * The boxed Integer return type allows an implementation to return null, so a caller that
     * unboxes it must allow for that.
     */
    Integer parseCount(String response) throws JSONException;

    List<User> parseUsersGetInfo(String response) throws JSONException;

    /**
     * Paginated counterpart of parseUsersGetInfo: the user list comes wrapped in a
     * PaginationResponse instead of being returned bare.
     */
    PaginationResponse<ArrayList<User>> parsePaginationUsersInfo(String response) throws JSONException;

    List<User> parseGuestsInfo(String response) throws JSONException;

    boolean parseVerifyTokensCheck(String response) throws JSONException;

    boolean parseVerifyTokensSend(String response) throws JSONException;

    String parseUserPhonesVerify(String response) throws JSONException;

    String parseUserPhonesAdd(String response) throws JSONException;

    boolean parseFriendRemove(String response) throws JSONException;

    PaginationResponse<ArrayList<User>> parseFriends(String response) throws JSONException;

    PaginationResponse<ArrayList<User>> parseFriendsGetOnline(String response) throws JSONException;

    /**
     * The first element of the Pair is an Integer returned alongside the user list.
     */
    Pair<Integer, ArrayList<User>> parseCommonFriends(String response) throws JSONException;

    int parseFriendsAdd(String response) throws JSONException;

    Pair<Integer, ArrayList<User>> parseUsersSearch(String response) throws JSONException;

    /**
     * Country, region and city parsing each return two separate GeoParam lists from a single
     * response.
     */
    Pair<List<GeoParam>, List<GeoParam>> parseCountries(String response) throws JSONException;

    Pair<List<GeoParam>, List<GeoParam>> parseRegions(String response) throws JSONException;

    Pair<List<GeoParam>, List<GeoParam>> parseCities(String response) throws JSONException;

    List<Album> parseAlbums(String response) throws JSONException;

    /**
     * Takes the upload body rather than a JSON API response, but it is still declared to throw
     * JSONException.
     */
    PhotoInfo parseUploadImage(String body) throws JSONException;

    String parseCopyPhotos(String response) throws JSONException;

    PhotoInfo parseCover(String response) throws JSONException;

    List<PhotoInfo> parsePhotosGet(String response) throws JSONException;

    String parseMpop(String response) throws JSONException;

    /**
     * Returns a Community.SubscriptionState value, not a success flag, so a caller learns which
     * state the subscription ended in; parseUnsubscribe returns a plain boolean instead.
     */
    Community.SubscriptionState parseSubscribe(String response) throws JSONException;

    boolean parseUnsubscribe(String response) throws JSONException;

    List<Block> parseGetInfoBlocks(String response) throws JSONException;

    PaginationResponse<List<User>> parseInfoBlockUsers(String response) throws JSONException;

    /**
     * Message deletion returns a primitive int, so it cannot signal absence with null the way the
     * boxed results can.
     */
    int parseMessageDelete(String response) throws JSONException;

    int parseMessageDeleteThread(String response) throws JSONException;

    boolean parseUsersCreateMy(String response) throws JSONException;

    List<Message> parseThread(String response) throws JSONException;

    List<Dialog> parseMessagesThreads(String response) throws JSONException;

    List<Dialog> parseSearchDialogsInFriends(String response) throws JSONException;

    List<VideoClip> parseVideoRelated(String response) throws JSONException;

    List<Notification> parseNotifyGet(String response) throws JSONException;

    boolean parseNotifyAction(String response) throws JSONException;

    Dialog parseHasNewMessages(String response) throws JSONException;

    Message parseMessagePost(String response) throws JSONException;

    PaginationResponse<List<VideoAlbum>> parseVideoAlbums(String response) throws JSONException;

    PaginationResponse<List<VideoClip>> parseVideoFromAlbum(String response) throws JSONException;

    PaginationResponse<List<VideoClip>> parseVideoLast(String response) throws JSONException;

    List<VideoClip> parseVideoTop(String response) throws JSONException;

    VideoClip.Metadata parseVideoMetadata(String response) throws JSONException;

    PaginationResponse<List<VideoClip>> parseVideoSearch(String response) throws JSONException;

    VideoClip parseVideoByThreadId(String response) throws JSONException;

    Pair<Integer, List<User>> parseLikesShow(String response) throws JSONException;

    /**
     * The video add and delete parsers, like the stream like, unlike and delete parsers, return a
     * boxed Boolean that may be null, unlike the primitive boolean results elsewhere.
     */
    Boolean parseVideoAdd(String response) throws JSONException;

    Boolean parseVideoDel(String response) throws JSONException;

    Pair<Integer, List<PhotoInfo>> parsePhotosGetStream(String response) throws JSONException;

    PaginationResponse<ArrayList<MusicTrack>> parsePaginatedAudioGet(String response) throws JSONException;

    Pair<Integer, List<MusicTrack>> parseAudioSearch(String response) throws JSONException;

    List<MusicTrack> parseAudioGet(String response) throws JSONException;

    boolean parseAudioLink(String response) throws JSONException;

    boolean parseAudioUnlink(String response) throws JSONException;

    List<Game> parseGames(String response) throws JSONException;

    List<VideoClip> parseRecommendedVideo(String response) throws JSONException;

    List<FeedEvent> parseStreamGet(String response) throws JSONException;

    List<PhotoInfo> parsePhotoStream(String response) throws JSONException;

    /**
     * The only parser that does not start from a raw string: the caller must first turn the JSON
     * into a JSONObject.
     */
    StreamFilter parseStreamFilter(JSONObject jObj) throws JSONException;

    PhotoStat parsePhotoStat(String response) throws JSONException;

    Boolean parseStreamLikeResult(String response) throws JSONException;

    Boolean parseStreamUnlikeResult(String response) throws JSONException;

    Boolean parseStreamDeleteEventResult(String response) throws JSONException;

    /**
     * Returns a String from the comment call, where the other stream actions return flags.
     */
    String parseStreamCommentResult(String response) throws JSONException;

    Boolean parseStreamDeleteCommentResult(String response) throws JSONException;

    Pair<Integer, List<Comment>> parseStreamGetComments(String response) throws JSONException;

    boolean parseStreamAbuse(String response) throws JSONException;

    AuthorizationInfo parseAuthInfo(String response) throws JSONException;

    List<User> parseViralUserList(String response) throws JSONException;

    /**
     * Generic dispatch entry point: it receives the request type and its parameter map, and the
     * declared Object result must be cast by the caller to whatever that request produces.
     */
    Object parseResult(String response, RequestType request, Map<String, String> params) throws JSONException;

    /**
     * Besides the response, it takes the phone and email JSON strings that were sent, so results
     * can be read against those inputs.
     */
    List<User> parseContactSearchResults(String response, String phonesJson, String emailsJson) throws JSONException;
}
