/*
 * Static helpers that measure, decode, scale, rotate and convert Android bitmaps from files,
 * streams, resources, byte arrays and content URIs. The measuring helpers decode bounds only
 * (inJustDecodeBounds), so no pixels are allocated. Their sizes feed findOptimalSampleSize and the
 * texture-size loop in findSamepleSizeAndDecodeBitmap, which then decodes through an out-of-memory
 * retry loop and rotates by the angle getDegree reads from EXIF. uriToBitmap and
 * resizeBitmapAndSaveFromFilePath chain decoding, resizeToMaxOfShortEdgeSize and getRotatedBitmap
 * in a similar way. The class keeps no fields of its own.
 */
package kr.cysavik.toytaku.android.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import kr.cysavik.toytaku.android.io.SimpleInternalStorage;
import kr.cysavik.toytaku.util.GZLog;

import org.apache.commons.io.IOUtils;

public class BitmapUtil {

    /**
     * Reads only the image header, so the bytes are measured without allocating pixels; the result
     * is the shorter of width and height, the input findOptimalSampleSize expects.
     */
    public static int getSmallerExtentFromBytes(byte[] bytes) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        return Math.min(options.outWidth, options.outHeight);
    }

    /**
     * Any exception while reading bounds is swallowed and reported as width 0; getBitmapOfHeight
     * does the same for height, so measuring both reads the file header twice.
     */
    public static int getBitmapOfWidth(String fileName) {
        int width_tmp = 0;
        try {
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            bmOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(fileName, bmOptions);
            width_tmp = bmOptions.outWidth;
        } catch (Exception e) {}

        return width_tmp;
    }

    public static int getBitmapOfHeight(String fileName) {
        int height_tmp = 0;
        try {
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            bmOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(fileName, bmOptions);
            height_tmp = bmOptions.outHeight;
        } catch (Exception e) {}

        return height_tmp;
    }

    /**
     * Returns the largest sample size that still keeps the shorter side above the target, growing
     * by one per step. For a 3000-pixel side and a target of 1024: 3000/2 = 1500 > 1024 gives 2,
     * then 3000/3 = 1000 is not above 1024, so 2 is returned. A target or extent below 1 returns
     * 1, meaning no subsampling.
     */
    public static int findOptimalSampleSize(int originalSmallerExtent, int targetExtent) {

        int sampleSize = 1;
        if (targetExtent < 1 || originalSmallerExtent < 1) {
            return sampleSize;
        }
        int extent = originalSmallerExtent;
        while (extent / (sampleSize + 1) > targetExtent) {
            ++sampleSize;
        }
        return sampleSize;
    }

    public static Bitmap decodeBitmapFromBytes(byte[] bytes, int sampleSize) {
        BitmapFactory.Options loadOptions;
        // A sample size of 1 or less decodes at full size with default options; larger values are
        // passed on as inSampleSize.
        if (sampleSize <= 1) {
            loadOptions = null;
        } else {
            loadOptions = new BitmapFactory.Options();
            loadOptions.inSampleSize = sampleSize;
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, loadOptions);
    }

    /**
     * Retries the decode with a sample size one larger after each OutOfMemoryError, with no upper
     * bound, so it ends only when a decode returns; the result is still null when the file can't
     * be decoded.
     */
    public static Bitmap decodeBitmapFilePathWithoutOom(final String path, int minSampleSize) {
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

        while (true) {
            try {
                bitmapOptions.inSampleSize = minSampleSize;
                return BitmapFactory.decodeFile(path, bitmapOptions);
            } catch (OutOfMemoryError error) {
                minSampleSize++;
            }

        }
        // NOT REACHED!
    }

    /**
     * Same retry scheme as the path version, starting from sample size 1, for a drawable resource.
     */
    public static Bitmap decodeBitmapResourceWithoutOom(final Resources resources, final int resId) {
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

        int minSampleSize = 1;
        while (true) {
            try {
                bitmapOptions.inSampleSize = minSampleSize;
                return BitmapFactory.decodeResource(resources, resId, bitmapOptions);
            } catch (OutOfMemoryError error) {
                minSampleSize++;
            }

        }
        // NOT REACHED!
    }

    /**
     * A stream cannot be read twice, so running out of memory goes back to the caller, which opens
     * the stream again with a larger sample size.
     */
    public static Bitmap decodeBitmapStreamWithoutOom(InputStream is, Rect outPadding, int minSampleSize) {
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

        while (true) {
            try {
                bitmapOptions.inSampleSize = minSampleSize;
                return BitmapFactory.decodeStream(is, outPadding, bitmapOptions);
            } catch (OutOfMemoryError error) {
                throw error;
            }

        }
        // NOT REACHED!
    }

    /**
     * Starts at full size and raises the sample size by one after each OutOfMemoryError until a
     * decode returns.
     */
    public static Bitmap decodeBitmapFileWithoutOom(final String pathName) {

        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        int minSampleSize = 1;

        while (true) {
            try {
                bitmapOptions.inSampleSize = minSampleSize;
                return BitmapFactory.decodeFile(pathName, bitmapOptions);
            } catch (java.lang.OutOfMemoryError outOfMemoryError) {
                minSampleSize++;
            }
        }
    }

    /**
     * Like the single-argument overload, but it starts from the caller's sample size and logs each
     * size that failed; findSamepleSizeAndDecodeBitmap uses it to continue from its precomputed
     * value.
     */
    public static Bitmap decodeBitmapFileWithoutOom(final String pathName, int minSampleSize) {

        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

        while (true) {
            try {
                bitmapOptions.inSampleSize = minSampleSize;
                return BitmapFactory.decodeFile(pathName, bitmapOptions);
            } catch (java.lang.OutOfMemoryError outOfMemoryError) {
                GZLog.d(String.format("decodeBitmapFileWidthoutOom(), sampleSize: %d OutOfMemory!!", minSampleSize));
                minSampleSize++;
            }
        }
    }

    public static Tuples.Tuple2<Integer, Integer> getBitmapSize(String filepath) {
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inJustDecodeBounds = true;

        if(filepath.contains("http://")) {
            try {
                URL url = new URL(filepath);
                InputStream is = url.openStream();
                try {
                    BitmapFactory.decodeStream(is, null, bitmapOptions);
                } finally {
                    IOUtils.closeQuietly(is);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if(filepath.contains("file://")) {
            BitmapFactory.decodeFile(filepath.replace("file://", ""), bitmapOptions);
        } else {
            BitmapFactory.decodeFile(filepath, bitmapOptions);
        }

        int width = bitmapOptions.outWidth;
        int height = bitmapOptions.outHeight;

        return Tuples.tuple2(width, height);
    }

    public static Bitmap findSamepleSizeAndDecodeBitmap(String filePath, int targetSize) {
        // The prefix is stripped here too because getDegree and the file decoder take a raw path.
        filePath = filePath.replace("file://", "");
        int sampleSize = 1;
        Tuples.Tuple2<Integer, Integer> imageSize = getBitmapSize(filePath);

        int width = imageSize.t1;
        int height = imageSize.t2;
        int originalSmallerExtent = Math.min(width, height);
        // The first pass sizes for the shorter side: a 4000x3000 image with target 1024 gets 2
        // from findOptimalSampleSize, which decodes to about 2000x1500.
        sampleSize = findOptimalSampleSize(originalSmallerExtent, targetSize);

        int originalLongerExtent = Math.max(width, height);
        int maxTextureSize = ZibitPref.getInstance().getMaxTextureSize();
        // The sample size then grows until the longer side divided by it fits the limit from
        // ZibitPref. For 4000 pixels and a limit of 2048, the 2 above already fits (2000); a limit
        // of 1024 raises it to 4, since 4000/3 = 1333 is still too large.
        while(originalLongerExtent / sampleSize > maxTextureSize ) {
            ++sampleSize;
        }

        Bitmap resized = BitmapUtil.decodeBitmapFileWithoutOom(filePath, sampleSize);

        // Rotation happens after decoding, on the smaller sampled bitmap; only the angles 90, 180
        // and 270 from getDegree lead to a rotation.
        int degree = BitmapUtil.getDegree(filePath);

        if(degree > 0) {
            resized = BitmapUtil.getRotatedBitmap(resized, degree);
        }

        return  resized;
    }

    /**
     * Decodes at full size with no sampling; passing the resources lets the drawable use the
     * display density.
     */
    public static Drawable getDrawableFromBytes(Resources resources, byte[] bytes) {

        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        Drawable background = new BitmapDrawable(resources, bitmap);
        return  background;
    }

    /**
     * Builds a matrix that maps src onto dest. CENTER_FIT scales uniformly so src fits inside dest
     * and is centered there. CENTER_CROP keeps src's aspect ratio and widens the target along one
     * axis, so src covers dest and overflows evenly on both sides.
     */
    public static Matrix createScaleRect(RectF src, RectF dest, ScaleType type) {

        float[] rectPoints = null;
        Matrix retval = new Matrix();

        switch (type) {
            case CENTER_CROP:
                rectPoints = new float[] {
                        src.left, src.top,
                        src.right, src.bottom,
                        dest.left, dest.top,
                        dest.right, dest.bottom
                };

                // Example: src 200x100 (ratio 2) into dest 100x100 (ratio 1) takes the first
                // branch: fwidth = 2 * 100 = 200, so the target x range grows by 50 on each side
                // to 200 wide, matching src's shape.
                float ratioSrc = src.width() / src.height();
                float ratioDest = dest.width() / dest.height();
                if (ratioSrc > ratioDest) {
                    float fwidth = ratioSrc * dest.height();
                    rectPoints[4] = dest.left - (fwidth - dest.width()) / 2.0f;
                    rectPoints[6] = dest.right + (fwidth - dest.width()) / 2.0f;

                } else {
                    float fheight = dest.width() / ratioSrc;
                    rectPoints[5] = dest.top - (fheight - dest.height()) / 2.0f;
                    rectPoints[7] = dest.bottom + (fheight - dest.height()) / 2.0f;
                }

                // With two point pairs, setPolyToPoly maps the top-left and bottom-right corners
                // of src onto the adjusted target corners, which gives the uniform scale and
                // offset.
                retval.setPolyToPoly(rectPoints, 0, rectPoints, 4, 2);
                break;
            case CENTER_FIT:
                retval.setRectToRect(src, dest, Matrix.ScaleToFit.CENTER);
                break;

        }
        return retval;
    }

    /**
     * Decodes from a file descriptor in two passes: a bounds-only pass to get the size, then a
     * pixel pass with a sample size chosen by halving until the area fits maxArea.
     */
    public static Bitmap downsampleBitmap(FileDescriptor fd, int maxArea) {
        // Decode only the bounds to calculate the downsample parameters

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        Rect outRect = new Rect();
        BitmapFactory.decodeFileDescriptor(fd, outRect, opts);

        // This loop calculates inSampleSize
        int subsample = 1;
        int width = opts.outWidth;
        int height = opts.outHeight;
        // Each step halves both sides and adds one to subsample: 4000x3000 with maxArea 3000000
        // stops after one halving at 2000x1500, which gives inSampleSize 2.
        while (width * height > maxArea) {
            width /= 2;
            height /= 2;
            subsample++;
        }

        // Finally, we decode the bitmap
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = subsample;
        Bitmap retval = BitmapFactory.decodeFileDescriptor(fd, null, opts);

        return retval;

    }

    /**
     * Returns null when the file doesn't exist. Otherwise it decodes with RGB_565 and, if the
     * width differs from newValue, rescales so the width becomes newValue and the height keeps the
     * aspect ratio: 2000x1000 with newValue 500 gives ratio 2 and a 500x250 result.
     */
    public static Bitmap scaleImage(String path, int newValue) {

        Bitmap bitmap = null;

        BitmapFactory.Options options = new BitmapFactory.Options();

        File file = new File(path);

        if(file.exists()) {

            // The bounds pass supplies value (the width) and x (the height) before the full
            // decode, which reuses the same options with inJustDecodeBounds turned off.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);

            int value = options.outWidth;
            int x = options.outHeight;

            options.inPreferredConfig = Bitmap.Config.RGB_565;

            options.inJustDecodeBounds = false;

            bitmap = BitmapFactory.decodeFile(path, options);

            if(value != newValue) {
                float ratio = (float)value / (float)x;
                int newX = (int)((float)newValue / ratio);
                bitmap = Bitmap.createScaledBitmap(bitmap, newValue, newX, true);
            }

        }

        return bitmap;
    }

    /**
     * Defaults to JPEG at quality 80.
     */
    public static byte[] bitmapToByteArray(Bitmap bitmap) {
        return bitmapToByteArray(bitmap, Bitmap.CompressFormat.JPEG, 80);
    }

    public static byte[] bitmapToByteArray(Bitmap bitmap, Bitmap.CompressFormat outFormat, int quality) {
        byte[] byteArray;

        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(outFormat, quality, stream);
            byteArray = stream.toByteArray();
            IOUtils.closeQuietly(stream);
        } catch (RuntimeException e) {
            byteArray = new byte[0];
        }
        return byteArray;
    }

    /**
     * Reads the whole content of a URI through the application context's resolver in 1024-byte
     * chunks. A missing target or a read error prints the trace and returns null, and once the
     * stream is open it is closed in every case.
     */
    public static byte[] uriToByteArray(Uri uri, Context context) {
        Context applicationContext = context.getApplicationContext();
        InputStream inputStream = null;
        try {
            inputStream = applicationContext.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            return null;
        }

        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int len = 0;

        try {

            while ((len = inputStream.read(buffer)) != -1) {
                byteBuffer.write(buffer, 0, len);
            }

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            IOUtils.closeQuietly(inputStream);
        }

        return byteBuffer.toByteArray();
    }

    /**
     * Scales so the shorter side equals maxEdgePixelSize, but only when both sides exceed it;
     * otherwise the input bitmap is returned unchanged. A null bitmap or a size below 1 returns
     * null.
     */
    public static Bitmap resizeToMaxOfShortEdgeSize(Bitmap orgBitmap, int maxEdgePixelSize) {

        if(orgBitmap == null || maxEdgePixelSize < 1) return null;

        int srcWidth = orgBitmap.getWidth();
        int srcHeight = orgBitmap.getHeight();
        GZLog.d("srcWidth : " + srcWidth + " srcHeight : " + srcHeight);

        if (srcWidth > maxEdgePixelSize && srcHeight > maxEdgePixelSize) {
            GZLog.d("srcWidth, srcHeight over maxEdgePixelSize");

            int destWidth = 0;
            int destHeight = 0;

            // Example: 4000x3000 with 1024 gives height 1024 and width 4000 * 1024 / 3000 = 1365
            // after truncation. The scaled copy is made without filtering.
            if (srcWidth > srcHeight) {
                destHeight = maxEdgePixelSize;
                destWidth = (int) ((double) srcWidth * ((double) destHeight / (double) srcHeight));
            } else {
                destWidth = maxEdgePixelSize;
                destHeight = (int) ((double) srcHeight * ((double) destWidth / (double) srcWidth));
            }

            GZLog.d("destWidth : " + destWidth + " destHeight : " + destHeight);

            orgBitmap = Bitmap.createScaledBitmap(orgBitmap, destWidth, destHeight, false);
        }

        return orgBitmap;
    }

    /**
     * Fits the bitmap inside the given box while keeping its aspect ratio, limiting width first
     * and then height; smaller images are not enlarged. Null input or a bound below 1 returns
     * null.
     */
    public static Bitmap convertScaleBitmap(Bitmap orgBitmap, int destinationMaxWidth, int destinationMaxHeight) {

        if(orgBitmap == null || destinationMaxWidth < 1 || destinationMaxHeight < 1) {
            return null;
        }

        int srcWidth = orgBitmap.getWidth();
        int srcHeight = orgBitmap.getHeight();
        int destWidth = srcWidth;
        int destHeight = srcHeight;

        GZLog.d("srcWidth : " + srcWidth + " srcHeight : " + srcHeight);

        if (srcWidth > destinationMaxWidth) {
            destWidth = destinationMaxWidth;
            destHeight = (int) ((double) srcHeight * ((double) destWidth / (double) srcWidth));
        }
        GZLog.d("destWidth : " + destWidth + " destHeight : " + destHeight);

        // Example: 4000x3000 into 1000x500 becomes 1000x750 after the width step, then 666x500
        // here.
        if (destHeight > destinationMaxHeight) {
            destWidth = (int) ((double) destWidth * ((double) destinationMaxHeight / (double) destHeight));
            destHeight = destinationMaxHeight;
        }
        GZLog.d("destWidth : " + destWidth + " destHeight : " + destHeight);

        return Bitmap.createScaledBitmap(orgBitmap, destWidth, destHeight, false);
    }

    /**
     * Rotates by the given degrees into a filtered copy. When a new bitmap results, the original
     * is recycled, so callers must not use the old reference afterwards. Zero degrees or a null
     * bitmap return the input as is, and an OutOfMemoryError is logged and leaves the original
     * unrotated.
     */
    public static Bitmap getRotatedBitmap(Bitmap bitmap, int degrees) {

        if (degrees == 0 || null == bitmap) {
            return bitmap;
        }

        Matrix m = new Matrix();
        m.preRotate(degrees);
        try {
            Bitmap b2 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);

            if (bitmap != b2) {
                bitmap.recycle();
                bitmap = b2;
            }
        } catch (OutOfMemoryError ex) {
            GZLog.e("GetRotatedBitmap out of memory");
            // TODO : 예외처리 적절하게 하기
        }

        return bitmap;
    }

    // degree로 exif_orientation을 계산합니다.
    public static int getExifOrientation(int degree) {

        int ret = ExifInterface.ORIENTATION_NORMAL;

        // Only exactly 90, 180 or 270 map to a rotation constant; any other value, including 360
        // or negative angles, gives ORIENTATION_NORMAL.
        switch (degree) {
            case 90:
                ret = ExifInterface.ORIENTATION_ROTATE_90;
                break;

            case 180:
                ret = ExifInterface.ORIENTATION_ROTATE_180;
                break;

            case 270:
                ret = ExifInterface.ORIENTATION_ROTATE_270;
                break;
        }

        return ret;
    }

    /**
     * Reads a file's EXIF orientation and turns it into an angle, the inverse of
     * getExifOrientation. An unreadable file logs an error and gives 0, and so does every
     * orientation value other than the three plain rotations.
     */
    public static int getDegree(String filepath) {

        ExifInterface exif = null;
        try {
            exif = new ExifInterface(filepath);
        } catch (IOException e) {
            GZLog.e(String.format("GetExifOrientation can't read %s", filepath));
            e.printStackTrace();
        }

        int degree = 0;

        if (exif != null) {
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;

            }
        }
        return degree;
    }

    /**
     * Decodes an image URI into a bitmap whose shorter side is at most 1024 and which is rotated
     * by its EXIF angle. Content URIs are read as a stream and their file path is looked up for
     * EXIF; file URIs are read by path. Other schemes leave bm null, so null is returned.
     */
    public static Bitmap uriToBitmap(Context context, Uri imageUri) {

        Context applicationContext = context.getApplicationContext();

        Bitmap bm = null;
        ContentResolver contentResolver = applicationContext.getContentResolver();
        String scheme = imageUri.getScheme();
        String filePath = null;

        // retry with a larger sample size while decoding runs out of memory
        for (int sampleSize = 1; sampleSize <= 8; sampleSize++) {
            // An OutOfMemoryError anywhere in this body, including the resize and the rotation,
            // recycles any partial bitmap and retries with the next sample size; after eight
            // failures null is returned. A missing file stops the loop at once.
            try {

                if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                    InputStream imageStream = contentResolver.openInputStream(imageUri);
                    try {
                        // This call rethrows OutOfMemoryError, so for content URIs the outer loop
                        // supplies the growing sample size and reopens the stream.
                        bm = decodeBitmapStreamWithoutOom(imageStream, null, sampleSize);
                    } finally {
                        IOUtils.closeQuietly(imageStream);
                    }
                    filePath = BitmapUtil.getFilePathFromUri(applicationContext, imageUri);
                } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
                    filePath = imageUri.getPath();
                    // The file branch does not use the loop's sampleSize;
                    // decodeBitmapFileWithoutOom raises its own sample size, starting from 1.
                    bm = decodeBitmapFileWithoutOom(filePath);
                }

                bm = resizeToMaxOfShortEdgeSize(bm, 1024);
                int degree = filePath != null ? getDegree(filePath) : 0;
                if (degree > 0) {
                    bm = getRotatedBitmap(bm, degree);
                }
                break;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                break;
            } catch (OutOfMemoryError e) {
                if (bm != null) {
                    bm.recycle();
                    bm = null;
                }
            }
        }

        return bm;

    }

    /**
     * Rewrites an image file in place: it decodes the stored bytes at full size, rotates them by
     * the file's EXIF angle, limits the shorter side to 1024 and saves the result back as JPEG at
     * quality 80. Bytes that don't decode leave the file untouched.
     */
    public static void resizeBitmapAndSaveFromFilePath(String filePath) {
        SimpleInternalStorage storage = SimpleInternalStorage.getInstance();
        byte[] bytes = storage.loadByteFromFilePath(filePath);

        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (bitmap == null) {
            return;
        }

        // The angle is read while the file still holds the original bytes, before saveWithFilePath
        // replaces them.
        int degree = BitmapUtil.getDegree(filePath);
        bitmap = BitmapUtil.getRotatedBitmap(bitmap, degree);
        bitmap = BitmapUtil.resizeToMaxOfShortEdgeSize(bitmap, 1024);

        bytes = BitmapUtil.bitmapToByteArray(bitmap);
        storage.saveWithFilePath(filePath, bytes);
    }

    /**
     * Resolves a URI to a filesystem path. Content URIs are queried for the media DATA column and
     * the first row's value is used; file URIs give their path directly. A null cursor, a missing
     * column, an empty result or any other scheme returns null, and once a cursor is obtained it
     * is always closed.
     */
    public static String getFilePathFromUri(Context context, Uri uri) {
        String scheme = uri.getScheme();
        String path = null;

        if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            String[] proj = {MediaStore.Images.Media.DATA};

            Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
            if (cursor == null) {
                return null;
            }
            try {
                int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (column_index >= 0 && cursor.moveToFirst()) {
                    path = cursor.getString(column_index);
                }
            } finally {
                cursor.close();
            }
        } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            path = uri.getPath();
        }

        return path;
    }

    /**
     * Selects the mapping createScaleRect builds: CENTER_CROP fills dest and overflows it,
     * CENTER_FIT fits inside it.
     */
    public enum ScaleType { CENTER_CROP, CENTER_FIT }

}
