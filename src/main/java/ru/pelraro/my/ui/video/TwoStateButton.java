package ru.pelraro.my.ui.video;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ru.pelraro.my.R;

/**
 * Two centred ImageViews stacked on top of each other, with only one visible at a time. A click on
 * either child is forwarded to this layout's performClick, so click listeners set on the button
 * itself fire.
 */
public class TwoStateButton extends RelativeLayout {
    private ImageView mActiveBtn;
    private ImageView mNotActiveBtn;

    /**
     * Simple constructor to use when creating a view from code.
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     */
    public TwoStateButton(Context context) {
        super(context);
        init(context, null, 0);
    }

    /**
     * Constructor that is called when inflating a view from XML. This is called
     * when a view is being constructed from an XML file, supplying attributes
     * that were specified in the XML file. This version uses a default style of
     * 0, so the only attribute values applied are those in the Context's Theme
     * and the given AttributeSet.
     * <p/>
     * <p/>
     * The method onFinishInflate() will be called after all children have been
     * added.
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     * @param attrs   The attributes of the XML tag that is inflating the view.
     */
    public TwoStateButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    /**
     * Perform inflation from XML and apply a class-specific base style. This
     * constructor of View allows subclasses to use their own base style when
     * they are inflating. For example, a Button class's constructor would call
     * this version of the super class constructor and supply
     * <code>R.attr.buttonStyle</code> for <var>defStyle</var>; this allows the
     * theme's button style to modify all of the base view attributes (in
     * particular its background) as well as the Button class's attributes.
     *
     * @param context  The Context the view is running in, through which it can
     *                 access the current theme, resources, etc.
     * @param attrs    The attributes of the XML tag that is inflating the view.
     * @param defStyle The default style to apply to this view. If 0, no style
     *                 will be applied (beyond what is included in the theme). This may
     *                 either be an attribute resource, whose value will be retrieved
     *                 from the current theme, or an explicit style resource.
     */
    public TwoStateButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle){
// Load attributes
        final TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.TwoStateButton, defStyle, 0);

        // Read by index. Index 0 is the active image and index 1 the inactive one, so the
        // attribute order in the TwoStateButton styleable must match. A missing attribute yields
        // resource id 0.
        final int activeSrc = a.getResourceId( R.styleable.TwoStateButton_activeSrc, 0 );
        final int notActiveSrc = a.getResourceId( R.styleable.TwoStateButton_notActiveSrc, 0 );
        a.recycle();

        mActiveBtn = new ImageView(getContext());
        mActiveBtn.setImageResource(activeSrc);
        RelativeLayout.LayoutParams params  =new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, TRUE);
        addView(mActiveBtn,params);
        setClickListener(mActiveBtn);

        mNotActiveBtn = new ImageView(getContext());
        mNotActiveBtn.setImageResource(notActiveSrc);
        // INVISIBLE rather than GONE keeps both children laid out, so the button's size does not
        // change when the state switches.
        mNotActiveBtn.setVisibility(View.INVISIBLE);
        params  =new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, TRUE);
        addView(mNotActiveBtn,params);
        setClickListener(mNotActiveBtn);
    }

    /**
     * The children are clickable and would take the click themselves. This hands it on to the
     * parent.
     */
    private void setClickListener(View view){
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                performClick();
            }
        });
    }

    /**
     * Shows exactly one of the two images. It does not change click handling, because both images
     * forward clicks the same way.
     */
    public void setIsActive(boolean isActive){
        if(isActive){
            mActiveBtn.setVisibility(View.VISIBLE);
            mNotActiveBtn.setVisibility(View.INVISIBLE);
        }
        else{
            mActiveBtn.setVisibility(View.INVISIBLE);
            mNotActiveBtn.setVisibility(View.VISIBLE);
        }
    }
}
