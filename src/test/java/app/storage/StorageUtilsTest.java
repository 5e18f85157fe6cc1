/*
 * Checks that StorageUtils.openFileInExplorer starts an ACTION_VIEW of the named folder, with the
 * given MIME type, when the package manager knows an app for that exact intent.
 */
package app.storage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorageUtilsTest {

    /** The drawer's "open logs folder" with a file explorer there (MainActivityTest has none). */
    @Test
    public void openFileInExplorerOpensTheFolderInAnExplorer() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The expected URI is the external storage directory plus "/BLE Terminal", which matches
        // the folder name passed to openFileInExplorer below.
        Uri folder = Uri.parse(StorageUtils.getExternalStorageDir() + "/BLE Terminal");

        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(folder, "resource/folder");
        ResolveInfo explorer = new ResolveInfo();
        explorer.activityInfo = new ActivityInfo();
        explorer.activityInfo.packageName = "com.example.files";
        explorer.activityInfo.name = "com.example.files.Browse";
        // The resolve info is registered for an intent with this same data and type, so the shadow
        // package manager reports a handler.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, explorer);

        StorageUtils.openFileInExplorer(activity, "BLE Terminal", "resource/folder");
        // This returns the intent passed to startActivity, or null when nothing was started.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(folder, started.getData());
        assertEquals("resource/folder", started.getType());
    }
}
