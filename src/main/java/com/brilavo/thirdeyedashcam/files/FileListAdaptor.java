/*
 * Binds a list of File objects to ListView rows, each showing the file name, a size or
 * size-and-duration line, and a thumbnail, in one of two modes fixed at construction. The list
 * object comes from the hosting context, which must implement IFileManagement. Each row's delete,
 * play and share buttons, and a tap on the row, call back into that host with the row's position,
 * so the host must resolve positions against the same list it passed in. Video durations and
 * thumbnails are cached per file name for the adapter's lifetime, while pictures are decoded again
 * on every bind.
 */
package com.brilavo.thirdeyedashcam.files;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilavo.thirdeyedashcam.Common;
import com.brilavo.thirdeyedashcam.R;
import com.brilavo.thirdeyedashcam.media.MediaHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class FileListAdaptor extends BaseAdapter {

    public static final String TAG = FileListAdaptor.class.getSimpleName();

    // Data
    private ArrayList<File> mitemArrayList;
    /**
     * Thumbnail cache keyed by file name, not full path, so two files with the same name share one
     * entry. Whatever GetThumbnailFromVideo returns, null included, is stored and reused, and no
     * entry is removed here.
     */
    private HashMap<String,Bitmap> mHashMapBitmaps;
    /**
     * Whole seconds per file name, filled on a file's first bind and reused afterwards, so each
     * duration is read once per adapter.
     */
    private HashMap<String,Integer> mHashMapDurationSeconds;

    // Handler
    private IFileManagement mActivity;
    private Context mContext;
    /**
     * Either Common.MODE_VIDEO_RECORDING or Common.MODE_PICTURES_TAKEN. Any other value leaves
     * rows with no thumbnail or metrics, and makes play and share taps do nothing.
     */
    private int mMode = Common.MODE_VIDEO_RECORDING;


    public FileListAdaptor(Context context, ArrayList<File> itemArrayList,int mode) {
        super();
        mMode = mode;
        // The cast requires the context to implement IFileManagement; any other context throws
        // ClassCastException here.
        mActivity = (IFileManagement) context;
        mContext = context;
        mitemArrayList = itemArrayList;

        mHashMapBitmaps = new HashMap<String,Bitmap>();
        mHashMapDurationSeconds = new HashMap<String,Integer>();
    }

    @Override
    public int getCount() {
        return mitemArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return mitemArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // File.hashCode follows the path name, so a row's id stays with its file when the list is
        // re-sorted, not with its position.
        return mitemArrayList.get(position).hashCode();
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        return true;
    }

    @Override
    public boolean isEnabled(int position)
    {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View vi = convertView;

        // vi is copied into convertView only at the end of the try, so if binding throws, the
        // error is logged and convertView is returned as it was passed in.
        try {
            File file = mitemArrayList.get(position);
            ViewHolder holder;

            // A null convertView means there is no row to recycle. One is inflated, and its child
            // views are cached in a ViewHolder stored as the row's tag, so later binds skip the
            // findViewById lookups.
            if (convertView == null) {
                vi = LayoutInflater.from(mContext).inflate(R.layout.file_list_row, parent, false);

                holder = new ViewHolder();

                holder.tvFileName = (TextView) vi.findViewById(R.id.tvFile);
                holder.tvFileMetrics = (TextView) vi.findViewById(R.id.tvFileMetrics);

                holder.imageView = (ImageView) vi.findViewById(R.id.ivFileThumbnail);
                // The row is inflated with attachToRoot false, so it has no parent yet and
                // getRootView returns the inflated row itself. The click listener set on it later
                // therefore covers the whole row.
                holder.rootView = holder.imageView.getRootView();

                holder.ibDelete = (ImageButton) vi.findViewById(R.id.btnImageButtonDelete);
                holder.ibPlay = (ImageButton) vi.findViewById(R.id.btnImageButtonPlay);
                holder.ibShare = (ImageButton) vi.findViewById(R.id.btnImageButtonShare);

                vi.setTag(holder);
            } else {
                holder = (ViewHolder) vi.getTag();
            }

            // zebra striped white on even positions (counting from position 0), set on every bind
            // because a recycled row may come from a position of the other parity
            if(position %2 ==0){
                vi.setBackgroundColor(Color.WHITE);
            } else {
                vi.setBackgroundColor(Color.TRANSPARENT);
            }

            if (file != null) {

                String message = "";
                String fileName = file.getName();
                // Bytes are divided by 1000 × 1024 = 1,024,000. For example, a 5,120,000-byte file
                // gives 5.0, shown as "Size: 5.0 MB".
                double fileSize = file.length()/(1000.0 * 1024.0);

                if(mMode == Common.MODE_VIDEO_RECORDING) {

                    // A failure here is logged and clears the thumbnail; the row still gets its
                    // name, listeners and whatever message was set before the throw.
                    try {

                    String filePath = file.getAbsolutePath();
                    Uri fileURI = Uri.parse(filePath);

                    int timeDurationSeconds;
                    if ( mHashMapDurationSeconds.containsKey(fileName) ) {
                        timeDurationSeconds = mHashMapDurationSeconds.get(fileName).intValue();
                    }
                    else {
                        // Integer division by 1000 drops fractions of a second. For example,
                        // 125,900 becomes 125.
                        timeDurationSeconds = MediaHelper.GetDuration(fileURI)/1000;
                        mHashMapDurationSeconds.put(fileName, timeDurationSeconds);
                    }

                    // Minutes and leftover seconds come from division and modulo by 60, so 125
                    // seconds shows as "2 mins 5 secs".
                    message = String.format(Locale.getDefault(), "Size: %.1f MB duration: %d mins %d secs", fileSize, timeDurationSeconds/60, timeDurationSeconds%60);

                    Bitmap bitmap;
                    long timeMs=0;
                    if (mHashMapBitmaps.containsKey(fileName)){
                        bitmap = mHashMapBitmaps.get(fileName);
                    }
                    else {
                        bitmap = MediaHelper.GetThumbnailFromVideo(fileURI, timeMs);
                        mHashMapBitmaps.put(fileName, bitmap);
                    }
                    holder.imageView.setImageBitmap(bitmap);
                    }
                    catch ( Exception e) {
                        holder.imageView.setImageBitmap(null);
                        Log.e(TAG, "Error Display Video:" + e.getMessage());
                        e.printStackTrace();
                    }
                }
                else if (mMode == Common.MODE_PICTURES_TAKEN) {
                    try {
                        // Pictures are decoded in full on every bind and never cached; a null
                        // decode clears the ImageView, so a recycled row shows no other picture.
                        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        holder.imageView.setImageBitmap(bitmap);
                    } catch (Exception e) {
                        Log.e(TAG, "Error Display Image:" + e.getMessage());
                        e.printStackTrace();
                    }

                    // Picture rows show only the size, and they show it even when decoding above
                    // failed.
                    message = String.format(Locale.getDefault(),"Size: %.1f MB", fileSize);
                 }

                holder.tvFileName.setText(fileName);
                holder.tvFileMetrics.setText(message);

                // Listeners are replaced on every bind because a recycled row's buttons would
                // otherwise still report the position the row was last bound to.
                holder.ibDelete.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        mActivity.deleteAppFile(position);
                    }
                });
                holder.ibPlay.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        if(mMode == Common.MODE_VIDEO_RECORDING) {
                        mActivity.playVideoWithIntent(position);
                        }
                        else if ( mMode == Common.MODE_PICTURES_TAKEN){
                            mActivity.viewPictureWithIntent(position);
                        }
                    }
                });
                holder.ibShare.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        if(mMode == Common.MODE_VIDEO_RECORDING) {
                            mActivity.shareVideoFile(position);
                        }
                        else if ( mMode == Common.MODE_PICTURES_TAKEN){
                            mActivity.shareImageFile(position);
                        }
                    }
                });
                // A tap anywhere on the row does the same as the play button.
                holder.rootView.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        if(mMode == Common.MODE_VIDEO_RECORDING) {
                            mActivity.playVideoWithIntent(position);
                        }
                        else if ( mMode == Common.MODE_PICTURES_TAKEN){
                            mActivity.viewPictureWithIntent(position);
                        }
                    }
                });
            }
            convertView = vi;
        } catch (Exception e) {
            Log.e(TAG, "Error FileListAdaptor::getView():" + e.getMessage());
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * Holds one inflated row's child views, kept in that row's tag, so rebinding a recycled row
     * reads fields instead of searching the view tree.
     */
    public class ViewHolder {
        TextView tvFileName;
        TextView tvFileMetrics;

        ImageView imageView;
        View rootView;
        ImageButton ibDelete;
        ImageButton ibPlay;
        ImageButton ibShare;
    }

}
