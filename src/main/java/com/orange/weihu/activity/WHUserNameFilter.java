/*
 * Search filter over a list of WeiHuData items. Filter runs performFiltering off the UI thread,
 * and publishResults hands the resulting list to an OnFileterCompletedListener. An empty query
 * returns the source list itself; any other query builds a new, sorted list of matches.
 */
package com.orange.weihu.activity;

import android.widget.Filter;

import com.orange.weihu.common.Logger;
import com.orange.weihu.data.WeiHuData;
import com.orange.weihu.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 *
 * 搜索过滤类
 */
public class WHUserNameFilter<T extends WeiHuData> extends Filter{

 
 private List<T> mOriginalValues;
 private static final String TAG = "WHUserNameFilter";
 private OnFileterCompletedListener<T> mFilterListener;
 
 public WHUserNameFilter(List<T> list,
	        OnFileterCompletedListener<T> listen) {
     // A null list is replaced by an empty ArrayList, so an empty query then reports a count of 0.
     if (list != null) {
         mOriginalValues= list;
     }else
     {
         mOriginalValues = new ArrayList<T>();
     }
     mFilterListener=listen;
 }
 
 public void setFilterList(List<T> list)
 {
     // Replaces the source used by later filter passes.
     mOriginalValues= list;
 }
 
 @Override
 protected FilterResults performFiltering(CharSequence prefix) {
     FilterResults results = new FilterResults();
     List<T> values = mOriginalValues;
     if (prefix == null || prefix.length() == 0) {
         // The source list is passed through as the same object, not a copy.
         results.values = values;
         results.count = values.size();
     }else {
         // Matching is a case-insensitive substring test on fullSpellName, of the typed text
         // spelled the same way (张 as "zhang"). Entries without one never match, and matches are
         // sorted by T's natural order.
         String prefixString = StringUtil.getFullSpellOfString(prefix.toString()).toLowerCase();
         final int count = values.size();
         final ArrayList<T> newValues = new ArrayList<T>(count);
         
         Logger.d(TAG, "prefixString == " + prefixString);
         
         for (T value : values) {
        	if(value.fullSpellName!=null&&value.fullSpellName.toLowerCase().contains(prefixString)){
        		newValues.add(value);
        	}

         }
         
         Collections.sort(newValues);
         
         results.values = newValues;
         results.count = newValues.size();

     }
     return results;
 }

 @Override
 protected void publishResults(CharSequence constraint, FilterResults results) {
   if (mFilterListener!=null) {
       mFilterListener.onCompleted((ArrayList<T>)results.values);
   }
 }
 
 /**
  * Receives the result list from publishResults, which Filter calls on the UI thread.
  */
 public interface OnFileterCompletedListener<S extends WeiHuData>{
     public void onCompleted(ArrayList<S> list);
 }
}

/* vim :set ts=4 sw=4 sts=4 tw=100 */
