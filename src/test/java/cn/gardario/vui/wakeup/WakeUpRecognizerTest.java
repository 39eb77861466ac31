/*
 * Robolectric tests of WakeUpRecognizer through its public calls. They cover model copying at
 * init, command words, microphone and caller-queue input, the score threshold, batch testing of
 * PCM files, and release. Every callback goes into events through record, which also checks that
 * it arrived on the main looper. Robolectric's main looper only runs tasks when it is idled, so
 * await pumps it until the wanted event shows up. Audio is built from synthetic tones padded with
 * zeros, and the static settings are reset after each test so that words or a threshold set in one
 * test don't leak into the next.
 */
package cn.gardario.vui.wakeup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import cn.gardario.common.util.ErrorUtil;
import cn.gardario.preference.WakeUpRecognizerPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class WakeUpRecognizerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Only written from the main looper, as record checks; under Robolectric the test thread is
     * the main looper thread, so await sees each add.
     */
    private final List<String> events = new ArrayList<String>();

    /**
     * Turns each callback into a string such as "success:hello" or "error:-1005:<message>", so
     * tests can wait on exact text and compare orders.
     */
    private final WakeUpRecognizerListener listener = new WakeUpRecognizerListener() {
        public void onWakeUpInitDone() {
            record("initDone");
        }

        public void onWakeUpRecordingStart() {
            record("recordingStart");
        }

        public void onWakeUpRecordingStop() {
            record("recordingStop");
        }

        public void onWakeUpRecognizeStop() {
            record("recognizeStop");
        }

        public void onWakeUpSuccess(String result) {
            record("success:" + result);
        }

        public void onWakeUpError(ErrorUtil error) {
            record("error:" + error.getCode() + ":" + error.getMessage());
        }
    };

    private void record(String event) {
        // Fails the test if a callback runs directly on the recognizer's worker thread instead of
        // being posted to the main looper.
        assertTrue(event + " off the main thread", Looper.myLooper() == Looper.getMainLooper());
        events.add(event);
    }

    @After
    public void resetSettings() {
        // These settings are static, so without this reset words from one test, or a threshold
        // changed by setBenchmark, would reach later tests in the same JVM.
        WakeUpRecognizerPreference.mcommandData = null;
        WakeUpRecognizerPreference.wakeUpScore = -8;
    }

    /** Idles the main looper until the event arrives, for at most 10 s. */
    private void await(String event) throws InterruptedException {
        // 1000 passes of about 10 ms, roughly 10 s. Each pass lets worker threads run and then
        // drains what they posted.
        for (int n = 0; n < 1000 && !events.contains(event); n++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The message lists all events seen, which shows a wrong order or an error that arrived
        // instead.
        assertTrue(event + " not in " + events, events.contains(event));
    }

    private WakeUpRecognizer initRecognizer() throws InterruptedException {
        WakeUpRecognizer recognizer = new WakeUpRecognizer(context);
        recognizer.setListener(listener);
        recognizer.initModel();
        // initModel finishes asynchronously, so the recognizer is only handed out once initDone
        // has arrived.
        await("initDone");
        return recognizer;
    }

    /** Starts recognizing the caller's queue, with the command words hello and stop. */
    private static BlockingQueue<byte[]> startOnQueue(WakeUpRecognizer recognizer) {
        recognizer.setCommandData(Arrays.asList("hello", "stop"));
        // External mode is switched on before the queue is given;
        // queueSetBeforeExternalModeIsIgnored shows that a queue set while microphone mode is on
        // is never read.
        recognizer.setWakeupRecordingModel(false);
        BlockingQueue<byte[]> queue = new LinkedBlockingQueue<byte[]>();
        // Each put on the returned queue hands one byte[] chunk of PCM to the recognizer.
        recognizer.setRecordingQueue(queue);
        recognizer.start();
        return queue;
    }

    /** A 440 Hz tone, 16 kHz 16-bit little-endian mono. */
    private static byte[] tone(int amplitude, int millis) {
        // 32 bytes per ms, which is 16 samples of 2 bytes each, so 500 ms gives 16000 bytes.
        byte[] pcm = new byte[millis * 32];
        for (int n = 0; n < pcm.length / 2; n++) {
            // A sine's RMS is amplitude / √2, so amplitude 8000 gives about 5657 and 1000 gives
            // about 707; the loud and quiet tones differ by this level alone.
            short s = (short) (amplitude * Math.sin(2 * Math.PI * 440 * n / 16000.0));
            // Low byte first, then high byte, so the sample order is little-endian.
            pcm[2 * n] = (byte) s;
            pcm[2 * n + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    /** Silence, then each part followed by 400 ms of silence. */
    private static byte[] speech(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 3200 zero bytes give 100 ms of leading silence.
        out.writeBytes(new byte[3200]);
        for (byte[] part : parts) {
            out.writeBytes(part);
            // 12800 zero bytes give 400 ms after each part, so the tests treat each part as its
            // own utterance.
            out.writeBytes(new byte[12800]);
        }
        return out.toByteArray();
    }

    @Test
    public void initModelCopiesModelsAndStartsEngine() throws Exception {
        WakeUpRecognizer recognizer = initRecognizer();
        String dir = WakeUpRecognizerPreference.WAKEUP_FOLDER_PACKAGE_FILES;
        // The test requires this exact form: a folder under the app's files dir, ending with a
        // slash.
        assertEquals(new File(context.getFilesDir(), "GardaRio/wakeup/").getAbsolutePath() + "/", dir);
        // length() is 0 for a missing file, so each check covers both the copy existing and it not
        // being empty.
        assertTrue(new File(dir, "am.dat").length() > 0);
        assertTrue(new File(dir, "wakeup.dat").length() > 0);
        recognizer.release();
    }

    @Test
    public void failedModelCopyReportsInitError() throws Exception {
        WakeUpRecognizer recognizer = new WakeUpRecognizer(context);
        recognizer.setListener(listener);
        File blocked = new File(WakeUpRecognizerPreference.WAKEUP_FOLDER_PACKAGE_FILES, "am.dat");
        // A folder named am.dat stands where the model file should go, so copying the model must
        // fail; init has to report -1004 and never initDone.
        assertTrue(blocked.mkdirs());
        recognizer.initModel();
        await("error:-1004:" + WakeUpErrorCode.getErrorUtil(-1004).getMessage());
        assertFalse(events.contains("initDone"));
        // delete works here only because the folder is empty.
        blocked.delete();
    }

    @Test
    public void modelFileIsKeptOnlyWhenItsMd5Matches() throws Exception {
        // The recognizer is created before WAKEUP_FOLDER_PACKAGE_FILES is read, in the same order
        // the other tests use; the instance is not kept.
        new WakeUpRecognizer(context);
        File model = new File(WakeUpRecognizerPreference.WAKEUP_FOLDER_PACKAGE_FILES, "kept.dat");
        model.getParentFile().mkdirs();
        Files.write(model.toPath(), "kept".getBytes(StandardCharsets.UTF_8));
        // A matching MD5 leaves the file as written, and the call still reports true.
        assertTrue(WakeUpModelData.getModelFromAssets(context, "am", "kept.dat", md5("kept"), false));
        assertEquals("kept", new String(Files.readAllBytes(model.toPath()), StandardCharsets.UTF_8));
        // A mismatched MD5 also gives true, but the file is overwritten, so its text is no longer
        // "kept".
        assertTrue(WakeUpModelData.getModelFromAssets(context, "am", "kept.dat", md5("other"), false));
        assertFalse("kept".equals(new String(Files.readAllBytes(model.toPath()), StandardCharsets.UTF_8)));
    }

    private static String md5(String text) throws Exception {
        // Lower-case hex of the UTF-8 bytes, the same form WakeUpMD5 builds for its comparison.
        StringBuilder hex = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    @Test
    public void commandDataKeepsOnlyNonEmptyLists() {
        WakeUpRecognizer recognizer = new WakeUpRecognizer(context);
        List<String> commands = Arrays.asList("hello", "stop");
        recognizer.setCommandData(commands);
        // null and an empty list are both expected to be ignored, so getCommandData still returns
        // the first list.
        recognizer.setCommandData(null);
        recognizer.setCommandData(new ArrayList<String>());
        assertEquals(commands, recognizer.getCommandData());
    }

    @Test
    public void wakesUpFromMicrophone() throws Exception {
        WakeUpRecognizer recognizer = initRecognizer();
        recognizer.setCommandData(Arrays.asList("hello", "stop"));
        byte[] phrase = tone(8000, 500);
        // speedUp 20 feeds the audio 20 times faster than real time, to keep the test short.
        ShadowAudioRecord.setSource(new PcmSource(speech(phrase), 20));
        recognizer.start();
        await("success:hello");
        // events[0] is initDone, so recordingStart must be the first event after start.
        assertEquals("recordingStart", events.get(1));
        // The buffer is expected to hold exactly the tone, without the silence around it.
        assertArrayEquals(phrase, recognizer.getBuffer());
        recognizer.stop();
        // Microphone mode is expected to report recordingStop when stopped.
        await("recordingStop");
        recognizer.release();
    }

    @Test
    public void startWithoutCommandWordsReportsStartError() throws Exception {
        WakeUpRecognizer recognizer = initRecognizer();
        recognizer.setWakeupRecordingModel(false);
        // No command words are set; resetSettings cleared any from earlier tests, so start is
        // expected to report -1005 instead of recognizing.
        recognizer.start();
        await("error:-1005:" + WakeUpErrorCode.getErrorUtil(-1005).getMessage());
        recognizer.release();
    }

    @Test
    public void wakesUpFromCallersQueue() throws Exception {
        WakeUpRecognizer recognizer = initRecognizer();
        // One chunk carries the whole utterance, silence included; in external mode the queue is
        // the only input.
        startOnQueue(recognizer).put(speech(tone(8000, 500)));
        await("success:hello");
        recognizer.stop();
        // Queue mode is expected to report recognizeStop, not recordingStop, on stop.
        await("recognizeStop");
        recognizer.release();
    }

    @Test
    public void queueSetBeforeExternalModeIsIgnored() throws Exception {
        WakeUpRecognizer recognizer = initRecognizer();
        recognizer.setCommandData(Arrays.asList("hello"));
        BlockingQueue<byte[]> queue = new LinkedBlockingQueue<byte[]>();
        // The queue is given while microphone mode is still on, and the switch to external mode
        // follows it.
        recognizer.setRecordingQueue(queue);
        recognizer.setWakeupRecordingModel(false);
        recognizer.start();
        queue.put(speech(tone(8000, 500)));
        // This waits a fixed time instead of using await, then checks that the chunk was never
        // taken from the queue.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, queue.size());
        recognizer.release();
    }

    @Test
    public void scoreNotAboveBenchmarkIsNotReported() throws Exception {
        WakeUpRecognizer recognizer = initRecognizer();
        // The quiet phrase scores about 3 dB, the loud one about 21 dB.
        recognizer.setBenchmark(10);
        byte[] loud = tone(8000, 500);
        // A threshold of 10 lies between the two tones' scores, so exactly one success and a
        // buffer equal to the loud tone show that the quiet one was dropped.
        startOnQueue(recognizer).put(speech(tone(1000, 300), loud));
        await("success:hello");
        assertEquals(1, events.stream().filter(e -> e.startsWith("success")).count());
        assertArrayEquals(loud, recognizer.getBuffer());
        recognizer.release();
    }

    @Test
    public void batchTestWritesResultsAboveBenchmark() throws Exception {
        // The batch run is expected to find .pcm files under wakeup/pcm_test on external storage,
        // including one in a subfolder.
        File folder = new File(Environment.getExternalStorageDirectory(), "wakeup/pcm_test/sub");
        assertTrue(folder.mkdirs());
        File pcm = new File(folder, "one.pcm");
        try (FileOutputStream out = new FileOutputStream(pcm)) {
            // A quiet tone, then a loud one, each followed by 400 ms of silence.
            out.write(speech(tone(1000, 300), tone(8000, 500)));
            // A last tone with 290 ms of quiet, too little to end it, read short at the file's end.
            out.write(tone(8000, 500));
            out.write(new byte[9280]);
        }
        // No setCommandData here: the words come from the default preferences key wakeup_command,
        // comma-separated. commit writes them before TestStart runs.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("wakeup_command", "hello,stop").commit();
        IntentFilter filter = new IntentFilter(WakeUpRecognizerPreference.wakeUpUITestStart);
        filter.addAction(WakeUpRecognizerPreference.wakeUpUITestEnd);
        // Start and end broadcasts are recorded like callbacks; the receiver runs on the main
        // looper, so record's thread check passes.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                record(intent.getAction());
            }
        }, filter, Context.RECEIVER_EXPORTED);
        // No listener and no initModel: TestStart is expected to run the whole batch by itself.
        WakeUpRecognizer recognizer = new WakeUpRecognizer(context);
        recognizer.setBenchmark(10);
        recognizer.TestStart();
        await("cn.gardario.wakeup.testend");
        // Only the two broadcasts are expected, since no listener is set.
        assertEquals(Arrays.asList("cn.gardario.wakeup.teststart", "cn.gardario.wakeup.testend"), events);
        // Results are written next to the input, named after it with .txt added.
        List<String> lines = Files.readAllLines(new File(folder, "one.pcm.txt").toPath());
        assertEquals(1, lines.size());
        // One line for the single result above the threshold: the quiet tone and the unfinished
        // last tone give none. The line is "hello," then a score in the twenties, the loud tone's
        // level.
        assertTrue(lines.get(0), lines.get(0).matches("hello,2\\d\\.\\d+"));
        recognizer.TestStop();
    }

    @Test
    public void releaseDropsLaterMessages() throws Exception {
        WakeUpRecognizer recognizer = initRecognizer();
        startOnQueue(recognizer);
        // release right after start must drop whatever the worker posts later. After 300 ms only
        // initDone is expected, not even recordingStart.
        recognizer.release();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("initDone"), events);
    }
}
