/*
 * Checks that FileLogger saves a log session through MediaStore as a text file under
 * Download/BLE_Terminal, and that the file name and its first line carry the same current
 * timestamp. Robolectric's shadow content resolver records each insert and routes the written
 * bytes into a byte buffer, so each test reads back the inserted row and, where needed, the file
 * contents.
 */
package file.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import app.time.DateTimeHelper;

/** On Android 11+ (SDK 35 here) the log goes through MediaStore into Download/FOLDER. */
@RunWith(RobolectricTestRunner.class)
public class FileLoggerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private ShadowContentResolver resolver;

    @Before
    public void captureFile() {
        resolver = shadowOf(app.getContentResolver());
        // Starting the insert counter at 0 makes the logger's single insert come back as the .../1
        // URI registered below, so everything the logger writes through that URI lands in written.
        resolver.setNextDatabaseIdForInserts(0);
        resolver.registerOutputStream(
                Uri.parse(MediaStore.Files.getContentUri("external") + "/1"), written);
    }

    private ContentValues inserted() {
        // Exactly one insert is required: each session must create one file, not one per added
        // string.
        assertEquals(1, resolver.getInsertStatements().size());
        return resolver.getInsertStatements().get(0).getContentValues();
    }

    @Test
    public void startAddStopWritesSessionAndReportsIt() {
        FileLogger logger = new FileLogger(app);
        logger.startSaveLog("BLE_Terminal", "BLE");
        logger.addString("1 << hello\r\n");
        logger.addString("2 >> world\r\n");

        // The returned report is the caller's prefix, a space, and the relative folder.
        assertEquals("Log file created: Download/BLE_Terminal", logger.stopSaveLog(app, "Log file created:"));
        assertFalse(logger.saving);
        ContentValues v = inserted();
        assertEquals("Download/BLE_Terminal", v.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("text/plain", v.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        String name = v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        assertTrue(name, name.matches("BLE_\\d{4}-\\d\\d-\\d\\d_\\d\\d:\\d\\d:\\d\\d\\.log"));
        // The name has the form BLE_ + stamp + .log, so dropping the 4-character prefix and the
        // 4-character extension leaves the yyyy-MM-dd_HH:mm:ss stamp, which must match the session
        // header.
        String stamp = name.substring(4, name.length() - 4);
        assertEquals("LOG SESSION START: " + stamp + "\r\n1 << hello\r\n2 >> world\r\n", written.toString());
    }

    /** The service keeps one logger for days; a new session must carry today's date. */
    @Test
    public void sessionOfLongLivedLoggerIsStampedWithToday() throws Exception {
        FileLogger logger = new FileLogger(app);
        // The logger's DateTimeHelper keeps a private Calendar, read here through reflection, so
        // the test can age it as if the logger had been created long ago.
        Field calendar = DateTimeHelper.class.getDeclaredField("calendar");
        calendar.setAccessible(true);
        ((Calendar) calendar.get(logger.dateFormatter)).setTimeInMillis(1_000_000_000_000L);

        // Today's date is taken before the session starts, so the name must show it rather than
        // the aged calendar's instant.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        logger.startSaveLog("BLE_Terminal", "BLE");
        logger.stopSaveLog(app, "Log file created:");
        String name = inserted().getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        assertTrue(name, name.startsWith("BLE_" + today + "_"));
    }
}
