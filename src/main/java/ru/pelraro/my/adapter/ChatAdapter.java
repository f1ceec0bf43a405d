/*
 * Turns a message cursor into chat list rows and draws each as one of eleven view types: text,
 * photo, music and game messages, incoming or outgoing, plus day separators. setMessageCursor
 * reads rows into Message or GameMessage objects and inserts a Date wherever the calendar day
 * changes; getItemViewType and getView then choose layout, holder and bind method per entry. A set
 * of selected ids, shared by checkboxes, click wrappers and the delete and copy actions, backs a
 * multi-select mode started by long-press. Music rows follow MusicManager's state, and outgoing
 * rows carry retry and cancel buttons.
 */
package ru.pelraro.my.adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.TextAppearanceSpan;
import android.text.style.URLSpan;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.my.MyWorldApp;
import ru.pelraro.my.R;
import ru.pelraro.my.activity.GalleryActivity;
import ru.pelraro.my.audio.MusicListener;
import ru.pelraro.my.audio.MusicManager;
import ru.pelraro.my.audio.Playlist;
import ru.pelraro.my.cache.MyContract;
import ru.pelraro.my.fragment.gallery.BaseGalleryStrategy;
import ru.pelraro.my.remote.model.GameMessage;
import ru.pelraro.my.remote.model.Message;
import ru.pelraro.my.remote.model.MessagePart;
import ru.pelraro.my.remote.model.MusicTrack;
import ru.pelraro.my.remote.model.PhotoInfo;
import ru.pelraro.my.remote.model.Smile;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.remote.util.MessageDivider;
import ru.pelraro.my.remote.volley.AvatarImageView;
import ru.pelraro.my.remote.volley.FiledImageView;
import ru.pelraro.my.remote.volley.NetworkImageView;
import ru.pelraro.my.remote.volley.VolleySingleton;
import ru.pelraro.my.service.MusicService;
import ru.pelraro.my.ui.AutoHidingTextView;
import ru.pelraro.my.util.Action;
import ru.pelraro.my.util.DateUtil;
import ru.pelraro.my.util.DebugLog;
import ru.pelraro.my.util.ImageUtils;
import ru.pelraro.my.util.OnActionModeListener;
import ru.pelraro.my.util.Utils;

/**
 * A ListView adapter whose items are either Date objects, standing for day separators, or Message
 * objects, GameMessage included; getView dispatches on the type computed from the item, so
 * anything put into mMessages must be one of these kinds.
 */
public class ChatAdapter extends BaseAdapter {

    public static final String TAG = "ChatAdapter";

    // view types
    private static final int TYPE_GENERAL_IN = 0;
    private static final int TYPE_GENERAL_OUT = 1;
    private static final int TYPE_PHOTO_IN = 2;
    private static final int TYPE_PHOTO_OUT = 3;
    private static final int TYPE_MUSIC_IN = 4;
    private static final int TYPE_MUSIC_OUT = 5;
    private static final int TYPE_DATE_SEPARATOR = 6;
    // game messages
    private static final int TYPE_GAME_MESSAGE_IN = 7;
    /**
     * Values run from 0 to 10 with no gaps, which is what lets getViewTypeCount return 11; a new
     * type must extend this range and that count together.
     */
    private static final int TYPE_GAME_MESSAGE_OUT = 8;
    private static final int TYPE_GAME_MESSAGE_PHOTO_IN = 9;
    private static final int TYPE_GAME_MESSAGE_PHOTO_OUT = 10;

    /**
     * Shared by every instance to print a message's time as 24-hour hours and minutes, for example
     * 14:05.
     */
    private static final DateFormat MESSAGE_DATE_FORMAT = new SimpleDateFormat("HH:mm");

    /**
     * Reassigned by every constructor call and shared by all adapters; it prints the day number
     * and month name using the genitive month symbols from DateUtil.
     */
    private static DateFormat SEPARATOR_DATE_FORMAT;

    private Context mContext;
    /**
     * Mixed list where each Date entry sits right before the first message of its day; it is
     * rebuilt from scratch by setMessageCursor and edited in place by deleteSelected.
     */
    private List<Object> mMessages = new ArrayList<Object>();
    private OnChatMessageClickListener mChatAdapterListener;
    /**
     * True while multi-select is on; the bind methods, the click wrappers and the time-visibility
     * logic all read it, and setActionMode rebinds every row when it changes.
     */
    private boolean mActionMode;
    private OnActionModeListener<Message> mMultiSelectModeListener;
    private User mUser;
    private int mMsgImageWidth;
    private int mMsgImageHeight;
    /**
     * The cursor last handed to setMessageCursor; the adapter closes it when a different one
     * arrives.
     */
    private Cursor mCursor;
    /**
     * Ids (Message.id) of checked messages. Kept across setMessageCursor so a selection survives a
     * reload, and filled or cleared through the row checkboxes and startMultiSelect.
     */
    private Set<String> mSelected = new HashSet<String>();
    /**
     * Receives the database row id and text of a failed outgoing message when its retry button is
     * tapped.
     */
    private Action<Pair<Long, String>> mOnRetryClickListener;
    /**
     * Gendered forms of the sent verb, picked by mUser.isMale when captioning file, video and
     * audio parts.
     */
    private final String mStringSentF;
    private final String mStringSentM;

    /**
     * Reads the fixed pixel size used for every inline photo, both as the bitmap decode size and
     * as the added view's size, and caches the two sent strings.
     */
    public ChatAdapter(Context context, OnActionModeListener<Message> listener) {
        mContext = context;
        mMultiSelectModeListener = listener;
        Resources res = context.getResources();
        mMsgImageWidth = res.getDimensionPixelSize(R.dimen.msg_photo_width);
        mMsgImageHeight = res.getDimensionPixelSize(R.dimen.msg_photo_height);
        mStringSentF = mContext.getResources().getString(R.string.dialogs_sent_f);
        mStringSentM = mContext.getResources().getString(R.string.dialogs_sent_m);
        SEPARATOR_DATE_FORMAT = new SimpleDateFormat("d MMMM", DateUtil.getGenitiveDateSymbols());
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of TYPE_ constants (0 through 10), since ListView recycles views
        // per type and requires every getItemViewType result to be below this count.
        return 11;
    }

    @Override
    public int getCount() {
        return mMessages.size();
    }

    /**
     * Counts messages in state Sent, Delivered or Read; Sending and SendError are left out, date
     * separators are skipped, and game messages count because they are Messages.
     */
    public int getSentCount() {
        int result = 0;
        for (Object item : mMessages) {
            if (item instanceof Message) {
                final Message msg = (Message) item;
                if (msg.state == Message.State.Sent || msg.state == Message.State.Read
                        || msg.state == Message.State.Delivered) {
                    result++;
                }
            }
        }
        return result;
    }

    @Override
    public Object getItem(int position) {
        return mMessages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, so they change whenever entries are inserted or deleted.
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // No row is selectable as a list item; taps are handled by the listeners set on views
        // inside each row.
        return false;
    }

    @Override
    public int getItemViewType(int position) {
        // GameMessage is tested before the Message cast because a GameMessage is also a Message
        // and would otherwise land in the general types; a game message with an imageUrl gets the
        // photo variant.
        Object item = getItem(position);
        if (item instanceof Date) {
            return TYPE_DATE_SEPARATOR;
        } else if(item instanceof GameMessage) {
            GameMessage gameMessage = (GameMessage)item;
            if(gameMessage.isIncoming) {
                return TextUtils.isEmpty(gameMessage.imageUrl) ? TYPE_GAME_MESSAGE_IN : TYPE_GAME_MESSAGE_PHOTO_IN;
            } else {
                return TextUtils.isEmpty(gameMessage.imageUrl) ? TYPE_GAME_MESSAGE_OUT : TYPE_GAME_MESSAGE_PHOTO_OUT;
            }
        } else {
            Message msg = (Message) item;
            if (msg.isIncoming) {
                // Only a message made of a single part gets a photo or music layout; a photo with
                // a caption, say parts [text, photo], has two parts and is drawn by the general
                // layout, which can inline photos.
                if (msg.parts.size() == 1) {
                    if (hasPhoto(msg)) {
                        return TYPE_PHOTO_IN;
                    } else if (hasAudio(msg)) {
                        return TYPE_MUSIC_IN;
                    }
                }
                return TYPE_GENERAL_IN;
            } else {
                if (msg.parts.size() == 1) {
                    if (hasPhoto(msg)) {
                        return TYPE_PHOTO_OUT;
                    } else if (hasAudio(msg)) {
                        return TYPE_MUSIC_OUT;
                    }
                }
                return TYPE_GENERAL_OUT;
            }
        }
    }

    /**
     * Replaces the whole list from c, reading rows in cursor order. Passing the current cursor
     * again returns without a rebuild; a different cursor closes the old one first. c must not be
     * null, since its count is read right away.
     */
    public void setMessageCursor(Cursor c) {
        if (c == mCursor) {
            return;
        }
        if (mCursor != null) {
            mCursor.close();
        }
        mCursor = c;
        // dh holds the day of the previous row and dc the current row's; dh starts at epoch
        // millisecond 0, so the first row gets a separator unless it falls on that same day.
        GregorianCalendar dh = new GregorianCalendar();
        GregorianCalendar dc = new GregorianCalendar();
        dh.setTimeInMillis(0L);
        // Capacity for the worst case of one separator per row.
        mMessages = new ArrayList<Object>(c.getCount() * 2);
        if (c.moveToFirst()) {
            do {
                final String text = c.getString(c.getColumnIndexOrThrow("text"));
                final long time = c.getLong(c.getColumnIndexOrThrow("time"));
                final String id = c.getString(c.getColumnIndexOrThrow("id"));
                final String userId = c.getString(c.getColumnIndexOrThrow("user_id"));
                // is_incoming is stored as an int; 1 means incoming and any other value counts as
                // outgoing.
                final boolean isIncoming = 1 == c.getInt(c.getColumnIndexOrThrow(
                        "is_incoming"));
                // The state column stores the enum ordinal; mCursor is c at this point.
                final Message.State state = Message.State.values()[mCursor.getInt(mCursor
                        .getColumnIndexOrThrow("state"))];
                final long dbId = c.getLong(c.getColumnIndexOrThrow("_id"));
                Message msg;
                // A non-null game_id marks a game message: its text is parsed into a GameMessage
                // and the game columns are copied into it; otherwise the text is split into parts.
                final int gameId = c.getColumnIndex("game_id");
                if(c.isNull(gameId)) {
                    msg = new Message();
                    // split message into parts
                    msg.parts = MessageDivider.divide(text);
                    msg.text = text;
                } else  {
                    // The result is cast to GameMessage at once, so parseGameMessage is relied on
                    // to return one.
                    msg = MessageDivider.parseGameMessage(text);
                    GameMessage gameMessage = (GameMessage)msg;
                    gameMessage.gameId = c.getInt(c.getColumnIndexOrThrow("game_id"));
                    gameMessage.gameTitle = c.getString(c.getColumnIndexOrThrow("game_title"));
                    gameMessage.gameUrl = c.getString(c.getColumnIndexOrThrow("game_url"));
                    gameMessage.gameIconUrl = c.getString(c.getColumnIndexOrThrow("game_icon"));
                }
                // insert a date separator when the day changes
                dc.setTimeInMillis(time);
                // Example: one row at 23:50 and the next at 00:10 on the following day differ in
                // DAY_OF_MONTH, so a Date for 00:10 goes in before the second row. Comparing day,
                // month and year together keeps the same day number in another month from counting
                // as the same day.
                if (dh.get(GregorianCalendar.DAY_OF_MONTH) != dc.get(GregorianCalendar.DAY_OF_MONTH)
                        || dh.get(GregorianCalendar.MONTH) != dc.get(GregorianCalendar.MONTH)
                        || dh.get(GregorianCalendar.YEAR) != dc.get(GregorianCalendar.YEAR)) {
                    mMessages.add(new Date(time));
                }
                // dh advances even when the message below is dropped as empty, and that row's
                // separator has already been added by then.
                dh.setTimeInMillis(time);
                // fill basic fields
                msg.time = time;
                msg.id = id;
                msg.isIncoming = isIncoming;
                msg.state = state;
                msg.dbId = dbId;
                msg.userId = userId;
                // add only if not empty message
                if (!msg.parts.isEmpty() || msg instanceof GameMessage) {
                    mMessages.add(msg);
                }
            } while (c.moveToNext());
        }
        // The selection set is not cleared on reload, so its size is reported again against the
        // new data.
        if (mActionMode && mMultiSelectModeListener != null) {
            mMultiSelectModeListener.onSelectedCountChanged(mSelected.size());
        }
        notifyDataSetChanged();
    }

    /**
     * Removes a separator directly followed by another separator, and a separator left at the end,
     * once messages were deleted. Example: [D1, m1, D2, m2] with m1 deleted is [D1, D2, m2]; D1
     * goes, leaving [D2, m2].
     */
    private void deleteUnnecessaryDates() {
        List<Object> list = mMessages;
        int i = 0;
        while (i < list.size() - 1) {
            if (list.get(i) instanceof Date && list.get(i + 1) instanceof Date) {
                // i is not advanced, so the entry that slid into position i is compared with its
                // new neighbour; a run of three separators shrinks to the last one.
                list.remove(i);
                continue;
            }
            i++;
        }

        // A trailing separator has no messages under it.
        if(list.size() > 0) {
            if(list.get(list.size() - 1) instanceof Date) {
                list.remove(list.size() - 1);
            }
        }
    }

    public int indexOf(Message msg) {
        // Uses List.indexOf, so the lookup relies on how Message defines equality.
        return mMessages.indexOf(msg);
    }

    /**
     * True as soon as one part has the given MessagePart type; false for a message with no parts.
     */
    private boolean isMessageHasPartType(Message msg, int type) {
        for (MessagePart part : msg.parts) {
            if (part.type == type) {
                return true;
            }
        }
        return false;
    }

    private boolean hasPhoto(Message msg) {
        return isMessageHasPartType(msg, MessagePart.TYPE_PHOTO);
    }

    private boolean hasAudio(Message msg) {
        return isMessageHasPartType(msg, MessagePart.TYPE_MUSIC);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The type is computed before the convertView check because ListView only hands back a
        // recycled view of the same type, so a reused view already has the matching layout and
        // holder in its tag.
        int type = getItemViewType(position);
        if (convertView == null) {
            int layout_id = chooseLayout(type);
            convertView = View.inflate(mContext, layout_id, null);
            // The holder is made once per inflated view; retry and cancel listeners are attached
            // only then because they read their data from view tags that bindState refreshes on
            // every bind.
            Object holder = createViewHolder(convertView, type);
            convertView.setTag(holder);
            if(holder instanceof BaseViewHolder) {
                final BaseViewHolder baseViewHolder = ((BaseViewHolder) holder);
                if(baseViewHolder.retryButton != null) {
                    baseViewHolder.retryButton.setOnClickListener(sRetryClick);
                }
                if(baseViewHolder.cancelButton != null) {
                    baseViewHolder.cancelButton.setOnClickListener(sCancelClick);
                }
            }
        }
        Object item = getItem(position);
        Object holder = convertView.getTag();
        // Date separator holders are not BaseViewHolders, so separators have no checkbox and skip
        // multi-select setup.
        if(holder instanceof BaseViewHolder) {
            setupMultiSelectMode((BaseViewHolder) holder, item);
        }
        switch (type) {
            case TYPE_GENERAL_IN:
                bindGeneralView(convertView, (Message) item, type);
                break;
            case TYPE_GENERAL_OUT:{
                final Message msg = (Message) item;
                // Outgoing rows call bindState first; setupTimeVisibility, run later by the bind
                // method, clears the time tag only for incoming messages, so the choice
                // bindStateAnimation makes here stands unless the message is the last one.
                bindState(convertView, msg);
                bindGeneralView(convertView, msg, type);
                break;
            }
            case TYPE_PHOTO_IN:
                bindPhotoView(convertView, (Message) item, type);
                break;
            case TYPE_PHOTO_OUT:{
                final Message msg = (Message) item;
                bindState(convertView, msg);
                bindPhotoView(convertView, msg, type);
                break;
            }
            case TYPE_MUSIC_IN:
                bindMusicView(convertView, (Message) item, type);
                break;
            case TYPE_MUSIC_OUT:{
                final Message msg = (Message) item;
                bindState(convertView, msg);
                bindMusicView(convertView, msg, type);
                break;
            }
            case TYPE_DATE_SEPARATOR:
                bindDateSeparator(convertView, (Date) item);
                break;
            case TYPE_GAME_MESSAGE_IN:
            case TYPE_GAME_MESSAGE_OUT:
            case TYPE_GAME_MESSAGE_PHOTO_IN:
            case TYPE_GAME_MESSAGE_PHOTO_OUT:
                // All four game types share one holder and bind; the type tells bindGameMessage
                // whether to show the avatar and whether to load the game icon or the attached
                // image.
                bindGameMessage(convertView, (GameMessage) item, type);
                break;
        }
        return convertView;
    }

    /**
     * Shows either the normal info block or the failure block, keyed on SendError; INVISIBLE
     * rather than GONE keeps both blocks taking space. The cancel tag is the row id as a Long for
     * sCancelClick, and the retry tag pairs that id with the text for sRetryClick.
     */
    private void bindState(View view, Message msg) {
        final BaseViewHolder holder = (BaseViewHolder) view.getTag();
        boolean isFailed = msg.state == Message.State.SendError;
        holder.infoLayout.setVisibility(isFailed ? View.INVISIBLE : View.VISIBLE);
        holder.failLayout.setVisibility(isFailed ? View.VISIBLE : View.INVISIBLE);
        holder.cancelButton.setTag(msg.dbId);
        holder.retryButton.setTag(new Pair<>(msg.dbId, msg.text));
        if(!isFailed) {
            bindStateAnimation(holder, msg);
        }
    }

    /**
     * Scans from msg's own index to the end, so msg itself is checked too; for the outgoing
     * messages it is called with, the result says whether any later incoming message exists. Both
     * indexOf and the scan walk the list, so each call costs a pass over mMessages.
     */
    private boolean hasNoIncommingAfter(Message msg) {
        int index = mMessages.indexOf(msg);
        for (int i = index; i < mMessages.size(); i++) {
            Object item = mMessages.get(i);
            if (item instanceof Message && ((Message) item).isIncoming) {
                return false;
            }
        }
        return true;
    }

    /**
     * Outside multi-select, pins the time visible on the last row and on an outgoing message still
     * Sending or Sent with no incoming message after it; otherwise it clears the time tag.
     * Example: outgoing m1 (Sent), then outgoing m2 (Delivered) at the end: m1 qualifies by state
     * and no reply, m2 by being last.
     */
    private void bindStateAnimation(final BaseViewHolder holder, Message msg) {
        if(!mActionMode) {
            if (isLastMessage(msg) || (hasNoIncommingAfter(msg)
                    && (msg.state == Message.State.Sending || msg.state == Message.State.Sent))) {
                holder.time.setVisibility(View.VISIBLE);
                holder.time.setTag(Boolean.TRUE);
            } else {
                holder.time.setTag(null);
            }
        }
    }

    /**
     * True only when msg is the final entry of mMessages.
     */
    private boolean isLastMessage(Message msg) {
        return mMessages.indexOf(msg) == mMessages.size() - 1;
    }

    /**
     * Builds all parts into spannable text runs and places inline photos between them in
     * messagePanel. Text, link, smile and caption parts accumulate in sb; each photo becomes its
     * own view, and when a non-photo part follows, sb is flushed into the current text field and a
     * new TextView is appended. Example: [text "hi", photo, text "ok"] leaves message = "hi", then
     * the image, then a new TextView holding "ok".
     */
    private void bindGeneralView(View view, Message msg, int type) {
        GeneralViewHolder h = (GeneralViewHolder) view.getTag();
        SpannableStringBuilder sb = new SpannableStringBuilder();
        if (type == TYPE_GENERAL_IN || type == TYPE_PHOTO_IN) {
            h.avatar.setAvatar(mUser, User.AVATAR_SMALL);
        }
        h.time.setText(MESSAGE_DATE_FORMAT.format(new Date(msg.time)));
        // remove all children except the first one
        for (int i = 1; i < h.messagePanel.getChildCount();) {
            h.messagePanel.removeViewAt(1);
        }
        TextView messageText = null;
        // textField is where the next flush goes: the layout's message view at first, then each
        // TextView inserted after a photo.
        TextView textField = h.message;
        setupTimeVisibility(h, msg);

        List<MessagePart> parts = msg.parts;
        for (int i = 0; i < parts.size(); i++) {
            MessagePart part = parts.get(i);
            if (part.type == MessagePart.TYPE_TEXT || part.type == MessagePart.TYPE_UNKNOWN) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(part.data);
                h.message.setOnClickListener(mMessageClickListener);
            } else if (part.type == MessagePart.TYPE_LINK) {
                bindLink(sb, part);
            } else if (part.type == MessagePart.TYPE_FILE) {
                // Caption is the user's first name, the sent verb and the lower-cased
                // dialogs_sent_file string with a colon and newline, then the link; the caption
                // style covers everything before the newline and a 1.5 size span on the newline
                // alone sets that line break's height. Without a user only the file string is
                // written.
                int start = sb.length();
                if (mUser != null) {
                    if (sb.length() > 0) {
                        sb.append('\n');
                    }
                    sb.append(mUser.firstName).append(" ");
                    sb.append(mUser.isMale ? mStringSentM : mStringSentF).append(" ");
                }
                sb.append(mContext.getResources().getString(R.string.dialogs_sent_file).toLowerCase()).append(":\n");
                sb.setSpan(new RelativeSizeSpan(1.5f), sb.length() - 1, sb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                sb.setSpan(new TextAppearanceSpan(mContext, R.style.TextAppearance_Caption),
                        start, sb.length() - 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                bindLink(sb, part);
            } else if (part.type == MessagePart.TYPE_VIDEO) {
                // Captioned like a file part but without the colon, newline or link, so the video
                // itself is not linked.
                int start = sb.length();
                if (mUser != null) {
                    if (sb.length() > 0) {
                        sb.append('\n');
                    }
                    sb.append(mUser.firstName).append(" ");
                    sb.append(mUser.isMale ? mStringSentM : mStringSentF).append(" ");
                }
                sb.append(mContext.getResources().getString(R.string.dialogs_sent_video).toLowerCase());
                sb.setSpan(new TextAppearanceSpan(mContext, R.style.TextAppearance_Caption),
                        start, sb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            } else if (part.type == MessagePart.TYPE_AUDIO) {
                // Captioned in the same style as a video part, using the audio string.
                int start = sb.length();
                if (mUser != null) {
                    sb.append(mUser.firstName).append(" ");
                    sb.append(mUser.isMale ? mStringSentM : mStringSentF).append(" ");
                }
                sb.append(mContext.getResources().getString(R.string.dialogs_sent_audio).toLowerCase());
                sb.setSpan(new TextAppearanceSpan(mContext, R.style.TextAppearance_Caption),
                        start, sb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            } else if (part.type == MessagePart.TYPE_PHOTO) {
                // The attach of a photo part is cast to PhotoInfo; a tap on the image opens the
                // gallery on this photo and a long-press starts multi-select with the message.
                PhotoInfo photoInfo = (PhotoInfo) part.attach;
                FiledImageView iv = new FiledImageView(mContext);
                iv.setOnClickListener(new PhotoClickListener(photoInfo));
                iv.setOnLongClickListener(new ChatLongClickListener(msg));

                if (!photoInfo.url.contains("http://") && !photoInfo.url.contains("https://")) {

                    Bitmap bitmap = ImageUtils.getBitmapByUri(Uri.parse(photoInfo.url),
                            mMsgImageWidth, mMsgImageHeight);
                    iv.setImageBitmap(bitmap);

                } else {
                    iv.setImageUrl(photoInfo.url, VolleySingleton.getImageLoader());
                }
                h.messagePanel.addView(iv, mMsgImageWidth, mMsgImageHeight);
                // A new text view starts only when something non-photo follows; consecutive photos
                // stack directly, and after a final photo sb goes into the current field once the
                // loop ends.
                if (i < parts.size() - 1 && parts.get(i + 1).type != MessagePart.TYPE_PHOTO) {
                    textField.setText(sb);
                    sb = new SpannableStringBuilder();
                    messageText = (type == TYPE_GENERAL_IN) ? (TextView) View.inflate(mContext,
                            R.layout.item_chat_message_in, null)
                            : (TextView) View.inflate(mContext,
                                    R.layout.item_chat_message_out, null);
                    h.messagePanel.addView(messageText, ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    textField = messageText;
                }
            } else if (part.type == MessagePart.TYPE_SMILE) {
                // A smile part with no attach is logged and left out of the text.
                Smile smile = (Smile) part.attach;
                if (smile == null) {
                    DebugLog.e(TAG, "failed to parse smile");
                } else {
                    int start;
                    // The code plus a space is appended and an ImageSpan covering exactly those
                    // characters draws the icon in their place. Example: code "ab" appends three
                    // characters and the span runs from length minus 3 to length.
                    String code = smile.code + " ";
                    sb.append(code);
                    start = code.length();

                    ImageSpan imageSpan = new ImageSpan(mContext, smile.iconId, ImageSpan.ALIGN_BOTTOM);
                    sb.setSpan(imageSpan, sb.length() - start, sb.length(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        // Flushes whatever accumulated after the last photo, or the whole text when there was no
        // photo.
        textField.setText(sb);

        // These listeners replace the one set inside the loop: a long-press starts multi-select,
        // and a tap toggles selection in multi-select or otherwise reports onMessageClick.
        h.message.setOnLongClickListener(new ChatLongClickListener(msg));
        h.message.setOnClickListener(new ActionModeClickListener(mMessageClickListener, msg.id, h.select));
    }

    /**
     * Appends the link text and covers exactly it with a URLSpan whose target is that same text.
     * Example: sb length 5 and a 12-character url give a span from 5 to 17.
     */
    private void bindLink(SpannableStringBuilder sb, MessagePart part) {
        int start = sb.length();
        int end = part.data.length();
        sb.append(part.data);
        URLSpan urlSpan = new URLSpan(part.data);
        sb.setSpan(urlSpan, start, end + start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Binds the single-photo layout; every photo part rebinds the same photoView, and since this
     * layout is chosen only for one-part messages it shows that one photo. In multi-select a tap
     * toggles the checkbox instead of opening the gallery.
     */
    private void bindPhotoView(View view, Message msg, int type) {
        PhotoViewHolder h = (PhotoViewHolder) view.getTag();
        if (type == TYPE_PHOTO_IN) {
            h.avatar.setAvatar(mUser, User.AVATAR_SMALL);
        }
        h.time.setText(MESSAGE_DATE_FORMAT.format(new Date(msg.time)));
        setupTimeVisibility(h, msg);
        for (MessagePart part : msg.parts) {
            if (part.type == MessagePart.TYPE_PHOTO) {
                PhotoInfo info = (PhotoInfo) part.attach;
                h.photoView.setOnClickListener(new ActionModeClickListener(new PhotoClickListener(
                        info), msg.id, h.select));
                h.photoView.setOnLongClickListener(new ChatLongClickListener(msg));

                if (!info.url.contains("http://") && !info.url.contains("https://")) {
                    Bitmap bitmap = ImageUtils.getBitmapByUri(Uri.parse(info.url),
                            mMsgImageWidth, mMsgImageHeight);
                    h.photoView.setImageBitmap(bitmap);
                } else {
                    h.photoView.setImageUrl(info.url, VolleySingleton.getImageLoader());
                }
            }
        }
    }

    private void bindMusicView(View view, Message msg, int type) {
        final MusicViewHolder h = (MusicViewHolder) view.getTag();
        if (type == TYPE_MUSIC_IN) {
            h.avatar.setAvatar(mUser, User.AVATAR_SMALL);
        }
        h.time.setText(MESSAGE_DATE_FORMAT.format(new Date(msg.time)));
        setupTimeVisibility(h, msg);

        // Reset first so updatePlayButton reports not playing when the message carries no music
        // part.
        h.track = null;
        for (MessagePart part : msg.parts) {
            if (part.type == MessagePart.TYPE_MUSIC) {
                final MusicTrack track = (MusicTrack) part.attach;
                h.track = track;
                if (TextUtils.isEmpty(track.title)) {
                    h.titleText.setText(R.string.default_track_title);
                } else {
                    h.titleText.setText(track.title);
                }
                if (TextUtils.isEmpty(track.artist)) {
                    h.authorText.setText(R.string.default_track_artist);
                } else {
                    h.authorText.setText(track.artist);
                }
                h.durationText.setText(track.durationStr);

                // The play button toggles and pauses when this track is playing; a tap on the
                // panel starts the track only if it is not already playing, then opens the player.
                h.playButton.setOnClickListener(new ActionModeClickListener(
                        new MusicPlayClickListener(track, h, false), msg.id, h.select));

                h.messagePanel.setOnClickListener(new ActionModeClickListener(
                        new MusicPlayClickListener(track, h, true), msg.id, h.select));

                h.messagePanel.setOnLongClickListener(new ChatLongClickListener(msg));

                // Brings the icon in line with MusicManager at once, since a recycled holder may
                // still show the state of its previous track.
                h.updatePlayButton();
            }
        }
    }

    private void bindGameMessage(View view, GameMessage msg, int type) {
        GameMessageViewHolder h = (GameMessageViewHolder) view.getTag();
        // Outgoing game rows never go through bindState, so their failure block is hidden here;
        // incoming ones show the sender avatar.
        if(type== TYPE_GAME_MESSAGE_IN || type == TYPE_GAME_MESSAGE_PHOTO_IN) {
            h.avatar.setAvatar(mUser, User.AVATAR_SMALL);
        } else {
            h.failLayout.setVisibility(View.INVISIBLE);
        }
        h.time.setText(MESSAGE_DATE_FORMAT.format(new Date(msg.time)));
        setupTimeVisibility(h, msg);

        // Empty text hides both the text view and its divider, leaving only the game title and
        // picture.
        if(TextUtils.isEmpty(msg.text)) {
            h.message.setVisibility(View.GONE);
            h.textDivider.setVisibility(View.GONE);
        } else {
            h.message.setVisibility(View.VISIBLE);
            h.textDivider.setVisibility(View.VISIBLE);
            h.message.setText(msg.text);
        }
        // Plain game rows show the game icon; the photo variants show the message's own image
        // instead.
        if(type == TYPE_GAME_MESSAGE_IN || type == TYPE_GAME_MESSAGE_OUT) {
            h.gameIcon.setImageUrl(msg.gameIconUrl);
        } else {
            h.image.setImageUrl(msg.imageUrl);
        }
        h.gameTitle.setText(msg.gameTitle);
        h.messagePanel.setOnClickListener(new ActionModeClickListener(mGameClickListener, msg.id, h.select));
        // The message goes into the panel's tag because mGameClickListener is one shared object
        // and reads the message from the clicked view.
        h.messagePanel.setTag(msg);
        h.messagePanel.setOnLongClickListener(new ChatLongClickListener(msg));
    }

    /**
     * Outside multi-select, pins the time visible on the last row and clears the time tag on
     * incoming rows; an outgoing row keeps what bindStateAnimation decided. It then writes a state
     * label when the layout has a status view, which findViewById leaves null in layouts without
     * message_status.
     */
    private void setupTimeVisibility(BaseViewHolder holder, Message msg) {
        if(!mActionMode) {
            if (isLastMessage(msg)) {
                holder.time.setVisibility(View.VISIBLE);
                holder.time.setTag(Boolean.TRUE);
            } else if (msg.isIncoming) {
                holder.time.setTag(null);
            }
        }
        if(holder.status != null) {
            switch (msg.state) {
                case Sending:
                    holder.status.setText(R.string.msg_status_sending);
                    break;
                case Sent:
                    holder.status.setText(R.string.msg_status_sent);
                    break;
                case Delivered:
                    holder.status.setText(R.string.msg_status_delivered);
                    break;
                case Read:
                    holder.status.setText(R.string.msg_status_read);
                    break;
                case SendError:
                    holder.status.setText(R.string.msg_status_error);
                    break;
                // States not listed above show an empty label.
                default:
                    holder.status.setText("");
                    break;
            }
        }
    }

    /**
     * Combines DateUtil.daysDifference with a day-of-month check to choose today, yesterday or the
     * day before yesterday, and falls back to the genitive d MMMM form for anything else.
     */
    private void bindDateSeparator(View view, Date date) {
        DateSeparatorViewHolder h = (DateSeparatorViewHolder) view.getTag();
        Calendar other = GregorianCalendar.getInstance();
        Calendar now = GregorianCalendar.getInstance();
        other.setTimeInMillis(date.getTime());
        Resources res = mContext.getResources();
        String dateStr;
        int diff = DateUtil.daysDifference(other.getTime(), now.getTime());
        // A non-positive difference means today when the day-of-month matches now's, otherwise
        // yesterday.
        if (diff <= 0) {
            if (now.get(GregorianCalendar.DAY_OF_MONTH) == other.get(GregorianCalendar.DAY_OF_MONTH)) {
                dateStr = res.getString(R.string.dialog_short_today);
            } else {
                dateStr = res.getString(R.string.dialog_short_yesterday);
            }
        } else if (diff <= 1) {
            Calendar yesterday = (Calendar) now.clone();
            yesterday.add(Calendar.DAY_OF_MONTH, -1);
            if (yesterday.get(GregorianCalendar.DAY_OF_MONTH) == other.get(GregorianCalendar.DAY_OF_MONTH)) {
                dateStr = res.getString(R.string.dialog_short_yesterday);
            } else {
                dateStr = res.getString(R.string.dialog_before_yesterday);
            }
        } else if (diff <= 2) {
            if (now.get(GregorianCalendar.DAY_OF_MONTH) - 2 == other.get(GregorianCalendar.DAY_OF_MONTH)) {
                dateStr = res.getString(R.string.dialog_before_yesterday);
            } else {
                dateStr = SEPARATOR_DATE_FORMAT.format(date);
            }
        } else {
            dateStr = SEPARATOR_DATE_FORMAT.format(date);
        }
        h.date.setText(dateStr);
    }

    /**
     * In multi-select, hides the time, shows the checkbox and syncs it with mSelected; otherwise
     * unchecks and hides it. The old listener is removed before setChecked in both branches
     * because a recycled checkbox still carries the previous row's listener, which would add or
     * remove that row's id.
     */
    private void setupMultiSelectMode(BaseViewHolder holder, Object item) {
        if (mActionMode) {
            holder.time.hide();
            holder.time.setTag(Boolean.TRUE);
            holder.select.setVisibility(View.VISIBLE);
            if(item instanceof Message) {
                final Message msg = (Message)item;
                holder.select.setOnCheckedChangeListener(null);
                holder.select.setChecked(mSelected.contains(msg.id));
                // Each check change updates mSelected, reports the new count and rebinds the list,
                // so every row reflects the same selection.
                holder.select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            mSelected.add(msg.id);
                        } else {
                            mSelected.remove(msg.id);
                        }
                        if (mMultiSelectModeListener != null) {
                            mMultiSelectModeListener.onSelectedCountChanged(mSelected.size());
                        }
                        notifyDataSetChanged();
                    }
                });
            }
        } else {
            holder.select.setOnCheckedChangeListener(null);
            holder.select.setChecked(false);
            holder.select.setVisibility(View.GONE);
        }
    }

    /**
     * Maps each view type to its holder class; all four game types share one holder and an unknown
     * type throws.
     */
    private Object createViewHolder(View view, int type) {
        switch (type) {
            case TYPE_GENERAL_IN:
            case TYPE_GENERAL_OUT:
                return new GeneralViewHolder(view);
            case TYPE_PHOTO_IN:
            case TYPE_PHOTO_OUT:
                return new PhotoViewHolder(view);
            case TYPE_MUSIC_IN:
            case TYPE_MUSIC_OUT:
                return new MusicViewHolder(view);
            case TYPE_DATE_SEPARATOR:
                return new DateSeparatorViewHolder(view);
            case TYPE_GAME_MESSAGE_IN:
            case TYPE_GAME_MESSAGE_OUT:
            case TYPE_GAME_MESSAGE_PHOTO_IN:
            case TYPE_GAME_MESSAGE_PHOTO_OUT:
                return new GameMessageViewHolder(view);
            default:
                throw new IllegalArgumentException("Wrong view type: " + type);
        }
    }

    /**
     * Long-press on any message view starts multi-select with this message already checked, and
     * returns true to consume the event so no click follows.
     */
    private class ChatLongClickListener implements View.OnLongClickListener {
        Message msg;

        private ChatLongClickListener(Message msg) {
            this.msg = msg;
        }

        @Override
        public boolean onLongClick(View view) {
            startMultiSelect(msg.id);
            return true;
        }
    }

    /**
     * Wraps a row's normal click: in multi-select a tap flips the row's checkbox, whose listener
     * from setupMultiSelectMode then updates mSelected; otherwise it forwards to delegate, which
     * may be null.
     */
    private class ActionModeClickListener implements View.OnClickListener {
        String id;
        CheckBox select;
        View.OnClickListener delegate;

        public ActionModeClickListener(View.OnClickListener delegate, String id, CheckBox select) {
            this.delegate = delegate;
            this.id = id;
            this.select = select;
        }

        @Override
        public void onClick(View v) {
            if (mActionMode) {
                select.setChecked(!mSelected.contains(id));
            } else if (delegate != null) {
                delegate.onClick(v);
            }
        }
    }

    /**
     * Holder for separator rows; it is not a BaseViewHolder, so separators take no part in
     * selection.
     */
    private static class DateSeparatorViewHolder {
        public TextView date;

        public DateSeparatorViewHolder(View root) {
            date = (TextView) root.findViewById(R.id.date);
        }
    }

    /**
     * messagePanel holds the layout's own text view as child 0; bindGeneralView adds and removes
     * the other children.
     */
    private static class GeneralViewHolder extends BaseViewHolder{
        public ViewGroup messagePanel;
        public TextView message;

        public GeneralViewHolder(View root) {
            super(root);
            messagePanel = (ViewGroup) root.findViewById(R.id.message_panel);
            message = (TextView) root.findViewById(R.id.message);
        }
    }

    public static class PhotoViewHolder extends BaseViewHolder {
        public FiledImageView photoView;

        public PhotoViewHolder(View root) {
            super(root);
            photoView = (FiledImageView) root.findViewById(R.id.photo);
        }
    }

    /**
     * Holder for music rows that also listens to the shared MusicManager while its view is
     * attached, so the play icon follows playback changes made anywhere.
     */
    public static class MusicViewHolder extends BaseViewHolder implements
            View.OnAttachStateChangeListener, MusicListener {

        public final View messagePanel;
        public final ImageButton playButton;
        public final TextView titleText;
        public final TextView authorText;
        public final TextView durationText;
        /**
         * Track currently bound, or null; compared with MusicManager's current track to set the
         * icon.
         */
        public MusicTrack track;
        /**
         * Result of the last updatePlayButton; MusicPlayClickListener reads it to choose between
         * pausing and starting playback.
         */
        public boolean isPlaying;

        private final MusicManager mMusicManager = MusicManager.getInstance();

        public MusicViewHolder(View root) {
            super(root);
            messagePanel = root.findViewById(R.id.message_panel);
            playButton = (ImageButton) root.findViewById(R.id.play);
            titleText = (TextView) root.findViewById(R.id.title);
            authorText = (TextView) root.findViewById(R.id.author);
            durationText = (TextView) root.findViewById(R.id.duration);
            // Registration follows attach and detach so a holder listens only while its row is in
            // a window.
            root.addOnAttachStateChangeListener(this);
        }

        @Override
        public void onViewAttachedToWindow(View v) {
            mMusicManager.registerMusicListener(this);
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            mMusicManager.unregisterMusicListener(this);
        }

        @Override
        public void onStateChanged(String playlistId, MusicTrack track, MusicService.State state) {
            updatePlayButton();
        }

        /**
         * Playing means MusicManager's playlist id is "chat", its current track has this track's
         * mid, and its state is Preparing or Playing; image level 1 is set for playing and 0
         * otherwise.
         */
        public void updatePlayButton() {
            String currentPlaylistId = mMusicManager.getCurrentPlaylistId();
            MusicTrack currentTrack = mMusicManager.getCurrentTrack();
            MusicService.State currentState = mMusicManager.getCurrentState();

            final boolean isChatTrack = TextUtils.equals(currentPlaylistId, "chat");
            final boolean isThisTrack = isChatTrack && track != null
                    && TextUtils.equals(currentTrack.mid, track.mid);
            final boolean isActive = currentState == MusicService.State.Preparing
                    || currentState == MusicService.State.Playing;
            isPlaying = isThisTrack && isActive;
            playButton.setImageLevel(isPlaying ? 1 : 0);
        }
    }

    public static class GameMessageViewHolder extends BaseViewHolder {
        public ViewGroup messagePanel;
        public TextView message;
        public NetworkImageView image;
        public AvatarImageView gameIcon;
        public TextView gameTitle;
        public View textDivider;

        public GameMessageViewHolder(View root) {
            super(root);
            messagePanel = (ViewGroup) root.findViewById(R.id.message_panel);
            message = (TextView) root.findViewById(R.id.message);
            textDivider = root.findViewById(R.id.text_divider);
            image = (NetworkImageView) root.findViewById(R.id.image);
            gameIcon = (AvatarImageView) root.findViewById(R.id.game_icon);
            gameTitle = (TextView) root.findViewById(R.id.game_title);
        }
    }

    /**
     * Views that row layouts may contain; a field stays null where the layout lacks that id, which
     * is why retry, cancel and status are checked before use.
     */
    public static class BaseViewHolder {
        public CheckBox select;
        public AvatarImageView avatar;
        public AutoHidingTextView time;
        public TextView status;
        public View infoLayout;
        public View failLayout;
        public View retryButton;
        public View cancelButton;

        public BaseViewHolder(View root) {
            avatar = (AvatarImageView) root.findViewById(R.id.avatar);
            time = (AutoHidingTextView) root.findViewById(R.id.time);
            infoLayout = root.findViewById(R.id.info_layout);
            failLayout = root.findViewById(R.id.fail_layout);
            retryButton = root.findViewById(R.id.retry);
            cancelButton = root.findViewById(R.id.cancel);
            select = (CheckBox) root.findViewById(R.id.selected);
            status = (TextView) root.findViewById(R.id.message_status);
        }
    }

    /**
     * Leaves multi-select, then opens GalleryActivity on a fixed album made of this one photo,
     * with owner info hidden.
     */
    private class PhotoClickListener implements View.OnClickListener {
        private PhotoInfo info;

        public PhotoClickListener(PhotoInfo info) {
            this.info = info;
        }

        @Override
        public void onClick(View v) {
            if (mMultiSelectModeListener != null) {
                mMultiSelectModeListener.onActionModeEnabled(false);
            }

            ArrayList<PhotoInfo> photos = new ArrayList<PhotoInfo>();
            photos.add(this.info);
            Intent intent = new Intent(mContext, GalleryActivity.class);
            intent.putExtra("gallery_type", BaseGalleryStrategy.TYPE_FIXED_ALBUM);
            intent.putExtra("hide_owner_info", true);
            intent.putParcelableArrayListExtra("photos_list", photos);
            mContext.startActivity(intent);
        }
    }

    /**
     * Two instances are bound per music row: showPlayer false for the play button and true for the
     * panel.
     */
    private class MusicPlayClickListener implements View.OnClickListener {
        private final MusicTrack mTrack;
        private final MusicViewHolder mHolder;
        private final boolean mShowPlayer;

        public MusicPlayClickListener(MusicTrack track, MusicViewHolder holder, boolean showPlayer) {
            mTrack = track;
            mHolder = holder;
            mShowPlayer = showPlayer;
        }

        @Override
        public void onClick(View v) {
            if (mMultiSelectModeListener != null) {
                mMultiSelectModeListener.onActionModeEnabled(false);
            }

            if (mShowPlayer) {
                playPause(false);
                Utils.showPlayer(mContext);
            } else {
                playPause(true);
            }
        }

        /**
         * If this track is playing, only a button tap pauses it and the panel leaves it running;
         * otherwise the playlist becomes just this track, tagged as coming from chat, and playback
         * starts.
         */
        private void playPause(boolean fromButton) {
            if (mHolder.isPlaying) {
                if (fromButton) {
                    Utils.pauseMusic(mContext);
                }
            } else {
                Playlist.getInstance(mContext).setPlaylist(
                        Collections.<MusicTrack> singletonList(mTrack), Playlist.SOURCE_CHAT);
                Utils.playMusicTrack(mContext, mTrack);
            }
        }
    }

    /**
     * Removes every selected message from mMessages, tidies separators and hands the removed
     * messages to onDeleteMultiple; only the in-memory list changes here. i is stepped back after
     * each removal so the entry that shifted into i is checked next.
     */
    public void deleteSelected() {
        List<Message> deleted = new ArrayList<Message>();
        for (int i = 0; i < mMessages.size(); i++) {
            Object item = mMessages.get(i);
            if (item instanceof Message) {
                Message msg = (Message) item;
                if (mSelected.contains(msg.id)) {
                    mMessages.remove(i);
                    deleted.add(msg);
                    i--;
                }
            }
        }
        deleteUnnecessaryDates();

        if (mMultiSelectModeListener != null) {
            mMultiSelectModeListener.onDeleteMultiple(deleted);
        }
    }

    /**
     * Collects the text of selected messages in list order and puts it on the clipboard as plain
     * text. Game messages add their text trimmed by trimAppPayload, with no newline after; regular
     * ones add text and link data, and smiles as their code, or raw data when the code is empty or
     * the attach is not a Smile. Photo, music, file and other parts add nothing, and nothing is
     * copied when no text was gathered.
     */
    public void copySelected() {
        StringBuilder sb = new StringBuilder();
        for (Object item : mMessages) {
            if(item instanceof GameMessage) {
                final GameMessage msg = (GameMessage)item;
                if (mSelected.contains(msg.id)) {
                    final String text = MessageDivider.trimAppPayload(msg.text);
                    sb.append(text);
                }
            } else if (item instanceof Message) {
                Message msg = (Message) item;
                if (mSelected.contains(msg.id)) {
                    for (MessagePart part : msg.parts) {
                        if (part.type == MessagePart.TYPE_TEXT || part.type == MessagePart.TYPE_LINK) {
                            sb.append(part.data);
                        } else if (part.type == MessagePart.TYPE_SMILE) {
                            if (part.attach != null && part.attach instanceof Smile) {
                                Smile smile = (Smile) part.attach;
                                if (!TextUtils.isEmpty(smile.code)) {
                                    sb.append(smile.code);
                                } else {
                                    sb.append(part.data);
                                }
                            } else {
                                sb.append(part.data);
                            }
                        }
                    }
                    // A "\n" follows each copied message once anything has been gathered.
                    if (sb.length() > 0) {
                        sb.append("\n");
                    }
                }
            }
        }
        if (sb.length() > 0) {
            ClipData data = ClipData.newPlainText("DialogMessage", sb.toString());
            ClipboardManager clipboard =
                    (ClipboardManager) mContext
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(data);
        }
    }

    /**
     * Returns the adapter's own set, not a copy, so callers see and change the live selection.
     */
    public Set<String> getSelectedMessages() {
        return mSelected;
    }

    /**
     * onMessageClick fires for taps on a text message outside multi-select, onGameMessageClick for
     * taps on a game panel.
     */
    public static interface OnChatMessageClickListener {

        void onMessageClick();

        void onGameMessageClick(GameMessage gameMessage);
    }

    public void setOnMessageClickListener(OnChatMessageClickListener listener) {
        mChatAdapterListener = listener;
    }

    public void setUser(User user) {
        this.mUser = user;
    }

    /**
     * The adapter closes this cursor when setMessageCursor gets another one.
     */
    public Cursor getCursor() {
        return mCursor;
    }

    private View.OnClickListener mMessageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mChatAdapterListener != null) {
                mChatAdapterListener.onMessageClick();
            }
        }
    };

    /**
     * Static and shared by all adapters; it reads the Long row id set by bindState and deletes
     * that row under the message content URI through the application's content resolver.
     */
    private static View.OnClickListener sCancelClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            long id = (Long)v.getTag();
            MyWorldApp.getInstance().getContentResolver().delete(
                ContentUris.withAppendedId(MyContract.Message.CONTENT_URI, id), null, null);
        }
    };

    /**
     * Forwards the row id and text pair set by bindState; nothing happens until
     * setOnRetryClickListener supplies an action.
     */
    private View.OnClickListener sRetryClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            @SuppressWarnings("unchecked")
            Pair<Long, String> tag = (Pair<Long, String>)v.getTag();
            if(mOnRetryClickListener != null) {
                mOnRetryClickListener.run(tag);
            }
        }
    };

    public void setOnRetryClickListener(Action<Pair<Long, String>> listener) {
        mOnRetryClickListener = listener;
    }

    /**
     * Reads the GameMessage stored in the panel tag by bindGameMessage and ignores taps in
     * multi-select.
     */
    private View.OnClickListener mGameClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            GameMessage msg = (GameMessage)v.getTag();
            if(!mActionMode && mChatAdapterListener != null) {
                mChatAdapterListener.onGameMessageClick(msg);
            }
        }
    };

    /**
     * Enters multi-select with exactly the given ids checked; while already in multi-select it
     * changes nothing, so a long-press then leaves the selection as is.
     */
    public void startMultiSelect(String... ids) {
        if (!mActionMode) {
            mSelected.clear();
            mSelected.addAll(Arrays.asList(ids));
            setActionMode(true);
            if (mMultiSelectModeListener != null) {
                mMultiSelectModeListener.onActionModeEnabled(true);
            }
        }
    }

    /**
     * Only sets the flag and rebinds rows; leaving multi-select keeps mSelected, which
     * startMultiSelect clears on the next entry.
     */
    public void setActionMode(boolean actionMode) {
        mActionMode = actionMode;
        notifyDataSetChanged();
    }

    /**
     * Layout for each view type; it must agree with createViewHolder, whose holders look up ids in
     * these layouts. An unknown type yields 0.
     */
    private int chooseLayout(int type) {
        int result = 0;
        switch(type) {
        case TYPE_GENERAL_IN:
            result = R.layout.item_msg_general_in;
            break;
        case TYPE_GENERAL_OUT:
            result = R.layout.item_msg_general_out;
            break;
        case TYPE_PHOTO_IN:
            result = R.layout.item_msg_with_photo_in;
            break;
        case TYPE_PHOTO_OUT:
            result = R.layout.item_msg_with_photo_out;
            break;
        case TYPE_MUSIC_IN:
            result = R.layout.item_msg_with_music_in;
            break;
        case TYPE_MUSIC_OUT:
            result = R.layout.item_msg_with_music_out;
            break;
        case TYPE_DATE_SEPARATOR:
            result = R.layout.item_date_separator;
            break;
        case TYPE_GAME_MESSAGE_IN:
            result = R.layout.item_msg_from_game_in;
            break;
        case TYPE_GAME_MESSAGE_OUT:
            result = R.layout.item_msg_from_game_out;
            break;
        case TYPE_GAME_MESSAGE_PHOTO_IN:
            result = R.layout.item_msg_from_game_photo_in;
            break;
        case TYPE_GAME_MESSAGE_PHOTO_OUT:
            result = R.layout.item_msg_from_game_photo_out;
            break;
        }
        return result;
    }

}
