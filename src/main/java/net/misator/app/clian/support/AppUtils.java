/*
 * Static helpers for the app's screens: preferences, screen size and theme lookups, URLs built
 * from string resources, HTML scraping for alert and share text, image binding, and an image
 * upload path. downscaleImage drives that path: it calls getExifOrientation, then reopenStream
 * several times to rewind one stream, then rotateBitmap and getDisplayName, and writes a JPEG
 * under the cache directory. The class keeps no state of its own, and each method works only from
 * the Context and arguments it is given.
 */
package net.misator.app.clian.support;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.misator.app.clian.R;
import net.misator.app.clian.ui.BaseActivity;

public class AppUtils {

    /**
     * Every caller gets the same private preferences file, because the file name is fixed here.
     */
    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("yuriyurarararayuruyuri", Context.MODE_PRIVATE);
    }

    public static boolean isXLargeScreen(Context context) {
        // The size-class bits are masked out of screenLayout, so only the screen size class is
        // compared and other layout flags are ignored.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Returns null when the pattern does not match. The pattern needs a '>' followed by optional
     * whitespace before alert(, so it finds a call placed right after a tag. The escaped sequences
     * \n and \' in the captured text become a real newline and a quote.
     */
    public static String extractAlertMessage(String source) {
        String message = null;
        RegexScanner regexScanner = new RegexScanner(source, ">[ \n\r\t]*alert\\([\"'](.*?)[\"']\\);", Pattern.DOTALL);
        if (regexScanner.find()) {
            message = regexScanner.group(1).replace("\\n", "\n").replace("\\'", "'");
        }
        return message;
    }

    public static int getThemeColor(Context context, int[] colors) {
        int color;
        if (context instanceof BaseActivity) {
            int theme = ((BaseActivity) context).getUserPrefs().theme;
            // A theme index beyond the array falls back to the first entry, so a short array still
            // yields a color. A context that is not a BaseActivity gets magenta instead.
            int colorRes = colors.length > theme ? colors[theme] : colors[0];
            color = context.getResources().getColor(colorRes);
        } else {
            color = Color.MAGENTA;
        }
        return color;
    }

    /**
     * Returns null if the source can't be read, the source itself when nothing needs changing or
     * writing fails, or a file Uri for a new JPEG. actualSize[0] must hold a non-null Long on
     * entry, because the bytes read are added to it. When a copy is written, it is overwritten
     * with the new file's size.
     */
    public static Uri downscaleImage(Context context, Uri source, int maxSize, Long[] actualSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 0;
        InputStream stream = null;
        boolean loadImage = true;

        int degree = getExifOrientation(context, source);
        long length;
        boolean needsScale;
        try {
            // Measure the image size by reading the whole stream
            stream = AppUtils.reopenStream(context, source, null);
            byte[] buffer = new byte[10240];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                actualSize[0] = actualSize[0] + read;
            }

            // resize image file only if it is larger than preferred size or the image needs to be rotated
            needsScale = maxSize < actualSize[0];
        } catch (Exception e) {
            e.printStackTrace();
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e1) {}
            }
            return null;
        }

        if (needsScale) {
            options.inJustDecodeBounds = true;
            stream = AppUtils.reopenStream(context, source, stream);
            if (stream != null) {
                BitmapFactory.decodeStream(stream, null, options);
                if (options.outWidth == -1 || options.outHeight == -1) {
                    loadImage = false;
                }
                if (loadImage) {
                    // This is round(log2(longSide / 1024)). For a 4000 px long side, log2(3.9) is
                    // about 1.97, which rounds to 2, so the sample is 4 and the decode is about
                    // 1000 px. For 800 px the result rounds to 0, giving a sample of 1. Below
                    // about 724 px it rounds to -1, and 2^-1 cast to int gives 0.
                    length = (int) Math.round(Math.log((1024d / Math.max(options.outHeight, options.outWidth))) / Math.log(0.5));
                    options.inSampleSize = (int) Math.pow(2, length);
                }
            }
        } else if (degree != 0) {
            stream = AppUtils.reopenStream(context, source, stream);
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(stream, null, options);
            if (options.outWidth == -1 || options.outHeight == -1) {
                loadImage = false;
            }
            if (loadImage) {
                options.inSampleSize = 1;
            }
        }

        // An inSampleSize still at 0 means no branch chose a decode, so the source is handed back
        // unchanged.
        if (!loadImage || options.inSampleSize == 0) {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {}
            }
            return source;
        }

        // Really load and decode image
        options.inJustDecodeBounds = false;
        options.inPurgeable = true;
        options.inDither = true;

        stream = AppUtils.reopenStream(context, source, stream);
        Bitmap image = BitmapFactory.decodeStream(stream, null, options);

        // rotateBitmap recycles the decoded bitmap whenever it returns a rotated copy, so only the
        // returned reference stays usable.
        image = rotateBitmap(image, degree);

        if (image == null) {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {}
            }
            return source;
        }

        String fileName = getDisplayName(context, source);

        // Only the last extension is cut off. For example, "IMG_1.jpg" becomes "IMG_1" and then
        // "IMG_1_ann.jpg".
        int last = fileName.lastIndexOf('.');
        if (last != -1) {
            fileName = fileName.substring(0, last);
        }

        fileName = fileName + "_ann";

        new File(context.getCacheDir() + "/upload/").mkdirs();
        File downscaled = new File(context.getCacheDir() + "/upload/" + fileName + ".jpg");
        FileOutputStream downscaledStream = null;
        boolean written = false;
        int i = 0;

        try {
            // createNewFile returns false when the name already exists, so a counter is appended
            // (IMG_1_ann1.jpg, IMG_1_ann2.jpg, and so on) until an unused name is claimed.
            while (!downscaled.createNewFile()) {
                downscaled = new File(context.getCacheDir() + "/upload/" + fileName + ++i + ".jpg");
            }
            downscaledStream = new FileOutputStream(downscaled);
            written = image.compress(Bitmap.CompressFormat.JPEG, 90, downscaledStream);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (downscaledStream != null) {
                try {
                    downscaledStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // The pixels are freed once compress has run, whether or not it succeeded.
        image.recycle();

        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {}
        }
        // a copy that could not be written leaves the source to be sent as it is
        if (!written) {
            return source;
        }
        length = downscaled.length();
        actualSize[0] = length;
        return Uri.fromFile(downscaled);
    }

    /**
     * Rotate the given image by given degrees. A new bitmap is created and the old one is recycled.
     */
    public static synchronized Bitmap rotateBitmap(Bitmap original, int degrees) {

        // Returning the original for 0 degrees avoids allocating a copy. A null bitmap passes
        // straight through.
        if ((degrees == 0)     // no rotation needed
                || (original == null)) { // instance was recycled
            return original;
        }

        // Create transformation matrix
        Matrix mtx = new Matrix();
        mtx.setRotate(degrees, ((float) original.getWidth()) / 2, ((float) original.getHeight()) / 2);

        Bitmap rotated = null;

        try {
            rotated = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), mtx, true);
            // createBitmap may return the same instance when the matrix changes nothing. Recycling
            // it in that case would destroy the result.
            if (original != rotated) {
                original.recycle();
                original = rotated;
            }

        } catch (OutOfMemoryError ex) {
            // rotation didn't work because of out of memory, so return the original without changes
        }

        return original;
    }

    /**
     * Reopen inputstream. If stream is null, a fresh inputstream is opened, otherwise it is reset.
     */
    public static InputStream reopenStream(Context context, Uri uri, InputStream stream) {

        try {
            // Read image data...
            if (stream == null) {
                // Marking right after opening lets a later call rewind to the start with reset().
                stream = context.getContentResolver().openInputStream(uri);
                if (stream.markSupported()) {
                    stream.mark(0);
                }
            // ...or reset already open inputstream
            } else if (stream != null) {
                if (stream.markSupported()) {
                    stream.reset();
                 // Reopen when reset is not supported
                } else {
                    stream.close();
                    stream = context.getContentResolver().openInputStream(uri);
                }
            }
        } catch (Exception e) {
            // A failure is only printed, and the stream as it stands is returned to the caller.
            e.printStackTrace();
        }

        return stream;
    }
    
    public static String getFormattedUrl(Context context, int res, Object... objects) {
        
        // A resource id of 0 means the bare base URL. Any other id is formatted with the arguments
        // and appended to the base URL.
        if (res == 0) {
            return context.getResources().getString(R.string.base_url);
        }
        return context.getResources().getString(R.string.base_url) + context.getResources().getString(res, objects);
    }
    
    public static String getDisplayName(Context context, Uri uri) {
        
        // This default is kept for schemes other than content and file.
        String name = "unknown_" + uri.getLastPathSegment();
        
        if (uri.getScheme().toString().compareTo("content") == 0)
        {
             Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
             // An empty cursor gives the plain name "unknown".
             if (cursor.moveToFirst()) {

                 String source = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME));
                 // The display name is parsed as a Uri so that only its last segment is kept. If
                 // that throws, the whole string is used with characters that are invalid in file
                 // names removed.
                 uri = Uri.parse(source);
                 
                 try {
                     name = uri.getLastPathSegment().toString();
                 } catch (Exception e) {
                     name = uri.toString().replaceAll("[\\/:*?\"<>|]", "");
                 }
             } else {
                 name = "unknown";
             }
            cursor.close();
        } else if (uri.getScheme().compareTo("file") == 0) {
            name = uri.getLastPathSegment().toString();
        }
        return name;
    }
    
    public static void shareText(Context context, String url, String subject, String body) {
        
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "[클량] " + subject);
        // Only the inner HTML of the body tag is shared. Without a body tag nothing is sent and no
        // chooser opens.
        Matcher matcher = Pattern.compile("<body.*?>(.*?)<\\/body>", Pattern.DOTALL).matcher(body);

        if (matcher.find()) {
            body = matcher.group(1).trim().replace('\t', ' ');
            // The URL's ampersands are escaped because the whole template goes through
            // Html.fromHtml, which turns the entities back into '&' in the plain text.
            String text = "<br/>" + url.replaceAll("&", "&amp;");
            String template = "<base href=\"http://clien.net/cs2/bbs/\" />"
                    + body
                    + "<p>--<br/>☆ <b>CLiANN</b>으로 클리핑했습니다." + text;
            emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(template).toString());
            context.startActivity(Intent.createChooser(emailIntent, null));
        }
    }
    
    public static void bindImage(Context context, ImageLoader imageLoader, String url, TextView textView, ImageView imageView) {
        // Clearing the drawable first stops a reused ImageView from showing its previous image
        // while the new one loads or the text is shown.
        imageView.setImageDrawable(null);
        // Paths under /cs2/data/ resolve against root_url and paths starting with ../data against
        // base_url. Anything else is shown as text in place of an image.
        if (url.startsWith("/cs2/data/")) {
            imageView.setVisibility(View.VISIBLE);
            imageLoader.displayImage(context.getResources().getString(R.string.root_url) + url, imageView);
            textView.setVisibility(View.GONE);
        } else if (url.startsWith("../data")) {
            imageView.setVisibility(View.VISIBLE);
            imageLoader.displayImage(context.getResources().getString(R.string.base_url) + url, imageView);
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(url);
            textView.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);
        }
    }
    

    public static void invokeWebViewMethod(WebView webView, String methodName) {
        try {
            // The method is looked up by name with no parameters, so any exception, such as
            // NoSuchMethodException when WebView lacks the method, is swallowed.
            WebView.class.getMethod(methodName).invoke(webView);
        } catch (Exception e) {
            // ignore this call
        }
    }
    
    public static void deleteOldFiles(String directory, long timestamp) {
    
        File file = new File(directory);
        
        if (!file.exists()) {
            return;
        }
        
        File[] files = file.listFiles();
        
        try {
            for (File f : files) {
                if (f.isDirectory()) {
                    deleteOldFiles(f.getAbsolutePath(), timestamp);
                } else {
                    // A timestamp of 0 deletes every file. Otherwise only files last modified
                    // before the timestamp go. Subdirectories are walked but never removed
                    // themselves.
                    if (timestamp == 0 || timestamp > f.lastModified()) {
                        f.delete();
                    }
                }
            }
        } catch (Exception e) {}
    }
    
    public static int getExifOrientation(Context context, Uri uri) {
        try {
            // The result is 0 when there is no cursor, no row, or the query throws, so callers
            // treat a failed lookup as no rotation.
            Cursor cursor = context.getContentResolver().query(uri, new String[] {MediaStore.Images.ImageColumns.ORIENTATION},
                    null, null, null);

            int orientation = 0;
            if (cursor != null) {

                if (cursor.moveToFirst()) {
                    orientation = cursor.getInt(0);
                }
                cursor.close();
            }
            return orientation;
        } catch(Exception e) {
            return 0;
        }
    }

    public static int nameToColor(String name, int alpha) {
        if (name == null) {
            return Color.TRANSPARENT;
        }
        int[] argb = new int[3];
        int length = name.length() - 1;
        for (int i = length; i >= 0; --i) {
            // The code points are summed into three buckets by index mod 3.
            argb[i % 3] += name.codePointAt(i);
        }
        for (int i = 0; i < 3; ++i) {
            // This maps each sum into the range 32 to 221. For "ab", the bucket sums are 97, 98
            // and 0, which become 133, 136 and 32.
            argb[i] = (((argb[i] * 193) % 190) + 32);
        }
        // The buckets are rotated into the channels: red from bucket 2, green from 0 and blue from
        // 1. For "ab" this gives rgb(32, 133, 136). An empty name gives rgb(32, 32, 32).
        return Color.argb(alpha, argb[2], argb[0], argb[1]);
    }
    
    
    public static int getInteger(String integer) {
        try {
            // Every non-digit is removed first, so "1,234" gives 1234. A string with no digits, or
            // a value too large for an int, throws NumberFormatException and yields 0.
            return Integer.parseInt(integer.replaceAll("[^\\d]", ""), 10);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
    
    public static String getUrlFromRes(Context context, int resId) {

        if (resId == 0) {
            return context.getResources().getString(R.string.base_url);
        } else {
            String url = context.getResources().getString(resId);
            // Resource may be absolute or relative
            if (!url.startsWith("http://")) {
                url = context.getResources().getString(R.string.base_url) + url;
            }
            return url;
        }
    }

	public static int getColorFromArray(Context context, int index) {
		// The index is a position in the colors array, not a resource id.
		TypedArray colors = context.getResources().obtainTypedArray(R.array.colors);
    	// Color.DKGRAY is returned when the index has no color entry.
    	int color = colors.getColor(index, Color.DKGRAY);
    	colors.recycle();
    	return color;
	}

	public static String getMessageLabel(Context context, String resName) {
    	
    	int res = 0;
    	
    	if (resName.equals("recv")) {
    		res = R.string.act_msg_recv;
    	} else if (resName.equals("send")) {
    		res = R.string.act_msg_send;
    	} else if (resName.equals("save")) {
    		res = R.string.act_msg_save;
    	}

    	// Any key other than the three listed gives null.
    	return (res == 0) ? null : context.getString(res);
	}

    public static float getFontSize(Context context, int offset) {
		
		TypedArray sizes = context.getResources().obtainTypedArray(R.array.fontsizes_article);
		// The index is taken relative to the middle of the array. With 10 entries, offset -2 reads
		// index 3. A missing entry yields 14.
		float size = sizes.getFloat((sizes.length() / 2) + offset, 14);
		// The value is read before the TypedArray is recycled, since recycled arrays must not be
		// used again.
		sizes.recycle();
		
		return size;
	}
}
