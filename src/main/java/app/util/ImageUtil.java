/*
 * Loads bitmaps from resources, assets, local files, byte buffers, URLs and content URIs,
 * transforms them, and writes them out as PNG or JPEG. Most loaders catch their own failures and
 * return null or false, and several decoders run System.gc() and retry once after an
 * OutOfMemoryError. decodeBitmapFromUri chains the pieces: it reads the image bounds, picks a
 * power-of-two sample size, and decodes. It then gets the EXIF tag from getExifOrientation, which
 * resolves content URIs through getRealPathFromURI, and passes it to rotateBitmap.
 * downloadImageFromUrl uses the given path as both download target and disk cache, reading it back
 * through createImageFromFile.
 */
package app.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class ImageUtil {

	/**
	 * Tries the two-argument getDrawable with a null theme first. Any Throwable, such as that
	 * method being absent on a platform older than API 21, falls back to the one-argument form.
	 */
	@TargetApi(21) 
	public static Drawable getDrawable(Context context, int res) {
        Drawable d = null;
        try {
        	d = context.getResources().getDrawable( res, null );
        }
        catch ( Throwable e ) {
        	d = context.getResources().getDrawable( res );
        }
        return d;
	}
    
    // create bitmap
    public static Bitmap createBitmapFromView(View v) {
        // The bitmap takes the view's current size, so the view must already be laid out; a zero
        // width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap( v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888 );
        Canvas canvas = new Canvas( bitmap );
        v.draw( canvas );
        return bitmap;
    }
    
    public static Bitmap createImageFromFile( String filepath ) {
    	// A sample size of 1 decodes at full resolution.
    	return createImageFromFile( filepath, 1 );
    }
    public static Bitmap createImageFromBuffer( byte[] buf, int sampleSize ) {
        Bitmap bmp = null;
        BitmapFactory.Options options  = new BitmapFactory.Options();
        // inSampleSize divides each dimension by the factor; with 4, a 4000x3000 image decodes as
        // 1000x750.
        options.inSampleSize = sampleSize;
        try {
            // Data that is not a decodable image makes decodeByteArray return null rather than
            // throw.
            bmp = BitmapFactory.decodeByteArray(buf, 0, buf.length, options);
        } catch ( OutOfMemoryError e ) {
            // doesn't handle, call GC and retry one more
        	try {
	            // Asks the collector to free memory and repeats the same decode once; a second
	            // failure is swallowed and the result stays null.
	            System.gc();
	            bmp = BitmapFactory.decodeByteArray(buf, 0, buf.length, options);
        	} catch ( Throwable e2 ) {
        		// ignore error
        	}
        } catch ( Throwable e ) {
            e.printStackTrace();
        }
        return bmp;
    }
    
    public static Bitmap createImageFromFile(String filepath, int sampleSize) {
        Bitmap bmp = null;
        FileInputStream fis = null;
        BitmapFactory.Options options  = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        try {
            File file = new File(filepath);
            fis = new FileInputStream(file);
            // A missing file raises FileNotFoundException, an IOException caught below, so the
            // result stays null.
            bmp = BitmapFactory.decodeStream(fis, null, options);
        } catch ( OutOfMemoryError e ) {
            // doesn't handle, call GC and retry one more from a fresh stream
        	try {
	            System.gc();
	            // The first stream may already be partly read, so it is closed and a fresh one
	            // opened for the retry.
	            fis.close();
	            fis = new FileInputStream(filepath);
	            bmp = BitmapFactory.decodeStream(fis, null, options);
        	} catch ( Throwable e2 ) {
        		// ignore
        	}
        } catch (IOException e) {
            ;
        }
        // Closes whichever stream is current, the original or the one opened for the retry.
        if ( fis != null ) {
	        try {
	            fis.close();
	        } catch ( Throwable e ) {
	        }
        }
        return bmp;
    }
    
    /**
     * Returns true whenever no exception occurs. An asset that decodes to null still returns true
     * and leaves the view with no bitmap.
     */
    public static boolean setImageViewBitmapFromAssets( Activity activity, String file, ImageView imgView ) {
    	boolean retval = false;
        try {
            InputStream is = activity.getAssets().open(file);
            Bitmap bm = BitmapFactory.decodeStream(is);
            imgView.setImageBitmap(bm);
            is.close();
            retval = true;
        } catch( Throwable e) {
            e.printStackTrace();
            retval = false;
        }
        return retval;
    }
    
    public static boolean setImageViewBitmapFromFile( String file, ImageView imgView, String baseDir ) {
    	boolean retval = false;
    	String filepath = file;
    	// A null or empty baseDir uses file as given; otherwise the two are joined with a slash,
    	// so "a.png" under "/data/img" becomes "/data/img/a.png".
    	if ( baseDir != null && baseDir.length() > 0 ) {
    		filepath = baseDir + "/" + file;
    	}
    	try {
    		File f = new File( filepath );
            FileInputStream fis = new FileInputStream( f );
            Bitmap bm = BitmapFactory.decodeStream( fis );
            imgView.setImageBitmap(bm);
            fis.close();
            retval = true;
        } catch( Throwable e) {
            e.printStackTrace();
            retval = false;
        }
        return retval;
    }
    
    /**
     * Replaces the view's background with a drawable built from the decoded asset; the result
     * follows the same true-unless-exception rule as setImageViewBitmapFromAssets.
     */
    public static boolean setViewBackgroundFromAssets( Activity activity, String file, View v ) {
    	boolean retval = false;
        try {
            InputStream is = activity.getAssets().open(file);
            Bitmap bm = BitmapFactory.decodeStream(is);
            BitmapDrawable drawable = new BitmapDrawable( activity.getResources(), bm );
            v.setBackgroundDrawable( drawable );
            is.close();
            retval = true;
        } catch( Throwable e) {
            e.printStackTrace();
            retval = false;
        }
        return retval;
    }

    /**
     * Builds the path the same way as setImageViewBitmapFromFile before decoding it into a
     * background drawable.
     */
    public static boolean setViewBackgroundFromFile( Activity activity, String file, View v, String baseDir ) {
    	boolean retval = false;
    	String filepath = file;
    	if ( baseDir != null && baseDir.length() > 0 ) {
    		filepath = baseDir + "/" + file;
    	}
    	try {
            File f = new File( filepath );
            FileInputStream is = new FileInputStream( f );
            Bitmap bm = BitmapFactory.decodeStream( is );
            BitmapDrawable drawable = new BitmapDrawable( activity.getResources(), bm );
            v.setBackgroundDrawable(drawable);
            is.close();
            retval = true;
        } catch( Throwable e) {
            e.printStackTrace();
            retval = false;
        }
        return retval;
    }
    
    /**
     * Same path rule and return rule as the other file loaders, applied to the ImageButton's
     * image.
     */
    public static boolean setImageButtonImageFromFile( Activity activity, String file, ImageButton v, String baseDir ) {
    	boolean retval = false;
    	String filepath = file;
    	if ( baseDir != null && baseDir.length() > 0 ) {
    		filepath = baseDir + "/" + file;
    	}
    	try {
            File f = new File( filepath );
            FileInputStream is = new FileInputStream( f );
            Bitmap bm = BitmapFactory.decodeStream( is );
            v.setImageBitmap( bm );
            is.close();
            retval = true;
        } catch( Throwable e) {
            e.printStackTrace();
            retval = false;
        }
        return retval;
    }
    
    /**
     * With cache true and a file at path that decodes, the network is never contacted. Otherwise
     * the response body is saved to path and the bitmap is read back from that file.
     */
    public static Bitmap downloadImageFromUrl( String uri, String path, boolean cache ) {
    	// get image from cache
    	Bitmap bmp = null;
    	if ( cache && FileUtil.fileExists(path) ) {
    		bmp = createImageFromFile(path);
    	}
    	// get image from network
    	if ( bmp == null ) {
	    	try {
	            URL url = new URL(uri);
	            HttpURLConnection con = (HttpURLConnection)url.openConnection();
	            // Only the connect timeout is set; reading the body uses the connection's default
	            // read timeout.
	            con.setConnectTimeout(10000);
	            con.setUseCaches(false);
	            int res = con.getResponseCode();
	            // Only status 200 writes the file. For any other code, whatever already sits at
	            // path is still decoded at the end.
	            if ( res == 200 ) {
	                File file = new File( path );
	                FileOutputStream fos = new FileOutputStream( file );
	                InputStream is = con.getInputStream();
	                byte buf[] = new byte[1024];
	                int len = 0;
	                // Copies in 1 KB chunks until read returns -1 at end of stream.
	                while( (len = is.read(buf)) > 0 ) {
	                    fos.write( buf, 0, len );
	                }
	                fos.close();
	            }
	            con.disconnect();
	    	} catch ( Throwable e ) {
	    		// Any failure returns bmp, which is null here because this branch runs only when
	    		// the cache gave nothing.
	    		return bmp;
	    	}
	        // Decoding from the saved file rather than the network stream lets later calls with
	        // cache true find it.
	        bmp = createImageFromFile(path);
	    }
        return bmp;
    }
    
    /**
     * Decodes the response directly from the stream with no caching. A malformed URL or any later
     * failure returns null.
     */
    public static Bitmap loadFromUrl(String url)
    {
        Bitmap bitmap = null;
        URL aURL;
        try {
            aURL = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return bitmap;
        }
        try {
            URLConnection conn = aURL.openConnection();
            InputStream is = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch ( Throwable e ) {
            e.printStackTrace();
        }
        return bitmap;
    }
    

    // save image to PNG file
    public static boolean saveBitmapToPng( Bitmap bitmap, String filepath ) {
    	// The directory is everything before the last '/'; "/a/b/c.png" gives "/a/b". The path
    	// must contain a '/', or lastIndexOf returns -1 and substring throws.
    	String dir = filepath.substring( 0, filepath.lastIndexOf( '/' ) );
    	FileUtil.makeDirectory( dir );
        File file = new File(filepath);
        FileOutputStream   outStream;
        try {
            outStream   = new FileOutputStream(file);
        } catch( FileNotFoundException e ) {
            e.printStackTrace();
            return false;
        }
        // PNG is lossless, so the encoder ignores the quality value. The result is compress's
        // outcome unless closing the stream fails.
        boolean retval = bitmap.compress( Bitmap.CompressFormat.PNG, 100, outStream );
        try {
            outStream.close();
        } catch(IOException e) {
            e.printStackTrace();
            retval = false;
        }
        
        return retval;
    }

    // save image to JPEG file
    public static boolean saveBitmapToJpg( Bitmap bitmap, String filepath, int quality ) {
    	String dir = filepath.substring( 0, filepath.lastIndexOf( '/' ) );
    	FileUtil.makeDirectory( dir );
        File file = new File(filepath);
        FileOutputStream   outStream;
        try {
            outStream   = new FileOutputStream(file);
        } catch( FileNotFoundException e ) {
            e.printStackTrace();
            return false;
        }
        // quality is the JPEG compression quality from 0 to 100; higher means larger files and
        // fewer artifacts.
        boolean retval = bitmap.compress( Bitmap.CompressFormat.JPEG, quality, outStream );
        try {
            outStream.close();
        } catch(IOException e) {
            e.printStackTrace();
            retval = false;
        }
        
        return retval;
    }

    public static Bitmap rotateImage(Bitmap srcBmp, int degrees, boolean flip) {
        // rotate and flip
        Matrix mat = new Matrix();
        // postScale runs after the rotation, so the image is rotated first and then mirrored left
        // to right. A 90-degree turn of a 400x300 bitmap yields 300x400.
        mat.postRotate( degrees );
        if ( flip ) {
            mat.postScale( -1.0f, 1.0f );
        }
        Bitmap rotatedBmp = null;
        try {
            // srcBmp is left untouched and not recycled, so the caller keeps both bitmaps.
            rotatedBmp = Bitmap.createBitmap( srcBmp, 0, 0, srcBmp.getWidth(), srcBmp.getHeight(), mat, true );
        } catch ( OutOfMemoryError e ) {
            // doesn't handle, call GC and retry one more
        	try {
	            System.gc();
	            rotatedBmp = Bitmap.createBitmap( srcBmp, 0, 0, srcBmp.getWidth(), srcBmp.getHeight(), mat, true );
        	} catch ( Throwable e2 ) {
        		e2.printStackTrace();
        	}
        }
        return rotatedBmp;
    }
    
    public static Bitmap loadThumbnail( boolean bMovie, long id, ContentResolver cr, boolean isMiniKind ) {
    	// kind stays MINI_KIND unless isMiniKind is false, in which case it becomes MICRO_KIND.
    	int kind = MediaStore.Images.Thumbnails.MINI_KIND;
    	if ( bMovie ) {
	    	if ( !isMiniKind ) {
	    		kind = MediaStore.Video.Thumbnails.MICRO_KIND;
	    	}
    	} else {
    		if ( !isMiniKind ) {
    			kind = MediaStore.Images.Thumbnails.MICRO_KIND;
    		}
    	}
        Bitmap bmp = null;
        try {
            // bMovie selects both the MediaStore table that id belongs to and the thumbnail kind
            // chosen above.
            if ( bMovie ) {
                bmp = MediaStore.Video.Thumbnails.getThumbnail( cr, id, kind, null);
            } else {
                bmp = MediaStore.Images.Thumbnails.getThumbnail( cr, id, kind, null);
            }
        } catch ( OutOfMemoryError e ) {
            // doesn't handle, call GC and retry one more
        	try {
	            // Same single retry after a collection; a second failure leaves null.
	            System.gc();
	            if ( bMovie ) {
	                bmp = MediaStore.Video.Thumbnails.getThumbnail( cr, id, kind, null);
	            } else {
	                bmp = MediaStore.Images.Thumbnails.getThumbnail( cr, id, kind, null);
	            }
        	} catch ( Throwable e2 ) {
        		;
        	}
        }
        return bmp;
    }
    
    /**
     * Draws an opaque rounded rectangle as a mask, then paints the source over it with SRC_IN.
     * Source pixels survive only where the mask is, so the corners become transparent. pixels is
     * the corner radius; 0 gives a plain copy.
     */
    public static Bitmap getRoundedRectBitmap(Bitmap bitmap, int pixels) {  
        Bitmap result = null;  
        result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);  
        Canvas canvas = new Canvas(result);  
  
        int color = 0xff424242;  
        Paint paint = new Paint();  
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());  
        RectF rectF = new RectF(rect);  
        float roundPx = pixels;  
  
        paint.setAntiAlias(true);  
        // Starts from a fully transparent canvas so everything outside the rounded shape stays
        // transparent.
        canvas.drawARGB(0, 0, 0, 0);  
        paint.setColor(color);  
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);  
  
        // SRC_IN keeps the source's colour and uses only the mask's alpha, so the mask colour set
        // above never shows.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));  
        canvas.drawBitmap(bitmap, rect, rect, paint);  
  
        return result;  
    }
    
    public static Bitmap decodeBitmapFromUri( Context context, Uri imageUri, int requiredSize ) {
    	Bitmap bmp = null;
    	InputStream in = null;
    	try {
	    	final ContentResolver resolver = context.getContentResolver();
	    	
	        // Decode image size
	        BitmapFactory.Options o = new BitmapFactory.Options();
	        // The first pass fills in only outWidth and outHeight and returns no bitmap. The
	        // stream is then spent, so a second one is opened for the real decode.
	        o.inJustDecodeBounds = true;
	        in = resolver.openInputStream( imageUri );
	        BitmapFactory.decodeStream( in, null, o );
	        in.close();
	        in = null;
	
	        // Find the correct scale value. It should be the power of 2.
	        int width_tmp = o.outWidth;
	        int height_tmp = o.outHeight;
	        int scale = 1;
	        // Halves while both sides exceed requiredSize. For 4000x3000 and 800, it passes
	        // 2000x1500 with scale 2, then stops at 1000x750 with scale 4, since 750 is not above
	        // 800.
	        while( width_tmp > requiredSize && height_tmp > requiredSize ) {
	            width_tmp /= 2;
	            height_tmp /= 2;
	            scale *= 2;
	        }
	
	        // Decode with inSampleSize
	        BitmapFactory.Options o2 = new BitmapFactory.Options();
	        o2.inSampleSize = scale;
	        in = resolver.openInputStream( imageUri );
	        bmp = BitmapFactory.decodeStream( in, null, o2 );
	        
	        // get EXIF orientation
	        int orientation = ImageUtil.getExifOrientation( context, imageUri );
	        bmp = rotateBitmap( bmp, orientation );
    	} catch (Throwable e) {
    		// Any failure returns whatever bmp holds by then: null, or a decoded but unrotated
    		// image.
    		e.printStackTrace();
    	}
        // Only the second stream can still be open here, because in was set to null after the
        // first was closed.
        if ( in != null ) {
	        try {
				in.close();
			} catch ( IOException e ) {
				e.printStackTrace();
			}
        }
        return bmp;
    }
    
    // rotate by EXIF information
    static public Bitmap rotateBitmap( Bitmap bmp, int orientation ) {
    	if ( orientation != ExifInterface.ORIENTATION_NORMAL ) {
    		try {
	            Matrix matrix = new Matrix();
		        switch (orientation) {
		        case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:  // 左右反転
		            matrix.setScale(-1, 1);
		            break;
		        case ExifInterface.ORIENTATION_ROTATE_180:  // 180度回転
		            matrix.setRotate(180);
		            break;
		        case ExifInterface.ORIENTATION_FLIP_VERTICAL:  // 上下反転
		            // A 180-degree turn followed by a left-right mirror equals a top-bottom
		            // mirror.
		            matrix.setRotate(180);
		            matrix.postScale(-1, 1);
		            break;
		        case ExifInterface.ORIENTATION_TRANSPOSE: // 時計回りに90度回転して左右反転
		            matrix.setRotate(90);
		            matrix.postScale(-1, 1);
		            break;
		        case ExifInterface.ORIENTATION_ROTATE_90: // 時計回りに90度回転
		            matrix.setRotate(90);
		            break;
		        case ExifInterface.ORIENTATION_TRANSVERSE: // 反時計回りに90度回転して左右反転
		            matrix.setRotate(-90);
		            matrix.postScale(-1, 1);
		            break;
		        case ExifInterface.ORIENTATION_ROTATE_270: // 反時計回りに90度回転
		            matrix.setRotate(-90);
		            break;
		        default:
		            return bmp;
		        }
		        try {
		            Bitmap oriented_bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		            // The input is recycled only after the new bitmap has been created, so a
		            // failed createBitmap leaves it usable.
		            bmp.recycle();
		            bmp = oriented_bmp;
		        } catch (OutOfMemoryError e) {
		            e.printStackTrace();
		        }
    		} catch (Throwable e) {
    			e.printStackTrace();
    		}
    	}
        return bmp;
    }

    /**
     * content: URIs are resolved to a file path through MediaStore, and file: URIs use their path
     * part. Anything else is passed to ExifInterface as the whole string. Any failure returns
     * ORIENTATION_NORMAL, which rotateBitmap treats as no change.
     */
    static public int getExifOrientation( Context context, Uri photoUri ) {
    	int orientation = ExifInterface.ORIENTATION_NORMAL;
    	try {
	        String path = photoUri.toString();
	    	if ( path.startsWith( "content:" ) ) {
	    		path = getRealPathFromURI( context, photoUri );
	    	} else if ( path.startsWith("file:") ) {
	    		path = photoUri.getPath();
	    	}
	    	ExifInterface exifInf = new ExifInterface( path );
	        orientation = exifInf.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
    	} catch ( Throwable e ) {
    		e.printStackTrace();
    	}
        return orientation;
    }
    
    static public Bitmap cropBitmap(Bitmap bmp, Rect cropRect) {
    	// cropRect must lie inside the bitmap, or createBitmap throws IllegalArgumentException.
    	return Bitmap.createBitmap(bmp, cropRect.left, cropRect.top, cropRect.width(), cropRect.height());
    }

    public static String getRealPathFromURI( Context context, Uri contentUri ) {
    	ContentResolver cr = context.getContentResolver();
    	// Document URIs exist only from API 19, so the version test runs first and isDocumentUri
    	// is never called on older platforms.
    	if ( Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context, contentUri) ) {
    		return getPathForV19AndUp( cr, contentUri );
    	} else {
    		return getPathForPreV19( cr, contentUri );
    	}
    }
    
    /**
     * Queries the DATA column of the URI itself and returns null when the cursor has no rows.
     */
    public static String getPathForPreV19( ContentResolver cr, Uri contentUri ) {
        String res = null;
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = cr.query(contentUri, proj, null, null, null);
        if(cursor.moveToFirst()) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            res = cursor.getString(column_index);
        }
        cursor.close();
        return res;
    }
    
    @TargetApi(19)
    public static String getPathForV19AndUp( ContentResolver cr, Uri contentUri ) {
    	// Expects a document id of the form "type:rowid". For "image:42", row 42 is looked up in
    	// the external images table. An id without a colon makes the [1] index throw.
    	String wholeID = DocumentsContract.getDocumentId(contentUri);
    	// Split at colon, use second item in the array
    	String id = wholeID.split(":")[1];
    	String[] column = { MediaStore.Images.Media.DATA };
    	// where id is equal to
    	String sel = MediaStore.Images.Media._ID + "=?";
    	Cursor cursor = cr.query(	MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
    			column, sel, new String[]{ id }, null );
    	// When no row matches, this returns the empty string, while getPathForPreV19 returns null.
    	String filePath = "";
    	int columnIndex = cursor.getColumnIndex(column[0]);
    	if (cursor.moveToFirst()) {
    		filePath = cursor.getString(columnIndex);
    	}
    	cursor.close();
    	return filePath; 
    }
}
