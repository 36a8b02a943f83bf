/*
 * Replacement for the HeaderListView library, which no registry here serves: a view that holds a
 * ListView and routes its item clicks to the SectionAdapter set on it.
 */
package com.applidium.headerlistview;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ListView;

public class HeaderListView extends FrameLayout {

    private final ListView mListView;

    public HeaderListView(Context context) {
        super(context);
        mListView = new ListView(context);
        addView(mListView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(SectionAdapter adapter) {
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(adapter);
    }

    public ListView getListView() {
        return mListView;
    }
}
