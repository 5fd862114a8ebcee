// Stand-in for the maker's base.app.common.utils library, which no registry serves: a small
// working replacement with the members that this app calls.
package base.app.common.utils;

import cn.fenvaro.soundrecorder.recordermanger.RecordFolder;

import java.io.File;

public class FileUtils {

    // The time of the current take, as the recorder screen shows it.
    public static String recordTime = "00:00";

    public static void onStartRecord(String extension) {
        recordTime = "00:00";
    }

    public static boolean isFileExists(String name, String extension) {
        return new File(RecordFolder.recordDir, name + extension).exists();
    }

    public static void setRecordTime(String time) {
        recordTime = time;
    }
}
