package app.storage;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;

public class StorageUtils
{
   private static String tag = StorageUtils.class.getSimpleName();

   public static int checkStoragePermission(Activity activity)
   {
      // The result is the permission state before any request, so DENIED means a request dialog
      // may be pending.
      if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.R )
      { // android 11 and above: no runtime request, reported as granted
         return PackageManager.PERMISSION_GRANTED;
      }
      else
      {
         return requestStoragePermission(activity);
      }
   }

   public static boolean createDirectory(String dirName)
   {
      // Create a new folder in external storage
      File dir = new File(getExternalStorageDir() + "/" + dirName);

      // Create the storage directory if does not exist
      if (! dir.exists() )
      {
         // Returns true only when the directory is newly created; an existing directory and a
         // failed mkdirs both give false.
         if ( dir.mkdirs() )
         {  // create dir successful
            return true;
         }
         else
         { // create dir failed
            return false;
         }
      }
      return false;
   }

   public static boolean directoryExists(String dirName)
   {
      File dir = new File(getExternalStorageDir() + "/" + dirName);
      return (dir.exists() && dir.isDirectory());
   }

   // Implicit intent to show the file in the storage app,
   // filename is relative to the external storage directory
   public static void openFileInExplorer(Activity activity, String filename, String mime)
   {
      try
      {
         Uri uri = Uri.parse(getExternalStorageDir() + "/" + filename);
         Intent intent = new Intent(Intent.ACTION_VIEW);
         intent.setDataAndType(uri, mime);
         // Checking for a handler first avoids ActivityNotFoundException from startActivity.
         if( intent.resolveActivityInfo(activity.getPackageManager(), 0) != null )
         {
            activity.startActivity(intent);
         }
         else
         { // if no Storage app available, show pop-up message
            Toast.makeText(activity, "Explorer File App not Found", Toast.LENGTH_LONG).show();
         }
      }
      catch (Exception ex)
      {
         Log.e(tag, ex.getMessage());
      }
   }

   public static File getExternalStorageDir()
   {
      return Environment.getExternalStorageDirectory();
   }

   private static int requestStoragePermission(Activity activity)
   {
      // The result arrives in the activity's onRequestPermissionsResult with this code, so the
      // handler must check for 110.
      int requestCode = 110;
      int permission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if (permission != PackageManager.PERMISSION_GRANTED)
      {
         ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
      // Returns the state read before the request, not the user's answer.
      return permission;
   }
}
