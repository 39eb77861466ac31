/*
 * Callback that WakeUpRecognitionThread uses to report a matched command or a WakeUpErrorCode
 * value.
 */
package cn.gardario.vui.wakeup;

public interface WakeUpRecognitionListener {
    
    public void onWakeUpRecognitionResult(String result);
    
    public void onWakeUpRecognitionError(int errorCode);   
}
