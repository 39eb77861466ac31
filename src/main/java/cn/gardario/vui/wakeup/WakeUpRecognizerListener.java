/*
 * Callbacks that report model init, recording start and stop, recognition stop, a result string,
 * or an error.
 */
package cn.gardario.vui.wakeup;

import cn.gardario.common.util.ErrorUtil;

/**
 * The caller's callbacks, run on the thread that created the WakeUpRecognizer.
 */
public interface WakeUpRecognizerListener {

    public void onWakeUpInitDone();

    public void onWakeUpRecordingStart();

    public void onWakeUpRecordingStop();

    public void onWakeUpRecognizeStop();

    public void onWakeUpSuccess(String result);

    public void onWakeUpError(ErrorUtil error);
}
