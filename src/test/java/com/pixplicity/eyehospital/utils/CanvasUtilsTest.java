/*
 * Checks CanvasUtils under Robolectric in two areas: saving a base64 data URL as an image file in
 * the app's Pictures folder, and capturing a WebView region as a data URL handed back to the page.
 * The capture tests share two helpers: snapshot renders through a WebView with fixed scale and
 * height and returns the last URL the view loaded, and image parses that javascript: callback and
 * decodes its payload. The file tests inspect the folder field and the broadcasts recorded on the
 * application's shadow.
 */
package com.pixplicity.eyehospital.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.webkit.WebView;

import com.pixplicity.eyehospital.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class CanvasUtilsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final String appName = app.getString(R.string.app_name);
    /**
     * Directory named after the app under public Pictures; the save tests read it back to find the
     * written file.
     */
    private final File folder = new File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), appName);

    // Robolectric's WebView renders no page and reports scale 0.0 and content height 0: this
    // subclass is the renderer's stand-in, reporting a rendered page's scale and height.
    private static class RenderedWebView extends WebView {
        RenderedWebView(Context context) {
            super(context);
        }

        @Override
        public float getScale() {
            return 2f;
        }

        @Override
        public int getContentHeight() {
            return 50;
        }
    }

    private String snapshot(String mimeType, int screenWidth) {
        WebView view = new RenderedWebView(app);
        CanvasUtils.toDataUrl(view, mimeType, "done", "o'neil", "http://host/page", 5, 5, 20, 10, screenWidth);
        // The shadow records what toDataUrl passed to loadUrl, so the result is the page callback
        // or the stop call.
        return shadowOf(view).getLastLoadedUrl();
    }

    // Returns the decoded image of a callback that loaded a data URL of that mime type.
    private byte[] image(String loaded, String mimeType) {
        // The doubled escaping makes the regex match o\'neil, so the apostrophe in the name must
        // reach the page backslash-escaped inside the single-quoted argument.
        Matcher m = Pattern.compile("javascript:done\\('data:" + mimeType
                + ";base64,([^']+)', 'o\\\\'neil', 'http://host/page'\\);").matcher(loaded);
        // Passing the loaded URL as the message shows the actual callback when the match fails.
        assertTrue(loaded, m.matches());
        return Base64.decode(m.group(1), Base64.DEFAULT);
    }

    @Test
    public void saveToGalleryWritesTheDecodedBytesAndAsksForAScan() throws Exception {
        byte[] data = {(byte) 0x89, 'P', 'N', 'G', 0, 7};
        String dataUrl = "data:image/png;base64," + Base64.encodeToString(data, Base64.DEFAULT);

        assertTrue(CanvasUtils.saveToGallery(app, dataUrl));

        File[] files = folder.listFiles();
        assertEquals(1, files.length);
        // Pattern.quote keeps any regex characters in the app name literal; a name looks like the
        // app name, an underscore, digits, then .png.
        assertTrue(files[0].getName(), files[0].getName().matches(Pattern.quote(appName) + "_\\d+.*\\.png"));
        assertArrayEquals(data, Files.readAllBytes(files[0].toPath()));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, sent.get(0).getAction());
        // The scan intent must point at the exact file written.
        assertEquals(Uri.fromFile(files[0]), sent.get(0).getData());
    }

    @Test
    public void saveToGalleryFailsWithoutBroadcastWhenTheFolderCannotBeWritten() throws Exception {
        // A plain file where the folder belongs leaves no writable directory, so the save has to
        // fail.
        folder.getParentFile().mkdirs();
        assertTrue(folder.createNewFile());

        assertFalse(CanvasUtils.saveToGallery(app, "data:image/png;base64,AAEC"));
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    @Test
    public void toDataUrlHandsThePageTheScaledRegionAsPngWithEscapedValues() {
        // A screen width of 0 leaves the view as wide as the region needs.
        for (int screenWidth : new int[]{40, 0}) {
            // Each expects 40 by 20, twice the 20 and 10 passed in snapshot, matching the scale of
            // 2.
            byte[] png = image(snapshot("image/png", screenWidth), "image/png");
            // The first four bytes of the PNG signature.
            assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
            Bitmap region = BitmapFactory.decodeByteArray(png, 0, png.length);
            assertEquals(40, region.getWidth());
            assertEquals(20, region.getHeight());
        }
    }

    @Test
    public void toDataUrlEncodesJpegAndStopsOnAnUnsupportedMimeType() {
        byte[] jpeg = image(snapshot("image/jpeg", 40), "image/jpeg");
        // JPEG start-of-image marker.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(jpeg, 2));

        // An unsupported type produces no callback, only the Uploader.stop() call.
        assertEquals("javascript:Uploader.stop();", snapshot("image/gif", 40));
    }
}
