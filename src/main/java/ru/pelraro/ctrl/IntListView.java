/*
 * A number picker: a list of the integers in a range, padded by one blank row at each end, with
 * minus and plus buttons beside it. The chosen value is the one in the second visible row, so
 * getValue reads the tag of child 1 and setView paints that row white. Scrolling that comes to
 * rest snaps to a row boundary. Buttons, set and snapping report through notifyChange, which calls
 * the listener half a second later.
 */
package ru.pelraro.ctrl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ru.pelraro.mailapp.R;

public class IntListView extends LinearLayout {
    /**
     * Tag value for the blank padding rows, and the result of getValue when fewer than two rows
     * are laid out; setView shows it as empty text.
     */
    public static final int NAN = -111111111;
    int m_from;
    int m_to;
    int m_viewResourceId = R.layout.int_list_entry;
    ListView m_list;

    LayoutInflater m_li;
    IntAdapter m_adapt;

    int m_scrollState = 0;
    /**
     * Adapter position of the row snapped to the top, or -1 when the list came to rest already
     * aligned and getLocalPos should ask the list instead.
     */
    int m_firstPos = -1;

    OnChangeValueListener m_listener;
    String m_format;

    public IntListView(Context context) {
        super(context);
        init(context);
    }

    public IntListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    void init(Context context) {
        m_li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        m_li.inflate(R.layout.int_list_view, this);
        m_list = (ListView) findViewById(R.id.list);

        View.OnClickListener clListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each button steps from the value in the selection row, and set(int) refuses a
                // step past either end of the range.
                if (v.getId() == R.id.button_1)
                    set(getValue() - 1);
                else if (v.getId() == R.id.button_2)
                    set(getValue() + 1);
            }
        };
        findViewById(R.id.button_1).setOnClickListener(clListener);
        findViewById(R.id.button_2).setOnClickListener(clListener);
        m_list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                m_scrollState = scrollState;
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // A nonzero top means the top row is only partly shown. Example: row height 40
                    // and top -25 hide 25 of 40 pixels, more than half, so the next row is snapped
                    // to the top.
                    View v = view.getChildAt(0);
                    int y = v.getTop();
                    m_firstPos = -1;
                    if (y != 0) {
                        m_firstPos = view.getFirstVisiblePosition();
                        // snap to the row that is more than half visible
                        if (0 - y > (v.getHeight() / 2))
                            m_firstPos++;
                        m_list.setSelectionFromTop(m_firstPos, 0);
                    }
                    // Invalidating rebinds every row, so the highlight moves to the new second
                    // row.
                    m_adapt.notifyDataSetInvalidated();
                    notifyChange();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
            }
        });
    }

    void notifyChange() {
        final IntListView view = this;
        // Each call posts its own delayed callback, so several changes within half a second give
        // several listener calls. The listener is read when the callback runs.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (m_listener != null)
                    m_listener.onChangeValue(view);
            }
        }, 500);
    }

    public void setOnChangeValue(OnChangeValueListener listener) {
        m_listener = listener;
    }

    public boolean set(int value) {
        if (value > m_to || value < m_from)
            return false;
        // Dropping the adapter makes setRange build and attach a new one instead of only notifying
        // the old one.
        m_adapt = null;
        set(m_from, m_to, value);
        notifyChange();
        return true;
    }

    public void set(int from, int to, int value) {
        setRange(from, to);
        // Position p holds from+p-1, so putting position value-from on top leaves the value in the
        // second row. Example: from 5 and value 7 put position 2 (value 6) on top and position 3
        // (value 7) beneath it.
        m_firstPos = value - m_from; // correct for extra add-on line in adapter
        m_list.setSelectionFromTop(m_firstPos, 0);
    }

    public void setFormatString(String format) {
        m_format = format;
    }

    public void setRange(int from, int to) {
        m_from = from;
        m_to = to;
        if (m_adapt == null) {
            m_adapt = new IntAdapter();
            m_list.setAdapter(m_adapt);
        } else {
            m_adapt.notifyDataSetChanged();
        }
    }

    int getLocalPos(int position) {
        int pos = m_firstPos;
        if (pos == -1)
            pos = m_list.getFirstVisiblePosition();
        // Gives the row's offset from the top row; 1 marks the selection row.
        return pos < 0 ? 0 : position - pos;
    }

    public int getValue() {
        return m_list.getChildCount() < 2 ? NAN : (Integer) m_list.getChildAt(1).getTag();
    }

    void setTextView(TextView tv, int value) {
        String text;
        if (m_format != null)
            text = String.format(m_format, value);
        else
            text = "" + value;
        tv.setText(text);
    }

    void setView(View v, int value, int position) {
        TextView tv = (TextView) v.findViewById(R.id.text);
        int pos = getLocalPos(position);
        if (value == NAN) {
            tv.setText("");
        } else {
            setTextView(tv, value);
        }
        tv.setTextColor(pos == 1 ? 0xffffffff : 0x99999999);
    }

    public interface OnChangeValueListener {
        public void onChangeValue(IntListView view);
    }

    class IntAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // One blank row above and one below the values. Example: from 0 and to 11 give 14
            // rows, with positions 1 to 12 holding 0 to 11.
            return m_to - m_from + 3;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            int val;
            int cnt = getCount();
            if (position > 0 && position < cnt - 1)
                val = m_from + position - 1;
            else
                val = NAN;
            // The value rides on the row's tag so that getValue can read it back from whichever
            // view sits in the selection row.
            Integer tag = new Integer(val);
            if (view == null) {
                view = m_li.inflate(m_viewResourceId, null);
            }
            view.setTag(tag);
            setView(view, val, position);
            return view;
        }
    }
}
