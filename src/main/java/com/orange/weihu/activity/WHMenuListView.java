/*
 * A popup-menu list: init removes the scrollbar, selection highlight and cache hint and adds a
 * line divider, setList binds the strings to the menu item layout, and setLayoutParams sizes the
 * view from its item count.
 */
package com.orange.weihu.activity;

import android.content.Context;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.orange.weihu.R;

import java.util.ArrayList;

public class WHMenuListView extends ListView {
    public WHMenuListView(Context context){
        super(context);
        init();
    }
    
    private void init(){
        setVerticalScrollBarEnabled(false);
        setSelector(getResources().getDrawable(R.drawable.transparent));
        setCacheColorHint(0x00000000);
        setDivider(getResources().getDrawable(R.drawable.weibo_line));
    }

    public void setList(ArrayList<String> arrayList){
        ArrayAdapter adapter = new ArrayAdapter(getContext(), R.layout.menu_item_layout, R.id.tvItem, arrayList);
        setAdapter(adapter);
    }
    
    public void setLayoutParams(int maxWidth,int maxItemHeight){
        // Non-positive sizes leave the current params untouched.
        if(maxWidth<=0||maxItemHeight<=0) return;

        float density=getResources().getDisplayMetrics().scaledDensity;
        // Each item gets one extra unit of height; e.g. 5 items, height 50, density 2 give 252 by
        // 510 pixels.
        AbsListView.LayoutParams params = new AbsListView.LayoutParams((int)(maxWidth * density), (int)(getCount() * (maxItemHeight + 1) * density));
        setLayoutParams(params);
    }
}
