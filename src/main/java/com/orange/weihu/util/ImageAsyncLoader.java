/*
 * Loads an image for a URI on a background thread through ImageUtil's file cache and hands the
 * bitmap to a callback on the UI thread. It downloads only when the cached file is missing or
 * empty. It decodes either through ImageUtil's scaled decoder or at full size, and deletes a
 * cached file that fails to decode. The screen width used for scaling is read once and kept in a
 * static field shared by all loaders.
 */
package com.orange.weihu.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.Display;
import android.view.WindowManager;

import com.orange.weihu.common.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class ImageAsyncLoader extends AsyncTask<String, Void, Bitmap> {
    private static final String TAG = "ImageAsyncLoader";
    
    private OnImageLoadedCallback mListener;
    private boolean mAutoScale;
    private Context mContext;
    private static int screenWidth = 0;
    public ImageAsyncLoader(Context context, OnImageLoadedCallback listener, boolean autoScale) {
        mContext = context;
        mListener = listener;
        mAutoScale = autoScale;
    }
    
    @Override
    protected Bitmap doInBackground(String... uris) {
        Bitmap bitmap = null;
        // Only the first URI is used.
        String uri = uris[0];
        File cacheFile = ImageUtil.get(uri);
        // A download error is logged, not rethrown. The cache is looked up again afterwards, so a
        // failed download ends with a null or missing file.
        if (cacheFile == null || (!cacheFile.exists()) || cacheFile.length() == 0) {
            try {
                ImageUtil.download(uri);
            } catch (Exception e) {
                Logger.e(TAG, e);
            }
            cacheFile = ImageUtil.get(uri);
        }
        if (cacheFile != null && cacheFile.exists()) {
            if (mAutoScale) {
                // The limit passed is screen width × 5000, for example 2,400,000 for a
                // 480-pixel-wide screen.
                bitmap = ImageUtil.decodeAffortableBitmap(cacheFile, getScreenWidth(mContext) * 5000, 1);
            } else  {
                FileInputStream fis = null;

                try {
                    fis = new FileInputStream(cacheFile);
                    bitmap = BitmapFactory.decodeStream(fis, null, null);
                } catch (FileNotFoundException e) {
                    Logger.o(TAG, "FileNotFoundException when loading " + uri);
               } catch (OutOfMemoryError om) {
                    Logger.o(TAG, "OutOfMemoryError when loading " + uri);
                } finally {
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            
            // A failed decode deletes the file so the next load downloads it again; URIs ending in
            // .gif keep their file.
            if (bitmap == null && !uri.endsWith(".gif")) { // cached but corrupted.
                cacheFile.delete();
            }
        } else {
            Logger.o(TAG, "cacheFile is null when loading " + uri);
        }
        
        return bitmap;
    }
    
    @Override
    protected void onPostExecute(Bitmap result) {
        // The result may be null when loading failed; with no listener it is dropped.
        if (mListener != null)
            mListener.onImageLoaded(result);
    }
    
    private static int getScreenWidth(Context context) {
    	// The width is queried only while the cached value is zero or negative.
    	if (screenWidth <= 0) {
    		WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = manager.getDefaultDisplay();
    		screenWidth = display.getWidth();
    	}
    	return screenWidth;
    }

	/**
	 * Receives the decoded bitmap, or null when the load failed.
	 */
	public abstract static class OnImageLoadedCallback {
        public abstract void onImageLoaded(Bitmap bitmap);
    }
}
