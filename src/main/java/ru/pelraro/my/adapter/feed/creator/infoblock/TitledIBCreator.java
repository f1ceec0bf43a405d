/*
 * Base for info-block creators that show a header text and a "show all" button. Subclasses call
 * bindTitle and bindShowAllBtn while binding. The button keeps its block in its tag and, when
 * tapped, opens SuggestActivity with the block's config under "info_block_config", the same key
 * SuggestFragment reads from its arguments.
 */
package ru.pelraro.my.adapter.feed.creator.infoblock;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.SuggestActivity;
import ru.pelraro.my.adapter.feed.FeedOptions;
import ru.pelraro.my.adapter.feed.creator.BaseFeedViewCreator;
import ru.pelraro.my.remote.model.block.Block;

public abstract class TitledIBCreator extends BaseFeedViewCreator {

    public static class ViewHolder extends BaseInfoBlockCreator.ViewHolder {
        public TextView title;
        public Button showAllBtn;

        public ViewHolder(View v) {
            super(v);
            title = (TextView) v.findViewById(R.id.header_text);
            showAllBtn = (Button) v.findViewById(R.id.show_all_btn);
        }
    }

    public TitledIBCreator(Context context, FeedOptions options) {
        super(context, options);
    }

    protected void bindTitle(ViewHolder holder, int stringResId) {
        holder.title.setText(stringResId);
    }

    protected void bindShowAllBtn(ViewHolder holder, int titleResId, Block dataSource) {
        holder.showAllBtn.setText(titleResId);
        // The block goes into the tag, and the click reads it from there, so a reused button opens
        // the block that was bound to it last.
        holder.showAllBtn.setTag(dataSource);
        holder.showAllBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Block db = (Block) v.getTag();
                Intent i = new Intent(mContext, SuggestActivity.class);
                i.putExtra("info_block_config", db.getConfig());
                mContext.startActivity(i);
            }
        });
    }
}
