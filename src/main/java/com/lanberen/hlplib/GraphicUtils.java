package com.lanberen.hlplib;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.opengl.GLES10;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

public class GraphicUtils {
    private GraphicUtils() {
    }

    private static int maxTextureSize;

    /**
     * Cached in a static after the first non-zero lookup, so 0 means "not yet known". A zero from
     * the direct GLES10 query falls back to the current EGL context, then to 2048.
     */
    public static int getMaxTextureSize() {
        if (maxTextureSize == 0) {
            int[] intHolder = new int[1];
            GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, intHolder, 0);
            maxTextureSize = intHolder[0];
            if (maxTextureSize == 0) {
                EGL10 egl = (EGL10) EGLContext.getEGL();
                EGLContext eglCtx = egl.eglGetCurrentContext();
                GL10 gl = (GL10) eglCtx.getGL();
                gl.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, intHolder, 0);
                maxTextureSize = intHolder[0];
                if (maxTextureSize == 0) {
                    maxTextureSize = 2048;
                }
            }
        }
        return maxTextureSize;
    }

    /**
     * Calculates the bitmap sample size for the given width and height. If you want not to limit size of width or
     * height, you can use
     * zero (0) to indicate maximum size allowed by platform (max texture size for OpenGL) or negative to keep size
     * unwrapped.
     * @param width     the current width of the image
     * @param height    the current height of the image
     * @param maxWidth  the max width allowed
     * @param maxHeight the max height allowed
     * @return The sample size computed
     */
    public static int calcBitmapSampleSize(int width, int height, int maxWidth, int maxHeight) {
        // Zero means the texture-size limit and a negative value means unlimited. Each axis is
        // mapped on its own, so one axis can be capped while the other is not.
        if (maxWidth == 0) {
            maxWidth = getMaxTextureSize();
        } else if (maxWidth < 0) {
            maxWidth = Integer.MAX_VALUE;
        }
        if (maxHeight == 0) {
            maxHeight = getMaxTextureSize();
        } else if (maxHeight < 0) {
            maxHeight = Integer.MAX_VALUE;
        }
        final int maxTex = getMaxTextureSize();
        // Sizes within both limits decode at full size. The -1 that BitmapFactory reports for an
        // undecodable file also lands here and gets 1.
        if (width <= maxWidth && height <= maxHeight) {
            return 1;
        } else {
            // Halve the size until it's small enough.
            int i;
            // First brings both sides down to the platform texture size, doubling the sample size with
            // each halving.
            for (i = 1; width > maxTex || height > maxTex; i *= 2) {
                width /= 2;
                height /= 2;
            }
            // Keep halving while the halved size still reaches both limits.
            while (true) {
                width /= 2;
                height /= 2;
                if (width < maxWidth || height < maxHeight) break;
                i *= 2;
            }
            return i;
        }
    }

    /**
     * Decodes a image file and correct its orientation based on the exif data. If no exif data can be red or the
     * orientation is good it won't do anything and just decode the file.
     * @param path      the file path to decode
     * @param maxWidth  the max width allowed
     * @param maxHeight the max height allowed
     * @param options   the options to decode
     * @return the orientation corrected image
     */
    public static Bitmap decodeFileExif(String path, int maxWidth, int maxHeight, BitmapFactory.Options options)
            throws IOException {
        // The bitmap is decoded before EXIF is read. If reading EXIF throws IOException, this
        // unrotated image is returned and the exception is only printed.
        Bitmap image = decodeFileNoExif(path, maxWidth, maxHeight, options);
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(path);
            int exifOrientation = exif.getAttributeInt(android.media.ExifInterface.TAG_ORIENTATION, android.media
                    .ExifInterface.ORIENTATION_NORMAL);
            // Mirrored orientations get no rotation, but they still pass through createBitmap with
            // an identity matrix.
            if (exifOrientation != android.media.ExifInterface.ORIENTATION_NORMAL) {
                Matrix matrix = new Matrix();
                if (exifOrientation == android.media.ExifInterface.ORIENTATION_ROTATE_90) {
                    matrix.postRotate(90);
                } else if (exifOrientation == android.media.ExifInterface.ORIENTATION_ROTATE_180) {
                    matrix.postRotate(180);
                } else if (exifOrientation == android.media.ExifInterface.ORIENTATION_ROTATE_270) {
                    matrix.postRotate(270);
                }
                return Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return image;
    }

    /**
     * Decodes a image file whithout trying to correct its orientation.
     * @param path      the file path to decode
     * @param maxWidth  the max width allowed
     * @param maxHeight the max height allowed
     * @param options   the options to decode
     * @return the decoded image
     */
    public static Bitmap decodeFileNoExif(String path, int maxWidth, int maxHeight, BitmapFactory.Options options) {
        if (options == null) {
            options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        }

        // This call mutates the caller's options: inJustDecodeBounds and inSampleSize are
        // overwritten. The first decode only fills outWidth and outHeight.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int width = options.outWidth;
        int height = options.outHeight;

        options.inSampleSize = calcBitmapSampleSize(width, height, maxWidth, maxHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Calculates the intersection of the bitmap and mask bitmap and render to a bitmap using the mask bitmap
     * dimensionWidth and
     * dimensionHeight.
     * @param bitmap the bitmap
     * @param mask   the mask bitmap
     * @return the intersection of the bitmap and mask bitmap
     */
    public static Bitmap maskBitmap(Bitmap bitmap, Bitmap mask) {
        // A null source becomes a blank, transparent 10x10 bitmap, so the result is transparent
        // wherever the mask is drawn.
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        }
        // The output always has the mask's size. The source is scaled to cover that area
        // (expand=true), centered and cropped.
        Bitmap result = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas mCanvas = new Canvas(result);
        Paint mPaint = new Paint();
        mPaint.setFilterBitmap(true);
        mPaint.setAntiAlias(true);
        Rect resultRect = new Rect(0, 0, mask.getWidth(), mask.getHeight());
        mCanvas.drawBitmap(bitmap,
                new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                Utils.calcDimensions(resultRect, bitmap.getWidth(), bitmap.getHeight(), true, new Rect()),
                mPaint);
        // DST_IN keeps the already drawn pixels only where the mask has alpha, scaled by that
        // alpha.
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        mCanvas.drawBitmap(mask, resultRect, resultRect, mPaint);
        return result;
    }

    /**
     * @see #maskBitmap(Bitmap, Bitmap)
     */
    public static Bitmap maskBitmap(Resources res, Bitmap bitmap, int maskId) {
        return maskBitmap(bitmap, getResourceBitmapDrawable(res, maskId).getBitmap());
    }

    /**
     * @see #maskBitmap(Bitmap, Bitmap)
     */
    public static Bitmap maskBitamap(Resources res, int bitmapId, int maskId) {
        return maskBitmap(res, getResourceBitmapDrawable(res, bitmapId).getBitmap(), maskId);
    }

    /**
     * Returns the bitmap drawable from resource id.
     * @param res the application resources.
     * @param id  the resource id
     * @return BitmapDrawable
     */
    public static BitmapDrawable getResourceBitmapDrawable(Resources res, int id) {
        // Throws ClassCastException if the resource is not a bitmap drawable.
        return (BitmapDrawable) res.getDrawable(id);
    }

    /**
     * Compresses a bitmap to the specified file.
     * @param bitmap  the bitmap to compress
     * @param file    the file to write
     * @param quality the quality as a value between 0 and 100
     * @throws IOException if an error occurs while writing the file
     */
    public static void compressBitmapToFile(Bitmap bitmap, File file, int quality) throws IOException {
        OutputStream stream = new BufferedOutputStream(new FileOutputStream(file));
        try {
            // Always encodes JPEG, whatever the file's extension, so any alpha channel is not
            // kept.
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
            stream.flush();
        } finally {
            stream.close();
        }
    }

    /**
     * Compresses a bitmap to the specified file.
     * @param bitmap     the bitmap to compress
     * @param file       the file to write
     * @param quality    the quality as a value between 0 and 100
     * @param safeWrites if true writes to a temporary file first and then renames it to the target file
     * @throws IOException if an error occurs while writing the file
     */
    public static void compressBitmapToFile(Bitmap bitmap, File file, int quality, boolean safeWrites)
            throws IOException {
        if (!safeWrites) {
            compressBitmapToFile(bitmap, file, quality);
            return;
        }

        // The temp file is made in the target's own directory so that renameTo stays within one
        // filesystem. A file with no parent path gives null here.
        File tmpDir = file.getParentFile();
        if (!tmpDir.exists() && !tmpDir.mkdirs())
            throw new IOException("Error creating directory: " + tmpDir);

        File tmpFile = File.createTempFile(UUID.randomUUID().toString(), null, tmpDir);
        try {
            compressBitmapToFile(bitmap, tmpFile, quality);
            if (!tmpFile.renameTo(file))
                throw new IOException("Can't rename temp file");
        } finally {
            // Removes the temp file if compression threw or the rename failed. After a successful
            // rename, it no longer exists.
            if (tmpFile.exists())
                tmpFile.delete();
        }
    }
}
