/*
 * Builds a dialog body as a RelativeLayout with a title, a content area and a two-button panel,
 * which show places in a newly created Dialog window. Callers fill the content, set the title and
 * buttons, then call show. Both buttons share one listener, which dismisses the window when the
 * callback returns true or when no callback is set. With post-processing on, and after each
 * configuration change, a one-shot layout listener fits the window to the measured height, capped
 * at three quarters of the screen.
 */
package ru.pelraro.ctrl;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.pelraro.mailapp.R;

public class FullCustomDialog extends RelativeLayout
{
    public interface OnButtonClick
    {
        /**
         * which is DialogInterface.BUTTON_NEGATIVE for the second button and BUTTON_POSITIVE
         * otherwise, and returning true closes the dialog.
         */
        boolean onButtonClick(FullCustomDialog dlg, int which);
    }

    View m_view;
    ViewGroup m_contView;
    TextView m_title;
    TextView m_ok, m_cancel;
    protected LayoutInflater m_inflater;
    OnButtonClick m_butClickListener;
    View m_butContainer;
    int m_height = 0;
    boolean m_bWrap = false;
    ViewTreeObserver.OnGlobalLayoutListener m_globListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		public void onGlobalLayout() {
			makeSize();
		}
	};
	boolean m_bPostProcessHeight = false;
	Dialog m_dlg;

    public FullCustomDialog(Context context) {
        super(context);
        init();
    }

    public final LayoutInflater getInflater()
    {
        return m_inflater;
    }

    void init()
    {
        m_inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        m_view = m_inflater.inflate(R.layout.mail_app_custom_dialog, this, true);
        m_title = (TextView) m_view.findViewById(R.id.title);
        m_contView = (ViewGroup) m_view.findViewById(R.id.content_view);
        m_butContainer = m_view.findViewById(R.id.bottom_panel);
        m_ok = (TextView)m_view.findViewById(R.id.button_1);
        m_cancel = (TextView)m_view.findViewById(R.id.button_2);
        final FullCustomDialog dialog = this;
        View.OnClickListener clListener = new View.OnClickListener() {
            public void onClick(View v)
            {
                if(m_butClickListener != null)
                {
                    // A click on any view other than the cancel button counts as positive.
                    if(m_butClickListener.onButtonClick(dialog, v == m_cancel ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE))
                    {
                        m_dlg.dismiss();
                    }
                }
                else
                    m_dlg.dismiss();
                    
            }
        };
        m_ok.setOnClickListener(clListener);
        m_cancel.setOnClickListener(clListener);
    }

    public View inflateCustomView(int id)
    {
        // Inflated children are attached to the content area, and the returned view is that
        // content area as the inflater's root.
        return m_inflater.inflate(id, m_contView);
    }

    public void setCustomView(View v)
    {
        m_contView.removeAllViews();
        m_contView.addView(v);
    }

    public void setWrapHeight(boolean bWrap)
    {
        m_bWrap = bWrap;
    }
    
    public void setPostProcessHeight(boolean bSet)
    {
        m_bPostProcessHeight = bSet;
    }

    public Dialog show()
    {
        m_dlg = new Dialog(getContext(), R.style.CustomDialogTheme);

        // The window width starts at three quarters of the screen, e.g. 720 px gives 540 px, and
        // the height wraps the content.
        m_dlg.getWindow().getAttributes().width = getResources().getDisplayMetrics().widthPixels * 3 / 4;
        m_dlg.getWindow().getAttributes().flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        m_dlg.getWindow().getAttributes().gravity = Gravity.CENTER;
        m_dlg.getWindow().getAttributes().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        m_dlg.getWindow().getAttributes().dimAmount = 0.5f;

        // Detaching from any earlier parent lets the same body be shown again, since a view can
        // have only one parent.
        if(getParent() instanceof ViewGroup)
            ((ViewGroup) getParent()).removeView(this);
        m_dlg.setContentView(this);

        if(m_bPostProcessHeight) {
            getViewTreeObserver().addOnGlobalLayoutListener(m_globListener);
        }

        m_dlg.show();
        return m_dlg;
    }

    public void dismiss()
    {
        if(m_dlg != null && m_dlg.isShowing())
            m_dlg.dismiss();
    }

    public void setTitle(int title)
    {
        m_title.setText(title);
    }
    
    void makeSize()
    {
        if(m_dlg != null)
        {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // e.g. a 1280 px tall screen caps the height at 960 px, so a 1100 px body shrinks to
            // 960 px and a 500 px body stays 500 px; the width becomes 80% of the screen.
            int h = dm.heightPixels * 3 / 4;
            h = Math.min(h, getMeasuredHeight());
            int w = dm.widthPixels * 8 / 10;
            ViewGroup.LayoutParams lp = m_dlg.getWindow().getAttributes();
            lp.width = w;
            lp.height = h;
            ((WindowManager.LayoutParams)lp).gravity = Gravity.CENTER;
            m_dlg.getWindow().setAttributes((WindowManager.LayoutParams) lp);
            
            // The listener removes itself after one resize, so later layouts do not keep resetting
            // the window.
            getViewTreeObserver().removeGlobalOnLayoutListener(m_globListener);
        }
    }

    @TargetApi(8)
	@Override
    protected void onConfigurationChanged(Configuration newConfig) {
    	// Re-arms the resize so that, after the next layout, the window is fitted to the new
    	// screen size.
    	getViewTreeObserver().addOnGlobalLayoutListener(m_globListener);
    	
    	if (android.os.Build.VERSION.SDK_INT >= 8)
    		super.onConfigurationChanged(newConfig);
    }
    
    public void showButtons(boolean bShow)
    {
        m_butContainer.setVisibility(bShow ? View.VISIBLE : View.GONE);
    }

    public void setButtons(int positiveText, int negativeText, OnButtonClick listener)
    {
        m_butClickListener = listener;
        // A null listener leaves the button texts and panel visibility as they were, and clicks
        // then just dismiss.
        if(listener != null)
        {
            showButtons(true);
            m_ok.setText(positiveText);
            m_cancel.setText(negativeText);
        }
    }
}
