/*
 * Callbacks for the start, stop and failure of audio recording.
 */
package cn.gardario.vui.wakeup;

public interface WakeUpRecordingListener {
	
	public void onWakeUpRecordingStart();
    
    public void onWakeUpRecordingStop();
    
    public void onWakeUpRecordingError();

}
