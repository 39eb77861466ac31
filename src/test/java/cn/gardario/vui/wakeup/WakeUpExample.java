/*
 * Runs the recognizer end to end on a real recording and prints every callback. It loads the PCM
 * and sets the command words and listener, then starts initModel and pumps the main looper until
 * init reports back. It then points the shadow microphone at the file, starts, lets the whole file
 * and some silence play, and stops and releases. Callbacks only run while idle pumps the main
 * looper, so every wait here goes through it.
 */
package cn.gardario.vui.wakeup;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.gardario.common.util.ErrorUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * The README's example: an app's part, under Robolectric. The PCM file given by -Dpcm (16 kHz
 * 16-bit mono) reaches the microphone, with silence after it; -Dcommands gives the command words.
 * Run: mvn -q test -Dtest=WakeUpExample -Dpcm=hello.pcm -Dcommands=hello,stop
 */
@RunWith(RobolectricTestRunner.class)
public class WakeUpExample {

    /**
     * Set by onWakeUpInitDone and polled by run, which gives up quietly if it stays false.
     */
    private volatile boolean initDone = false;

    @Test
    public void run() throws Exception {
        // Without -Dpcm, getProperty gives null and Paths.get throws NullPointerException, so the
        // run fails at once.
        final byte[] input = Files.readAllBytes(Paths.get(System.getProperty("pcm")));
        final WakeUpRecognizer recognizer = new WakeUpRecognizer(RuntimeEnvironment.getApplication());
        // Words are split on commas with no trimming, so "hello, stop" gives " stop" with a
        // leading space.
        recognizer.setCommandData(Arrays.asList(System.getProperty("commands").split(",")));
        recognizer.setListener(new WakeUpRecognizerListener() {
            public void onWakeUpInitDone() {
                System.out.println("onWakeUpInitDone");
                initDone = true;
            }

            public void onWakeUpRecordingStart() {
                System.out.println("onWakeUpRecordingStart");
            }

            public void onWakeUpRecordingStop() {
                System.out.println("onWakeUpRecordingStop");
            }

            public void onWakeUpRecognizeStop() {
                System.out.println("onWakeUpRecognizeStop");
            }

            public void onWakeUpSuccess(String result) {
                System.out.println("onWakeUpSuccess " + result + ", " + recognizer.getBuffer().length + " bytes");
            }

            public void onWakeUpError(ErrorUtil error) {
                System.out.println("onWakeUpError " + error.getCode() + " " + error.getMessage());
            }
        });
        recognizer.initModel();
        // Up to 1000 passes of about 10 ms each, roughly 10 s, for init to post its callback.
        for (int n = 0; n < 1000 && !initDone; n++) {
            idle(10);
        }
        if (!initDone) {
            // If init never finished, for example after onWakeUpError, the run ends without
            // failing.
            return;
        }
        // Installed before start, so the recorder's first read already gets the file; speedUp 1
        // plays it in real time.
        ShadowAudioRecord.setSource(new PcmSource(input, 1));
        recognizer.start();
        // input.length / 32 is the file's length in ms; the extra 1000 ms of silence lets the last
        // utterance end. A 64000-byte file idles 3000 ms.
        idle(input.length / 32 + 1000);
        recognizer.stop();
        // Gives the stop callbacks time to arrive before release.
        idle(500);
        recognizer.release();
    }

    /** Runs the main looper's callbacks for the given time. */
    private void idle(long millis) throws InterruptedException {
        // Uses wall-clock time; each pass sleeps 10 ms so worker threads can post, then runs every
        // main-looper task that is due.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
