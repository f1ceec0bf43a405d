package ru.pelraro.android.mytarget.core.parsers;

import java.util.ArrayList;

import ru.pelraro.android.mytarget.core.models.ProgressStat;
import ru.pelraro.android.mytarget.core.models.Stat;

public class ParserTools {
	/**
	 * Turns each playhead stat's percentage pvalue into a time value, e.g. duration 30 with pvalue
	 * 50 gives 15.
	 */
	public static ArrayList<Stat> checkIfPvalueAndCalculate(final ArrayList<Stat> bannerStats, final float duration) {
		for (final Stat stat : bannerStats) {
			if ("playheadReachedValue".equals(stat.getType())) {
				final float pvalue = ((ProgressStat) stat).getPvalue();
				// A zero or negative pvalue leaves the stored value as it is.
				if (pvalue > 0) {
					((ProgressStat) stat).setValue((float) (duration / 100.0 * pvalue));
				}
			}
		}
		return bannerStats;
	}
}
