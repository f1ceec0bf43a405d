/*
 * Builds the app's reusable modal dialogs, each a FullCustomDialog subclass that inflates its own
 * content view and wires its buttons: yes/no prompts, a string-list picker, and date and time
 * editors. Each constructor calls super first, then fills the inherited content and buttons.
 * DateEditorDialog and TimeEditorDialog keep each field in a scrolling number list. They read the
 * values back from those lists when asked. The date editor recomputes the day range whenever the
 * month or year list changes.
 */
package ru.pelraro.mailapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.GregorianCalendar;

import ru.pelraro.Log;
import ru.pelraro.ctrl.FullCustomDialog;
import ru.pelraro.ctrl.IntListView;
import ru.pelraro.ctrl.MonthListView;

@Log.LogConfig(logLevel = Log.Level.I, logTag= "CommonDialogs") 
public class CommonDialogs {
	
	private static final Log LOG = Log.getLog(CommonDialogs.class);


	/**
	 * Yes/no prompt with an extra checkbox; the caller reads isChecked after a button press.
	 */
	public static class YesNoRepeatingDialog extends FullCustomDialog {
		
		/**
		 * Kept from the inflated layout so isChecked can query it after construction.
		 */
		private CheckBox chBox;
		
		public YesNoRepeatingDialog(Context c, int title, int text, OnButtonClick l) {
			super(c);
			
			setTitle(title);
			
			View v = m_inflater.inflate(R.layout.mail_app_switchable_dialog, null);
			
			TextView message = (TextView)v.findViewById(R.id.dialog_message);
			chBox = (CheckBox)v.findViewById(R.id.show_dialog_again);
			
			message.setText(getResources().getString(text));
			
			setCustomView(v);
			// The same listener receives both button presses; it tells yes from no.
			setButtons(R.string.yes, R.string.no, l);
		}
		
		public boolean isChecked() {
			return chBox.isChecked();
		}
	}

	public static class YesNoDialog extends FullCustomDialog {
		
		public YesNoDialog(Context c, int title, int text, OnButtonClick l) {
			super(c);
			
			setTitle(title);
			
			TextView v = (TextView)m_inflater.inflate(R.layout.mail_app_clean_dialog_text, null);
			v.setText(getResources().getString(text));

			setCustomView(v);
			setButtons(R.string.yes, R.string.no, l);
		}
	}
	
	public static class CleanFolderDialog extends FullCustomDialog {
		
		/**
		 * Shows one fixed text resource with its own yes/no labels, whatever folder values are
		 * passed.
		 */
		public CleanFolderDialog(Context c, int title, long folderId, String folderName, OnButtonClick l) {
			super(c);
			
			setTitle(title);
			
			TextView v = (TextView)m_inflater.inflate(R.layout.mail_app_clean_dialog_text, null);
			v.setText(getResources().getString(R.string.mailbox_clean_dialog_text_part_2));

			setCustomView(v);
			setButtons(R.string.mailbox_clean_dialog_yes, R.string.mailbox_clean_dialog_no, l);
		}
	}
	
	
	/**
	 * Buttonless list picker. The caller reacts to a row tap through setOnItemClickListener and
	 * reads the tapped string with getDomainAt.
	 */
	public static class ArraySelectionDialog extends FullCustomDialog {
		
		ListView m_list;
		AdapterView.OnItemClickListener m_listener;
		
		public ArraySelectionDialog(Context c, int arrayId, int title) {
			super(c);

			// Must run before the adapter is set, because it creates m_list.
			initDlg();
			setTitle(title);
			
			m_list.setAdapter(new StrArrayAdpter(c, arrayId));
		}

		public ArraySelectionDialog(Context c, String[] array, int title) {
			super(c);
			
			initDlg();
			setTitle(title);
			
			m_list.setAdapter( new StrArrayAdpter(c, array));
			
			// Only the string-array constructor turns this on; the resource-id constructor leaves
			// the default.
			setPostProcessHeight(true);
		}
		
		
		void initDlg(){
			m_list = (ListView)m_inflater.inflate(R.layout.mail_app_folders, null);

			setCustomView(m_list);
			// Selection happens by tapping a row, so the OK/Cancel bar is hidden.
			showButtons(false);
			
			m_list.setDivider(null);
		}
		
		public void setOnItemClickListener(AdapterView.OnItemClickListener l) {
			m_list.setOnItemClickListener(l);
		}
		
		/**
		 * Casts the adapter item, which is always a String because StrArrayAdpter returns entries
		 * of its array.
		 */
		public String getDomainAt(int pos) {
			return (String)m_list.getAdapter().getItem(pos);
		}
	}
	
	/**
	 * Adapter over a fixed String array, taken from resources or from the caller. Position is the
	 * only identity, so getItemId returns a constant.
	 */
	private static class StrArrayAdpter extends BaseAdapter {

		LayoutInflater m_inflater;
		String[] m_strings;
		
		public StrArrayAdpter(Context c, int arrayId) {
			m_inflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			m_strings = c.getResources().getStringArray(arrayId);
		}
		
		public StrArrayAdpter(Context c, String[] array) {
			m_inflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			m_strings = array;
		}

		@Override
		public int getCount() {
			return m_strings.length;
		}

		@Override
		public Object getItem(int pos) {
			return m_strings[pos];
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convView, ViewGroup list) {
			
			TextView v;
			
			// A recycled row already holds the TextView, so only a fresh row is inflated; both
			// paths then set the text.
			if(null == convView) {
				convView = m_inflater.inflate(R.layout.white_list_item, null);
				v = (TextView)convView.findViewById(R.id.text);
			}
			else {
				v = (TextView)convView.findViewById(R.id.text);
			}
			
			v.setText(m_strings[position]);
			
			
			return convView;
		}
		
	}

	
	/**
	 * The date picker holds three lists. Months use GregorianCalendar's zero-based index, so 0 is
	 * January.
	 */
	public static class DateEditorDialog extends FullCustomDialog {
		
		IntListView m_days;
		MonthListView m_months;
		IntListView m_years;

		FullCustomDialog.OnButtonClick m_listener;

		public DateEditorDialog(Context context, OnButtonClick l) {
			
			super(context);
			
			// Set before init, because init passes m_listener to setButtons; reversing the order
			// would wire null.
			m_listener = l;
			
			init(context);
		}
		
		
		void init(Context c) {
			
			View v  = inflateCustomView(R.layout.date_editor);

			// Only months and years get this listener. Changing the day cannot change how many
			// days the month has.
			IntListView.OnChangeValueListener listener = new IntListView.OnChangeValueListener() {
				@Override
				public void onChangeValue(IntListView view) {
					calcDays();
				}
			};
			
			m_days = (IntListView)v.findViewById(R.id.days);
			m_months = (MonthListView)v.findViewById(R.id.months);
			m_years = (IntListView)v.findViewById(R.id.years);
			
			m_months.setOnChangeValue(listener);
			m_years.setOnChangeValue(listener);

			setButtons(R.string.ok, R.string.cancel, m_listener);
		}
		
			
		public void setDate(int day, int month, int year) {
			
			// Example: day 31 with month 1 (February) in a non-leap year gives maxDay 28, so the
			// day is clamped to 28.
			int maxDay = new GregorianCalendar(year, month, 1).getActualMaximum(GregorianCalendar.DAY_OF_MONTH);
			
			if(day > maxDay) {
				day = maxDay;
			}
			
			// The day range is reset before the day is set, so the value always falls within
			// 1..maxDay.
			m_days.set(1, maxDay, 1);
			m_days.set(day);
			m_months.set(month);
			m_years.set(year);
		}
		
		/**
		 * Rebuilds the day list for the newly chosen month and year, keeping the current day
		 * unless it is now past the month's end.
		 */
		private void calcDays() {
			
			int month = m_months.getValue();
			int year = m_years.getValue();
			int day = m_days.getValue();
			
			int maxDay = new GregorianCalendar(year, month, 1).getActualMaximum(GregorianCalendar.DAY_OF_MONTH);
			
			if(day > maxDay) {
				day = maxDay;
			}
			
			m_days.set(1, maxDay, day);
		}
		
		/**
		 * The year list restarts at yearFrom, so any year chosen earlier is lost. Call this before
		 * setDate.
		 */
		public void setYearsRange(int yearFrom, int yearTo) {
			m_years.set(yearFrom, yearTo, yearFrom);
		}
		
		public GregorianCalendar getDate() {

			GregorianCalendar chosenDate = new GregorianCalendar(m_years.getValue(), m_months.getValue(), m_days.getValue());
			GregorianCalendar calendar = new GregorianCalendar();

			// A future choice is replaced by the current moment, with its time of day, instead of
			// midnight of the chosen day.
			if (chosenDate.after(calendar)) {
				return calendar;
			}

			return new GregorianCalendar(m_years.getValue(), m_months.getValue(),
					m_days.getValue());
		}
	}
	
	
	/**
	 * Hours run 0..23 and minutes 0..59; the time goes in and out as an "H:MM"-style string.
	 */
	public static class TimeEditorDialog extends FullCustomDialog {
		
		IntListView m_hours;
		IntListView m_minutes;

		FullCustomDialog.OnButtonClick m_listener;

		public TimeEditorDialog(Context context, String init, OnButtonClick l) {
			
			super(context);
			
			m_listener = l;
			
			init(context);
			
			setFromString(init);
		}
		
		public TimeEditorDialog(Context context, int hours, int minutes, OnButtonClick l) {

			super(context);

			m_listener = l;

			// init must run before set, because set writes to the lists that init looks up.
			init(context);
			
			set(hours, minutes);
		}
		

		void init(Context c) {
			
			View v  = inflateCustomView(R.layout.time_editor);

			m_hours = (IntListView)v.findViewById(R.id.hours);
			m_minutes = (IntListView)v.findViewById(R.id.minutes);

			// Only the minute list is zero-padded on screen; hours show bare.
			m_minutes.setFormatString("%02d");
			
			setButtons(R.string.apply, R.string.cancel, m_listener);
		}
		
			
		/**
		 * Parses "HH:MM". One leading zero is removed from each part before Integer.decode,
		 * because decode reads a leading 0 as octal, where "08" or "09" would fail. Any failure,
		 * such as a missing colon making substring(0, -1) throw, or a null string, resets the time
		 * to 0:00.
		 */
		public void setFromString(String init) {
			
			try {

				int f = init.indexOf(':');
				
				String hours = init.substring(0, f).trim();
				
				if(hours.startsWith("0")) {
					hours = hours.substring(1).trim();
				}

				String min = init.substring(f + 1).trim();

				if(min.startsWith("0")) {
					min = min.substring(1).trim();
				}
				
				int h = Integer.decode(hours);
				int m = Integer.decode(min);
				
				set(h, m);
			}
			catch (Throwable t) {
				t.printStackTrace();
				set(0, 0);
			}
		}
		

		/**
		 * The lists are given their full range every time, and the value is set within it.
		 */
		public void set(int hours, int minutes) {
			m_hours.set(0, 23, hours);
			m_minutes.set(0, 59, minutes);
		}
		
		/**
		 * Both parts are padded to two digits. Example: hours 9 and minutes 5 give "09:05", while
		 * 14 and 30 give "14:30".
		 */
		public String getTime() {

			int m = m_minutes.getValue();
			String minutes = "";
			
			if(m < 10) {
				minutes = String.format("%02d", m);
			}
			else {
				minutes += m;
			}
			
			m = m_hours.getValue();
			String hours = "";
			
			if(m < 10) {
				hours = String.format("%02d", m);
			}
			else {
				hours += m;
			}
			
			return hours + ":" + minutes;
		}
		
	}
}
