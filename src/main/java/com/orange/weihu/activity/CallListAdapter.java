/*
 * List adapter that shows call log entries, one row per entry, using the list handed to
 * setCallLogsList. getView reuses row views through a holder stored in each view's tag. It then
 * picks a direction icon from the entry's status and fills the start time and duration text
 * through DateUtils. The list reference is stored as given and is not copied, so new data needs
 * another setCallLogsList call to refresh the view.
 */
package com.orange.weihu.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.orange.weihu.R;
import com.orange.weihu.data.WHCallLog;
import com.orange.weihu.util.DateUtils;

import java.util.ArrayList;

class CallListAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<WHCallLog> mCallList;
    /**
     * Holder of the row most recently bound; it is reassigned on every getView call, so it carries
     * no per-row state between calls.
     */
    private CallHolder holder;

    public CallListAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
    }

    public void setCallLogsList(ArrayList<WHCallLog> list) {
        mCallList = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list and an empty list both give zero rows, so nothing is shown until
        // setCallLogsList supplies entries.
        return null != mCallList && !mCallList.isEmpty() ? mCallList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return null != mCallList && !mCallList.isEmpty() ? mCallList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.weihu_calllog_item, null);
            holder = new CallHolder();

            holder.callStatusImage = convertView.findViewById(R.id.call_status_view);
            holder.callStartTime = convertView.findViewById(R.id.call_start_time);

            holder.callDuration = convertView.findViewById(R.id.call_durantion);

            convertView.setTag(holder);

        } else {
            holder = (CallHolder) convertView.getTag();
        }
        // Any status other than RECEIVED or PLACED, including an unexpected value, falls through
        // to the missed-call icon.
        if (mCallList.get(position).status == WHCallType.RECEIVED) {
            holder.callStatusImage.setBackgroundResource(R.drawable.call_in_pic);
        } else if (mCallList.get(position).status == WHCallType.PLACED) {
            holder.callStatusImage.setBackgroundResource(R.drawable.call_out_pic);
        } else {
            holder.callStatusImage.setBackgroundResource(R.drawable.call_miss_pic);
        }
        // A null entry at this position skips the text binding, so a reused row keeps the time and
        // duration text it last showed.
        if (null != mCallList && null != mCallList.get(position)) {
            String startTime = DateUtils.formateWeiboDateTime(mContext, mCallList.get(position).starttime);
            holder.callStartTime.setText(startTime);
            holder.callDuration.setText(DateUtils.msToMS(mCallList.get(position).duration));
        }
        return convertView;
    }

    class CallHolder {
        ImageView callStatusImage;
        TextView callStartTime;
        TextView callDuration;
    }
}
