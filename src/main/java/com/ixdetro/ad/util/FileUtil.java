/*
 * Stores and restores one object with Java serialization in the app's private files directory.
 * serializableToFile writes the object under a file name, and unSerializableFromFile reads it back
 * from the same name. Both methods catch failures, print the stack trace, and close their streams
 * through closeStream.
 */
package com.ixdetro.ad.util;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * 将数据对象序列化到文件中
 *
 */
public class FileUtil {

    public static void serializableToFile(Context ctx, String fileName, Object obj) {

        OutputStream fileOut = null;
        ObjectOutputStream objOut = null;

        try {
            // MODE_PRIVATE replaces any earlier file of that name. obj must be Serializable;
            // otherwise writeObject throws and only the stack trace is printed.
            fileOut = ctx.openFileOutput(fileName,
                    Context.MODE_PRIVATE);

            objOut = new ObjectOutputStream(fileOut);
            objOut.writeObject(obj);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeStream(fileOut);
            closeStream(objOut);
        }

    }

    public static Object unSerializableFromFile(Context ctx, String fileName) {

        Object obj = null;

        File file = new File(ctx.getFilesDir(), fileName);
        // A missing file returns null without opening a stream. A failed read also returns null,
        // so callers cannot tell the two cases apart.
        if (!file.exists()) {
            return obj;
        }

        FileInputStream fileIn = null;
        ObjectInputStream objIn = null;

        try {
            fileIn = ctx.openFileInput(fileName);
            objIn = new ObjectInputStream(fileIn);
            obj = objIn.readObject();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeStream(fileIn);
            closeStream(objIn);
        }

        return obj;
    }

    /**
     * Accepts null and catches everything, so a failing close never escapes the finally blocks
     * that call it.
     */
    private static void closeStream(Closeable ois) {
        try {
            if (ois != null){
                ois.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error error) {
            error.printStackTrace();
        }
    }

}
