/*
 * Checks CommonUtils.formatSize and uniqueFileName, and IntentUtils.tryStartActivity, against
 * files in a temporary directory and Robolectric's package manager.
 */
package com.welnevel.videodownloader.util;

import android.content.Intent;
import android.net.Uri;

import com.welnevel.videodownloader.TestSupport;
import com.welnevel.videodownloader.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The helpers' rules: sizes, unique names and starting activities.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void formatSizePicksTheUnit() {
        // 1023 stays in bytes; 1024 is the first value shown in KB.
        assertEquals("1023 B", CommonUtils.formatSize(1023));
        assertEquals("1.0 KB", CommonUtils.formatSize(1024));
        // 3 × 512 × 1024 = 1,572,864 bytes, which is 1.5 × 1,048,576, so 1.5 MB.
        assertEquals("1.5 MB", CommonUtils.formatSize(3 * 512 * 1024));
        // GB is the largest unit, so 2048 GB is not turned into anything larger; the long literal
        // keeps the product from overflowing int.
        assertEquals("2048.0 GB", CommonUtils.formatSize(2048L * 1024 * 1024 * 1024));
    }

    @Test
    public void uniqueFileNameNumbersTakenNamesBeforeTheExtension() throws Exception {
        File dir = Files.createTempDirectory("names").toFile();
        // A free name comes back unchanged.
        assertEquals("clip.mp4", CommonUtils.uniqueFileName(dir, "clip.mp4"));
        assertTrue(new File(dir, "clip.mp4").createNewFile());
        assertTrue(new File(dir, "clip-1.mp4").createNewFile());
        assertTrue(new File(dir, "clip").createNewFile());
        // clip.mp4 and clip-1.mp4 are taken, so the number goes up to 2 and sits before ".mp4".
        assertEquals("clip-2.mp4", CommonUtils.uniqueFileName(dir, "clip.mp4"));
        // A name without an extension gets the number at its end; clip-1.mp4 does not clash with
        // "clip-1".
        assertEquals("clip-1", CommonUtils.uniqueFileName(dir, "clip"));
    }

    @Test
    public void tryStartActivityIsFalseForNullOrNoActivity() {
        assertFalse(IntentUtils.tryStartActivity(TestSupport.app(), null));
        // Nothing resolves this market intent here, so false comes back instead of an exception.
        assertFalse(IntentUtils.tryStartActivity(TestSupport.app(),
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=x"))));
        assertTrue(IntentUtils.tryStartActivity(TestSupport.app(),
                IntentUtils.getMainIntent(TestSupport.app()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));
        assertEquals(MainActivity.class.getName(), org.robolectric.Shadows.shadowOf(TestSupport.app())
                .getNextStartedActivity().getComponent().getClassName());
    }
}
