/*
 * Maps the wake-up module's negative error codes to ErrorUtil objects carrying a Chinese message.
 * The codes fall into groups: -1001 to -1003 cover the recording device, -1004 and -1005 cover
 * model loading and command start, and -1006 to -1008 cover recognition. These codes are what
 * WakeUpRecognitionListener.onWakeUpRecognitionError receives.
 */
package cn.gardario.vui.wakeup;

import cn.gardario.common.util.ErrorUtil;

public class WakeUpErrorCode {
    
    public static final int FAILED_START_RECORDING = -1001;
    public static final int RECORDING_EXCEPTION = -1002;
    public static final int RECORDING_STOP = -1003;
    public static final int ASR_INIT_ERROR = -1004;
    public static final int ASR_START_ERROR = -1005;
    public static final int RECOGNITION_EXCEPTION = -1006;
    public static final int RECOGNITION_STOP = -1007; 
    public static final int RECOGNITION_NOFREESIZE = -1008; 
    
    public static ErrorUtil getErrorUtil(int errorCode) {
    	
        switch(errorCode) {
            case FAILED_START_RECORDING:
                return new ErrorUtil(FAILED_START_RECORDING, "语音唤醒录音设备开启失败");
            case RECORDING_EXCEPTION:
                return new ErrorUtil(RECORDING_EXCEPTION, "语音唤醒录音异常");
            case RECORDING_STOP:
                return new ErrorUtil(RECORDING_STOP, "语音唤醒录音停止");
            case ASR_INIT_ERROR:
                return new ErrorUtil(ASR_INIT_ERROR, "语音唤醒初始化模型失败");
            case ASR_START_ERROR:
                return new ErrorUtil(ASR_START_ERROR, "语音唤醒传入唤醒命令失败");
            case RECOGNITION_EXCEPTION:
                return new ErrorUtil(RECOGNITION_EXCEPTION, "语音唤醒识别异常");
            case RECOGNITION_STOP:
                return new ErrorUtil(RECOGNITION_STOP, "语音唤醒识别停止");    
            case RECOGNITION_NOFREESIZE:
                return new ErrorUtil(RECOGNITION_NOFREESIZE, "语音唤醒检测到系统无更多的空间");
            // Any unlisted code keeps its own number and gets a generic unknown-error message, so
            // the method never returns null.
            default:
            	return new ErrorUtil(errorCode, "未知错误");                
        }
    }
}
