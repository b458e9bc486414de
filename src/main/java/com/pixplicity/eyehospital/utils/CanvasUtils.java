/*
 * Moves images between base64 data URLs and the device. One path decodes a data URL and writes the
 * bytes as a .png file in an app-named folder under the public Pictures directory, then asks the
 * media scanner to index it. The other path draws a region of a WebView into a bitmap, compresses
 * it as PNG or JPEG, and base64-encodes it. It then hands the result back to the page by loading a
 * javascript: URL that calls a named callback. Saving reports failure as false, while a failed
 * capture makes the page call Uploader.stop(); all members are static and share no state.
 */
package com.pixplicity.eyehospital.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;

import com.pixplicity.eyehospital.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CanvasUtils {

    private static final String TAG = CanvasUtils.class.getSimpleName();
    private static final String MIME_PNG = "image/png";
    private static final String MIME_JPEG = "image/jpeg";

    public CanvasUtils() {
        // Do nothing
    }

    public static boolean saveToGallery(Context context, String dataUrl) {
        boolean saved = false;
        byte[] data = getBitmapFromDataUrl(dataUrl);
        if (data != null) {
            saved = insertIntoGallery(context, data);
        }
        return saved;
    }

    private static byte[] getBitmapFromDataUrl(String dataUrl) {
        String encodingPrefix = "base64,";
        // The payload starts right after the first "base64,". For "data:image/png;base64,AAAA",
        // indexOf gives 15, plus 7 is 22, the first 'A'. If the marker is missing, indexOf returns
        // -1 and decoding starts at index 6 of the whole string.
        int contentStartIndex = dataUrl.indexOf(encodingPrefix) + encodingPrefix.length();
        return Base64.decode(dataUrl.substring(contentStartIndex), Base64.DEFAULT);

    }

    private static boolean insertIntoGallery(Context context, byte[] data) {
        boolean saved = false;
        //Generate path
        String app = context.getString(R.string.app_name);
        // createTempFile adds random characters after this prefix, so two saves in the same
        // millisecond still get distinct files.
        String title = app + "_" + System.currentTimeMillis();
        File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), app);
        // The result of mkdirs is not checked; if the folder cannot be made, createTempFile throws
        // IOException and the save reports false.
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }

        //Store...
        File imagePath = writeBitmapToFile(data, title, storageDir);

        // The scan broadcast is sent only after the bytes were written, so the gallery never
        // indexes a missing file.
        if (imagePath != null) {
            // Update the MediaStore after a successful write.

            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(imagePath);
            mediaScanIntent.setData(contentUri);
            context.sendBroadcast(mediaScanIntent);

            saved = true;
        }

        return saved;
    }

    private static File writeBitmapToFile(byte[] data, String name, File path) {
        File imagePath = null;
        FileOutputStream out = null;
        try {
            // The ".png" suffix is fixed and does not depend on which image format the decoded
            // bytes hold.
            imagePath = File.createTempFile(name, ".png", path);
            out = new FileOutputStream(imagePath);
            out.write(data);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Unable to write bitmap to file", e);
            return null;
        } catch (IOException e) {
            Log.e(TAG, "Unable to create output file", e);
            return null;
        } finally {
            // out stays null if file creation failed, so only a stream that was opened gets
            // closed; a close error is printed but does not change the returned file.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return imagePath;
    }

    private static File writeBitmapToFile(Bitmap bmp, String name, File path) {
        File imagePath = null;
        FileOutputStream out = null;
        try {
            imagePath = File.createTempFile(name, ".png", path);
            out = new FileOutputStream(imagePath);
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Unable to write bitmap to file", e);
            return null;
        } catch (IOException e) {
            Log.e(TAG, "Unable to create output file", e);
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return imagePath;
    }

    public static void toDataUrl(WebView appView, final String mimeType, final String callback,
                                 final String userid, final String url, int xpos, int ypos, int width, int height,
                                 int screenWidth) {

        // WebView --> Bitmap --> ByteArray --> Base64 --> DataUrl

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            Bitmap bmp = getBitmap(appView, xpos, ypos, width, height, screenWidth);
            // A switch on a null String throws NullPointerException, which the catch below turns
            // into Uploader.stop().
            switch (mimeType) {
                case MIME_PNG:
                    System.out.println("!! MimeType = PNG");
                    bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
                    break;
                case MIME_JPEG:
                    bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    break;
                default:
                    throw new Exception("Unsupported mime type: " + mimeType);
            }

            String encodedImg = Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
            // Base64.DEFAULT breaks lines every 76 characters; removing them keeps the data URL on
            // one line inside the JavaScript string literal.
            encodedImg = "data:" + mimeType + ";base64," + encodedImg.replace("\n", "");
            // Splitting on whitespace yields 1 when no whitespace is left in the encoded string.
            Log.d(TAG, "newline in encoded string? " + encodedImg.split("[\\s]").length);
            // A null userid or url passes through escapeJsString and is rendered as the text null
            // inside the quotes.
            String loadUrl = "javascript:" + callback + "('" + encodedImg + "', '" + escapeJsString(userid) + "', '"
                    + escapeJsString(url) + "');";
            Log.d(TAG, "Callback url: " + loadUrl);
            appView.loadUrl(loadUrl);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            // Any failure, such as an unsupported type or a crop outside the bitmap, ends here and
            // stops the page's uploader instead of calling back.
            appView.loadUrl("javascript:Uploader.stop();");
        }

    }

    // Escapes a value for use inside a single-quoted JavaScript string literal.
    private static String escapeJsString(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }

    /**
     * Page coordinates are multiplied by the WebView scale to get pixels. With scale 2, xpos 10,
     * width 100 and screenWidth 0, the bitmap is 220 wide and the crop starts at x 20 and is 200
     * wide.
     */
    private static Bitmap getBitmap(WebView appView, int xpos, int ypos, int width, int height,
                                    int screenWidth) {
        float appScale = appView.getScale();

        int webViewHeight = appView.getContentHeight();
        int scaledViewHeight = (int) (webViewHeight * appScale);
        int scaledViewWidth = (int) ((screenWidth == 0 ? xpos + width : screenWidth) * appScale);
        // The bitmap is as tall as the whole scaled content, not just the requested region.
        // RGB_565 keeps no alpha channel.
        Bitmap bmp = Bitmap.createBitmap(scaledViewWidth, scaledViewHeight, Bitmap.Config.RGB_565);
        int scaledXpos = (int) (xpos * appScale);
        int scaledYpos = (int) (ypos * appScale);
        int scaledWidth = (int) (width * appScale);
        int scaledHeight = (int) (height * appScale);

        Canvas c = new Canvas(bmp);
        appView.draw(c);
        // createBitmap throws IllegalArgumentException when the scaled region extends past the
        // bitmap, for example when ypos + height exceeds the content height.
        return Bitmap.createBitmap(bmp, scaledXpos, scaledYpos, scaledWidth, scaledHeight);
    }
}
