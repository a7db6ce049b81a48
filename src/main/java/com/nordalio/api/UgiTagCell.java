/*
 * A list-row view that inflates a layout with a title, a detail line and a read-history graph, and
 * passes the tag and theme-color accessors through to that graph child. Every accessor looks up
 * its child by id on each call and keeps no reference to it, so the inflation in the constructor
 * has to happen before any accessor is used.
 */
package com.nordalio.api;

import android.content.Context;
import android.support.annotation.ColorInt;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

public class UgiTagCell extends LinearLayout
{
    public UgiTag getDisplayTag()
    {
        UgiTagReadHistoryView v = findViewById(R.id.ugi_tag_list_item_history);
        return v.getDisplayTag();
    }

    public void setDisplayTag(UgiTag displayTag)
    {
        UgiTagReadHistoryView v = findViewById(R.id.ugi_tag_list_item_history);
        v.setDisplayTag(displayTag);
        // The graph is shown only when there is a tag and its read state has a history array;
        // otherwise it is GONE, so the row collapses to its text lines. When the tag is non-null,
        // its getTagReadState() must also be non-null here.
        v.setVisibility(displayTag!=null && displayTag.getTagReadState().getReadHistory()!=null ? VISIBLE : GONE);
    }

    public @ColorInt int getThemeColor()
    {
        UgiTagReadHistoryView v = findViewById(R.id.ugi_tag_list_item_history);
        return v.getThemeColor();
    }

    public void setThemeColor(@ColorInt int color)
    {
        UgiTagReadHistoryView v = findViewById(R.id.ugi_tag_list_item_history);
        v.setThemeColor(color);
    }

    public UgiTagCell(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.ugi_tag_list_item, this, true);

        // In the layout editor the graph stays visible for preview; at run time it starts hidden
        // until setDisplayTag finds a history.
        if (!isInEditMode())
        {
            UgiTagReadHistoryView v = findViewById(R.id.ugi_tag_list_item_history);
            v.setVisibility(GONE);
        }
    }

    public String getTitle()
    {
        TextView tv = findViewById(R.id.ugi_tag_list_item_title);
        return tv.getText().toString();
    }

    public void setTitle(String s)
    {
        TextView tv = findViewById(R.id.ugi_tag_list_item_title);
        tv.setText(s);
    }

    public String getDetail()
    {
        TextView tv = findViewById(R.id.ugi_tag_list_item_detail);
        return tv.getText().toString();
    }

    public void setDetail(String s)
    {
        TextView tv = findViewById(R.id.ugi_tag_list_item_detail);
        tv.setText(s);
        // A null detail hides the line entirely instead of leaving an empty gap under the title.
        tv.setVisibility(s!=null ? VISIBLE : GONE);
    }

    /**
     * Invalidating the graph makes onDraw pull the tag's current read history again, so callers
     * can refresh after new reads without setting the tag again.
     */
    public void updateHistoryView()
    {
        super.invalidate();

        UgiTagReadHistoryView v = findViewById(R.id.ugi_tag_list_item_history);
        v.invalidate();
    }
}
