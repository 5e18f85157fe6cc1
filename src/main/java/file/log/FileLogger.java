/*
 * Buffers text lines in memory during a session and writes them to one text file when the session
 * stops. startSaveLog must run first, because it builds the file name, creates the line list and
 * sets saving. On Android 11 (API R) and later, writeToFile inserts the file through MediaStore
 * under Downloads; on earlier versions it writes directly under the StorageUtils external
 * directory. The three session methods catch their own exceptions, log them and report them to
 * Crashlytics instead of throwing.
 */
package file.log;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import app.storage.StorageUtils;
import app.time.DateTimeHelper;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class FileLogger {

    Context context;
    DateTimeHelper dateFormatter;

    private final String tag = FileLogger.class.getSimpleName();
    FirebaseCrashlytics crashlytics;

    /**
     * True from startSaveLog until stopSaveLog. writeToFile writes nothing while it is false.
     */
    public boolean saving = false;

    List<String> lines;

    String sessionStamp = "";
    String folderName = "";
    String fileName = "";

    public FileLogger(Context context){
        crashlytics = FirebaseCrashlytics.getInstance();
        this.context = context;
        dateFormatter = new DateTimeHelper();
    }


    /**
     * Returns "Log file created: " followed by the path, or the exception message on failure. The
     * path stays empty when saving is false or the list is empty. The saving test runs first, so a
     * null list is never touched while not saving.
     */
    private String writeToFile(Context context, String title){
        String ret = "";
        try{
            String fullpath = "";
            if(this.saving == true && lines.size() > 0){

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    fullpath = Environment.DIRECTORY_DOWNLOADS + "/"  + folderName;
                    ContentResolver resolver = context.getContentResolver();
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                    contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "text/plain");
                    contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, fullpath);

                    Uri fileUri = resolver.insert(MediaStore.Files.getContentUri("external"), contentValues);

                    try (OutputStream fos = resolver.openOutputStream(fileUri)) {
                        // Entries are written as they are, with no separator added, so each must
                        // carry its own line ending, as the session header does with \r\n.
                        // getBytes uses the platform default charset.
                        for (String i : lines) {
                            fos.write(i.getBytes() );
                        }
                    }
                }else{

                    if(!StorageUtils.directoryExists(folderName)){
                        StorageUtils.createDirectory(folderName);
                    }

                    File LogFolder = new File(StorageUtils.getExternalStorageDir(), folderName + "/");
                    fullpath = LogFolder.getPath() + "/" + fileName;

                    if(!fullpath.equals("")){
                        try (FileOutputStream fos = new FileOutputStream(fullpath);
                             OutputStreamWriter osw = new OutputStreamWriter(fos)) {
                            for (String i : lines) {
                                osw.write(i);
                            }
                        }
                    }

                    // Only this pre-R branch shows a toast with the path.
                    Toast.makeText(context, title + " " + fullpath, Toast.LENGTH_LONG).show();
                }
            }
            ret = "Log file created: " + fullpath;
        }catch (Exception e){

            String error = "SaveToFile writeToFile";
            // Some exceptions carry no message, so the fixed label is kept as the fallback.
            if(e.getMessage() != null){
                error = e.getMessage();
            }

            Log.e(tag, error) ;
            crashlytics.log("E/SaveToFile: LIB SaveToFile writeToFile");
            FirebaseCrashlytics.getInstance().recordException(e);
            ret = error;
        }
        return ret;
    }

    /**
     * Add string to saveLog
     */
    public void addString(String value){
        try{
            // Throws NullPointerException, caught below, if startSaveLog has not yet created the
            // list. Lines added after stopSaveLog are never written, since only startSaveLog sets
            // saving again and it replaces the list.
            lines.add(value);
        }catch (Exception e){
            String error = "SaveToFile AddString";
            if(e.getMessage() != null){
                error = e.getMessage();
            }

            Log.e(tag, error) ;

            crashlytics.log("E/SaveToFile: LIB SaveToFile AddString");
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Start saving log in a file
     */
    public void startSaveLog(String folderPath, String filename){
        try{
            // Replacing the slashes turns the stamp pattern yyyy/MM/dd_HH:mm:ss into
            // yyyy-MM-dd_HH:mm:ss, so the date adds no path separators. A filename of trace gives
            // trace_yyyy-MM-dd_HH:mm:ss.log.
            sessionStamp = dateFormatter.refreshAndFormat("yyyy/MM/dd") + "_" + dateFormatter.formatDate("HH:mm:ss");
            sessionStamp = sessionStamp.replace("/", "-");

            folderName = folderPath;
            fileName = filename + "_" + sessionStamp + ".log";

            // A new list for each session discards lines from any earlier session that was not
            // saved.
            lines = new ArrayList();
            lines.add("LOG SESSION START: " + sessionStamp + "\r\n");

            this.saving = true;
        }catch (Exception e){
            String error = "SaveToFile startSaveLog";
            if(e.getMessage() != null){
                error = e.getMessage();
            }
            Log.e(tag, error) ;

            crashlytics.log("E/SaveToFile: LIB SaveToFile startSaveLog");
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    /**
     * Stop saving log in a file
     */
    public String stopSaveLog(Context context, String title){
        String ret = "";
        try{
            ret = writeToFile(context, title);
            // Runs after the write returns, whether or not it succeeded, since writeToFile catches
            // its own failures. The list is kept, so a second stop while not saving writes
            // nothing.
            this.saving = false;
        }catch (Exception e){
            String error = "SaveToFile stopSaveLog";
            if(e.getMessage() != null){
                error = e.getMessage();
            }

            Log.e(tag, error) ;

            crashlytics.log("E/SaveToFile: LIB SaveToFile stopSaveLog");
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return ret;
    }
}
