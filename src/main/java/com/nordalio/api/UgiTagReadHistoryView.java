/*
 * Draws a tag's recent read history as a bar chart: one column per history slot, each a stack of
 * boxes built from the bottom up, with one box per two reads and at most five boxes. Nothing is
 * drawn when there is no tag or the tag is not visible. The paint is red until setThemeColor
 * changes it. One Paint and one Rect are reused across every draw.
 */
package com.nordalio.api;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.ColorInt;
import android.util.AttributeSet;
import android.view.View;

public class UgiTagReadHistoryView
extends View
{
    private static final int HISTORY_MAX_BOXES =5;
    private static final int HISTORY_READS_PER_BOX =2;

    private static final int X_SPACE = 1;
    private static final int Y_SPACE = 1;

    private static final float PREFERRED_BOX_SIZE = 3;

    private UgiTag displayTag;
    private Paint paint;
    private Rect r;

    private @ColorInt int themeColor;

    public UgiTag getDisplayTag()
    {
        return displayTag;
    }
    public void setDisplayTag(UgiTag displayTag)
    {
        this.displayTag = displayTag;
    }

    public @ColorInt int getThemeColor()
    {
        return themeColor;
    }
    public void setThemeColor(@ColorInt int color)
    {
        themeColor = color;
        paint.setColor(color);
    }

    public UgiTagReadHistoryView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        paint = new Paint();
        r = new Rect();
        paint.setColor(Color.RED);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if (displayTag==null || !displayTag.isVisible())
        {
            return;
        }

        //  calculate box width and box height
        int depth = displayTag.getInventory().getRfidConfiguration().getHistoryDepth();
        UgiTagReadState tagReadState = displayTag.getTagReadState();

        // Column width divides the view width, less one pixel of gap per column, by the configured
        // depth. For example, a width of 60 and a depth of 10 give (60-10)/10 = 5.
        int boxWidth = (getWidth() - X_SPACE*depth)/depth;
        // Box height fits five boxes with four 1-pixel gaps. For example, a height of 29 gives
        // (29-4)/5 = 5.
        int boxHeight = (getHeight() - Y_SPACE*(HISTORY_MAX_BOXES-1))/HISTORY_MAX_BOXES;

        //  get history and draw it
        int[] history = tagReadState.getReadHistory();
        int num = history.length;
        // Columns are sized for depth, so any history entries beyond it are not drawn.
        if (num>depth)
        {
            num = depth;
        }
        r.left = 0;
        for (int i=0;i<num;i++)
        {
            int numReads = history[i];
            // Rounds the read count up to whole boxes: 0 reads give 0 boxes, 3 give (3+1)/2 = 2
            // boxes, and 12 give 6, which is capped to 5.
            int numBoxes = (numReads + HISTORY_READS_PER_BOX - 1)/HISTORY_READS_PER_BOX;
            if (numBoxes>HISTORY_MAX_BOXES)
                numBoxes = HISTORY_MAX_BOXES;

            // Each column starts one pixel above the bottom edge; each next box sits above the
            // previous one, with Y_SPACE between them.
            r.bottom = getHeight()-Y_SPACE;
            for (int j=0;j<numBoxes;j++)
            {
                r.right = r.left+boxWidth;
                r.top = r.bottom-boxHeight;
                canvas.drawRect(r, paint);
                r.bottom = r.top - Y_SPACE;
            }
            // Moves to the next column even when this one drew no boxes, so each column keeps its
            // slot.
            r.left += boxWidth + X_SPACE;
        }
    }
}
