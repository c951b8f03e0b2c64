/*
 * Loads a contact's photo for a Uri on a background thread and shows it in an ImageView. A single
 * worker thread, PhotosLoader, takes requests from a shared stack and resolves each Uri to a
 * contact id. It then decodes the contact photo, stores the result in cache, and posts a
 * BitmapDisplayer to the view's Activity UI thread. Access to the stack is guarded by its own
 * monitor. The worker waits on that monitor when the stack is empty, so whoever pushes work must
 * notify on the same object. stopThread ends the worker through interruption.
 */
package com.sec.android.widgetapp.SPlannerAppWidget;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Stack;

public class ImageLoader {
    /**
     * Filled by the worker thread; a failed load is stored as a null value for its Uri.
     */
    private HashMap<Uri, Bitmap> cache = new HashMap<Uri, Bitmap>();
    
    private Context mContext;
    
    public ImageLoader(Context context) {
        mContext = context;
    }    
        
    /**
     * Returns null when the Uri yields no row, or when the contact has no photo or the photo does
     * not decode.
     */
    private Bitmap getBitmap(Uri url) {
        ContentResolver resolver = mContext.getContentResolver();
        Cursor c = null;
        // A value of -1 means no contact was found. It stays -1 when the cursor is null or empty.
        int contactID = -1;
        try {
            c = resolver.query(url, new String[] { "contact_id" },
                    null, null, null);
            if (c != null && c.getCount() > 0) {
                if(c.moveToFirst()) {
                    contactID = c.getInt(0);
                }                
            }
        } finally {
            if(c != null) {
                c.close();
            }
        }
        
        if(contactID != -1) {
            Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactID);
            InputStream is = Contacts
                    .openContactPhotoInputStream(resolver, uri);
            
            if (is != null) {
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if(bitmap != null) {
                    return bitmap;
                }
            }
        
            return null;
        } else {
            return null;
        }
    }
    
    //task for the queue
    private class PhotoToLoad
    {
        public Uri url;
        public ImageView imageView;
        public View container;
    }
    
    class PhotosQueue
    {
        /**
         * A Stack is last-in-first-out, so the newest request is loaded first.
         */
        private Stack<PhotoToLoad> photosToLoad=new Stack<PhotoToLoad>();
    }
    
    PhotosLoader photoLoaderThread;
    PhotosQueue photosQueue=new PhotosQueue(); 
    
    class PhotosLoader extends Thread {
        public void run() {
            try {
                // While the stack is empty, the worker blocks in wait() until another thread calls
                // notify on the stack.
                while(true)
                {
                    //thread waits until there are images in the 
                    //queue to be retrieved
                    if(photosQueue.photosToLoad.size()==0)
                        synchronized(photosQueue.photosToLoad){
                            photosQueue.photosToLoad.wait();
                    }
                    if(photosQueue.photosToLoad.size()!=0)
                    {
                        PhotoToLoad photoToLoad;
                        synchronized(photosQueue.photosToLoad){
                            photoToLoad=photosQueue.photosToLoad.pop();
                        }
                        
                        // Decoding runs outside the lock, so other threads can push while a photo
                        // loads.
                        Bitmap bmp = getBitmap(photoToLoad.url);
                        cache.put(photoToLoad.url, bmp);
                        // The view's tag must still equal the loaded Uri. This keeps a view that
                        // was reassigned to another Uri from getting a stale photo.
                        Object tag=photoToLoad.imageView.getTag();
                        
                        //Make sure we have the right view - thread safety defender
                        if(tag!=null && ((Uri)tag).equals(photoToLoad.url)){
                            BitmapDisplayer bd=new BitmapDisplayer(bmp, photoToLoad.imageView, photoToLoad.container);
                            // The ImageView's context must be an Activity, or this cast throws.
                            Activity a=(Activity)photoToLoad.imageView.getContext();
                            a.runOnUiThread(bd);
                        }
                    }
                    // Thread.interrupted() clears the flag. An interrupt that arrives during a
                    // load ends the loop after the current item.
                    if(Thread.interrupted())
                        break;
                }
            } catch (InterruptedException e) {
                //allow thread to exit
            }
        }
    }

    //Used to display bitmap in the UI thread
    class BitmapDisplayer implements Runnable
    {
        Bitmap bitmap;
        ImageView imageView;
        View container;
     
        public BitmapDisplayer(Bitmap bitmap, ImageView imageView, View container){
            this.bitmap=bitmap;
            this.imageView=imageView;
            this.container=container;
        }
     
        public void run()
        {
            // A null bitmap hides both the image and its container, so no empty frame stays
            // visible.
            if(bitmap!=null) {
                imageView.setImageBitmap(bitmap);                
                imageView.setVisibility(View.VISIBLE);
                container.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.GONE);
                container.setVisibility(View.GONE);
            }
        }
    }

    public void stopThread() {
        // Interrupting a waiting worker makes wait() throw, which exits run. A busy worker stops
        // at its next interrupted() check.
        if(photoLoaderThread != null)
            photoLoaderThread.interrupt();
    }

}
