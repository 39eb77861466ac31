/*
 * Copies the wake-up engine's model files out of the APK assets into
 * WakeUpRecognizerPreference.WAKEUP_FOLDER_PACKAGE_FILES, so that folder path must already be set
 * by init(). initModel walks MODELS in order and maps each row to an asset folder; it stops at the
 * first model that fails. For each model, an existing file is kept only if its MD5 matches.
 * Otherwise the whole asset folder is concatenated into the target file.
 */
package cn.gardario.vui.wakeup;

import android.content.Context;

import cn.gardario.common.FileTool;
import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.WakeUpRecognizerPreference;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class WakeUpModelData {

    private static final String TAG = "WakeUpModelData";

    /**
     * Each row holds a target file name and its expected MD5 digest; row order matters because
     * initModel picks the asset folder by row index.
     */
    private final String[][] MODELS = { 
            {"am.dat","91e3e63d6e182556f82e6e07b0354d8e"},
            {"wakeup.dat", "0c0bc0b745c89ce056ded4d036079dfd"},
    };

    private static WakeUpModelData mInstance;

    /**
     * Lazily created on first call.
     */
    public static WakeUpModelData getInstance() {
        if (mInstance == null) {
            mInstance = new WakeUpModelData();

        }
        return mInstance;
    }

    /**
     * With over true the file is always recopied; otherwise an existing file is kept only when
     * WakeUpMD5 confirms the digest, and a missing or mismatched file is rewritten from assets.
     */
    public static boolean getModelFromAssets(Context context,String assetFolder,String fileName, String MD5, boolean over) {
        boolean ret = false;
        String save = WakeUpRecognizerPreference.WAKEUP_FOLDER_PACKAGE_FILES + fileName;
        // checkOut file , if is not exists or overwrite is true , will create
        // it and write it.
        if (!over) {
            File file = new File(save);
            if (file.exists()) {
                // rereadMD5
                if (WakeUpMD5.checkMD5(MD5, file)) {
                    LogUtil.e(TAG, "checkMD5 model file " + save + " is ok");
                    return true;
                } else {
                    LogUtil.e(TAG, "reset model file " + save);
                    ret = getFromAssets(context, assetFolder,save);
                }
            } else {
                ret = getFromAssets(context, assetFolder,save);
            }
        } else {
            ret = getFromAssets(context, assetFolder,save);
        }
        return ret;
    }

    public static boolean getFromAssets(Context context,String assetFolder,
            String save) {
        InputStream in = null;
        FileOutputStream out = null;

        try {
        	FileTool.isPathValid(save);
        	File file = new File(save);
            // Every file listed in the asset folder is appended, in listing order, into one output
            // file, which lets a model be shipped as split asset parts.
            String[] files = context.getAssets().list(assetFolder);
            out = new FileOutputStream(file);
            byte[] buffer = new byte[10240];
            int len;
            for(int n = 0;n<files.length;n++){
	            // Closes the previous part before opening the next, so only one asset stream is
	            // open at a time.
	            if (in != null) {
	                in.close();
	            }
	            in = context.getAssets().open(assetFolder+"/"+files[n]);
	            while ((len = in.read(buffer, 0, buffer.length)) > 0) {
	                out.write(buffer, 0, len);
	            }
            }

            in.close();
            in = null;
            out.close();
            out = null;

            // Returns true only when every part was copied; any exception is logged and turns into
            // false.
            return true;
        } catch (Exception e) {
            LogUtil.d(TAG, "init asr model error");
            e.printStackTrace();
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();                    
                } catch (IOException e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public boolean initModel(Context context) {
        boolean ret = true;

        String assetFolder = "";
        for (int n = 0; n < MODELS.length; n++) {            
            String fileName = MODELS[n][0];
            String MD5 = MODELS[n][1];
            // Row 0 reads from the "am" asset folder and row 1 from "wakeup"; a row added to
            // MODELS would reuse the last folder.
            if(n==0){
            	assetFolder = "am";
            }else if(n==1){
            	assetFolder = "wakeup";
            }
            ret = getModelFromAssets(context,assetFolder, fileName, MD5, false);
            if (!ret) {
                LogUtil.d(TAG, "ModelData initModel error:" + fileName);
                return false;
            }
        }
        return true;
    }

}
