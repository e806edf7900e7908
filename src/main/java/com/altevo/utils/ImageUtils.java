package com.altevo.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {

    /**
     * Fits the image within a size x size box, e.g. 800 for an 800x800 target.
     */
    public static Bitmap decodeSampledFile(String path, int size) {
        return ImageUtils.decodeSampled(path, size, size);
    }

    public static Bitmap decodeSampled(String path,
                                       int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the dimensions, so the full image is not allocated before the sample size is
        // known.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        AppLog.logDebug("inSampleSize:" + options.inSampleSize);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Picks the smaller of the two rounded ratios. Example: a 4000x3000 image with 800x800
     * requested gives round(5.0)=5 and round(3.75)=4, so 4. Images already within bounds keep 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options,
                                            int reqWidth, int reqHeight) {
        // Raw height and width of image
        int inSampleSize = 1;

        final int height = options.outHeight;
        final int width = options.outWidth;

        if (height > reqHeight || width > reqWidth) {
            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            // Choose the smallest ratio as inSampleSize value, this will guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        AppLog.logDebug("inSampleSize:" + inSampleSize);
        return inSampleSize;
    }


    /*This method scales a bitmap so that its shorter side equals the given size*/
    public static Bitmap scaleBitmap(Bitmap original, int maxSize) {
        // Scales up as well as down. Example: 1600x1200 with maxSize 800 gives 1066x800, and
        // 400x300 also becomes 1066x800.
        int imageWidth = original.getWidth();
        int imageHeight = original.getHeight();
        int newWidth;
        int newHeight;
        if (imageWidth >= imageHeight) {
            newWidth = (int) (imageWidth * ((float) maxSize / imageHeight));
            newHeight = maxSize;
        } else {
            newWidth = maxSize;
            newHeight = (int) (imageHeight * ((float) maxSize / imageWidth));
        }
        float scaleWidth = ((float) newWidth) / imageWidth;
        float scaleHeight = ((float) newHeight) / imageHeight;

        Matrix matrix = new Matrix();
        // resize the bit map
        matrix.postScale(scaleWidth, scaleHeight);
        System.gc();
        return Bitmap.createBitmap(original, 0, 0, imageWidth, imageHeight, matrix, false);
    }

    /**
     * Writes at JPEG quality 100 over any existing content and returns the absolute path.
     */
    public static String saveBitmap(Bitmap bitmap, String filePath) throws IOException {
        File imageFile = new File(filePath);
        if (!imageFile.exists())
            imageFile.createNewFile();
        AppLog.logDebug("File Path " + imageFile.getAbsolutePath());
        FileOutputStream output = new FileOutputStream(imageFile);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
        }catch (NullPointerException e){
            e.printStackTrace();
        }

        output.close();
        return imageFile.getAbsolutePath();
    }
}
