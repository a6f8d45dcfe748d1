/*
 * Bitmap helpers for decoding a stream, scaling, center cropping, rotating and recycling an
 * ImageView's bitmap. The scaling methods pass a null source through as null and build results
 * with Bitmap.createScaledBitmap or createBitmap, which reject sizes that come out zero or
 * negative.
 */
package com.vallemex.common.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.io.InputStream;

public class BitmapUtil {

    /**
     * Returns null for a null stream; decodeStream itself also returns null when the data cannot
     * be decoded.
     */
    public static Bitmap getBitmap(InputStream is) throws Exception {
        Bitmap bm = null;
        if (is != null) {
            bm = BitmapFactory.decodeStream(is);
        }

        return bm;
    }
    /**
     * 이미지 사이즈 변경
     * 
     * @param src
     * @return
     */
    public static Bitmap resize(Bitmap src, int max) throws OutOfMemoryError 
    {
        Bitmap bm = null;
        if (src == null) 
        {
            bm = null;
        } 
        else 
        {
            int width = src.getWidth();
            int height = src.getHeight();

            float rate = 0.0f;

            int xlen = 0;
            int ylen = 0;

            // The longer side becomes max and the other side is scaled by the same rate and
            // truncated, e.g. 800x600 with max 400 gives rate 0.5 and 400x300; square sources take
            // the else branch, and sources smaller than max are enlarged.
            if (width > height) 
            {
                // rate upper
                rate = max / (float) width;
                xlen = max;
                ylen = (int) (height * rate);
               
            } 
            else 
            {
                rate = max / (float) height;
                ylen = max;
                xlen = (int) (width * rate);
                
            }
            bm = Bitmap.createScaledBitmap(src, xlen, ylen, true);
        }

        return bm;
    }
    public static Bitmap resize(Bitmap src, int max, boolean isKeep) throws OutOfMemoryError 
    {
        Bitmap bm = null;
        // With isKeep false this is plain resize; with isKeep true a source already within max
        // keeps its size, so it only shrinks, e.g. 300x200 with max 400 stays 300x200.
        if (isKeep == false || src == null) {
            bm = resize(src, max);
        } else {
            int width = src.getWidth();
            int height = src.getHeight();

            float rate = 0.0f;

            int xlen  = 0;
            int ylen = 0;

            if (width > height) 
            {
                if(max<width)
                {
                    // rate upper
                    rate = max / (float) width;
                    xlen = max;
                    ylen = (int) (height * rate);
                }
                else
                {
                    xlen = (int) width; 
                    ylen =(int) height;
                }
               
            } 
            else 
            {
                if(max<height)
                {
                    rate = max / (float) height;
                    ylen = max;
                    xlen = (int) (width * rate);
                }
                else
                {
                    ylen =(int) height;  
                    xlen = (int) width;
                }
            }
            bm = Bitmap.createScaledBitmap(src, xlen, ylen, true);
        }

        return bm;
    }
    /**
     * 리사이즈 정방형 변경
     * 
     * @param src
     * @return
     */
    public static Bitmap resizeSquare(Bitmap src, int max) throws OutOfMemoryError {

        Bitmap bm = null;
        if (src == null) {
            bm = null;
        } else {
            // Stretches to max by max without keeping the aspect ratio.
            bm =Bitmap.createScaledBitmap(src, max, max, true);
        }

        return bm;
    }

    /**
     * 이미지 중앙을 기준으로 자르기
     * 
     * @param src Bitmap 원본
     * @param rw Crop width
     * @param rh Crop height
     */
    public static Bitmap cropCenterBitmap(Bitmap src, int rw, int rh) throws OutOfMemoryError {
        Bitmap bm = null;
        if (src == null) {
            bm = null;
        } else {
            int width = src.getWidth();
            int height = src.getHeight();

            // Only a source smaller in both directions is returned unchanged; otherwise each
            // offset centers the crop on the excess and each crop side is capped at the source
            // size, e.g. 1000x500 cropped to 400x600 gives x 300, y 0 and a 400x500 result.
            if (width < rw && height < rh){
                bm = src;
            }else{
                int x = 0;
                int y = 0;

                if (width > rw) {
                    x = (width - rw) / 2;
                }
                if (height > rh) {
                    y = (height - rh) / 2;
                }

                int cw = rw; // crop width
                int ch = rh; // crop height. 기준이 되는 height 보다 실제 이미지가 작으면 이미지의 height 로 높이를 수정함.

                if (rw > width) {
                    cw = width;
                }
                if (rh > height) {
                    ch = height;
                }

                bm = Bitmap.createBitmap(src, x, y, cw, ch);
            }
        }

        return bm;
    }

    /**
     * A new bitmap turned clockwise by the given degrees (negative turns counter-clockwise). The
     * source is left as it is, so the caller may recycle it.
     */
    public static Bitmap rotate(Bitmap src, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap bm = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
        // createBitmap can hand back the source itself when nothing changes, such as at 0 degrees;
        // the copy keeps the result separate, so recycling src leaves it intact.
        return bm == src ? src.copy(src.getConfig(), true) : bm;
    }

    public static void recycle(ImageView iv) throws Exception {
        // A null iv throws; the bitmap is recycled and the drawable's callback is cleared, so this
        // drawable must not be drawn again.
        Drawable d = iv.getDrawable();
        if (d instanceof BitmapDrawable) {
            Bitmap bm = ((BitmapDrawable) d).getBitmap();
            bm.recycle();
        }
        if (d != null) {
            d.setCallback(null);
        }
    }
}
