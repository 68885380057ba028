/*
 * Binds a list of LogEvent objects to ListView rows inflated from log_list_row. getView reuses a
 * recycled row and its ViewHolder when it is given one, fills in index, time, tag and description,
 * and sets the background from the event's mode. The list passed in is held, not copied, and
 * getCount and getItem read it directly.
 */
package com.brilavo.thirdeyedashcam.log;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brilavo.thirdeyedashcam.R;

import java.util.ArrayList;

public class LogEventListAdaptor extends BaseAdapter {
    public static final String TAG = LogEventListAdaptor.class.getSimpleName();
    private Context mContext;
    private ArrayList<LogEvent> mApplicationLog;

    public LogEventListAdaptor(Context context, ArrayList<LogEvent> value) {
        mContext = context;
        mApplicationLog = value;
    }

    @Override
    public int getCount() {
        return mApplicationLog.size();
    }

    @Override
    public Object getItem(int position) {
        return mApplicationLog.get(position);
    }

    @Override
    public long getItemId(int position) {
        // LogEvent does not override hashCode, so the id is the object's identity hash.
        return mApplicationLog.get(position).hashCode();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            ViewHolder holder;
            View view = convertView;
            LogEvent logEvent = mApplicationLog.get(position);

            // A null convertView means there is no recycled row; only then is the layout inflated
            // and the four TextViews looked up, and the holder is stored as the view's tag for
            // later reuse.
            if(convertView == null){
                view = LayoutInflater.from(mContext).inflate(R.layout.log_list_row,parent,false);
                holder = new ViewHolder();

                holder.tvLogIndex = (TextView) view.findViewById(R.id.tvLogIndex);
                holder.tvLogDate = (TextView) view.findViewById(R.id.tvLogDate);
                holder.tvLogTag = (TextView) view.findViewById(R.id.tvLogTag);
                holder.tvLogDescription = (TextView) view.findViewById(R.id.tvLogDescription);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            if (logEvent != null) {
                holder.tvLogIndex.setText(String.valueOf(position));
                holder.tvLogDate.setText(logEvent.getDateString());
                holder.tvLogTag.setText(logEvent.getLogTag());

                String description = logEvent.getDescription();
                // The exception's message and localized message follow on new lines; a null
                // message shows as the text "null".
                if(logEvent.getException() != null) {
                    description += "\n" + logEvent.getException().getMessage() + "\n" + logEvent.getException().getLocalizedMessage();
                }
                holder.tvLogDescription.setText(description);

                // The background is set on every bind because a recycled row keeps the colour of
                // the event it showed before.
                switch (logEvent.getMode()) {
                    case Log.INFO: {
                        // INFO rows alternate by position: 0 and 2 are white, 1 and 3 light grey.
                        if (position % 2 == 0) {
                            view.setBackgroundColor(Color.WHITE);
                        } else {
                            view.setBackgroundColor(Color.parseColor("lightgrey"));
                        }
                    }
                    break;
                    case Log.ERROR:
                        view.setBackgroundColor(Color.YELLOW);
                    break;
                    // Any other mode, such as Log.WARN or Log.DEBUG, gets a plain white row.
                    default:
                        view.setBackgroundColor(Color.WHITE);
                }
            }
            return view;

        } catch (Exception ex) {
            Log.e(TAG, "Error LogEventListAdaptor::getView():" + ex.getMessage());
            ex.printStackTrace();
        }
        return convertView;
    }

    public class ViewHolder{
        TextView tvLogIndex;
        TextView tvLogDate;
        TextView tvLogTag;
        TextView tvLogDescription;
    }
}
