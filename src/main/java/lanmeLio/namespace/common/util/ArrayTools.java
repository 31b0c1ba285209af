package lanmeLio.namespace.common.util;

import android.content.SharedPreferences;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;

public class ArrayTools {

    /**
     * Works for any array type, primitives included, through reflection. New slots get the element
     * default: {1,2,3} resized to 5 gives {1,2,3,0,0}.
     */
    public static Object ResizeArray(Object oldArray, int newSize) {
        int oldSize = java.lang.reflect.Array.getLength(oldArray);
        Class<?> elementType = oldArray.getClass().getComponentType();
        Object newArray = Array.newInstance(
                elementType, newSize);
        int preserveLength = Math.min(oldSize, newSize);
        if (preserveLength > 0)
            System.arraycopy(oldArray, 0, newArray, 0, preserveLength);
        return newArray;
    }

    /**
     * Writes the keys "<keyPrefix>_size" and "<keyPrefix>_<i>". Nothing is committed here, so the caller
     * must apply the editor.
     */
    public static void SaveArray(SharedPreferences.Editor editor, String[] myArray, String keyPrefix){
        editor.putInt(keyPrefix +"_size", myArray.length);
        for(int i=0;i<myArray.length;i++)
            editor.putString(keyPrefix + "_" + i, myArray[i]);
    }

    public static String[] loadArray(SharedPreferences prefs, String keyPrefix) {
        // A missing size key yields an empty array, and a missing element loads as null.
        int size = prefs.getInt(keyPrefix + "_size", 0);
        String array[] = new String[size];
        for(int i=0;i<size;i++)
            array[i] = prefs.getString(keyPrefix + "_" + i, null);
        return array;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1, and returns false if a read or write
     * fails. Neither stream is closed here, so both stay owned by the caller.
     */
    public static boolean CopyStream(InputStream is, OutputStream os){
        try{
            final int length = 1024;
            byte[] buffer = new byte[length];
            int size = 0;
            while ((size = is.read(buffer, 0, length)) != -1) {
                os.write(buffer, 0, size);
            }
            return true;
        }catch (Exception ex){
            return false;
        }
    }
}
