/*
 * Saves a Bitmap as an image in one of three ways: a uniquely named file in the app's picture
 * folder, a given path followed by a media scan, or a MediaStore insert into DCIM. All three
 * compress through write, which closes the stream. IOExceptions are rethrown as
 * UncheckedIOException, so callers get a runtime exception rather than a checked one.
 */
package io.dcloud.uniplugin.util;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.blankj.utilcode.util.PathUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

public class FileUtil {
    /**
     * 以JPEG保存到应用自己的图片目录，返回文件路径
     */
    public static String saveSandBoxHighQuality(Bitmap bitmap, int quality) {
        try {
            // createTempFile adds random characters between IMG_ and .jpg so names never clash;
            // the folder must already exist or an IOException is thrown.
            File file = File.createTempFile("IMG_", ".jpg", new File(PathUtils.getExternalAppPicturesPath()));
            write(bitmap, Bitmap.CompressFormat.JPEG, quality, new FileOutputStream(file));
            return file.getAbsolutePath();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Android Q以下：写入公共相册目录下的path，并通知媒体库扫描
     */
    public static String saveFileUnderAndroidQHighQuality(Context context, Bitmap bitmap, String fileName, String imageFormat, String path, boolean isSave2Album, int quality) {
        try {
            // imageFormat must be a CompressFormat constant name such as JPEG or PNG, or valueOf
            // throws IllegalArgumentException.
            write(bitmap, Bitmap.CompressFormat.valueOf(imageFormat), quality, new FileOutputStream(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Scanning runs only after the stream is closed, so the media library sees the finished
        // file.
        scanMediaFile(context, path);
        return path;
    }

    /**
     * Android Q及以上：通过MediaStore加入相册（DCIM），返回其uri
     */
    public static String saveFileOnAndroidQHighQuality(Context context, String path, String fileName, Bitmap bitmap, boolean isSave2Album, int quality) {
        ContentValues values = new ContentValues();
        // The name always gets .jpg and the type is fixed to JPEG, whatever the caller's format.
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try {
            write(bitmap, Bitmap.CompressFormat.JPEG, quality, context.getContentResolver().openOutputStream(uri));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Returns a content uri string, not a file path as the other two methods do.
        return uri.toString();
    }

    /**
     * 通知媒体库扫描文件
     */
    public static void scanMediaFile(Context context, String path) {
        // No MIME types and no callback are passed, so the scan runs in the background and nothing
        // reports when it ends.
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    private static void write(Bitmap bitmap, Bitmap.CompressFormat format, int quality, OutputStream out) throws IOException {
        // try-with-resources closes the stream even if compress throws.
        try (OutputStream stream = out) {
            bitmap.compress(format, quality, stream);
        }
    }
}
