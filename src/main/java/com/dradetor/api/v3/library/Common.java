/*
 * Static helpers for copying streams and files, reading and setting TextView text by view id, and
 * resolving a file or content Uri to a local path. A content Uri is copied into the ImageCache
 * directory through saveContent, which relies on the stream copy. The I/O helpers catch
 * exceptions, print them, and return false or null instead of throwing.
 */
package com.dradetor.api.v3.library;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class Common {

    /**
     * Copies in 8 KB chunks, then flushes and closes both buffered wrappers, which also closes the
     * caller's streams on success. If an exception is thrown, the streams are left open and false
     * is returned.
     */
    public static boolean copy( InputStream is, OutputStream os )  {
        try{
            BufferedInputStream in = new BufferedInputStream(is);
            BufferedOutputStream out = new BufferedOutputStream(os);

            byte[] buf = new byte[8192];
            int len;
            // read returns -1 at end of stream; a 0 return would also end the loop.
            while((len=in.read(buf))>0) {
                out.write(buf,0,len);
            }

            out.flush();
            out.close();
            in.close();
            return true;
        }
        catch ( Exception e ) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean copy( File srcfile, File dupfile, boolean isOverwrite ) {
        try {
            // Without overwrite, any non-empty destination counts as success and its content is
            // not compared. An empty or missing destination is still copied.
            if ( !isOverwrite && dupfile.length() > 0) {
                return true;
            } else if ( !srcfile.equals(dupfile) ) {
                if ( dupfile.exists() ) {
                    dupfile.delete();
                }
                InputStream is = new FileInputStream( srcfile );
                FileOutputStream fos = null;
                try {
                BufferedInputStream in = new BufferedInputStream(is);
                fos = new FileOutputStream( dupfile );
                BufferedOutputStream out = new BufferedOutputStream(fos);
                byte[] buf = new byte[8192];
                int len;
                while((len=in.read(buf))>0) {
                    out.write(buf,0,len);
                }
                out.flush();
                out.close();
                fos.close();
                in.close();
                is.close();
                return true;
                } finally {
                    try {
                        if ( fos != null ) {
                            fos.close();
                        }
                    } finally {
                        is.close();
                    }
                }
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }
        return false;
    }

    public static CharSequence getText( View rootView, int resId ) {
        View view = rootView.findViewById( resId );
        // Returns null when no view has the id, and an empty string when the view exists but is
        // not a TextView.
        return view != null ? (view instanceof TextView ? ((TextView)view).getText() : "") : null;
    }

    public static CharSequence getText(Activity activity, int resId ) {
        // Searches the window's whole decor view tree.
        return getText( activity.getWindow().getDecorView(), resId );
    }

    public static boolean setText( View rootView, int resId, CharSequence text ) {
        View view = rootView.findViewById( resId );
        if ( view != null ) {
            if ( view instanceof TextView ) {
                ((TextView)view).setText( text );
            }
            // Returns true whenever the view is found, even when it is not a TextView and so no
            // text was set.
            return true;
        }
        return false;
    }

    public static boolean setText( Activity activity, int resId, CharSequence text ) {
        return setText( activity.getWindow().getDecorView(), resId, text );
    }

    /**
     * Returns the Uri's path for "file" and a cached copy's path for "content". Any other or null
     * scheme, a null Uri, or a failed copy gives null.
     */
    public static String getFileFromUri(Activity activity, Uri uri) {
        String absPath = null;
        if (uri != null) {
            String scheme = uri.getScheme();
            if ( scheme != null ) {
                if ( scheme.equalsIgnoreCase("file") ) {
                    absPath = uri.getPath();
                } else if ( scheme.equalsIgnoreCase("content") ) {
                    // The cache file is named with Md5Utils.computeMD5 of the whole Uri string, so
                    // the same Uri string reuses and overwrites the same file.
                    File temp = new File(ImageCache.getDirectory(), Md5Utils.computeMD5(uri.toString()));
                    if ( saveContent( activity, uri, temp ) ) {
                        absPath = temp.getPath();
                    }
                }
            }
        }
        return absPath;
    }

    public static boolean saveContent(Context context, Uri uri, File dstFile) {
        try {
            ContentResolver resolver = context.getContentResolver();
            InputStream in = resolver.openInputStream( uri );
            if ( in != null ) {
                try {
                FileOutputStream out = new FileOutputStream( dstFile );
                // copy already closes both streams on success; the closes that follow and the
                // finally block close them again.
                boolean successed = Common.copy( in, out );
                out.close();
                in.close();
                return successed;
                } finally {
                    in.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
