/*
 * Watches one DownloadManager entry, picked by its id. On each change it sends the handler the
 * percentage complete as a message's what value, or -1 when the download failed or its row could
 * not be read. ContentObserver delivers the onChange calls on the same handler passed in.
 */
package com.elrifen.app.service;

import android.app.DownloadManager;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;

import com.elrifen.app.utils.WYUtils;

/**
 * 通过内容观察者处理
 */
public class DownloadObserver extends ContentObserver {

    private DownloadManager.Query query;
    private Cursor cursor;
    private DownloadManager mDownloadManager;
    private Handler mHandler;
    private Context mContext;
    private int progress;

    public DownloadObserver(Context context,long downId ,Handler handler) {
        super(handler);
        this.mHandler = handler;
        this.mContext = context;
        mDownloadManager = (DownloadManager)mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        // Filtering by downId limits the cursor to this download's row.
        query = new DownloadManager.Query().setFilterById(downId);
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);

        try{
            cursor = mDownloadManager.query(query);
            // If the row is gone, reading a column throws and the catch reports -1 instead.
            cursor.moveToFirst();
            int bytes_downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            int bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            cursor.close();

            // This is the percentage of bytes downloaded, e.g. 512 of 1024 bytes gives 50.
            // Multiplying by 100L first keeps large files from overflowing int. While the total
            // is unknown (-1) or 0 the last percentage stands; a finished download is 100.
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                progress = 100;
            } else if (bytes_total > 0) {
                progress = (int) (bytes_downloaded * 100L / bytes_total);
            }
            WYUtils.log("onChange:"+progress+"%");
            // This is sent on every change, so the same value can arrive several times.
            mHandler.sendEmptyMessage(progress);

            // On failure the handler first gets the last percentage, then -1.
            if (status == DownloadManager.STATUS_FAILED) {
                //发送消息
                mHandler.sendEmptyMessage(-1);
            }
        }catch (Exception e){
            e.printStackTrace();
            //发送消息
            mHandler.sendEmptyMessage(-1);
        }
    }
}
