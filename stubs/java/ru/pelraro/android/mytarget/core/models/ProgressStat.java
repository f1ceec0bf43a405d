// Stand-in for a playback-progress statistics link of the maker's ad SDK
// (ru.pelraro.android.mytarget.core.models; not here). Written for this project from its callers
// (the parsers): the point in seconds (value) or in percent of the video (pvalue).
package ru.pelraro.android.mytarget.core.models;

public class ProgressStat extends Stat {

    private float value;
    private float pvalue;

    public ProgressStat(String type, String url) {
        super(type, url);
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }

    public float getPvalue() {
        return pvalue;
    }

    public void setPvalue(float pvalue) {
        this.pvalue = pvalue;
    }
}
