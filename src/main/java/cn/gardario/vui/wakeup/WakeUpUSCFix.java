/*
 * This wraps WakeUpJni and holds the instance lock for every engine call, so the recognition
 * thread, the test task and TestStop never enter the engine at the same time. The shown callers
 * follow this order: init, then start with '#'-separated commands, then recognize on each PCM
 * chunk with getResult when the code is non-negative, and finally stop or release. When jni is
 * null, the methods return -1, an empty string or null.
 */
package cn.gardario.vui.wakeup;

import cn.gardario.common.util.LogUtil;

public class WakeUpUSCFix {
	public static final String TAG = "WakeUpUSCFix";

	private WakeUpJni jni = null;

	public WakeUpUSCFix() {
		super();
		jni = new WakeUpJni();
	}

	/**
	 * 初始化识别引擎
	 * 
	 * @param modelDir
	 *            模型文件目录
	 * @param mode
	 *            初始化模式
	 * @return 引擎返回码，jni为空时返回-1
	 */
	public synchronized int init(String modelDir, short mode) {
		LogUtil.i(TAG, "WakeUpUSCFix init");
		if (jni == null) {
			return -1;
		}
		return jni.init(modelDir, mode);

	}

	/**
	 * 开始识别
	 * 
	 * @param command
	 *            以#分隔的命令词
	 * @return 引擎返回码，jni为空时返回-1
	 */
	public synchronized int start(String name, String command, String extra) {
		LogUtil.i(TAG, "WakeUpUSCFix start");
		if (jni == null) {
			return -1;
		}
		return jni.start(name, command, extra);
	}

	/**
	 * 
	 * @param sample
	 *            pcm数据
	 * @param len
	 *            数据长度
	 * @return 引擎返回码，jni为空时返回-1
	 */
	public synchronized int recognize(byte[] sample, int len) {
		if (jni == null) {
			return -1;
		}
		return jni.recognize(sample, len);
	}

	/**
	 * 获取识别结果
	 */
	public synchronized String getResult() {
		if (jni == null) {
			// The empty string has no comma, so the test task's score check skips it.
			return "";
		}
		return jni.getResult();
	}

	/**
	 * 停止操作
	 * 
	 * @return 引擎返回码，jni为空时返回-1
	 */
	public synchronized int stop() {
		LogUtil.i(TAG, "WakeUpUSCFix stop");
		if (jni == null) {
			return -1;
		}
		return jni.stop();
	}

	/**
	 * 释放操作
	 */
	public synchronized void release() {
		LogUtil.i(TAG, "WakeUpUSCFix release");
		if (jni != null) {
			jni.release();
		}
	}

	/**
	 * 获取 PCM 数据
	 */
	public synchronized byte[] getPcm() {
		LogUtil.i(TAG, "WakeUpUSCFix getPcm");
		if (jni != null) {
			return jni.getpcm();
		}
		return null;
	}
}
