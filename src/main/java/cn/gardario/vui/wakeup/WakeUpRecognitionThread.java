/*
 * Worker thread that pulls PCM buffers from a BlockingQueue filled by a recorder and feeds each to
 * the WakeUpUSCFix engine. It reports the command to the listener when the engine's
 * "command,score" result beats WakeUpRecognizerPreference.wakeUpScore. run() first requires
 * initModelDone and a successful engine start. It then polls with a 200 ms timeout so the volatile
 * stop flag is rechecked even when no audio arrives. On exit it stops the engine and drops both
 * the engine and queue references, so each instance runs once. When mRecordingPCM is set, every
 * buffer and result line is also written to files in the recording folder.
 */
package cn.gardario.vui.wakeup;

import android.content.Context;
import android.text.TextUtils;

import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.WakeUpRecognizerPreference;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class WakeUpRecognitionThread extends Thread {

    private static final String TAG = "WakeUpRecognitionThread";

    /**
     * The time wait for recording.
     */
    private static final int TIME_WAIT_RECORDING = 200;

    /**
     * The recognition listener.
     */
    private WakeUpRecognitionListener mRecognitionListener = null;

    /**
     * A flag used for setting the recognition stopped.
     */
    private volatile boolean setToStopped = false;

    /**
     * Wakeup USC.
     */
    private WakeUpUSCFix mJuc = null;

    /**
     * No setter exists here; other classes in the package can set it, and it must be true for
     * writePCM and writeResult to run.
     */
    boolean mRecordingPCM = false;

    /**
     * PCM the engine returns for the most recent accepted wake-up; getmBuffer exposes it.
     */
    private byte[] mBuffer;

    /**
     * Recording buffer queue.
     */
    private BlockingQueue<byte[]> mRecordQueue = null;

    /**
     * The context parameter is not stored.
     */
    public WakeUpRecognitionThread(Context context, WakeUpUSCFix juc,
            BlockingQueue<byte[]> recordQueue) {
        this.mJuc = juc;
        mRecordQueue = recordQueue;
        // Enable the PCM all-zero check
        WakeUpPcmAllZeroCheck.enabled = true;
    }

    /**
     * Takes effect at the next loop check, which can lag by up to one poll timeout plus any
     * recognize call in progress.
     */
    public void stopRecognition() {
        setToStopped = true;
    }

    /**
     * Clearing the listener suppresses later callbacks; the result path reads the field once into
     * a local so the clear cannot race a callback.
     */
    public void cancel() {
        stopRecognition();
        mRecognitionListener = null;
    }

    /**
     * Set the USC ,Start
     * 
     * @return The result of Start.
     */
    private boolean startJni() {
        String command = "";
        if (WakeUpRecognizerPreference.mcommandData != null
                && WakeUpRecognizerPreference.mcommandData.size() > 0) {
            // Each command is followed by '#', so ["hello", "stop"] becomes "hello#stop#"; with no
            // commands the engine gets an empty command string.
            for (int i = 0; i < WakeUpRecognizerPreference.mcommandData.size(); i++) {
                command += WakeUpRecognizerPreference.mcommandData.get(i) + "#";
            }
        }
        int startJni = mJuc.start("", command, "");
        LogUtil.i(TAG, "Wakeup Command:" + command);
        // The engine signals success with 0; any other value is logged and treated as failure.
        if (startJni == 0) {
            LogUtil.i(TAG, "init RECOGNIZER_OK");
            return true;
        } else {
            LogUtil.i(TAG, "recogniton -> start error=" + startJni);
            return false;
        }
    }

    /**
     * Write incoming PCM data to .pcm file.
     */
    private void writePCM(byte[] buffer, int byteOffset, int byteCount) {
        LogUtil.i(TAG, "writePCM ");
        // A fresh millisecond timestamp names each file, so each buffer normally gets its own .pcm
        // file; two calls in the same millisecond append to the same file.
        String filePathString = WakeUpRecognizerPreference.generateFileName();
        FileOutputStream fosPcm = WakeUpRecognizerPreference.getFileOutputStream(filePathString,
                ".pcm", true);
        if (fosPcm == null) {
            return;
        }

        try {
            fosPcm.write(buffer, byteOffset, byteCount);
            fosPcm.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                fosPcm.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Write result to .txt file
     */
    private void writeResult(byte[] buffer, int byteOffset, int byteCount) {
        LogUtil.i(TAG, "writeResult");

        // A fixed name combined with append mode collects every result line of every run in one
        // file.
        String filePathString = "Recognition_result";
        FileOutputStream fosTxt = WakeUpRecognizerPreference.getFileOutputStream(filePathString,
                ".txt", true);
        if (fosTxt == null) {
            return;
        }
        try {
            fosTxt.write(buffer, byteOffset, byteCount);
            fosTxt.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                fosTxt.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void run() {
        // Short-circuit: the engine is not started when the models are not ready, and both
        // failures report ASR_START_ERROR.
        if (!WakeUpRecognizerPreference.initModelDone || !startJni()) {
            if (mRecognitionListener != null) {
                mRecognitionListener
                        .onWakeUpRecognitionError(WakeUpErrorCode.ASR_START_ERROR);
            }
            return;
        }
        try {
            while (!setToStopped) {
                // A null from the timeout simply loops back to recheck setToStopped.
                byte[] queueHeadBuffer = mRecordQueue.poll(TIME_WAIT_RECORDING,
                        TimeUnit.MILLISECONDS);
                if (null != queueHeadBuffer) {
                    // Is there need to write the recording buffer to PCM file.
                    if (mRecordingPCM) {
                        writePCM(queueHeadBuffer, 0, queueHeadBuffer.length);
                    }

                    if (mJuc != null) {
                        int recognizeCode = mJuc.recognize(queueHeadBuffer,
                                queueHeadBuffer.length);
                        // The result is read and logged even when recognizeCode is negative; only
                        // non-negative codes are acted on.
                        String mCommResult = mJuc.getResult();
                        String commResult = WakeUpRecognizerPreference
                                .generateFileName()
                                + ":Juc recognize result:"
                                + mCommResult
                                + "\n";
                        LogUtil.i(TAG, "Juc recognize: result " + commResult
                                + "; recognizeCode = " + recognizeCode);
                        if (mRecordingPCM) {
                            try {
                                writeResult(commResult.getBytes("utf-8"), 0,
                                        commResult.getBytes("utf-8").length);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                        if (recognizeCode >= 0) {
                            if (!TextUtils.isEmpty(mCommResult)) {
                                // Expected format is "command,score": for "hello,-5.2" the score
                                // -5.2 exceeds the default threshold -8, so the listener receives
                                // "hello", while "hello,-9.1" is ignored. Results without exactly
                                // two fields or with an empty score are skipped.
                                String[] comString = mCommResult.split(",");
                                if (comString != null && comString.length == 2
                                        && !TextUtils.isEmpty(comString[1])) {
                                    if (Float.parseFloat(comString[1]) > WakeUpRecognizerPreference.wakeUpScore) {
                                        // Read once, since cancel() may clear the field from
                                        // another thread.
                                        WakeUpRecognitionListener resultListener = mRecognitionListener;
                                        if (resultListener != null) {
                                        	LogUtil.i(TAG, "Juc recognize:result " + mCommResult);
                                            // The engine's audio is captured before the callback
                                            // runs, so getmBuffer already holds it when the
                                            // listener reacts.
                                            mBuffer = mJuc.getPcm();
                                            LogUtil.i(TAG, "getPcm mBuffer Length : " + mBuffer.length);
                                            resultListener
                                                    .onWakeUpRecognitionResult(comString[0]);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // With no engine, the thread reports RECOGNITION_EXCEPTION and leaves the
                        // loop, but only when a listener is set.
                        if (mRecognitionListener != null) {
                            mRecognitionListener
                                    .onWakeUpRecognitionError(WakeUpErrorCode.RECOGNITION_EXCEPTION);
                            break;
                        }
                    }
                }
            }
        } catch (InterruptedException e) {
            // An interrupt during poll ends recognition and is reported as RECOGNITION_EXCEPTION.
            LogUtil.e(TAG, e.getMessage());
            if (mRecognitionListener != null) {
                mRecognitionListener
                        .onWakeUpRecognitionError(WakeUpErrorCode.RECOGNITION_EXCEPTION);
            }
        }
        LogUtil.i(TAG, "Break out of recognition loop.");
        // Reached on every exit from the loop, including a stop request, the error break and an
        // interrupt. The engine is stopped exactly once and the reference is cleared.
        if (mJuc != null) {
            mJuc.stop();
            mJuc = null;
        }
        mRecordQueue = null;
    }

    public void setRecognitionListener(WakeUpRecognitionListener recognitionListener) {
        this.mRecognitionListener = recognitionListener;
    }

    /**
     * Null until a wake-up has been accepted.
     */
    public byte[] getmBuffer() {
        return mBuffer;
    }

}
