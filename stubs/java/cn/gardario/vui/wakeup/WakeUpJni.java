package cn.gardario.vui.wakeup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Locale;

/**
 * Stand-in for the native wake-up engine and its JNI binding, which can't be had here. It finds
 * utterances by loudness in 16 kHz 16-bit little-endian mono PCM and cannot tell words apart: a
 * result always names the first command word, scored by the utterance's loudness.
 */
public class WakeUpJni {

    /** 10 ms of audio. */
    private static final int FRAME_BYTES = 320;
    /** A frame whose RMS reaches this is voiced; scores are in dB above it. */
    private static final double VOICED_RMS = 500;
    /** 300 ms of unvoiced frames end an utterance. */
    private static final int END_FRAMES = 30;
    /** An utterance with fewer voiced frames (200 ms) is dropped. */
    private static final int MIN_VOICED_FRAMES = 20;

    private boolean modelsLoaded = false;
    /** The first command word; null when no pass is started. */
    private String word = null;
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private final ByteArrayOutputStream utterance = new ByteArrayOutputStream();
    private int voicedFrames;
    private int unvoicedFrames;
    private int voicedEnd;
    private double squares;
    private double voicedSquares;
    private String result = "";
    private byte[] pcm = new byte[0];

    public int init(String dir, short mode) {
        modelsLoaded = new File(dir, "am.dat").isFile() && new File(dir, "wakeup.dat").isFile();
        return modelsLoaded ? 0 : -1;
    }

    public int start(String name, String command, String extra) {
        word = null;
        for (String w : command.split("#")) {
            if (!w.isEmpty()) {
                word = w;
                break;
            }
        }
        if (!modelsLoaded || word == null) {
            word = null;
            return -1;
        }
        frame.reset();
        resetUtterance();
        result = "";
        return 0;
    }

    public int recognize(byte[] sample, int len) {
        if (word == null) {
            return -1;
        }
        for (int n = 0; n < len; n++) {
            frame.write(sample[n]);
            if (frame.size() == FRAME_BYTES) {
                addFrame(frame.toByteArray());
                frame.reset();
            }
        }
        return 0;
    }

    private void addFrame(byte[] data) {
        double sum = 0;
        for (int n = 0; n < data.length; n += 2) {
            int s = (short) ((data[n] & 0xff) | (data[n + 1] << 8));
            sum += (double) s * s;
        }
        boolean voiced = Math.sqrt(sum / (data.length / 2)) >= VOICED_RMS;
        if (!voiced && utterance.size() == 0) {
            return;
        }
        utterance.write(data, 0, data.length);
        squares += sum;
        if (voiced) {
            voicedFrames++;
            unvoicedFrames = 0;
            voicedEnd = utterance.size();
            voicedSquares = squares;
        } else if (++unvoicedFrames >= END_FRAMES) {
            if (voicedFrames >= MIN_VOICED_FRAMES) {
                pcm = Arrays.copyOf(utterance.toByteArray(), voicedEnd);
                double rms = Math.sqrt(voicedSquares / (voicedEnd / 2));
                result = word + "," + String.format(Locale.ROOT, "%.2f", 20 * Math.log10(rms / VOICED_RMS));
            }
            resetUtterance();
        }
    }

    private void resetUtterance() {
        utterance.reset();
        voicedFrames = 0;
        unvoicedFrames = 0;
        voicedEnd = 0;
        squares = 0;
        voicedSquares = 0;
    }

    public String getResult() {
        String pending = result;
        result = "";
        return pending;
    }

    public byte[] getpcm() {
        return pcm;
    }

    public int stop() {
        word = null;
        return 0;
    }

    public void release() {
        stop();
        modelsLoaded = false;
    }
}
