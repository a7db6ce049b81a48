/*
 * A title bar with a back button, a configurable right button, a title text and optional image, a
 * status indicator and a "scanning" animation. Setters store their value in a field and then
 * reapply the visual state. The colors, the background and the animation are applied only while
 * the view is attached: onAttachedToWindow registers an inventory-state listener and keeps its
 * token, and updateBackground does nothing while that token is null. Settings made before
 * attachment therefore take effect at attach time. A color field holding UgiUiUtil.NULL_COLOR
 * means "unset" and falls back to the UI delegate's color.
 */
package com.nordalio.api;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class UgiTitleView extends LinearLayout
{
    public UgiTitleView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // In the layout editor everything after the inflation is skipped, so the preview never
        // touches package info, the Ugi singleton or the listeners.
        LayoutInflater.from(context).inflate(R.layout.ugi_tltle_view, this, true);

        if (!isInEditMode())
        {
            //  build up configuration

            appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();

            // Shows the app name and runs updateTitleLayout, so the text and image visibility are
            // right from the start.
            setTheTitleLow(null);

            //  configure button(s)

            if (true)
            {
                // The listener reads backButtonCompletion at click time, so later calls to
                // setBackButtonCompletion take effect without registering a new listener.
                getBackButton().setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (backButtonCompletion != null)
                        {
                            backButtonCompletion.run();
                        }
                    }
                });
                // A null completion starts the back button hidden; it is GONE because centerTitle
                // is still false.
                setBackButtonCompletion(null);
            }

            if (true)//  don't delete this - it is needed to turn off highlighting
            {
                getRightButton().setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (rightCompletion != null)
                        {
                            rightCompletion.run();
                        }
                    }
                });

                // Swaps to the highlighted image and color on press and restores them on release
                // or cancel. Returning false leaves the event unconsumed, so the click listener
                // still fires.
                getRightButton().setOnTouchListener(new OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        switch (event.getAction())
                        {
                            case MotionEvent.ACTION_DOWN:
                            {
                                updateRightButton(true);
                                break;
                            }

                            case MotionEvent.ACTION_CANCEL:
                            case MotionEvent.ACTION_UP:
                            {
                                updateRightButton(false);
                                break;
                            }
                        }

                        return false;
                    }
                });

                // With no resource and no drawable, updateRightButton hides the right button until
                // a caller configures it.
                setRightButton(0, 0, 0, 0, null);
            }
        }
    }

    /**
     * The resource id wins over the drawable. The highlighted image is used only when one was
     * given, but the color switches to the highlighted color whenever shouldBeHighlighted is true.
     * That color may be NULL_COLOR, which clears any tint. For example, setRightButton(res, red,
     * 0, NULL_COLOR, r) while pressed shows res with no tint.
     */
    private void updateRightButton(boolean shouldBeHighlighted)
    {
        int resourceId = shouldBeHighlighted && rightButtonHighlightedResourceId != 0 ? rightButtonHighlightedResourceId : rightButtonResourceId;
        Drawable drawable = shouldBeHighlighted && rightButtonHighlightedDrawable != null ? rightButtonHighlightedDrawable : rightButtonDrawable;
        int color = shouldBeHighlighted ? rightButtonHighlightedColor : rightButtonColor;

        ImageButton button = getRightButton();

        if (resourceId != 0)
        {
            button.setImageResource(resourceId);
        }
        else
        {
            button.setImageDrawable(drawable);
        }

        if (color != UgiUiUtil.NULL_COLOR)
        {
            button.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
        else
        {
            button.setColorFilter(null);
        }

        // The button is hidden only when there is neither a resource nor a drawable; a set color
        // alone does not show it.
        if (resourceId == 0 && drawable == null)
        {
            button.setVisibility(GONE);
        }
        else
        {
            button.setVisibility(VISIBLE);
            button.invalidate();
        }
    }

    private ImageButton getBackButton()
    {
        return findViewById(R.id.ugi_title_bar_back_button);
    }

    private ImageButton getRightButton()
    {
        return findViewById(R.id.ugi_title_bar_right_button);
    }

    public boolean getCenterTitle()
    {
        return centerTitle;
    }
    /**
     * Reapplying the back-button completion updates the button's hidden state: when the title is
     * centered, a hidden back button is INVISIBLE, which keeps its layout space; otherwise it is
     * GONE, which frees that space.
     */
    public void setCenterTitle(boolean centerTitle)
    {
        this.centerTitle = centerTitle;

        TextView tv = findViewById(R.id.ugi_title_bar_title);
        tv.setGravity(centerTitle ? Gravity.CENTER_HORIZONTAL : Gravity.START);

        setBackButtonCompletion(backButtonCompletion);
    }

    public void setBackButtonCompletion(Runnable completion)
    {
        backButtonCompletion = completion;
        getBackButton().setVisibility(completion!=null ? VISIBLE : centerTitle ? INVISIBLE : GONE);
    }

    /**
     * Clearing both drawable fields keeps only the resource form active, so a drawable from an
     * earlier call to the other overload cannot show through.
     */
    public void setRightButton(int resourceId, @ColorInt int color, int highlightedResourceId, @ColorInt int highlightedColor, Runnable completion)
    {
        rightButtonResourceId = resourceId;
        rightButtonColor = color;
        rightButtonDrawable = null;

        rightButtonHighlightedResourceId = highlightedResourceId;
        rightButtonHighlightedColor = highlightedColor;
        rightButtonHighlightedDrawable = null;

        rightCompletion = completion;

        updateRightButton(false);
    }

    /**
     * Zeroing both resource ids is required, because updateRightButton prefers any non-zero
     * resource over the drawable.
     */
    public void setRightButton(Drawable drawable, @ColorInt int color, Drawable highlightedDrawable, @ColorInt int highlightedColor, Runnable completion)
    {
        rightButtonResourceId = 0;
        rightButtonColor = color;
        rightButtonDrawable = drawable;

        rightButtonHighlightedResourceId = 0;
        rightButtonHighlightedColor = highlightedColor;
        rightButtonHighlightedDrawable = highlightedDrawable;

        rightCompletion = completion;

        updateRightButton(false);
    }

    public @ColorInt int getThemeColor()
    {
        return themeColor;
    }
    public void setThemeColor(@ColorInt int themeColor)
    {
        this.themeColor = themeColor;
        updateBackground();
    }
    /**
     * Falls back to the UI delegate's theme color when none has been set on this view.
     */
    private @ColorInt int getThemeColorToUse()
    {
        return this.themeColor!=UgiUiUtil.NULL_COLOR ? this.themeColor : UgiUiUtil.getUiDelegate().getUiThemeColor();
    }

    public @ColorInt int getTextColorOnThemeColor()
    {
        return textColorOnThemeColor;
    }
    public void setTextColorOnThemeColor(@ColorInt int textColorOnThemeColor)
    {
        this.textColorOnThemeColor = textColorOnThemeColor;
        updateBackground();
    }
    /**
     * Falls back to the UI delegate's text-on-theme color when none has been set on this view.
     */
    private @ColorInt int getTextColorOnThemeColorToUse()
    {
        return this.textColorOnThemeColor!=UgiUiUtil.NULL_COLOR ? this.textColorOnThemeColor : UgiUiUtil.getUiDelegate().getUiTextColorOnThemeColor();
    }

    public boolean getUseBackgroundBasedOnUiColor()
    {
        return useBackgroundBasedOnUiColor;
    }
    public void setUseBackgroundBasedOnUiColor(boolean b)
    {
        useBackgroundBasedOnUiColor = b;
        updateBackground();
    }

    public boolean getDisplayWaveAnimationWhileScanning()
    {
        return displayWaveAnimationWhileScanning;
    }
    public void setDisplayWaveAnimationWhileScanning(boolean b)
    {
        displayWaveAnimationWhileScanning = b;
        updateSearchingAnimation();
    }

    public boolean getHideBatteryStatusIndicator()
    {
        return hideBatteryStatusIndicator;
    }
    public void setHideBatteryStatusIndicator(boolean b)
    {
        hideBatteryStatusIndicator = b;
        updateBackground();
    }

    public boolean getBatteryStatusIndicatorDisplayVersionInfoOnTouch()
    {
        return batteryStatusIndicatorDisplayVersionInfoOnTouch;
    }
    public void setBatteryStatusIndicatorDisplayVersionInfoOnTouch(boolean b)
    {
        batteryStatusIndicatorDisplayVersionInfoOnTouch = b;
        updateBackground();
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        if (!isInEditMode())
        {
            // The returned token is kept both so the listener can be removed on detach and so it
            // can act as the "attached" flag that updateBackground checks. Inventory state changes
            // then start or stop the animation.
            objFromAddInventoryStateListener = Ugi.getSingleton().addInventoryStateListener(new Runnable()
            {
                @Override
                public void run()
                {
                    updateSearchingAnimation();
                }
            });

            // Applies all styling that setters stored before the view was attached.
            updateBackground();
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        if (!isInEditMode())
        {
            Ugi.getSingleton().removeInventoryStateListener(objFromAddInventoryStateListener);
            // Nulling the token makes later setter calls store their values only, until the next
            // attach applies them.
            objFromAddInventoryStateListener = null;
        }
    }

    /**
     * Two styles are possible. With useBackgroundBasedOnUiColor set, the background is a
     * top-to-bottom gradient from the theme color lightened by 0.4 down to the theme color, the
     * text, icons and animation use the text-on-theme color, and the bottom line is hidden.
     * Otherwise the background is a flat fill of the text-on-theme color, the title and bottom
     * line use the theme color darkened enough for text, and the back arrow and animation are
     * tinted with the theme color.
     */
    private void updateBackground()
    {
        if (objFromAddInventoryStateListener != null)
        {
                    int themeColor = getThemeColorToUse();
                    int themeColorToUseForText = UgiUiUtil.modifyColorToBeSufficientlyDarkForText(themeColor);
                    int textColorOnThemeColor = getTextColorOnThemeColorToUse();

                    //  set the background for the top "view" (which is just a container, not what's actually in the background of the screen)

                    Drawable drawable;
                    if (useBackgroundBasedOnUiColor)
                    {
                        int[] colors = new int[2];
                        colors[1] = themeColor;
                        colors[0] = UgiUiUtil.lightenColor(colors[1], 0.4);
                        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                        gd.setCornerRadius(0.0f);
                        drawable = gd;
                    }
                    else
                    {
                        drawable = new ColorDrawable(textColorOnThemeColor);
                    }

                    // setBackground exists only from API 16, so older devices use
                    // setBackgroundDrawable.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    {
                        setBackground(drawable);
                    }
                    else
                    {
                        setBackgroundDrawable(drawable);
                    }

                    UgiStatusImageView statusImageView = findViewById(R.id.ugi_title_bar_status_view);
                    statusImageView.setDisplayVersionInfoOnTouch(batteryStatusIndicatorDisplayVersionInfoOnTouch);
                    if (hideBatteryStatusIndicator)
                    {
                        statusImageView.setVisibility(GONE);
                    }
                    else
                    {
                        statusImageView.setVisibility(VISIBLE);
                        // Under the flat background the indicator gets NULL_COLOR instead of a
                        // tint color.
                        statusImageView.setColor(useBackgroundBasedOnUiColor ? textColorOnThemeColor : UgiUiUtil.NULL_COLOR);
                    }

                    TextView tv = findViewById(R.id.ugi_title_bar_title);
                    tv.setTextColor(useBackgroundBasedOnUiColor ? textColorOnThemeColor : themeColorToUseForText);

                    ImageButton iv = getBackButton();
                    // The back arrow image is set again on every update before its tint filter is
                    // applied.
                    iv.setImageResource(R.drawable.ugi_btn_back);
                    if (useBackgroundBasedOnUiColor)
                    {
                        iv.setColorFilter(textColorOnThemeColor, PorterDuff.Mode.SRC_ATOP);
                    }
                    else
                    {
                        iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_ATOP);
                    }

                    ImageView animation = findViewById(R.id.ugi_title_bar_searching_animation);
                    // The cast requires the searching-animation view's background to be an
                    // AnimationDrawable; the same holds in updateSearchingAnimation.
                    AnimationDrawable animationResource = (AnimationDrawable)animation.getBackground();
                    View bottomLine = findViewById(R.id.ugi_title_bar_bottom_line);
                    if (useBackgroundBasedOnUiColor)
                    {
                        animationResource.setColorFilter(textColorOnThemeColor, PorterDuff.Mode.SRC_ATOP);
                        bottomLine.setVisibility(GONE);
                    }
                    else
                    {
                        animationResource.setColorFilter(themeColor, PorterDuff.Mode.SRC_ATOP);
                        bottomLine.setBackgroundColor(themeColorToUseForText);
                        bottomLine.setVisibility(VISIBLE);
                    }

                    // Re-evaluates show or hide after restyling, so the animation matches the
                    // current scanning state.
                    updateSearchingAnimation();
        }
    }

    /**
     * The animation shows only when the flag is set and an active inventory is scanning. INVISIBLE
     * keeps its space, so the title does not shift as scanning starts and stops. Start and stop
     * are posted to the view's message queue and run on its UI thread.
     */
    private void updateSearchingAnimation()
    {
        final ImageView animation = findViewById(R.id.ugi_title_bar_searching_animation);
        final AnimationDrawable animationResource = (AnimationDrawable)animation.getBackground();
        UgiInventory inventory = Ugi.getSingleton().getActiveInventory();
        boolean show = displayWaveAnimationWhileScanning && inventory!=null && inventory.isScanning();

        animation.setVisibility(show ? VISIBLE : INVISIBLE);
        if (show)
        {
            animation.post(new Runnable() {public void run() {animationResource.start();}});
        }
        else
        {
            animation.post(new Runnable() {public void run() {animationResource.stop();}});
        }
    }

    public String getTheTitle()
    {
        return theTitle;
    }

    private void setTheTitleLow(String title)
    {
        this.theTitle = title;

        TextView tv = findViewById(R.id.ugi_title_bar_title);
        tv.setText(title!=null ? title : appName);

        updateTitleLayout();
    }

    /**
     * Changing the title can change the text length and the visibility of the text and image, so
     * the view both redraws and asks for a new layout.
     */
    public void setTheTitle(String title)
    {
        setTheTitleLow(title);
        invalidate();
        requestLayout();
    }

    public boolean doesTitleImageExist()
    {
        return titleImageExists;
    }

    /**
     * A null drawable only clears the flag; the old image stays in the ImageView but is hidden by
     * updateTitleLayout.
     */
    public void setTitleImage(Drawable drawable)
    {
        if (drawable!=null)
        {
            ImageView iv = findViewById(R.id.ugi_title_bar_title_image);
            iv.setImageDrawable(drawable);
            titleImageExists = true;
        }
        else
        {
            titleImageExists = false;
        }

        updateTitleLayout();
    }

    /**
     * A resource id of 0 behaves like a null drawable: the flag is cleared and the image is
     * hidden.
     */
    public void setTitleImage(int resourceId)
    {
        if (resourceId!=0)
        {
            ImageView iv = findViewById(R.id.ugi_title_bar_title_image);
            iv.setImageResource(resourceId);
            titleImageExists = true;
        }
        else
        {
            titleImageExists = false;
        }

        updateTitleLayout();
    }

    /**
     * A null or non-empty title shows the text, and any image sits beside it with weight 0. A
     * title of length zero hides the text, and any image gets weight 1 so it fills the freed
     * width. For example, setTheTitle("") with an image set shows only the image.
     */
    private void updateTitleLayout()
    {
        TextView textView = findViewById(R.id.ugi_title_bar_title);
        ImageView imageView = findViewById(R.id.ugi_title_bar_title_image);

        if (theTitle==null || theTitle.length()>0)
        {
            textView.setVisibility(VISIBLE);

            if (!titleImageExists)
            {
                imageView.setVisibility(GONE);
            }
            else
            {
                imageView.setVisibility(VISIBLE);
                LinearLayout.LayoutParams loparams = (LinearLayout.LayoutParams)imageView.getLayoutParams();
                loparams.weight = 0;
                imageView.setLayoutParams(loparams);
            }
        }
        else
        {
            textView.setVisibility(GONE);

            if (!titleImageExists)
            {
                imageView.setVisibility(GONE);
            }
            else
            {
                imageView.setVisibility(VISIBLE);
                LinearLayout.LayoutParams loparams = (LinearLayout.LayoutParams)imageView.getLayoutParams();
                loparams.weight = 1;
                imageView.setLayoutParams(loparams);
            }
        }
    }

    //
    //  DATA
    //
    private Runnable backButtonCompletion;

    /**
     * Resource id 0 means "no resource"; updateRightButton then falls back to rightButtonDrawable.
     */
    private int rightButtonResourceId = 0;
    private Drawable rightButtonDrawable = null;
    /**
     * NULL_COLOR here means the button is drawn without a tint filter.
     */
    private @ColorInt int rightButtonColor = UgiUiUtil.NULL_COLOR;

    private int rightButtonHighlightedResourceId = 0;
    private Drawable rightButtonHighlightedDrawable = null;
    private @ColorInt int rightButtonHighlightedColor = UgiUiUtil.NULL_COLOR;

    private Runnable rightCompletion;

    private boolean centerTitle = false;

    /**
     * Both color fields start unset, so the getters' "ToUse" fallbacks take their colors from the
     * UI delegate.
     */
    private @ColorInt int themeColor = UgiUiUtil.NULL_COLOR;
    private @ColorInt int textColorOnThemeColor = UgiUiUtil.NULL_COLOR;
    private boolean useBackgroundBasedOnUiColor = false;

    private boolean displayWaveAnimationWhileScanning = false;
    private boolean hideBatteryStatusIndicator = false;
    private boolean batteryStatusIndicatorDisplayVersionInfoOnTouch = false;

    /**
     * This token is non-null only between onAttachedToWindow and onDetachedFromWindow, and
     * updateBackground uses it as its "attached" check.
     */
    private Object objFromAddInventoryStateListener;

    /**
     * null means the title text shows appName; an empty string hides the text.
     */
    private String theTitle = null;
    private boolean titleImageExists = false;
    private String appName;
}
