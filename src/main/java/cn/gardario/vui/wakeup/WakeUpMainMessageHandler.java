/*
 * Forwards messages posted from any thread to a listener, running them on the thread whose Looper
 * was current at construction. setListener can swap or clear the listener at any time.
 */
package cn.gardario.vui.wakeup;

import android.os.Handler;
import android.os.Message;

/**
 * Runs on the thread that creates it and hands each message to its listener while there is one.
 */
public class WakeUpMainMessageHandler extends Handler {

    public interface HandlerMessageListener {
        public void onHandleMessage(Message msg);
    }

    private HandlerMessageListener mListener = null;

    public WakeUpMainMessageHandler(HandlerMessageListener listener) {
        // The no-argument Handler constructor binds to the calling thread's Looper, so this must
        // be built on a thread that has one, such as the main thread.
        super();
        mListener = listener;
    }

    public void setListener(HandlerMessageListener listener) {
        mListener = listener;
    }

    @Override
    public void handleMessage(Message msg) {
        // With no listener, messages that arrive are dropped silently.
        if (mListener != null) {
            mListener.onHandleMessage(msg);
        }
    }
}
