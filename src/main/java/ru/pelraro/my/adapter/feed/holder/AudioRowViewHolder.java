/*
 * Caches the duration, title, artist, divider and play/pause button views of one audio track row.
 * They are looked up once by id in the constructor so binding code can reuse them. Callers set
 * position themselves.
 */
package ru.pelraro.my.adapter.feed.holder;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import ru.pelraro.my.R;

public class AudioRowViewHolder {

    public int position;
    public TextView duration;
    public TextView title;
    public TextView artist;
    public View divider;
    public ImageButton playBtn;
    public ImageButton pauseBtn;

    public AudioRowViewHolder(View row) {
        duration = (TextView) row.findViewById(R.id.duration);
        title = (TextView) row.findViewById(R.id.track_title);
        artist = (TextView) row.findViewById(R.id.track_artist);
        divider = row.findViewById(R.id.divider);
        playBtn = (ImageButton) row.findViewById(R.id.play);
        pauseBtn = (ImageButton) row.findViewById(R.id.pause);
    }

}
