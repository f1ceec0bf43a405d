/*
 * Renders promotional blocks whose text, heading, image and button label arrive as resource ids
 * from the event's PromoBlock, and turns a button tap into navigation. The tap dispatches on the
 * promo config type. Music and video promos each open a pair of fragments through
 * MainActivity.showFragment, while the welcome promo starts registration with a from_unreg flag
 * set, and any other type does nothing.
 */
package ru.pelraro.my.adapter.feed.creator;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.MainActivity;
import ru.pelraro.my.activity.MainMenuActivity;
import ru.pelraro.my.activity.RegistrationActivity;
import ru.pelraro.my.adapter.feed.FeedOptions;
import ru.pelraro.my.fragment.music.MusicSearchFragment;
import ru.pelraro.my.fragment.music.UnregMusicFragment;
import ru.pelraro.my.fragment.video.PopularVideoFragment;
import ru.pelraro.my.fragment.video.VideoSearchFragment;
import ru.pelraro.my.remote.model.FeedEvent;
import ru.pelraro.my.remote.model.block.PromoBlock;

public class PromoBlockCreator extends BaseFeedViewCreator {

    public PromoBlockCreator(Context context, FeedOptions options) {
        super(context, options);
    }

    @Override
    public View buildView(FeedEvent eventExample) {
        View convertView = View.inflate(mContext, R.layout.event_promo_block, null);
        ViewHolder holder = new ViewHolder(convertView);
        convertView.setTag(holder);
        return convertView;
    }

    @Override
    public void bindData(View convertView, FeedEvent event) {
        final ViewHolder holder = (ViewHolder) convertView.getTag();
        // event.block must be a PromoBlock; any other block type fails this cast.
        final PromoBlock promo = (PromoBlock) event.block;
        holder.text.setText(mContext.getString(promo.getTextRes()));
        holder.heading.setText(mContext.getString(promo.getHeadingRes()));
        holder.image.setImageResource(promo.getImageRes());
        holder.openButton.setText(mContext.getString(promo.getButtonRes()));
        // Each bind sets a new listener, which replaces the one left from the previous promo on a
        // recycled row. The final promo reference fixes which block the tap acts on.
        holder.openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPromoClick(promo);
            }
        });
    }

    private void onPromoClick(PromoBlock promoBlock) {
        switch (promoBlock.getConfig().getType()) {
            case PROMO_MUSIC:
                // Each promo case passes two fragment class names and no extra data.
                MainActivity.showFragment(mContext, UnregMusicFragment.class.getName(),
                        MusicSearchFragment.class.getName(), null);
                break;
            case PROMO_VIDEO:
                MainActivity.showFragment(mContext, PopularVideoFragment.class.getName(),
                        VideoSearchFragment.class.getName(), null);
                break;
            case PROMO_WELCOME:
                // The intent carries from_unreg set to true. Starting it requires mContext to be a
                // MainMenuActivity, otherwise the cast throws.
                Intent intent = new Intent(mContext, RegistrationActivity.class);
                intent.putExtra("from_unreg", true);
                ((MainMenuActivity) mContext).startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Looks up the four promo views once per inflated row; bindData uses them without null checks,
     * so the layout must provide all four ids.
     */
    public static class ViewHolder {
        public TextView heading;
        public TextView text;
        public ImageView image;
        public Button openButton;

        public ViewHolder(View view) {
            heading = (TextView) view.findViewById(R.id.promo_header);
            text = (TextView) view.findViewById(R.id.promo_text);
            image = (ImageView) view.findViewById(R.id.promo_image);
            openButton = (Button) view.findViewById(R.id.promo_show);
        }
    }

}
