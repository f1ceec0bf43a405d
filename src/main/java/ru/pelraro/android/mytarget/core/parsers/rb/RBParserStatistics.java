/*
 * Turns a JSON array of tracking entries into Stat and ProgressStat objects and attaches them to
 * an AdditionalData model or to a Banner. Each entry is handled on its own, so one malformed entry
 * is logged and reported through Sender, and the loop moves on to the next. Entries of type
 * playheadReachedValue become ProgressStat objects that carry a playback position; every other
 * type becomes a plain Stat.
 */
package ru.pelraro.android.mytarget.core.parsers.rb;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.android.mytarget.Tracer;
import ru.pelraro.android.mytarget.core.async.Sender;
import ru.pelraro.android.mytarget.core.models.AdditionalData;
import ru.pelraro.android.mytarget.core.models.ProgressStat;
import ru.pelraro.android.mytarget.core.models.Stat;
import ru.pelraro.android.mytarget.core.models.banners.Banner;
import ru.pelraro.android.mytarget.core.models.banners.VideoBanner;

public class RBParserStatistics
{

	/**
	 * Adds one stat to the model for each entry that has both type and url. A playhead entry keeps
	 * its value or its pvalue in separate setters, with no conversion.
	 */
	static void parseAdditionalDataStats(AdditionalData model, JSONArray statsArray, String requestUrl, Context context)
	{
		int ln = statsArray.length();
		for(int i = 0; i < ln; ++i)
		{
			JSONObject stat = null;
			String errorField = null;
			try
			{
				stat = statsArray.getJSONObject(i);
				// Entries without both required keys are skipped silently and never reach the
				// error report.
				if(!stat.has("type") || !stat.has("url"))
					continue;

				// errorField records the last required key that was being read, so the report can
				// name it. It stays null when the element itself is not a JSON object.
				errorField = "type";
				String type = stat.getString(errorField);
				errorField = "url";
				String url = stat.getString(errorField);
				
				if(type != null && type.equals("playheadReachedValue"))
				{
					ProgressStat model_stat = null;
					// Only value or pvalue is read: if both are present, value wins and pvalue is
					// ignored.
					if(stat.has("value"))
					{
						float value = (float)stat.getDouble("value");
						model_stat = new ProgressStat(type, url);
						model_stat.setValue(value);
					}
					else if(stat.has("pvalue"))
					{
						float pvalue = (float)stat.getDouble("pvalue");
						model_stat = new ProgressStat(type, url);
						model_stat.setPvalue(pvalue);
					}
					
					model.addBannerStat(model_stat);
				}
				else
				{
					Stat model_stat = new Stat(type, url);
					model.addBannerStat(model_stat);
				}
			}
			catch (JSONException e)
			{
				// A failure only drops this entry: it is traced, sent with code 30, and then the
				// loop continues.
				String desc = "Additional data stats parse error link:" + model.getUrl();
				if(errorField != null)
				{
					desc = desc + " field:" + errorField;
				}
				 
				Tracer.d(desc + " message: " + e.getMessage());
				Sender.addMessage(desc, RBParserMain.class.getName(), 30, e.getClass().getSimpleName(), requestUrl, context);
			}
		}
	}
	
	
	static void parseBannerStats(Banner banner, JSONArray statsArray, String requestUrl, Context context)
	{
		int ln = statsArray.length();
		for(int i = 0; i < ln; ++i)
		{
			JSONObject stat = null;
			String errorField = null;
			try
			{
				stat = statsArray.getJSONObject(i);
				if(!stat.has("type") || !stat.has("url"))
					continue;

				errorField = "type";
				String type = stat.getString(errorField);
				errorField = "url";
				String url = stat.getString(errorField);
				
				// A playhead entry on a banner that is not a VideoBanner falls through and becomes
				// a plain Stat.
				if(type != null && type.equals("playheadReachedValue") && banner instanceof VideoBanner)
				{
					float value = 0.0f;

					// With pvalue 25 and a duration of 40, the value is 25 * 40 / 100 = 10. If
					// neither key is present, the value stays 0.
					if(stat.has("value"))
					{
						value = (float)stat.getDouble("value");
					}
					else if(stat.has("pvalue"))
					{
						// pvalue is a percentage of the video duration
						value =  (float)(stat.getDouble("pvalue") * ((VideoBanner)banner).getDuration()  / 100.0);
					}
					
					ProgressStat model_stat = new ProgressStat(type, url);
					model_stat.setValue(value);
					banner.addStat(model_stat);
				}
				else
				{
					Stat model_stat = new Stat(type, url);
					banner.addStat(model_stat);
				}
			}
			catch (JSONException e)
			{
				String desc = "Banner stats parse error bannerID:" + banner.getId();
				if(errorField != null)
				{
					desc = desc + " field:" + errorField;
				}
				 
				Tracer.d(desc + " message: " + e.getMessage());
				Sender.addMessage(desc, RBParserMain.class.getName(), 30, e.getClass().getSimpleName(), requestUrl, context);
			}
		}
	}



}
