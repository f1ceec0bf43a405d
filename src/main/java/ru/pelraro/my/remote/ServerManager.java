/*
 * Declares the client's remote calls, grouped by section comments into photo, upload,
 * authorization, friends, users, stream, message, video, group, verification, audio, profile and
 * geo requests. Most methods take an AsyncRequestListener and return an AsyncRequestTask.
 * authorize instead uses its own AuthorizationTask and listener type. photosUploadFile,
 * syncPhotosCopy and syncMessagesPost take no listener and return a Pair of an Exception and a
 * String. Five methods declare the checked JSONException: getMailUserProfile and the four in the
 * verify section.
 */
package ru.pelraro.my.remote;

import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;

import java.util.Map;

import org.json.JSONException;

import ru.pelraro.my.remote.model.Comment;
import ru.pelraro.my.remote.model.FeedEvent;
import ru.pelraro.my.remote.model.Person;
import ru.pelraro.my.remote.model.VideoClip;
import ru.pelraro.my.remote.request.AsyncRequestListener;
import ru.pelraro.my.remote.request.AsyncRequestTask;
import ru.pelraro.my.remote.request.AuthorizationTask;
import ru.pelraro.my.remote.util.ResponseProcessor;
import ru.pelraro.my.util.Constants;

public interface ServerManager {

    /**
     * The Previous call differs from the Last call only by an extra cursor String; both take
     * photoOffset.
     */
    public AsyncRequestTask getPhotoStreamLast(AsyncRequestListener listener, int photoOffset);

    public AsyncRequestTask getPhotoStreamPrevious(AsyncRequestListener listener, int photoOffset, String cursor);

    public AsyncRequestTask photosGetStream(AsyncRequestListener listener, String cursor, int count, int offset, boolean noCountPlease);

    public AsyncRequestTask notifyAction(AsyncRequestListener listener, String objectId, String action, boolean activate);

    public AsyncRequestTask photosGetStat(AsyncRequestListener listener, String photoId);

    public AsyncRequestTask likesShow(AsyncRequestListener listener, String threadId, int count, int offset);

    /**
     * ownerId and albumId are Strings here, while the upload calls below take albumId as an int.
     * The trailing varargs extra may be left out entirely.
     */
    public AsyncRequestTask photosGet(AsyncRequestListener listener, String ownerId, String albumId, int offset, int count, String... extra);

    //section uploading
    public Pair<Exception, String> photosUploadFile(String url, Uri fileUri, String filename, String descriptionJson, int albumId, String longitude, boolean isBackup, String... extra);

    /**
     * Takes its upload parameters as one Bundle. Just above it, photosUploadFile takes a file Uri
     * and returns a Pair instead of using a listener.
     */
    public AsyncRequestTask photosUploadAvatar(AsyncRequestListener listener, String uploadUrl, Bundle bundle);

    /**
     * Takes coordinates as separate longitude and latitude Strings, with albumId as an int and
     * optional varargs extra.
     */
    public AsyncRequestTask photosUploadUrl(AsyncRequestListener listener, String url, String description, String longitude, String latitude, int albumId, String... extra);


    public AsyncRequestTask photosCopy(AsyncRequestListener listener, String photoId, String ownerId);

    /**
     * Same arguments as photosCopy, but it returns a Pair instead of taking a listener.
     */
    public Pair<Exception, String> syncPhotosCopy(String photoId, String ownerId);

    /**
     * Varargs extra follows needCover and ownerId, so callers may pass any number of extra Strings
     * or none.
     */
    public AsyncRequestTask photosGetAlbums(AsyncRequestListener listener, boolean needCover, String ownerId, String ...extra);

    //end section



    /**
     * Выполняет вход в ЭПР
     */
    //section auth
    public AuthorizationTask authorize(AuthorizationTask.AuthorizationTaskListener listener, String login, String password);

    /**
     * Unlike authorize above, this call and getMailUserProfile use the general listener and task
     * types.
     */
    public AsyncRequestTask getMpopToken(AsyncRequestListener listener);

    /**
     * Callers must catch or declare JSONException for this call.
     */
    public AsyncRequestTask getMailUserProfile(AsyncRequestListener listener, String userInfoUrl) throws JSONException;
    //end section

    //section friends api
    public AsyncRequestTask friendsSearch(AsyncRequestListener listener,
                                                 String query,
                                                 int groupId,
                                                 int onlyPhotos,
                                                 String location);

    /**
     * Two friendsAdd overloads exist: this one with a requestNote and the next one without.
     */
    public AsyncRequestTask friendsAdd(AsyncRequestListener listener, String userId, String requestNote);

    public AsyncRequestTask friendsAdd(AsyncRequestListener listener, String userId);

    public AsyncRequestTask friendsRemove(AsyncRequestListener listener, String userId);

    /**
     * The Last and Previous friend calls order their trailing parameters differently. Here
     * onlyFiltered comes before postProcess and noCounts follows; in friendsGetPrevious,
     * postProcess comes before onlyFiltered. Positional arguments need care when switching between
     * them.
     */
    public AsyncRequestTask friendsGetLast(AsyncRequestListener listener, boolean needFP, int limit, String filter, boolean onlyFiltered, ResponseProcessor postProcess, boolean noCounts);

    public AsyncRequestTask friendsGetPrevious(AsyncRequestListener listener, boolean needFP, int offset, int limit, String filter, ResponseProcessor postProcess, boolean onlyFiltered);

    /**
     * Accepts any Iterable of user id Strings.
     */
    public AsyncRequestTask friendsAddViral(AsyncRequestListener listener, Iterable<String> ids);

    public AsyncRequestTask dialoguesGetCompanions(AsyncRequestListener listener, String text, int offset, int limit);
    //end section

    //section users_api
    public AsyncRequestTask usersFastSearch(AsyncRequestListener listener,
                                             String query,
                                             int groupId,
                                             int onlyPhotos);

    /**
     * Shares query and groupId with usersFastSearch above, adds location, city, sort and country
     * as Strings and university and birthdayYear as ints, and drops onlyPhotos.
     */
    public AsyncRequestTask usersSearch(AsyncRequestListener listener,
                                                 String query,
                                                 int groupId,
                                                 String location,
                                                 String city,
                                                 String sort,
                                                 String country,
                                                 int university,
                                                 int birthdayYear,
                                                 boolean onlinePeople);

    /**
     * Both cover setters take one String, so the compiler cannot catch a call to the wrong one.
     */
    public AsyncRequestTask usersSetCoverFile(AsyncRequestListener listener, String cover);

    public AsyncRequestTask usersSetCoverUrl(AsyncRequestListener listener, String cover);

    /**
     * id is an int here, while usersGetCover and most other user calls take the user id as a
     * String.
     */
    public AsyncRequestTask usersGetInfo(AsyncRequestListener listener, int id, String... fields);

    public AsyncRequestTask usersGetCover(AsyncRequestListener listener, String userId);

    public AsyncRequestTask usersSetOnline(AsyncRequestListener listener);

    /**
     * The Last form takes limit and onlyFiltered; the Previous form takes offset and limit and has
     * no onlyFiltered.
     */
    public AsyncRequestTask usersGetGuestsLast(AsyncRequestListener listener, boolean needFP, int limit, boolean onlyFiltered);

    public AsyncRequestTask usersGetGuestsPrevious(AsyncRequestListener listener, boolean needFP, int offset, int limit);

    public AsyncRequestTask usersTopContent(AsyncRequestListener listener, boolean isPhoto, int page, int count);

    public AsyncRequestTask usersLook(AsyncRequestListener listener, String ids, String extra);
    //end section

    //section stream_api
    public AsyncRequestTask filterStreams(AsyncRequestListener listener);

    /**
     * The Last form takes allPeople and no cursor; the Previous form takes the cursor instead.
     */
    public AsyncRequestTask streamGetLast(AsyncRequestListener listener, int limit, boolean allPeople, String streams);

    public AsyncRequestTask streamGetPrevious(AsyncRequestListener listener, String cursor, int limit, String streams);

    public AsyncRequestTask streamAbuse(AsyncRequestListener listener, Map<String, String> infoMap, boolean block_user);

    public AsyncRequestTask streamGetCommentsLast(AsyncRequestListener listener, String cursor, int eventCommentsLimit);

    /**
     * count is a String here while limit is an int, and timestamp is a long.
     */
    public AsyncRequestTask streamGetCommentsPrevious(AsyncRequestListener listener, String cursor, int limit, String count, long timestamp);

    public AsyncRequestTask streamGetByAuthorLast(AsyncRequestListener listener, String authorId, int limit);

    public AsyncRequestTask streamGetByAuthorPrevious(AsyncRequestListener listener, String authorId, String cursor, int limit);

    public AsyncRequestTask streamComment(AsyncRequestListener listener, String threadId, String text, String longitude);

    /**
     * The three streamByThreadId overloads add a cursor and then a count, both as Strings.
     */
    public AsyncRequestTask streamByThreadId(AsyncRequestListener listener, String threadId);

    public AsyncRequestTask streamByThreadId(AsyncRequestListener listener, String threadId, String cursor);

    public AsyncRequestTask streamByThreadId(AsyncRequestListener listener, String threadId, String cursor, String count);

    /**
     * Three streamPost overloads take only String parameters, five, seven and ten of them. The
     * first extra arguments after the coordinates differ between them (eventId versus attachUrl),
     * so arguments are matched by count and position alone.
     */
    public AsyncRequestTask streamPost(AsyncRequestListener listener, String text, String longitude, String latitude, String eventId);

    public AsyncRequestTask streamPost(AsyncRequestListener listener, String text, String longitude, String latitude, String attachUrl, String attachValues, String attachMeta);

    public AsyncRequestTask streamPost(AsyncRequestListener listener, String text, String longitude, String latitude, String attachUrl, String attachValues, String attachMeta, String eventId, String gif);

    public AsyncRequestTask streamPostText(AsyncRequestListener listener, String text);

    public AsyncRequestTask streamShare(AsyncRequestListener listener, String text, String longitude, String latitude, String threadId, String authorId);

    /**
     * Deleting an event takes the whole FeedEvent, while deleting a comment takes the thread id
     * plus the Comment.
     */
    public AsyncRequestTask streamDeleteEvent(AsyncRequestListener listener, FeedEvent info);

    public AsyncRequestTask streamDeleteComment(AsyncRequestListener listener, String threadId, Comment comment);

    public AsyncRequestTask streamLike(AsyncRequestListener listener, String threadId);

    public AsyncRequestTask streamUnlike(AsyncRequestListener listener, String threadId);

    public AsyncRequestTask streamGetInfoBlocks(AsyncRequestListener listener);
    //end section

    //section messages
    public AsyncRequestTask hasNewMessagesInThread(AsyncRequestListener listener, String threadId, String timestamp);

    public AsyncRequestTask messagesDeleteThread(AsyncRequestListener listener, String userId);

    public AsyncRequestTask messagesDelete(AsyncRequestListener listener, String messageId, String threadId);

    public AsyncRequestTask messagesSetTypingStatus(AsyncRequestListener listener, String username, boolean isTyping);

    /**
     * Like the other Pair-returning calls, this takes no listener.
     */
    public Pair<Exception, String> syncMessagesPost(String text, String longitude);

    public AsyncRequestTask getAttachments(AsyncRequestListener listener, String type, String previousEventId);
    //end section

    //section guest
    public AsyncRequestTask guestAdd(AsyncRequestListener listener, String id);
    //end section

    //section video api
    public AsyncRequestTask getRecommendedVideo(AsyncRequestListener listener, int count, int skip);

    public AsyncRequestTask getRelatedVideo(AsyncRequestListener listener, String ownerId, int count, int skip);

    public AsyncRequestTask getVideoLast(AsyncRequestListener listener, String id, int count, int skip);

    public AsyncRequestTask getVideoTop(AsyncRequestListener listener, int count, int skip);

    public AsyncRequestTask getVideoByThreadId(AsyncRequestListener listener, String threadId);

    public AsyncRequestTask getVideoFromAlbum(AsyncRequestListener listener, String userId, String albumId, int count, int skip);

    public AsyncRequestTask getVideoAlbums(AsyncRequestListener listener, String userId, int count, int skip);

    public AsyncRequestTask videoAdd(AsyncRequestListener listener, String ownerId, String videoId);

    /**
     * duration and sort are typed by Constants.UrlParams.VideoDuration and VideoSort rather than
     * raw Strings, and hd and adult are booleans.
     */
    public AsyncRequestTask videoSearch(AsyncRequestListener listener, String query, int count, int skip, Constants.UrlParams.VideoDuration duration, Constants.UrlParams.VideoSort sort, boolean hd, boolean adult);

    public AsyncRequestTask videoDel(AsyncRequestListener listener, String videoId);

    /**
     * Takes the whole VideoClip rather than an id.
     */
    public AsyncRequestTask getVideoMetadata(AsyncRequestListener listener, VideoClip video);
    //end section

    //section groups
    public AsyncRequestTask groupsGetMy(AsyncRequestListener listener, int count, int skip);

    public AsyncRequestTask groupsCategoryFree(AsyncRequestListener listener);

    public AsyncRequestTask groupsSearch(AsyncRequestListener listener, String query, int age, int categoryId);

    public AsyncRequestTask groupsSubscribe(AsyncRequestListener listener, String groupId);

    public AsyncRequestTask groupsUnsubscribe(AsyncRequestListener listener, String groupId);
    //end section

    //section verify
    public AsyncRequestTask verifySmsSend(AsyncRequestListener listener, String phone, String type) throws JSONException;

    /**
     * Like the other verify-section calls, this requires handling JSONException.
     */
    public AsyncRequestTask verifySmsCheck(AsyncRequestListener listener, String phone, String code, String email) throws JSONException;

    public AsyncRequestTask userPhonesAdd(AsyncRequestListener listener, String phone, boolean isMobile) throws JSONException;

    public AsyncRequestTask userPhonesVerify(AsyncRequestListener listener, String code) throws JSONException;
    //end section

    //section audio api
    public AsyncRequestTask audioLink(AsyncRequestListener listener, String audioId);

    public AsyncRequestTask audioUnlink(AsyncRequestListener listener, String audioId);

    public AsyncRequestTask audioGetTop(AsyncRequestListener listener, int offset, int count);

    public AsyncRequestTask audioGet(AsyncRequestListener listener, String userId, int offset, int count, String selectedGenres);

    public AsyncRequestTask audioSearch(AsyncRequestListener listener, String query, int offset, int count);
    //end section

    //section photos


    public AsyncRequestTask photosSetAvatar(AsyncRequestListener listener, String pid, Bundle coordinates);

    //end section

    //section jobs
    public AsyncRequestTask suggestSchool(AsyncRequestListener listener, String query);

    public AsyncRequestTask suggestCollege(AsyncRequestListener listener, String query);

    public AsyncRequestTask suggestInstitute(AsyncRequestListener listener, String query);

    public AsyncRequestTask suggestFaculty(AsyncRequestListener listener, String query);

    public AsyncRequestTask suggestCathedra(AsyncRequestListener listener, String facultyId, String query);

    /**
     * Profile edits pass model objects: the whole Person, or a single Person.Job or
     * Person.Education for save and delete.
     */
    public AsyncRequestTask saveAnketa(AsyncRequestListener listener, Person person);

    public AsyncRequestTask saveJob(AsyncRequestListener listener, Person.Job job);

    public AsyncRequestTask deleteJob(AsyncRequestListener listener, Person.Job job);

    public AsyncRequestTask deleteEducation(AsyncRequestListener listener, Person.Education education);

    public AsyncRequestTask saveEducation(AsyncRequestListener listener, Person.Education education);

    public AsyncRequestTask suggestJob(AsyncRequestListener listener, String query, String type);
    //end section

    //section geo
    public AsyncRequestTask getCountries(AsyncRequestListener listener);

    public AsyncRequestTask getRegions(AsyncRequestListener listener, String countryId);

    public AsyncRequestTask getCitiesInRegion(AsyncRequestListener listener, String regionId);

    public AsyncRequestTask getCitiesInCountry(AsyncRequestListener listener, String countryId);
    //end section

    public AsyncRequestTask getProfileCitiesInCountry(AsyncRequestListener listener, String countryId);

    public AsyncRequestTask setFriendsOnly(AsyncRequestListener listener, boolean friendsOnly);

    /**
     * name_case is passed as a plain String alongside int paging.
     */
    public AsyncRequestTask friendsGetOnline(AsyncRequestListener listener, int offset, int count, String name_case);

    public AsyncRequestTask friendsGetInvitationsCount(AsyncRequestListener listener, String type);

    public AsyncRequestTask friendsGetCommonLast(AsyncRequestListener listener, String userId, int limit);

    public AsyncRequestTask friendsGetCommonPrevious(AsyncRequestListener listener, String userId, int offset, int limit);

    /**
     * mobileRegister takes imsi, imeid and token, while mobileUnregister needs only the token.
     */
    public AsyncRequestTask mobileRegister(AsyncRequestListener listener, String imsi, String imeid, String token);

    public AsyncRequestTask mobileUnregister(AsyncRequestListener listener, String token);

    public AsyncRequestTask viralSendEmails(AsyncRequestListener listener, String emails);

    public AsyncRequestTask viralGetSuggestions(AsyncRequestListener listener, int limit);

    public AsyncRequestTask searchDialogsInFriends(AsyncRequestListener listener, String query, int limit, int offset, ResponseProcessor postProcess);

    /**
     * timestamp is an int in these two friend calls, unlike the long timestamp in
     * streamGetCommentsPrevious.
     */
    public AsyncRequestTask friendsIncubator(AsyncRequestListener listener, int count, int timestamp);

    public AsyncRequestTask friendsGetSuggests(AsyncRequestListener listener, boolean needFP, int count, int timestamp);
}
