/*
 * Utility helpers for files on external storage: checking whether a file exists with content,
 * reporting free space, building a save path while creating its directory, and appending a
 * timestamped log entry. Log here is the project's own class taking a single string argument.
 */
package com.velvefen.customer.utils;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileUtils {
    public static boolean isFileExists(String firstFilePath){
        File fl = new File(firstFilePath);
        Log.d("is file exists:" + firstFilePath + ":" + fl.exists() + "space" + fl.length());
        boolean res=false;
        // File.length() returns 0 for a missing file, so an empty file is also reported as not
        // existing.
        if (fl.length() > 0) {
            res=true;
        }
        Log.d("is file exists:" + firstFilePath + ":" + fl.exists() + " space" + fl.length());
        return res;
    }

    /**
     * Returns the free space on external storage in bytes.
     */
    public static long getSDFreeSize() {
        File path = Environment.getExternalStorageDirectory();
        StatFs sf = new StatFs(path.getPath());
        long blockSize = sf.getBlockSize();
        long freeBlocks = sf.getAvailableBlocks();
        // Both values are long, so the product cannot overflow int: 1,000,000 blocks of 4096 bytes
        // gives 4,096,000,000 bytes.
        return (freeBlocks * blockSize);
    }

    /**
     * Only the directory is created, not the file, and the result of mkdirs is not checked.
     */
    public static String getSaveFileFullPath(String fullPath, String containSuffixFileName) {
        // full path of the saved file, including the file name
        String saveFileFullPathContainFileName = fullPath + "/" + containSuffixFileName;
        File fullPathFile = new File(fullPath);
        if (!fullPathFile.exists()) {
            fullPathFile.mkdirs();
        }
        return saveFileFullPathContainFileName;
    }

    public static void saveLog(String log){
        // When external storage is not mounted, the log entry is silently dropped.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            String filePath=Environment.getExternalStorageDirectory().getPath()+"/tfhelper";
            Log.d("path rnu:" +filePath);
            SaveDataFile saveLogFile =new SaveDataFile(filePath,"log");
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            log=log+"\ntime:"+df.format(new Date());
            // The file must be opened before writing and closed afterwards, once for each entry.
            saveLogFile.openFile(true);
            saveLogFile.saveDataToFile(log);
            saveLogFile.closeFile();
        }
    }
}
