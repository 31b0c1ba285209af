/*
 * Static helpers for Android file work: reading and writing whole text files, renaming a file
 * aside once it passes 64 KiB, turning an image file into Base64 JPEG text, decoding an image
 * downsampled to a size bound, resolving a media content URI to a path, and measuring or deleting
 * directory trees. Failures are swallowed and reported as an empty string, false, null or zero.
 * Log builds its debug file on the text read, write and rename helpers, so failures on paths
 * ending in .log are not reported back through Log.
 */
package lanmeLio.namespace.common.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileTools {
    /**
     * Copies the stream in 1 KiB chunks into memory and decodes the bytes with the platform
     * default charset; on a read error the failure is logged and whatever was read before it is
     * returned.
     */
    public static String readTextFile(InputStream inputStream) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte buf[] = new byte[1024];
        int len;
        try {
            while ((len = inputStream.read(buf)) != -1) {
                outputStream.write(buf, 0, len);
            }
            outputStream.close();
            inputStream.close();

        } catch (Exception e) {
            Log.e("FileTools.readTextFile error: ", e);
        }
        return outputStream.toString();
    }

    /**
     * Gives an empty string both when the file does not exist and when opening it fails; the
     * InputStream overload closes the stream.
     */
    public static String readTextFile(String fileFullName) {
        try {
            File file = new File(fileFullName);
            if (file.exists()) {
                FileInputStream fis = new FileInputStream(file);
                return readTextFile(fis);
            }
            return "";
        } catch (Exception e) {
            // A .log failure is not passed to Log.e, because Log writes its own file through these
            // helpers and would be re-entered.
            if (!fileFullName.endsWith(".log"))
                Log.e("FileTools.readTextFile 2 error: ", e);
            return "";
        }
    }

    /**
     * Replaces the whole file with the string's bytes in the platform default charset; the stream
     * is closed even when the write throws.
     */
    public static boolean writeTextFile(String data, String fileFullName)
    {
        try {
            File file = new File(fileFullName);
            FileOutputStream stream = new FileOutputStream(file);
            try {
                stream.write(data.getBytes());
            } finally {
                stream.close();
            }

            return true;
        } catch (IOException e) {
            if (!fileFullName.endsWith(".log"))
                Log.e("File write failed: ", e);
            return false;
        }
    }

    /**
     * Renames only once the file exceeds 64 KiB, so the next write starts a fresh file; a missing
     * file, a failed rename or any exception leaves everything unchanged without notice.
     */
    public static void MoveToOlderFile(String fileName, String olderFileName) {
        try {
            File file = new File(fileName);
            if (file.exists())
                if (file.length() > 64 * 1024)
                    file.renameTo(new File(olderFileName));
        } catch (Exception e) {
        }
    }

    /**
     * Re-encodes the image as JPEG at quality 70 and returns single-line Base64; a missing file,
     * an undecodable image (decodeStream gives null, so compress throws), an I/O error or running
     * out of memory all give an empty string.
     */
    public static String getImageBytes(String imageFileFullName) {
        try {
            String encodedString = "";
            File file = new File(imageFileFullName);
            Bitmap bm = null;

            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                return "";
            }

            bm = BitmapFactory.decodeStream(fis);
            fis.close();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.JPEG, 70, baos);
            byte[] b = baos.toByteArray();
            encodedString += Base64.encodeToString(b, Base64.NO_WRAP);

            return encodedString;
        } catch (OutOfMemoryError oome) {
            return "";
        } catch (Exception e) {
            return "";
        }
    }


    /**
     * Decodes twice: first only the bounds, then the pixels with a power-of-two sample size from
     * calculateInSampleSize; returns null on I/O error, out of memory, or when BitmapFactory
     * cannot decode the file.
     */
    public static Bitmap decodeScaledFile(final File fileName, final int REQUIRED_MAX_SIZE) {
        try {

            // Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            FileInputStream fis = new FileInputStream(fileName);
            BitmapFactory.decodeStream(fis, null, o);
            fis.close();

            int REQUIRED_HEIGHT = REQUIRED_MAX_SIZE;
            int REQUIRED_WIDTH = REQUIRED_MAX_SIZE;
            // The target keeps the aspect ratio with the longer side at REQUIRED_MAX_SIZE.
            // Example: 4000x3000 with 1024 gives a 1024x768 target.
            if (o.outWidth > o.outHeight && o.outWidth > REQUIRED_WIDTH)//landscape
                REQUIRED_HEIGHT = o.outHeight * REQUIRED_MAX_SIZE / o.outWidth;
            else if (o.outHeight >= o.outWidth && o.outHeight > REQUIRED_HEIGHT)//portrait
                REQUIRED_WIDTH = o.outWidth * REQUIRED_MAX_SIZE / o.outHeight;
            else {
                REQUIRED_WIDTH = o.outWidth;
                REQUIRED_HEIGHT = o.outHeight;
            }

            // Find the correct scale value. It should be the power of 2.
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = calculateInSampleSize(o, REQUIRED_WIDTH, REQUIRED_HEIGHT);

            fis = new FileInputStream(fileName);
            Bitmap myBitmap = BitmapFactory.decodeStream(fis, null, o2);
            fis.close();
            return myBitmap;
        } catch (IOException e) {
            return null;
        } catch (OutOfMemoryError oom) {
            return null;
        }
    }

    /**
     * Doubles the sample size while half the raw size divided by it stays above the request in
     * both dimensions, so the decode never falls below the request. Example: 4000x3000 against
     * 1024x768 gives halves 2000x1500; at 2 the height 750 is no longer above 768, so the result
     * is 2 and the decode is 2000x1500.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            // Calculate ratios of height and width to requested height and width
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }

        }

        return inSampleSize;
    }

    /**
     * Returns the MediaStore DATA value of the first row, or an empty string when no cursor comes
     * back, there is no row, or anything throws; the cursor is closed in every case.
     */
    public static String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        String result = "";
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            if (cursor != null) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

                cursor.moveToFirst();
                result = cursor.getString(column_index);
            }

        } catch (Exception e) {
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return result;
    }

    /**
     * Sums file lengths recursively; a missing path gives 0 and a plain file its own length.
     */
    public static long getDirSize(File dir) {
        long size = 0;
        if (dir.exists()) {
            if (dir.isDirectory()) {
                File[] list = dir.listFiles();
                for (File f : list) {
                    if (f.isDirectory())
                        size += getDirSize(f);
                    else
                        size += f.length();
                }
            } else
                size += dir.length();
        } else
            return 0;
        return size;
    }

    /**
     * Deletes depth-first, emptying each directory before deleting it, since File.delete removes
     * only empty directories; a plain file is deleted directly.
     */
    public static void removeAllDir(File dir) {
        if (dir.exists()) {
            if (dir.isDirectory()) {
                File[] list = dir.listFiles();
                for (File f : list) {
                    if (f.isDirectory())
                        removeAllDir(f);
                    else
                        f.delete();
                }
            }
            dir.delete();
        }
    }
}
