/*
 * Looks up sticker image file paths in the calendar stickers content provider and decodes those
 * images at a reduced size. getStickerImagePath queries by row id and waits for the result. An
 * asynchronous handler instead stores the first path it receives in the shared static path field.
 * decodeBitmap reads the image bounds first, then decodes with a sample size from
 * calculateInSampleSize.
 */
package com.sec.android.widgetapp.SPlannerAppWidget.utils;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;

public class StickerUtils {
    /**
     * Target size in pixels that decodeBitmap samples toward in both dimensions.
     */
    public static final int IMAGE_SIZE = 70;
    private final static String TAG = StickerUtils.class.getSimpleName();
    private final static Uri STICKER_URI = Uri.parse("content://com.android.calendar/stickers");
    private final static String[] PROJECTION = new String[] {
            "_id",
            "filepath"
    };

    private final static String SELECTION = "_id=?";
    /**
     * Written by stickerQueryHandler when a query returns rows; getStickerImagePath uses its own
     * local variable instead.
     */
    public static String path = "";

    public static String getStickerImagePath(final Context context, long id) {
        ContentResolver resolver = context.getContentResolver();
        String[] selectionArgs = new String[] {
                String.valueOf(id)
        };
        // Returned unchanged when the cursor is null or has no rows.
        String path = "";

        Cursor cursor = resolver.query(STICKER_URI, PROJECTION, SELECTION, selectionArgs, null);
        try {
            if (cursor != null && cursor.getCount() > 0) {
                int indexFilePath = cursor.getColumnIndex("filepath");
                cursor.moveToFirst();
                path = cursor.getString(indexFilePath);
            }
        } finally {
            // Runs even if reading the row throws, so the cursor is still closed.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return path;
    }

    /*
     * Reading Bitmap Efficiently
     */
    public static Bitmap decodeBitmap(String imagePath, int reqWidth, int reqHeight) {
        Bitmap bitmap = null;
        File imageFile = new File(imagePath);

        // A missing file yields null without any decode attempt.
        if (imageFile.exists()) {
            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, options);

            // The sample size is computed against IMAGE_SIZE from the bounds read by the first
            // pass.
            options.inSampleSize = calculateInSampleSize(options, IMAGE_SIZE, IMAGE_SIZE);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(imagePath, options);
        }

        return bitmap;
    }

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            // Divides the shorter side by its target. A 400x300 image with 70x70 targets gives
            // round(300/70) = 4, decoding near 100x75. A shorter side under half the target rounds
            // to 0, which BitmapFactory treats as 1.
            if (width > height) {
                inSampleSize = Math.round((float)height / (float)reqHeight);
            } else {
                inSampleSize = Math.round((float)width / (float)reqWidth);
            }
        }
        return inSampleSize;
    }

    private static class stickerQueryHandler extends AsyncQueryHandler{
        public stickerQueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie,
                Cursor cursor) {
            if (cursor != null && cursor.getCount() > 0) {
                try {
                    int indexFilePath = cursor.getColumnIndex("filepath");
                    cursor.moveToFirst();
                    // Only the first row is read; when there are no rows, the field keeps its
                    // previous value.
                    StickerUtils.path = cursor.getString(indexFilePath);
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }
        }
    }
}
