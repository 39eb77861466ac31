/*
 * This thread records 16 kHz mono 16-bit audio from the voice-recognition source and puts
 * 3200-byte chunks onto a shared blocking queue. Recording continues until stopRecording or cancel
 * is called. The AudioRecord is created in the constructor. run reports start, loops, then
 * releases the recorder and finally reports stop to whatever listener is still set. Because run
 * nulls mAudioRecord, each instance can run only once.
 */
package cn.gardario.vui.wakeup;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import cn.gardario.common.util.LogUtil;

import java.util.concurrent.BlockingQueue;

/**
 * 录音线程 <br>
 * 功能描述：录音并缓存音频数据
 */
public class WakeUpRecordingThread extends Thread {

	private final static String TAG = "WakeUpRecordingThread";

	/** 采样频率 16000 */
	private final static int FREQUENCY = 16000;
	/** 声道数：单通道 */
	private final static int CHANNEL = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	/** 采样精度: 16位 */
	private final static int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	/** 每个单元的采样数 */
	private final static int UNIT_FREQUENCY = 1600 * FREQUENCY / 16000;
	/** 每次收集语音的buffer大小 */
	private static final int BUFFER_SIZE = 2 * UNIT_FREQUENCY;

	/**
	 * This flag is volatile because it is set from the caller's thread and read by the recording
	 * loop.
	 */
	private volatile boolean setToStopped = false;
	/** 录音回调接口 */
	private WakeUpRecordingListener listener = null;
	/** 录音机 */
	private AudioRecord mAudioRecord = null;

	/** 线程之间通信队列 */
	private BlockingQueue<byte[]> mRecordQueue = null;

	private int bufferSizeInBytes;

	public WakeUpRecordingThread(BlockingQueue<byte[]> recordQueue) {
		super();
		mRecordQueue = recordQueue;
		// The buffer holds ten chunks, which is 32000 bytes, and is raised to the device minimum
		// if that minimum is larger.
		bufferSizeInBytes = BUFFER_SIZE * 10;
		int buffSize = AudioRecord.getMinBufferSize(FREQUENCY, CHANNEL, ENCODING);
		if (bufferSizeInBytes < buffSize) {
			bufferSizeInBytes = buffSize;
		}
		mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, FREQUENCY, CHANNEL, ENCODING, bufferSizeInBytes);
	}

	/**
	 * 设置录音回调接口
	 */
	public void setListener(WakeUpRecordingListener listener) {
		this.listener = listener;
	}

	/**
	 * 停止录音: 将标志位置为true
	 */
	public void stopRecording() {
		LogUtil.d(TAG, "recording is asked to stop");
		setToStopped = true;
	}

	/**
	 * 取消线程的操作<br>
	 * 内部调用 stopRecording <br>
	 * 监听接口置空，不在回调 Listener
	 */
	public void cancel() {
		stopRecording();
		// Setting the listener to null also ends the loop, which checks it, and suppresses the
		// start, error and stop callbacks from then on.
		listener = null;
	}

	@Override
	public void run() {
		LogUtil.d(TAG, "RecordingThread -> run");
		if (mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
			LogUtil.d(TAG, "AudioRecord recording start.");
			mAudioRecord.startRecording();
			if (listener != null) {
				listener.onWakeUpRecordingStart();
			}
			try {
				while (!setToStopped && listener != null) {
					// A fresh array is used for each read because the queue keeps the reference;
					// reusing one array would overwrite chunks the consumer has not read yet.
					// Reads that return zero or an error code are skipped.
					byte[] mBuffer = new byte[BUFFER_SIZE];
					int nRead = mAudioRecord.read(mBuffer, 0, mBuffer.length);
					if (nRead > 0) {
						LogUtil.d(TAG, "AudioRecord recording...");
						mRecordQueue.put(mBuffer);
					}
				}
			} catch (InterruptedException e) {
				LogUtil.e(TAG, e.getMessage());
				if (listener != null) {
					listener.onWakeUpRecordingError();
				}
			} finally {
				// The recorder is stopped even when put is interrupted.
				mAudioRecord.stop();
			}
		} else if (listener != null) {
			// If the recorder failed to initialise, no start callback is sent, and error is
			// reported before stop.
			LogUtil.w(TAG, "AudioRecord not be STATE_INITIALIZED.");
			listener.onWakeUpRecordingError();
		}
		LogUtil.d(TAG, "Break out of recording loop.");
		mAudioRecord.release();
		mAudioRecord = null;
		// Also fires after an error, so the recognizer can see both an error and a stop. Read once,
		// since cancel() may clear the field from another thread.
		WakeUpRecordingListener stopListener = listener;
		if (stopListener != null) {
			stopListener.onWakeUpRecordingStop();
		}
	}
}
