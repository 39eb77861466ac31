/*
 * Wake-word recognition is coordinated here. initModel loads the model data and initialises the
 * WakeUpUSCFix engine on a background thread. start then launches a recognition thread and, in
 * self-recording mode, a recording thread that share one blocking queue of PCM chunks. Callbacks
 * from both worker threads become messages on WakeUpMainMessageHandler, and handlerMessageListener
 * forwards them to the registered WakeUpRecognizerListener. initModel must finish before start,
 * because start hands the current engine, which may still be null, to the new recognition thread.
 * A test path runs the engine over PCM files instead of live audio.
 */
package cn.gardario.vui.wakeup;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Message;
import android.text.TextUtils;

import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.PrivatePreference;
import cn.gardario.preference.WakeUpRecognizerPreference;
import cn.gardario.vui.wakeup.test.FileViewer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 
 * Wake-up command recognition
 *
 */
public class WakeUpRecognizer {
	private static final String TAG = "WakeUpRecognizer";

	/**
	 * This one queue is shared by the producer (the recording thread or an external caller) and
	 * the recognition thread. start clears it each session, and release sets it to null, so start
	 * cannot be used after release.
	 */
	private BlockingQueue<byte[]> recordQueue = new LinkedBlockingQueue<byte[]>();
	/**
	 * Message codes are posted by the worker-thread listeners, by initModel and by
	 * stopRecognition, and are decoded in handlerMessageListener.
	 */
	private static final int MSG_RECORDING_START = 1;// 录音机开启
	private static final int MSG_RECORDING_STOP = 2;// 录音机停止
	private static final int MSG_RECORDING_ERROR = 3;// 录音错误
	private static final int MSG_INIT_DONE = 4;// 初始化完成
	private static final int MSG_INIT_ERROR = 5;// 初始化出错
	private static final int MSG_RECOGNIZE_STOP = 6;// 识别停止
	private static final int MSG_RECOGNITION_RESULT = 10;// 识别结果
	private static final int MSG_RECOGNITION_ERROR = 12;// 识别出错
	private static final int MSG_RECOGNITION_EXCEPTION = 13;// 识别引擎异常

	private WakeUpRecognitionThread recognitionThread = null;

	private WakeUpRecordingThread recordingThread = null;

	private WakeUpMainMessageHandler msgHandler;// 消息handler

	private WakeUpRecognizerListener listener = null;
	/**
	 * The engine is created by initModel or by the test task and is null until then; start passes
	 * whatever value it holds at that moment into each new recognition thread.
	 */
	private WakeUpUSCFix juc = null;

	private Context mContext = null;

	/**
	 * This flag makes start and stop act only on a state change; a repeated call just logs a
	 * warning.
	 */
	private boolean mStarted = false;

	/**
	 * When true, start creates its own recording thread. When false, the caller must put PCM
	 * chunks into the queue given to setRecordingQueue.
	 */
	private boolean isUseSelfRecording = true;

	/**
	 * 构造函数：初始化命令词识别器的函数
	 * 
	 * @param context
	 */
	public WakeUpRecognizer(Context context) {
		mContext = context;
		PrivatePreference.init(mContext);
		WakeUpRecognizerPreference.init(mContext);
		msgHandler = new WakeUpMainMessageHandler(handlerMessageListener);
	}

	public void setWakeupRecordingModel(boolean isSelfRecording) {
		LogUtil.d(TAG, "setWakeupRecordingModel " + isSelfRecording);
		isUseSelfRecording = isSelfRecording;
	}

	public void setRecordingQueue(BlockingQueue<byte[]> queue) {
		LogUtil.d(TAG, "setWakeupRecordingModel " + isUseSelfRecording);
		// The queue is ignored unless setWakeupRecordingModel(false) was called first, so those
		// two calls must come in that order.
		if (!isUseSelfRecording) {
			recordQueue = queue;
		}
	}

	/**
	 * 设置命令词数据
	 * 
	 * @param commandData
	 *            ：命令词列表
	 */
	public void setCommandData(List<String> commandData) {
		// A null or empty list leaves the stored commands unchanged.
		if (commandData != null && commandData.size() > 0) {
			WakeUpRecognizerPreference.setCommandData(commandData);
		}
	}

	/**
	 * 获取命令词数据
	 */
	public List<String> getCommandData() {
		return WakeUpRecognizerPreference.getCommandData();
	}

	/**
	 * 设置录音数据存储文件夹
	 * 
	 * @param dir
	 *            ：录音数据存储文件夹
	 */
	public void setRecordingDataDir(String dir) {
		if (!TextUtils.isEmpty(dir)) {
			// This writes a static preference field, so the change applies to every recognizer
			// instance.
			WakeUpRecognizerPreference.WAKEUP_RECORDING_FOLDER = dir;
		}
	}

	/**
	 * 识别器的init函数
	 */
	public void initModel() {
		// The method returns at once. Success or failure reaches the listener later as
		// onWakeUpInitDone or onWakeUpError through the handler.
		new Thread(new Runnable() {

			@Override
			public void run() {
				String filesDir = WakeUpRecognizerPreference.WAKEUP_FOLDER_PACKAGE_FILES;
				boolean readModel = WakeUpModelData.getInstance().initModel(mContext);
				if (readModel) {
					juc = new WakeUpUSCFix();
					int initCode = juc.init(filesDir, (short) 0);
					// Only -1 is treated as failure; any other init return code counts as success.
					if (initCode == -1) {
						sendMessage(MSG_INIT_ERROR, WakeUpErrorCode.ASR_INIT_ERROR);
					} else {
						// releaseJni checks this flag before releasing the engine.
						WakeUpRecognizerPreference.initModelDone = true;
						sendMessage(MSG_INIT_DONE);
					}
				} else {
					sendMessage(MSG_INIT_ERROR, WakeUpErrorCode.ASR_INIT_ERROR);
				}
			}
		}).start();
	}

	/**
	 * 启动线程，开始录音和识别
	 */
	public void start() {
		LogUtil.d(TAG, "start");
		if (mStarted) {
			LogUtil.w(TAG, "Recording has already been started.");
			return;
		}
		mStarted = true;

		// The previous session's threads are detached before they are cancelled, so they have no
		// listener to report through.
		if (recognitionThread != null) {
			recognitionThread.setRecognitionListener(null);
			recognitionThread.cancel();
		}

		if (recordingThread != null && isUseSelfRecording) {
			recordingThread.setListener(null);
			recordingThread.cancel();
		}

		// Clearing drops stale audio from the previous session; in external mode it also drops
		// chunks the caller has already queued.
		recordQueue.clear();

		recognitionThread = new WakeUpRecognitionThread(mContext, juc, recordQueue);
		recognitionThread.setRecognitionListener(recognitionListener);
		recognitionThread.start();
		
		if (isUseSelfRecording) {
			recordingThread = new WakeUpRecordingThread(recordQueue);
			recordingThread.setListener(recordingListener);
			recordingThread.start();
		}
	}

	/**
	 * 停止录音
	 */
	private void stopRecording() {
		LogUtil.d(TAG, "stopRecording " + isUseSelfRecording);
		if (recordingThread != null && isUseSelfRecording) {
			// This only sets the thread's stop flag. After its current read the thread posts
			// MSG_RECORDING_STOP, and that message calls stopRecognition again.
			recordingThread.stopRecording();
		}
	}

	/**
	 * 停止识别
	 */
	private void stopRecognition() {
		LogUtil.d(TAG, "stopRecognition");
		if (recognitionThread != null) {
			recognitionThread.stopRecognition();
			// The listener is told of MSG_RECOGNIZE_STOP only in external-recording mode; see the
			// handler.
			sendMessage(MSG_RECOGNIZE_STOP);
		}
	}

	/**
	 * 停止采音和识别
	 */
	public void stop() {
		LogUtil.d(TAG, "stop");
		if (!mStarted) {
			LogUtil.w(TAG, "Recording has already been stopped.");
			return;
		}
		mStarted = false;
		// Recording is stopped before recognition, so the producer halts before the consumer.
		stopRecording();
		stopRecognition();
	}

	/**
	 * jni对象的的release函数
	 */
	private void releaseJni() {
		LogUtil.d(TAG, "releaseJni");
		// stop runs first so the worker threads leave the engine before it is released; the engine
		// is released only if initialisation succeeded.
		stop();
		if (juc != null && WakeUpRecognizerPreference.initModelDone) {
			juc.release();
		}
	}

	/**
	 * recognizer的release函数
	 */
	public void release() {
		LogUtil.d(TAG, "release");
		this.mContext = null;
		releaseJni();
		recordQueue.clear();
		recordQueue = null;
		recordingListener = null;
		// After this, sendMessage finds msgHandler null, so late callbacks from the worker threads
		// are dropped.
		this.msgHandler.setListener(null);
		this.msgHandler = null;
	}

	public void setListener(WakeUpRecognizerListener listener) {
		this.listener = listener;
	}

	/**
	 * 获取 PCM 数据
	 */
	public byte[] getBuffer() {
		if (recognitionThread != null) {
			return recognitionThread.getmBuffer();
		}
		// The result is null before the first start.
		return null;
	}

	public void setBenchmark(double score) {
		// This is a static threshold; the test task writes only results whose second
		// comma-separated field is above it.
		WakeUpRecognizerPreference.wakeUpScore = score;
	}

	/**
	 * Recording errors, recording stops and recognition errors each also call stopRecognition,
	 * which posts MSG_RECOGNIZE_STOP back through this handler. mStarted stays true, so stop must
	 * still be called before the next start.
	 */
	private WakeUpMainMessageHandler.HandlerMessageListener handlerMessageListener = new WakeUpMainMessageHandler.HandlerMessageListener() {

		@Override
		public void onHandleMessage(Message msg) {
			switch (msg.what) {
			case MSG_RECORDING_START:
				LogUtil.d(TAG, "onWakeUpRecordingStart");
				if (listener != null) {
					listener.onWakeUpRecordingStart();
				}
				break;
			case MSG_RECORDING_STOP:
				LogUtil.d(TAG, "onWakeUpRecordingStop");
				// This also runs after a recording error, because the recording thread reports
				// stop after error.
				stopRecognition();
				if (listener != null) {
					listener.onWakeUpRecordingStop();
				}
				break;
			case MSG_RECORDING_ERROR:
				stopRecognition();
				LogUtil.d(TAG, "onWakeUpError:error: -1002");
				if (listener != null) {
					listener.onWakeUpError(WakeUpErrorCode.getErrorUtil(WakeUpErrorCode.RECORDING_EXCEPTION));
				}
				break;
			case MSG_INIT_DONE:
				LogUtil.d(TAG, "onWakeUpInitDone");
				if (listener != null) {
					listener.onWakeUpInitDone();
				}
				break;
			case MSG_INIT_ERROR:
				LogUtil.d(TAG, "onWakeUpError:error: " + msg.obj);
				if (listener != null) {
					// msg.obj holds the Integer code that initModel passed.
					listener.onWakeUpError(WakeUpErrorCode.getErrorUtil((Integer) msg.obj));
				}
				break;
			case MSG_RECOGNIZE_STOP:
				// In self-recording mode the end of a session is reported through
				// onWakeUpRecordingStop instead.
				if (listener != null && !isUseSelfRecording) {
					LogUtil.d(TAG, "onWakeUpRecognizeStop");
					listener.onWakeUpRecognizeStop();
				}
				break;
			case MSG_RECOGNITION_RESULT:
				String recognitionResult = (String) msg.obj;
				LogUtil.d(TAG, "onWakeUpSuccess : " + recognitionResult);
				if (listener != null) {
					listener.onWakeUpSuccess(recognitionResult);
				}

				break;
			case MSG_RECOGNITION_ERROR:
				stopRecognition();
				LogUtil.d(TAG, "onWakeUpError:error: " + msg.obj);
				if (listener != null) {
					listener.onWakeUpError(WakeUpErrorCode.getErrorUtil((Integer) msg.obj));
				}

				break;
			case MSG_RECOGNITION_EXCEPTION:
				stopRecognition();
				LogUtil.d(TAG, "onWakeUpError:error: -1002");
				if (listener != null) {
					listener.onWakeUpError(WakeUpErrorCode.getErrorUtil(WakeUpErrorCode.RECORDING_EXCEPTION));
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 根据消息发送的状态调用相应的方法
	 * 
	 * @param what
	 *            : 消息编号
	 * @param obj
	 *            : 消息实体
	 */
	private void sendMessage(int what, Object obj) {

		if (msgHandler != null) {
			// Null-checked so that messages sent after release are silently dropped.
			msgHandler.obtainMessage(what, obj).sendToTarget();
		}
	}

	private void sendMessage(int what) {

		if (msgHandler != null) {
			msgHandler.sendEmptyMessage(what);
		}
	}

	/**
	 * These callbacks run on the recording thread; posting them as messages moves the work onto
	 * the handler.
	 */
	private WakeUpRecordingListener recordingListener = new WakeUpRecordingListener() {

		@Override
		public void onWakeUpRecordingStart() {
			sendMessage(MSG_RECORDING_START);
		}

		@Override
		public void onWakeUpRecordingStop() {
			sendMessage(MSG_RECORDING_STOP);
		}

		@Override
		public void onWakeUpRecordingError() {
			sendMessage(MSG_RECORDING_ERROR);
		}
	};

	private WakeUpRecognitionListener recognitionListener = new WakeUpRecognitionListener() {

		@Override
		public void onWakeUpRecognitionError(int error) {
			// The int is boxed as an Integer in msg.obj, which is why the handler casts it back.
			sendMessage(MSG_RECOGNITION_ERROR, error);
		}

		@Override
		public void onWakeUpRecognitionResult(String partial) {

			sendMessage(MSG_RECOGNITION_RESULT, partial);
		}

	};
	/**
	 * This task reads each .pcm file under wakeup/pcm_test on external storage in 1200-byte chunks
	 * and passes them to the engine. For each file it writes any result scoring above wakeUpScore
	 * to a .txt stream. The UI test start and end are announced by broadcasts.
	 */
	private class AsyncTestTask extends AsyncTask<String, Integer, String>
	{

		@Override
		protected String doInBackground(String... params) {
			String filePath = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/wakeup/pcm_test/";
			boolean readModel = WakeUpModelData.getInstance().initModel(mContext);
			if (readModel) {
				juc = new WakeUpUSCFix();
				String filesDir = WakeUpRecognizerPreference.WAKEUP_FOLDER_PACKAGE_FILES;
				juc.init(filesDir, (short) 0);
				if (juc != null) {
					List<String> lstFileNames = FileViewer.getListFiles(filePath, "pcm", true);
					String command = "";
					if (WakeUpRecognizerPreference.WAKEUP_COMMAND != null && WakeUpRecognizerPreference.WAKEUP_COMMAND.size() > 0) {
						for (int i=0; i<WakeUpRecognizerPreference.WAKEUP_COMMAND.size(); i++) {
							// Each command is followed by '#'; for example, the list [a, b]
							// becomes "a#b#".
							command += WakeUpRecognizerPreference.WAKEUP_COMMAND.get(i) + "#";
						}
					}
					InputStream in = null;
					for (int i=0; i<lstFileNames.size(); i++) {
						fosTxt = WakeUpRecognizerPreference.getFileOutputStream(lstFileNames.get(i), ".txt", false);
						// The engine is re-initialised for each file, and released once after
						// each file, also when it fails to start or the file fails to read.
						juc.init(filesDir, (short) 0);
						String mReString = null;
						int code = juc.start("", command, "");
						if (code != 0) {
							LogUtil.d(TAG, "recogniton -> start error=" + code);
						}
						try {
							Intent intent = new Intent();
							intent.setAction(WakeUpRecognizerPreference.wakeUpUITestStart);
							mContext.sendBroadcast(intent);
							int nRead;
							String filePathPcm = lstFileNames.get(i);
							in = new FileInputStream(new File(filePathPcm));
							byte b[] = new byte[1200]; // buffer for audio stream
							// The file is read only if start returned 0, and reading stops at end
							// of file or on a zero-length read.
							while (code == 0 && (nRead = in.read(b, 0, b.length)) > 0) {
								int recognizeCode = juc.recognize(b, nRead);
								if (recognizeCode >= 0) {
									String commResult = juc.getResult();
									
									// The engine result is split on commas and field 1 is read as
									// the score. For example, "x,0.8" with a threshold of 0.5 is
									// written as "x,0.8\n".
									String[] comString = commResult.split(",");
									if (comString != null && comString.length > 1) {
										if (!TextUtils.isEmpty(comString[1])) {
											if (Float.parseFloat(comString[1]) > WakeUpRecognizerPreference.wakeUpScore) {
												mReString = commResult + "\n";
												if (fosTxt != null) {
													fosTxt.write(mReString.getBytes("UTF-8"));
												}
											}
										}
									}
								}
							}
							LogUtil.d(TAG, "AsyncTestTask End");
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							// The engine is released and both streams are closed for every file,
							// including files whose read failed.
							juc.release();
							try {
								if (in != null) {
									in.close();
								}
								if (fosTxt != null) {
									fosTxt.close();
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
						}

					}
			
					Intent intent = new Intent();
					intent.setAction(WakeUpRecognizerPreference.wakeUpUITestEnd);
					mContext.sendBroadcast(intent);

				}
			}
			

			return null;
		}
	}
	
	/**
	 * Runs on an AsyncTask background thread and replaces the engine held in juc.
	 */
	public void TestStart() {
		AsyncTestTask testTask = new AsyncTestTask();
		testTask.execute();
		
	}
	
	public void TestStop() {
		// This stops and releases the engine held in juc, which is the same one start gives to
		// live recognition.
		if (juc != null) {
			juc.stop();
			juc.release();
		}
	}

	/**
	 * This holds the output stream for the test file currently being processed; it is opened per
	 * file and closed in the task's finally block.
	 */
	private FileOutputStream fosTxt = null;

}
