/*
 * Feeds a fixed byte array to Robolectric's shadow AudioRecord at about real-time pace, then
 * endless zeros. The recorder under test reads it as if it came from a microphone.
 */
package cn.gardario.vui.wakeup;

import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Arrays;

/**
 * A microphone for Robolectric's AudioRecord: the given PCM, then silence, each read after a pause
 * of one millisecond per 32 bytes divided by speedUp.
 */
class PcmSource implements ShadowAudioRecord.AudioRecordSource {

    private final byte[] input;
    private final int speedUp;
    private int position = 0;

    PcmSource(byte[] input, int speedUp) {
        this.input = input;
        this.speedUp = speedUp;
    }

    @Override
    public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
        // Zeroing first keeps whatever lies past the input silent, so reads never run short and
        // recording can go on after the file ends.
        Arrays.fill(data, offset, offset + size, (byte) 0);
        // n is whatever input remains, at most size; once all of it is used n is 0 and only zeros
        // go out, though size is still reported.
        int n = Math.max(0, Math.min(size, input.length - position));
        System.arraycopy(input, position, data, offset, n);
        position += n;
        try {
            // 3200 bytes, 100 ms of 16 kHz 16-bit mono, sleeps 100 ms at speedUp 1 and 5 ms at 20.
            // Integer division means reads under 32 × speedUp bytes don't pause. speedUp must be
            // at least 1, since 0 throws ArithmeticException.
            Thread.sleep(size / 32 / speedUp);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the reading thread can still see it.
            Thread.currentThread().interrupt();
        }
        return size;
    }
}
