// Stand-in for the video countdown of the maker's ad SDK (ru.pelraro.android.mytarget.core.ui.views;
// not here). Written for this project from its caller (FSVideoView): the seconds left as a number
// in a round badge; the progress is kept for the badge's description.
package ru.pelraro.android.mytarget.core.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.TextView;

public class VideoProgressWheel extends TextView {

    private float progress;

    public VideoProgressWheel(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(0x66000000);
        setBackgroundDrawable(circle);
    }

    public void setProgress(float progress) {
        this.progress = progress;
        setContentDescription(Math.round(progress * 100) + "%");
    }

    public void setDigit(int digit) {
        setText(String.valueOf(digit));
    }
}
