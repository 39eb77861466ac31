/*
 * Holds process-wide static state for wake-up recognition: the score threshold, the model-ready
 * flag, folder paths, command lists and two timestamp formats. init(Context) has to run before
 * anything reads WAKEUP_FOLDER_PACKAGE_FILES or WAKEUP_COMMAND, since it builds the folder path
 * and splits the comma-separated command preference. The remaining helpers turn the current time
 * into file names or display strings, measure the gap between two display strings, and open append
 * or overwrite streams for recording files resolved under WAKEUP_RECORDING_FOLDER.
 */
package cn.gardario.preference;

import android.content.Context;

import cn.gardario.common.FileTool;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class WakeUpRecognizerPreference {

    /**
     * Command's score need >wakeUpScore.
     */
    public static double wakeUpScore = -8;

    /**
     * Intent action of Wake up UI Test start.
     */
    public static final String wakeUpUITestStart = "cn.gardario.wakeup.teststart";

    /**
     * Intent action of Wake up UI Test end.
     */
    public static final String wakeUpUITestEnd = "cn.gardario.wakeup.testend";

    /**
     * Whether the AM and Wake UP model init done.
     */
    public static boolean initModelDone = false;

    /**
     * Kept from init() and used only to find the app's files directory.
     */
    private static Context mContext = null;

    /**
     * date Format.
     */
    public final static SimpleDateFormat mDateFormat2 = new SimpleDateFormat(
            "yyyy-MM-dd HH-mm-ss SSS", Locale.getDefault());
    /**
     * Colon-separated display format used by getDateStr() and parsed by getCompareDate();
     * mDateFormat2 swaps colons for hyphens and adds milliseconds so its output can serve as a
     * file name.
     */
    public final static SimpleDateFormat mDateFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    /**
     * WAKEUP package folder.
     */
    public static String WAKEUP_FOLDER_PACKAGE_FILES = "";

    /**
     * Wake up Recording PCM and TXT folder.
     */
    public static String WAKEUP_RECORDING_FOLDER = "";

    /**
     * init.
     * 
     * @param context
     */
    public static void init(Context context) {
        mContext = context;
        // <files dir>/GardaRio/wakeup/
        WAKEUP_FOLDER_PACKAGE_FILES = mContext.getFilesDir()
                .getAbsolutePath() + File.separator + "GardaRio" + "/wakeup/";
        // Command Init.
        String commList = PrivatePreference.getValue("wakeup_command", "");
        // Arrays.asList returns a fixed-size list backed by this array, so callers cannot add or
        // remove commands from WAKEUP_COMMAND.
        String[] commands = commList.split(",");
        WAKEUP_COMMAND = Arrays.asList(commands);
    }

    /**
     * Command list that WakeUpRecognitionThread joins into the engine's start string; it stays
     * null until setCommandData gets a non-empty list.
     */
    public static List<String> mcommandData;

    /**
     * Command generation method
     * 
     * @param commandData
     */
    public static void setCommandData(List<String> commandData) {
        // A null or empty list is ignored, so the previously set commands stay in effect.
        if (commandData != null && commandData.size() > 0) {
            mcommandData = commandData;
        }
    }

    /**
     * get Command
     */
    public static List<String> getCommandData() {
        return mcommandData;
    }

    /**
     * Command file.
     */
    public static List<String> WAKEUP_COMMAND;

    /**
     * GenerateFileName
     */
    public static String generateFileName() {
        return mDateFormat2.format(new Date(System.currentTimeMillis()));
    }

    /**
     * get date String
     */
    public static String getDateStr() {
        return mDateFormat.format(new Date(System.currentTimeMillis()));
    }

    /**
     * The the Date difference
     * 
     * @param ds1
     * @param ds2
     */
    public static String getCompareDate(String ds1, String ds2) {
        String mReString = "";
        Date date = null;
        Date now = null;
        try {
            date = mDateFormat.parse(ds1);
            now = mDateFormat.parse(ds2);
            // Worked example: a gap of 90,061,000 ms gives day 1, hour 1, min 1, s 1; days are
            // computed only to be subtracted, so the result reads 1时1分1秒 and loses whole days. If
            // ds2 is earlier than ds1, every part comes out negative.
            long l = now.getTime() - date.getTime();
            long day = l / (24 * 60 * 60 * 1000);
            long hour = (l / (60 * 60 * 1000) - day * 24);
            long min = ((l / (60 * 1000)) - day * 24 * 60 - hour * 60);
            long s = (l / 1000 - day * 24 * 60 * 60 - hour * 60 * 60 - min * 60);
            mReString = new StringBuilder(String.valueOf(hour)).append("时")
                    .append(min).append("分").append(s).append("秒").toString();
        } catch (ParseException e) {
            // On a parse failure the method returns the empty string rather than throwing.
            e.printStackTrace();
        }
        return mReString;
    }

    public static FileOutputStream getFileOutputStream(String fileNameString,
            String ex, boolean fileappend) {
        FileOutputStream fos = null;
        File file = null;
        String filePath = WAKEUP_RECORDING_FOLDER + File.separator;
        FileTool.isPathValid(filePath);
        // Only the ".pcm" and ".txt" extensions select a target file.
        if (ex.equals(".pcm")) {
            file = new File(filePath, fileNameString + ".pcm");
        } else if (ex.equals(".txt")) {
            file = new File(filePath, fileNameString + ".txt");
        }
        try {
            fos = new FileOutputStream(file, fileappend);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Null when the file cannot be opened; callers check for this before writing.
        return fos;
    }

}
