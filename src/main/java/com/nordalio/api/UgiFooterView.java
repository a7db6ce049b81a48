package com.nordalio.api;

import android.content.Context;
import android.support.annotation.ColorInt;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * An {@link UgiFooterView} is a component to display three buttons in UgReadr's standard look.
 */

public class UgiFooterView extends LinearLayout
{
    /**
     * NULL_COLOR means no override is set, so the UI delegate's theme color is used instead.
     */
    @ColorInt private int themeColor = UgiUiUtil.NULL_COLOR;

    /** @return the theme color set for the footer buttons and divider line */
    public @ColorInt int getThemeColor()
    {
        return themeColor;
    }
    /**
     * Applies immediately, even if the view is already on screen.
     */
    public void setThemeColor(@ColorInt int color)
    {
        themeColor = color;
        updateForColor();
    }

    /** @return Returns the color that should be used for this footer */
    private @ColorInt int getColorToUse()
    {
        @ColorInt int color;
        if (themeColor != UgiUiUtil.NULL_COLOR)
        {
            color = themeColor;
        }
        else
        {
            color = UgiUiUtil.getUiDelegate().getUiThemeColor();
        }

        // if we're too bright, we always darken
        //
        while (UgiUiUtil.getColorLuminance(color) >= 0.75)
        {
            color = UgiUiUtil.darkenColor(color, 0.9);
        }

        return color;
    }

    private float buttonSize = 1.0f;
    public float getButtonSize()
    {
        return buttonSize;
    }

    /**
     * Sets size of the footer button text. Relative size: default (1.0f) uses the given font
     * size.
     */
    public void setButtonSize(float size)
    {
        // Reapplies sizes and colors at once, so a size change takes effect without waiting for
        // the next attach.
        buttonSize = size;
        updateForColor();
    }


    public UgiFooterView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        layoutInflater.inflate(R.layout.ugi_footer, this, true);

        // In the layout editor, listeners are not attached and the initial visibility is not set.
        if (isInEditMode())
        {
            return;
        }

        // The click listeners read the completion fields at click time, so a later setLeft,
        // setCenter or setRight takes effect without registering the listener again.
        getLeftButton().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (leftCompletion != null)
                {
                    leftCompletion.run();
                }
            }
        });

        getCenterButton().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (centerCompletion != null)
                {
                    centerCompletion.run();
                }
            }
        });

        getRightButton().setOnClickListener(new View.OnClickListener()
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

        // The first visibility comes from the inflated layout, before any setter has run.
        setVisibilityBasedOnButtons();
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // Colors are applied on attach rather than in the constructor; the edit-mode guard keeps
        // the UI delegate out of the layout editor.
        if (isInEditMode())
        {
            return;
        }

        updateForColor();
    }

    private void updateButton(Button button, @ColorInt int color, boolean isCenter)
    {
        button.setTextColor(color);
        // The center text is 26 and the sides 18, times buttonSize; a buttonSize of 1.5 gives 39
        // and 27. A float setTextSize is in scaled pixels.
        button.setTextSize((isCenter ? 26 : 18) * buttonSize);
    }

    private void updateForColor()
    {
        @ColorInt int color = getColorToUse();

        // A second adjustment on top of the luminance loop, so the text, buttons and divider share
        // one darkened color.
        color = UgiUiUtil.modifyColorToBeSufficientlyDarkForText(color);

        updateButton(getLeftButton(), color, false);
        updateButton(getCenterButton(), color, true);
        updateButton(getRightButton(), color, false);

        View dividerView = findViewById(R.id.ugi_footer_divider);
        dividerView.setBackgroundColor(color);
    }

    public boolean anyButtonsDisplayed()
    {
        // INVISIBLE and GONE both count as not displayed.
        return getLeftButton().getVisibility() == VISIBLE || getCenterButton().getVisibility() == VISIBLE || getRightButton().getVisibility() == VISIBLE;
    }

    private void setVisibilityBasedOnButtons()
    {
        // The whole footer collapses to GONE when no button is visible.
        setVisibility(anyButtonsDisplayed() ? VISIBLE : GONE);
    }

    private Button getLeftButton()
    {
        return findViewById(R.id.ugi_footer_left_button);
    }

    private Runnable leftCompletion;

    private Button getCenterButton()
    {
        return findViewById(R.id.ugi_footer_center_button);
    }

    private Runnable centerCompletion;

    private Button getRightButton()
    {
        return findViewById(R.id.ugi_footer_right_button);
    }

    private Runnable rightCompletion;

    /**
     * Takes a text string and a {@link Runnable closure} as parameters. Maps the text and
     * closure to the left button.
     *
     * @param   text        the text to be used as the button label for this button
     * @param   handler     provides behavior to be carried out on button press
     */
    public void setLeft(String text, Runnable handler)
    {
        Button button = getLeftButton();

        // The handler is stored even when text is null, but a hidden button cannot be clicked.
        leftCompletion = handler;
        if (text != null)
        {
            button.setText(text);
            button.setVisibility(VISIBLE);
        }
        else
        {
            // INVISIBLE keeps this button's space in the layout, while the center button uses GONE
            // and gives its space up.
            button.setVisibility(INVISIBLE);
        }

        setVisibilityBasedOnButtons();
    }

    /**
     * Takes a text string and a {@link Runnable closure} as parameters. Maps the text and
     * closure to the center button.
     *
     * @param   text        the text to be used as the button label for this button
     * @param   handler     provides behavior to be carried out on button press
     */
    public void setCenter(String text, Runnable handler)
    {
        Button button = getCenterButton();

        centerCompletion = handler;
        if (text != null)
        {
            button.setText(text);
            button.setVisibility(VISIBLE);
        }
        else
        {
            // Unlike the side buttons, the center button uses GONE, so it takes up no space when
            // hidden.
            button.setVisibility(GONE);
        }

        setVisibilityBasedOnButtons();
    }

    /**
     * Takes a text string and a {@link Runnable closure} as parameters. Maps the text and
     * closure to the right button.
     *
     * @param   text        the text to be used as the button label for this button
     * @param   handler     provides behavior to be carried out on button press
     */
    public void setRight(String text, Runnable handler)
    {
        Button button = getRightButton();

        rightCompletion = handler;
        if (text != null)
        {
            button.setText(text);
            button.setVisibility(VISIBLE);
        }
        else
        {
            button.setVisibility(INVISIBLE);
        }

        setVisibilityBasedOnButtons();
    }
}
