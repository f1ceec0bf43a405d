package ru.pelraro.mrgservice;

/**
 * Use this object for set parameters of push notification or
 * for get parameters from already created notification.
 */
public class MRGSPushNotification {

    /**
     * getJson and create(String) share these keys. Renaming one means JSON stored under the old
     * key no longer loads that field.
     */
    public final static String KEY_MESSAGE = "message";
    public final static String KEY_SOUND = "sound";
    public final static String KEY_ID = "id";
    public final static String KEY_UNIX_TIME_STAMP = "unixTimeStamp";
    public final static String KEY_BADGE_NUMBER = "badgeNumber";
    public final static String KEY_ICON = "icon";
    public final static String KEY_LARGE_ICON = "largeIcon";
    public static final String KEY_GROUP_ID = "groupId";
    public static final String KEY_GROUP_MESSAGE = "groupMessage";
    public static final String KEY_GROUP_TITLE = "groupTitle";

    /**
     * Message of notification (text)
     */
    private String mMessage = null;
    /**
     * Name of sound what will be sound during notification
     */
    private String mSound = null;
    /**
     * Id of notification
     */
    private int mId = 0;
    /**
     * Date when notification will be launching.
     */
    private java.util.Date mDate = null;
    /**
     * Unix timestamp.
     */
    private long mUnixTimeStamp = 0;
    /**
     * Badge of application.
     */
    private int mBadgeNumber = 0;
    /**
     * Icon what will be show in notification bar.
     */
    private String mIcon = null;
    /**
     * Icon what will be show in shade.
     */
    private String mLargeIcon = null;

    //notification group fields
    private int mGroupId = 0;
    /**
     * A group id of 0 means the push belongs to no group, because MRGSPushNotificationGrouping
     * ignores group 0.
     */
    private String mGroupMessage = null;
    private String mGroupTitle = null;

    /**
     * Set the message of notification
     * @param message message of notification
     */
    public void setMessage(String message) {
        mMessage = message;
    }

    /**
     * Get the message of notification
     * @return message of notification
     */
    public String getMessage() {
        return mMessage;
    }

    /**
     * Set the name of sound what will be sound during notification is launching.
     * @param sound is name of sound.
     */
    public void setSound(String sound) {
        mSound = sound;
    }

    /**
     * Get the name of sound what will be sound during notification is launching.
     * @return is name of sound.
     */
    public String getSound() {
        return mSound;
    }

    /**
     * Set the id of notification.
     * @param id is id of notification.
     */
    public void setId(int id) {
        mId = id;
    }

    /**
     * Get the id of notification.
     * @return id of notification.
     */
    public int getId() {
        return mId;
    }

    /**
     * Set the date of notification.
     * @param date Date object
     */
    public void setDate(java.util.Date date) {
        mDate = date;
    }

    /**
     * Get the date of notification.
     * @return Date Date object
     */
    public java.util.Date getDate() {
        return mDate;
    }

    /**
     * Set the Unix date by integer.
     * @param unixTimeStamp date
     */
    public void setUnixTimeStamp(long unixTimeStamp) {
        mUnixTimeStamp = unixTimeStamp;
    }

    /**
     * Get the Unix date by integer.
     * @return date
     */
    public long getUnixTimeStamp() {
        return mUnixTimeStamp;
    }

    /**
     * Set the badge number of application.
     * @param badgeNumber is badge number
     */
    public void setBadgeNumber(int badgeNumber) {
        mBadgeNumber = badgeNumber;
    }

    /**
     * Get the badge number of application.
     * @return badge number
     */
    public int getBadgeNumber() {
        return mBadgeNumber;
    }

    /**
     * Set the icon of notification.
     * @param icon is path and name of file
     */
    public void setIcon(String icon) {
        mIcon = icon;
    }

    /**
     * Get the icon of notification.
     * @return icon is path and name of file
     */
    public String getIcon() {
        return mIcon;
    }

    /**
     * Set the large icon of notification.
     * @param icon is path and name of file
     */
    public void setLargeIcon(String icon) {
        mLargeIcon = icon;
    }

    /**
     * Get the large icon of notification.
     * @return icon is path and name of file
     */
    public String getLargeIcon() {
        return mLargeIcon;
    }

    /**
     * Pushes that share a non-zero group id are stored together by MRGSPushNotificationGrouping.
     * Leaving the id at 0 keeps the push out of any group.
     */
    public void setGroupId(int groupId) {
        mGroupId = groupId;
    }

    public int getGroupId() {
        return mGroupId;
    }

    public void setGroupMessage(String groupMessage) {
        mGroupMessage = groupMessage;
    }

    public String getGroupMessage() {
        return mGroupMessage;
    }

    public void setGroupTitle(String groupTitle) {
        mGroupTitle = groupTitle;
    }

    public String getGroupTitle() {
        return mGroupTitle;
    }

    /**
     * Get the json of data of notification.
     * @return json of notification
     */
    public String getJson() {
        // mDate is not written here. create(String) derives it from unixTimeStamp, so the two
        // always match after a round trip.
        MRGSMap dicData = new MRGSMap();
        dicData.addObject(KEY_MESSAGE, mMessage);
        dicData.addObject(KEY_SOUND, mSound);
        dicData.addObject(KEY_ID, mId);
        dicData.addObject(KEY_UNIX_TIME_STAMP, mUnixTimeStamp);
        dicData.addObject(KEY_BADGE_NUMBER, mBadgeNumber);
        dicData.addObject(KEY_ICON, mIcon);
        dicData.addObject(KEY_LARGE_ICON, mLargeIcon);
        dicData.addObject(KEY_GROUP_ID, mGroupId);
        dicData.addObject(KEY_GROUP_MESSAGE, mGroupMessage);
        dicData.addObject(KEY_GROUP_TITLE, mGroupTitle);
        return MRGSJson.stringWithMap(dicData);
    }

    /**
     * Create the new push with message and date that you set.
     * Other parameters of push notification will be set by default.
     * @param message is text of notification
     * @param id is id of notification
     * @param date for start
     * @return new push
     */
    public static MRGSPushNotification create(String message, int id, java.util.Date date) {
        // mUnixTimeStamp is taken from date.getTime(), so it holds milliseconds since the epoch,
        // not seconds. The date must not be null. The icons are copied from MRGService when the
        // push is created, so later changes there do not reach this push.
        MRGSPushNotification push = new MRGSPushNotification();
        push.mMessage = message;
        push.mId = id;
        push.mDate = date;
        push.mSound = "default";
        push.mBadgeNumber = 0;
        push.mUnixTimeStamp = date.getTime();
        push.mIcon = MRGService.instance()._pushIcon;
        push.mLargeIcon = MRGService.instance()._pushLargeIcon;
        return push;
    }

    /**
     * Create the new push with message and date that you set.
     * Other parameters of push notification will be set by default.
     * @param message is text of notification
     * @param id is id of notification
     * @param date for start
     * @return new push
     */
    public static MRGSPushNotification create(String message, int id, long date) {
        // date is in milliseconds since the epoch, as java.util.Date expects. For example, 60000
        // is one minute after the epoch.
        java.util.Date origDate = new java.util.Date(date);

        return MRGSPushNotification.create(message, id, origDate);
    }
    
    /**
     * Create the push from the json made by getJson.
     * @param params json of notification
     * @return new push
     */
    public static MRGSPushNotification create(String params) {
        // Rebuilds a push from JSON written by getJson. The keys message, id, sound,
        // unixTimeStamp, badgeNumber and icon are required, because toString and the parse calls
        // run on them with no presence check. The keys largeIcon, groupId, groupMessage and
        // groupTitle are optional and fall back to null or 0, so JSON without them still loads.
        MRGSMap dicData = MRGSJson.mapWithString(params);
        
        MRGSPushNotification notification = new MRGSPushNotification();
        notification.mMessage = dicData.valueForKey(KEY_MESSAGE).toString();
        notification.mId = Integer.parseInt(dicData.valueForKey(KEY_ID).toString());
        notification.mSound = dicData.valueForKey(KEY_SOUND).toString();
        notification.mUnixTimeStamp = Long.parseLong(dicData.valueForKey(KEY_UNIX_TIME_STAMP).toString());
        // mDate is not part of the JSON. It is rebuilt from the timestamp, read as milliseconds.
        notification.mDate = new java.util.Date(notification.mUnixTimeStamp);
        notification.mBadgeNumber = Integer.parseInt(dicData.valueForKey(KEY_BADGE_NUMBER).toString());
        notification.mIcon = dicData.valueForKey(KEY_ICON).toString();
        if (dicData.containsKey(KEY_LARGE_ICON)) {
            notification.mLargeIcon = dicData.valueForKey(KEY_LARGE_ICON).toString();
        }
        else {
            notification.mLargeIcon = null;
        }
        
        if (dicData.containsKey(KEY_GROUP_ID)) {
            // This cast relies on the parsed value being an Integer. Any other type throws
            // ClassCastException, unlike the fields above, which go through toString.
            notification.mGroupId = (Integer)(dicData.valueForKey(KEY_GROUP_ID));
        }
        else {
            notification.mGroupId = 0;
        }
        
        if (dicData.containsKey(KEY_GROUP_MESSAGE)) {
            notification.mGroupMessage = dicData.valueForKey(KEY_GROUP_MESSAGE).toString();
        }
        else {
            notification.mGroupMessage = null;
        }
        
        if (dicData.containsKey(KEY_GROUP_TITLE)) {
            notification.mGroupTitle = dicData.valueForKey(KEY_GROUP_TITLE).toString();
        }
        else {
            notification.mGroupTitle = null;
        }
        return notification;
    }
}
