/*
 * Renders a conversation as list rows, choosing one of four layouts by message direction and by
 * whether any part is a photo. Text-only rows put all parts into one TextView. Photo rows rebuild
 * a container of alternating text views and sized photo frames on every bind. Each smile part is
 * first drawn as a stub image span and then loaded by the image loader into a detached ImageView
 * whose tag carries a SmileInfo. The adapter itself is the loading listener: it swaps the loaded
 * bitmap into the span at the recorded offset. The detached views are kept per holder and reused
 * in order on the next bind.
 */
package ru.pelraro.my.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.ImageSource;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.LinkedList;
import java.util.List;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.MainActivity;
import ru.pelraro.my.fragment.OnMessageClickListener;
import ru.pelraro.my.fragment.SinglePhotoFragment;
import ru.pelraro.my.remote.model.Message;
import ru.pelraro.my.remote.model.MessagePart;
import ru.pelraro.my.remote.uil.DefaultLoadingListener;
import ru.pelraro.my.util.DateUtil;
import ru.pelraro.my.util.ImageOptions;

public class ThreadAdapter extends BaseAdapter implements ImageLoadingListener {

    private static final int TYPE_GENERAL_IN = 0;
    private static final int TYPE_GENERAL_OUT = 1;
    private static final int TYPE_PHOTO_IN = 2;
    private static final int TYPE_PHOTO_OUT = 3;

    private Context mContext;

    private List<Message> mMessages;
    private OnMessageClickListener mOnMessageClickListener;

    /**
     * Pixel sizes read once from resources: the largest photo side, the message text size, and the
     * square size of each smile target.
     */
    private int mMaxPhotoSize;
    private int mMsgTextSize;
    private int mSmileSize;


    public ThreadAdapter(Context context, List<Message> messages) {
        mContext = context;
        mMessages = messages;

        Resources r = mContext.getResources();
        mMaxPhotoSize = r.getDimensionPixelSize(R.dimen.max_msg_photo_size);
        mMsgTextSize = r.getDimensionPixelSize(R.dimen.msg_text_size);
        mSmileSize = r.getDimensionPixelSize(R.dimen.smile_size);
    }

    @Override
    public int getCount() {
        return mMessages.size();
    }

    @Override
    public Object getItem(int position) {
        return mMessages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    /**
     * Type id is calculated based on two factors:
     * - message is incoming or outgoing
     * - message is plain text or text + photo
     * This means that there can only be 4 types.
     */
    @Override
    public int getItemViewType(int position) {
        final Message msg = mMessages.get(position);

        return msg.isIncoming
                ? (hasPhoto(msg) ? TYPE_PHOTO_IN : TYPE_GENERAL_IN)
                : (hasPhoto(msg) ? TYPE_PHOTO_OUT : TYPE_GENERAL_OUT);
    }

    /**
     * Does this message contain at least one photo
     */
    private boolean hasPhoto(Message msg) {
        for (MessagePart part : msg.parts) {
            if (part.type == MessagePart.TYPE_PHOTO) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows are never enabled as list items; clicks are handled instead by listeners set on
        // each row's message layout and text views.
        return false;
    }

    @Override
    public int getViewTypeCount() {
        return 4;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        int type = getItemViewType(position);

        // Only new views need a holder; a recycled view already carries one for this type because
        // reuse follows getItemViewType.
        if (view == null) {
            int layoutId = chooseLayout(type);
            view = View.inflate(mContext, layoutId, null);
            view.setTag(createViewHolder(view, type));
        }

        final Message msg = mMessages.get(position);
        if (type == TYPE_GENERAL_IN || type == TYPE_GENERAL_OUT) {
            bindGeneralView(view, msg);
        } else {
            bindPhotoView(view, msg);
        }

        return view;
    }

    public void setOnMessageClickListener(OnMessageClickListener listener) {
        mOnMessageClickListener = listener;
    }

    private void bindGeneralView(View view, final Message msg) {
        final GeneralViewHolder holder = (GeneralViewHolder) view.getTag();


        SpannableStringBuilder text = new SpannableStringBuilder();

        // Fresh lists for this bind. They replace the holder's list at the end, so the next bind
        // of this row can reuse these views.
        List<ImageView> fakeImageViews = new LinkedList<ImageView>();
        List<SmileInfo> smiles = new LinkedList<SmileInfo>();

        cancelSmilesLoading(holder.fakeImageViews);

        for (MessagePart part : msg.parts) {
            switch (part.type) {
                case MessagePart.TYPE_TEXT:
                case MessagePart.TYPE_UNKNOWN:
                case MessagePart.TYPE_LINK:
                    text.append(part.data);
                    break;

                case MessagePart.TYPE_SMILE:
                    // Each smile becomes an object replacement character plus a space, and the
                    // stub span covers only that character. Example: after two characters of text,
                    // the length becomes 4, the span covers 2..3, and 2 is recorded as the smile
                    // position.
                    text.append("\ufffc ");
                    ImageSpan span = new ImageSpan(mContext, R.drawable.stub_smile, DynamicDrawableSpan.ALIGN_BASELINE);
                    text.setSpan(span, text.length() - 2, text.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    final ImageView fakeImageView;
                    final SmileInfo smileInfo;
                    // Detached image views from the previous bind are taken in order before new
                    // ones are created, so their existing SmileInfo tags are rewritten rather than
                    // allocated again.
                    if (!holder.fakeImageViews.isEmpty()) {
                        fakeImageView = holder.fakeImageViews.get(0);
                        holder.fakeImageViews.remove(0);
                        smileInfo = (SmileInfo) fakeImageView.getTag();
                    } else {
                        fakeImageView = new ImageView(mContext);
                        fakeImageView.setLayoutParams(new ViewGroup.LayoutParams(mSmileSize, mSmileSize));
                        smileInfo = new SmileInfo();
                        fakeImageView.setTag(smileInfo);
                    }

                    smileInfo.mUrl = part.data;
                    // The SmileInfo points at the same builder that is later set on the view, so
                    // the listener can add the real image span to it and set the text again.
                    smileInfo.mTextView = holder.message;
                    smileInfo.mSmilePosition = text.length() - 2;
                    smileInfo.mText = text;
                    smiles.add(smileInfo);
                    fakeImageViews.add(fakeImageView);
                    break;
            }
        }

        // Loads are started before the text is set below, so any span the listener adds during
        // this call is already in the builder that gets displayed.
        displaySmiles(fakeImageViews, smiles);
        holder.fakeImageViews = fakeImageViews;

        holder.message.setText(text);

        // A new listener is set on every bind so that a click reports the message now shown in the
        // recycled row.
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnMessageClickListener != null) {
                    mOnMessageClickListener.onMessageClick(msg, holder.message);
                }
            }
        });

        holder.time.setText(DateUtil.formatFeedDate(msg.time, mContext));
    }


    private void bindPhotoView(View view, final Message msg) {
        final PhotoViewHolder holder = (PhotoViewHolder) view.getTag();


        // The container is rebuilt from the parts on every bind, so the views of the previously
        // bound message are dropped first.
        holder.msgContainer.removeAllViews();

        holder.time.setText(DateUtil.formatFeedDate(msg.time, mContext));

        // Stays null until a text or smile part arrives; null and empty both mean there is no
        // pending text segment.
        SpannableStringBuilder text = null;

        List<ImageView> fakeImageViews = new LinkedList<ImageView>();
        List<SmileInfo> smiles = new LinkedList<SmileInfo>();


        // Smiles of the text segment still being built. Their TextView does not exist until a
        // photo or the end of the parts closes the segment.
        List<ImageView> tmpFakeImageViews = new LinkedList<ImageView>();
        List<SmileInfo> tmpSmiles = new LinkedList<SmileInfo>();

        cancelSmilesLoading(holder.fakeImageViews);

        for (MessagePart part : msg.parts) {

            switch (part.type) {
                case MessagePart.TYPE_TEXT:
                case MessagePart.TYPE_UNKNOWN:
                case MessagePart.TYPE_LINK:
                    if (text == null) {
                        text = new SpannableStringBuilder();
                    }
                    text.append(part.data);
                    break;

                case MessagePart.TYPE_SMILE:
                    if (text == null) {
                        text = new SpannableStringBuilder();
                    }
                    text.append("\ufffc ");
                    ImageSpan span = new ImageSpan(mContext, R.drawable.stub_smile, DynamicDrawableSpan.ALIGN_BASELINE);
                    text.setSpan(span, text.length() - 2, text.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    final ImageView fakeImageView;
                    final SmileInfo smileInfo;
                    if (!holder.fakeImageViews.isEmpty()) {
                        fakeImageView = holder.fakeImageViews.get(0);
                        holder.fakeImageViews.remove(0);
                        smileInfo = (SmileInfo) fakeImageView.getTag();
                    } else {
                        fakeImageView = new ImageView(mContext);
                        fakeImageView.setLayoutParams(new ViewGroup.LayoutParams(mSmileSize, mSmileSize));
                        smileInfo = new SmileInfo();
                        fakeImageView.setTag(smileInfo);
                    }

                    smileInfo.mUrl = part.data;
                    // No TextView is set here; it is assigned once the segment is turned into a
                    // view.
                    smileInfo.mSmilePosition = text.length() - 2;
                    smileInfo.mText = text;

                    tmpSmiles.add(smileInfo);
                    tmpFakeImageViews.add(fakeImageView);
                    break;


                case MessagePart.TYPE_PHOTO:
                    // Pending text before a photo becomes its own TextView, so a message of text,
                    // photo, text yields three children in that order. The pending builder is then
                    // reset, and the segment's smiles are moved into the row-wide lists.
                    if (!TextUtils.isEmpty(text)) { // текст-фото-текст
                        // create textview;
                        final TextView textView = buildTextView();

                        // set text view for smiles
                        for (SmileInfo smiInfo : tmpSmiles) {
                            smiInfo.mTextView = textView;
                        }

                        // display smiles
                        displaySmiles(tmpFakeImageViews, tmpSmiles);

                        // append text
                        textView.setText(text);
                        textView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (mOnMessageClickListener != null) {
                                    mOnMessageClickListener.onMessageClick(msg, holder.msgContainer);
                                }
                            }
                        });
                        holder.msgContainer.addView(textView);

                        text = null;

                        // smiles-info for one textview - put to common list
                        fakeImageViews.addAll(tmpFakeImageViews);
                        smiles.addAll(tmpSmiles);
                        tmpSmiles.clear();
                        tmpFakeImageViews.clear();
                    }

                    View photoView = buildPhotoView(part);
                    holder.msgContainer.addView(photoView);
                    break;
            }
        }

        // Text after the last photo is flushed the same way as text before a photo.
        if (!TextUtils.isEmpty(text)) {
            TextView tv = buildTextView();
            for (SmileInfo smiInfo : tmpSmiles) {
                smiInfo.mTextView = tv;
            }
            displaySmiles(tmpFakeImageViews, tmpSmiles);
            tv.setText(text);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnMessageClickListener != null) {
                        mOnMessageClickListener.onMessageClick(msg, holder.msgContainer);
                    }
                }
            });
            holder.msgContainer.addView(tv);

            fakeImageViews.addAll(tmpFakeImageViews);
            smiles.addAll(tmpSmiles);
        }

        // Only smiles whose segment became a view are kept for reuse on the next bind.
        holder.fakeImageViews = fakeImageViews;

        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnMessageClickListener != null) {
                    mOnMessageClickListener.onMessageClick(msg, holder.msgContainer);
                }
            }
        });
    }

    @SuppressLint("NewApi")
    private TextView buildTextView() {
        TextView tv = new TextView(mContext);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tv.setLayoutParams(params);
        tv.setTextColor(Color.BLACK);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, mMsgTextSize);
        tv.setLinksClickable(true);
        tv.setAutoLinkMask(Linkify.ALL);

        // On API levels above 10 the text is made selectable; on older levels a link movement
        // method is set instead so that links can be tapped.
        if (Build.VERSION.SDK_INT > 10) {
            tv.setTextIsSelectable(true);
        } else {
            tv.setMovementMethod(LinkMovementMethod.getInstance());
        }

        return tv;
    }

    private View buildPhotoView(MessagePart part) {
        int boundsWidth = mMaxPhotoSize;
        int boundsHeight = mMaxPhotoSize;
        // Without a positive size, the box is a square of mMaxPhotoSize. Example: with a limit of
        // 300, a 400x600 part (width x height) gets factor 0.5 and becomes 200x300. A part that
        // fits within the limit keeps its own size.
        if (part.height > 0 && part.width > 0) {
            double factor = Math.min(1.0, (double) mMaxPhotoSize / Math.max(part.height, part.width));
            boundsHeight = (int) (part.height * factor);
            boundsWidth = (int) (part.width * factor);
        }

        // The frame gets the computed box as its size before it is added to the container. Its
        // progress bar is handed to the loading listener used for the photo.
        FrameLayout photoView = (FrameLayout) View.inflate(mContext, R.layout.item_msg_photo, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(boundsWidth, boundsHeight);
        photoView.setLayoutParams(params);

        ImageView photoIV = (ImageView) photoView.findViewById(R.id.photo);
        // Each photo view gets its own listener bound to that part's URL.
        photoIV.setOnClickListener(new PhotoClickListener(part.data));

        ProgressBar pb = (ProgressBar) photoView.findViewById(R.id.progress_bar);

        ImageLoader.getInstance().displayImage(part.data, photoIV,
                ImageOptions.sMsgOptions, new DefaultLoadingListener(pb));

        return photoView;
    }


    private void displaySmiles(List<ImageView> fakeImageViews, List<SmileInfo> smiles) {
        ImageLoader imgLoader = ImageLoader.getInstance();
        // Both lists are built in step, so index i pairs each target view with its SmileInfo. This
        // adapter is the listener that receives each result.
        for (int i = 0; i < fakeImageViews.size(); i++) {
            imgLoader.displayImage(smiles.get(i).mUrl, fakeImageViews.get(i),
                    ImageOptions.sSmileOptions, this);
        }
    }

    private void cancelSmilesLoading(List<ImageView> fakeImageViews) {
    }

    private int chooseLayout(int type) {
        // Returns 0 for a type outside the four constants; getItemViewType only produces those
        // four.
        int layout = 0;
        switch (type) {
            case TYPE_GENERAL_IN:
                layout = R.layout.item_msg_general_in;
                break;

            case TYPE_GENERAL_OUT:
                layout = R.layout.item_msg_general_out;
                break;

            case TYPE_PHOTO_IN:
                layout = R.layout.item_msg_with_photo_in;
                break;

            case TYPE_PHOTO_OUT:
                layout = R.layout.item_msg_with_photo_out;
                break;
        }
        return layout;
    }

    private BaseViewHolder createViewHolder(View view, final int type) {
        BaseViewHolder holder;
        if (type == TYPE_GENERAL_IN || type == TYPE_GENERAL_OUT) {
            holder = new GeneralViewHolder(view);
        } else {
            holder = new PhotoViewHolder(view);
        }
        return holder;
    }

    private static class BaseViewHolder {

        /**
         * Detached smile targets from this row's last bind, reused in order by the next bind.
         */
        public List<ImageView> fakeImageViews = new LinkedList<ImageView>();

        public TextView time;
        public LinearLayout layout;

        public BaseViewHolder(View view) {
            time = (TextView) view.findViewById(R.id.time);
            layout = (LinearLayout) view.findViewById(R.id.message_layout);
        }
    }

    private static class GeneralViewHolder extends BaseViewHolder {
        public TextView message;

        public GeneralViewHolder(View view) {
            super(view);
            message = (TextView) view.findViewById(R.id.message);
        }
    }

    private static class PhotoViewHolder extends BaseViewHolder {
        public LinearLayout msgContainer;

        public PhotoViewHolder(View view) {
            super(view);
            msgContainer = (LinearLayout) view.findViewById(R.id.msg_container);
        }
    }

    private static class PhotoClickListener implements View.OnClickListener {
        private String mUrl;

        public PhotoClickListener(String url) {
            mUrl = url;
        }

        @Override
        public void onClick(View v) {
            Context context = v.getContext();
            // The photo screen opens only when the view sits in MainActivity; the URL is passed
            // under the key url.
            if (context instanceof MainActivity) {
                MainActivity activity = (MainActivity) context;
                Bundle args = new Bundle();
                args.putString("url", mUrl);
                activity.showFragment(SinglePhotoFragment.class.getName(),
                        args, true, false, true);
            }
        }
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {

    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage, ImageSource src) {
        // The tag was set to a SmileInfo when the detached view was created in a bind method.
        SmileInfo smileInfo = (SmileInfo) view.getTag();


        ImageSpan span = new ImageSpan(
                view.getContext(),
                loadedImage,
                DynamicDrawableSpan.ALIGN_BASELINE);
        // The loaded bitmap replaces the stub over the single recorded character; for example,
        // position 2 spans 2..3.
        smileInfo.mText.setSpan(span,
                smileInfo.mSmilePosition,
                smileInfo.mSmilePosition + 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // For loads not served from the memory cache, the text is set again so the TextView shows
        // the new span; memory-cache results skip this step.
        if (src != ImageSource.MEMORY_CACHE) {
            smileInfo.mTextView.setText(smileInfo.mText);
        }
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
    }

    private static class SmileInfo {
        /**
         * Offset of the replacement character in mText, where the loaded image span is placed.
         */
        private int mSmilePosition;
        private String mUrl;
        /**
         * The view that displays mText and is refreshed when the image arrives.
         */
        private TextView mTextView;
        private SpannableStringBuilder mText;
    }
}
