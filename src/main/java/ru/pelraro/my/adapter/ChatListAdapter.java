package ru.pelraro.my.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import java.util.List;
import java.util.regex.Matcher;

import ru.pelraro.my.R;
import ru.pelraro.my.remote.model.Message;
import ru.pelraro.my.remote.model.MessagePart;
import ru.pelraro.my.remote.model.Smile;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.remote.util.MessageDivider;
import ru.pelraro.my.remote.volley.AvatarImageView;
import ru.pelraro.my.ui.CounterView;
import ru.pelraro.my.util.DateUtil;
import ru.pelraro.my.util.DebugLog;
import ru.pelraro.my.util.DeviceMetrics;
import ru.pelraro.my.util.ImageUtils;

/**
 * Адаптер списка диалогов.
 */
public class ChatListAdapter extends CursorAdapter {
    private static final String TAG = "ChatListAdapter";
    private static Drawable FAKE_DRAWABLE;

    private Context mContext;
    private BitmapDrawable mReadEnvelopeDrawable;
    private BitmapDrawable mUnreadEnvelopeDrawable;

    public ChatListAdapter(Context context, Cursor c) {
        super(context, c, 0);
        mContext = context;

        // This is shared by all instances and rebuilt by each constructor. It is a transparent
        // 22dp square that pads the end of every last-message line.
        FAKE_DRAWABLE = new ColorDrawable(Color.TRANSPARENT);
        int size = DeviceMetrics.dpToPx(22);
        FAKE_DRAWABLE.setBounds(0, 0, size, size);

        Resources res = context.getResources();
        int paddingx = DeviceMetrics.dpToPx(3);
        Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.ic_chat_read_00068);
        mReadEnvelopeDrawable = new BitmapDrawable(res, bitmap);
        // setCompoundDrawables draws with these bounds, not the intrinsic ones. With bounds (0,
        // 3dp, w, 3dp + h), the envelope sits 3dp lower.
        mReadEnvelopeDrawable.setBounds(0, paddingx, bitmap.getWidth(), paddingx + bitmap.getHeight());
        bitmap = BitmapFactory.decodeResource(res, R.drawable.ic_chat_read_00058);
        mUnreadEnvelopeDrawable = new BitmapDrawable(res, bitmap);
        mUnreadEnvelopeDrawable.setBounds(0, paddingx, bitmap.getWidth(), paddingx + bitmap.getHeight());
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = View.inflate(mContext, R.layout.item_chat, null);
        view.setTag(new DialogViewHolder(view));
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        DialogViewHolder holder = (DialogViewHolder) view.getTag();

        String name = cursor.getString(cursor.getColumnIndexOrThrow("full_name"));
        String uid = cursor.getString(cursor.getColumnIndexOrThrow("uid"));
        int unreadCount = cursor.getInt(cursor.getColumnIndexOrThrow("unread_count"));
        long lastTime = cursor.getLong(cursor.getColumnIndexOrThrow("last_time"));
        // The column holds the enum ordinal. An out-of-range value throws
        // ArrayIndexOutOfBoundsException.
        Message.State state = Message.State.values()[cursor.getInt(cursor.getColumnIndexOrThrow("state"))];
        boolean online = cursor.getInt(cursor.getColumnIndexOrThrow("is_online")) == 1;
        boolean isAnswerRemote = cursor.getInt(cursor.getColumnIndexOrThrow("is_incoming")) == 1;
        String lastMessage = extractLastMessagePart(cursor.getString(cursor.getColumnIndexOrThrow("last_message")), isAnswerRemote);
        int protoUserType = cursor.getInt(cursor.getColumnIndexOrThrow("proto_user_type"));

        SpannableStringBuilder convertedLastMsg = new SpannableStringBuilder();
        // Views are recycled, so each branch must set or clear the left drawable. Outgoing
        // messages get an envelope; incoming ones get none.
        if (!isAnswerRemote) {
            if (state != Message.State.Read) {
                holder.lastMessage.setCompoundDrawables(mUnreadEnvelopeDrawable, null, null, null);
            } else {
                holder.lastMessage.setCompoundDrawables(mReadEnvelopeDrawable, null, null, null);
            }
        } else {
            holder.lastMessage.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        convertedLastMsg.append(lastMessage);

        if (protoUserType == 0) {
            holder.avatar.setShouldCleanImageOnEmptyUrl(true);
            holder.avatar.setAvatar(cursor, User.AVATAR_FEED);
            holder.photoUserIcon.setVisibility(View.GONE);
        }
        else {
            holder.avatar.setShouldCleanImageOnEmptyUrl(false);
            // For other user types, uid is parsed as a contact id. A non-numeric uid lands in the
            // catch and clears the image.
            try {
                int contactId = Integer.parseInt(uid);
                Bitmap image = ImageUtils.loadContactPhoto(mContext.getContentResolver(), contactId);
                if (image != null) {
                    holder.avatar.setImageBitmap(image);
                }
                else {
                    holder.avatar.setImageResource(R.drawable.no_photo_feed);
                }
            } catch (Exception e) {
                DebugLog.e(TAG, "contact avatar load error", e);
                holder.avatar.setImageUrl(null);
            }
            holder.photoUserIcon.setVisibility(View.VISIBLE);
        }

        holder.avatar.setOnline(online);
        holder.name.setText(name);

        // Matching runs on a String copy. Its offsets stay valid for setSpan because the builder's
        // text is not changed inside the loop.
        Matcher smileMatcher = MessageDivider.REGEX_SMILE.matcher(convertedLastMsg.toString());
        while (smileMatcher.find()) {
            // Изображения смайлов
            String code = smileMatcher.group(1);
            Smile info;
            // Codes starting with ":msmile" are looked up in the newer smile table and others in
            // the old one. An unknown code stays plain text.
            if (code.startsWith(":msmile")) {
                info = Smile.getSmileByDescriptor(code);
            } else {
                info = Smile.getOldSmileByDescriptor(code);
            }
            if (info != null) {
                convertedLastMsg.setSpan(new ImageSpan(mContext, info.iconId, ImageSpan.ALIGN_BOTTOM), smileMatcher.start(), smileMatcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        ImageSpan fakeSpan = new ImageSpan(FAKE_DRAWABLE, ImageSpan.ALIGN_BOTTOM);
        // The three appended characters are covered by the transparent span, so the line always
        // ends with a blank 22dp box. The -3 must match the appended length.
        convertedLastMsg.append("bla");
        convertedLastMsg.setSpan(fakeSpan, convertedLastMsg.length() - 3, convertedLastMsg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        holder.lastMessage.setText(convertedLastMsg);

        String time = DateUtil.formatShortDate(lastTime);
        // The unread counter and the time share one slot, and a positive count hides the time.
        if (unreadCount > 0) {
            holder.lastMessageTime.setVisibility(View.GONE);
            holder.unreadCount.setCount(unreadCount);
            holder.unreadCount.setVisibility(View.VISIBLE);
        } else {
            holder.lastMessageTime.setVisibility(View.VISIBLE);
            holder.lastMessageTime.setText(time);
            holder.unreadCount.setVisibility(View.GONE);
        }
        // This resets any swipe offset and fade left on a recycled row.
        holder.swipingLayout.setTranslationX(0);
        holder.swipingLayout.setAlpha(1f);
    }

    /**
     * @param raw должно содержать сырой текст сообщения
     * @return Должно вернуть последнюю плашку с сообщением
     */
    private String extractLastMessagePart(String raw, boolean isAnswerRemote) {
        // An empty part list gives "". A media last part (types 2 and 4 to 7) gives a label that
        // depends on the message direction.
        List<MessagePart> messageParts = MessageDivider.divide(raw);
        if (messageParts.isEmpty()) {
            return "";
        }

        MessagePart lastPart = messageParts.get(messageParts.size() - 1);
        int type = lastPart.type;
        if (type == MessagePart.TYPE_PHOTO) { // фото
            return mContext.getString(isAnswerRemote ? R.string.chat_photo_in : R.string.chat_photo_out);
        } else if (type == MessagePart.TYPE_FILE) { // файл
            return mContext.getString(isAnswerRemote ? R.string.chat_file_in : R.string.chat_file_out);
        } else if (type == MessagePart.TYPE_VIDEO) { // видео
            return mContext.getString(isAnswerRemote ? R.string.chat_video_in : R.string.chat_video_out);
        } else if (type == MessagePart.TYPE_AUDIO || type == MessagePart.TYPE_MUSIC) { // аудио
            return mContext.getString(isAnswerRemote ? R.string.chat_audio_in : R.string.chat_audio_out);
        }

        StringBuilder text = new StringBuilder();
        // Otherwise, trailing parts are joined from the end back to the nearest part of type 2, 4,
        // 5 or 6. For example, [text a, photo, text b, text c] gives "bc".
        for (int i = messageParts.size() - 1; i >= 0; i--) {
            MessagePart messagePart = messageParts.get(i);
            int partType = messagePart.type;
            if (partType == MessagePart.TYPE_PHOTO ||
                    partType == MessagePart.TYPE_FILE ||
                    partType == MessagePart.TYPE_VIDEO ||
                    partType == MessagePart.TYPE_AUDIO) {
                break;
            }
            text.insert(0, messageParts.get(i).data);
        }

        return text.toString();
    }

    private static class DialogViewHolder {
        public View swipingLayout;
        public AvatarImageView avatar;
        public TextView name;
        public TextView lastMessageTime;
        public CounterView unreadCount;
        public TextView lastMessage;
        public ImageView photoUserIcon;

        public DialogViewHolder(View view) {
            swipingLayout = view.findViewById(R.id.swiping_layout);

            avatar = (AvatarImageView) view.findViewById(R.id.avatar);
            name = (TextView) view.findViewById(R.id.name);
            lastMessageTime = (TextView) view.findViewById(R.id.last_message_time);
            unreadCount = (CounterView) view.findViewById(R.id.unread_count);
            lastMessage = (TextView) view.findViewById(R.id.last_message);

            photoUserIcon = (ImageView) view.findViewById(R.id.proto_user_icon);
        }
    }
}
