package com.velvitec;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The tests' microphone: an 8-bit square wave of the given amplitude, at 8000 bytes a second,
 * keeping every byte it gave.
 */
class FakeMic implements ShadowAudioRecord.AudioRecordSource {
    volatile int amplitude;
    final ByteArrayOutputStream fed = new ByteArrayOutputStream();

    FakeMic() {
        ShadowAudioRecord.setSource(this);
    }

    @Override
    public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
        for (int i = offset; i < offset + size; i++)
            data[i] = (byte) (128 + (i % 2 == 0 ? amplitude : -amplitude));
        // The recorder thread writes here while the test reads.
        synchronized (fed) {
            fed.write(data, offset, size);
        }
        try {
            // Paces reads at 8000 bytes a second, e.g. 3200 bytes sleep 400 ms.
            Thread.sleep(size / 8);
        } catch (InterruptedException e) {
            // An interrupted read returns no bytes.
            return 0;
        }
        return size;
    }

    /** Lets time pass, the main looper's too, until the condition holds or the time is gone. */
    static void runUntil(int millis, BooleanSupplier condition) throws InterruptedException {
        // Runs millis / 50 rounds at most, e.g. 1000 gives 20; real time and looper time pass
        // together.
        for (int i = 0; i < millis / 50 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
