/*
 * Records bitmaps into an H.264 MP4 file at a reduced size. writeFrame copies or scales each
 * bitmap on the caller's thread and posts it to a dedicated handler thread. That thread converts
 * the pixels to NV12, feeds them to a MediaCodec encoder, and drains the encoded output into a
 * MediaMuxer, whose track is added once the encoder reports its output format. Only one frame may
 * be queued, and frames arriving meanwhile are dropped. stop posts end-of-stream and teardown to
 * the same thread and waits up to five seconds; an error caught while encoding is rethrown by the
 * next writeFrame call.
 */
package com.example.jankdetector;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

final class TestVideoRecorder {
    private static final String MIME_TYPE = "video/avc";
    private static final int FRAME_RATE = 5;
    private static final int BIT_RATE = 2_500_000;
    private static final int I_FRAME_INTERVAL_SEC = 1;
    private static final long CODEC_TIMEOUT_US = 10_000L;

    private final File outputFile;
    private final MediaCodec codec;
    private final MediaMuxer muxer;
    private final HandlerThread encoderThread;
    private final Handler encoderHandler;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    /**
     * Set by writeFrame through compareAndSet and cleared in the posted task's finally block, so
     * at most one frame waits on the encoder thread.
     */
    private final AtomicBoolean framePending = new AtomicBoolean();
    private final int width;
    private final int height;
    private final int[] argb;
    /**
     * Holds a full luma plane plus interleaved chroma at quarter resolution; for 1280x720 that is
     * 921,600 + 460,800 = 1,382,400 bytes.
     */
    private final byte[] yuv420;
    private final long startedAtNanos = System.nanoTime();

    /**
     * The fields from here to lastPresentationTimeUs are used only by code that runs on the
     * encoder thread.
     */
    private boolean muxerStarted;
    private int videoTrackIndex = -1;
    private long lastPresentationTimeUs;
    /**
     * Written on the encoder thread and read on the caller's thread, hence volatile.
     */
    private volatile RuntimeException encodingFailure;
    private volatile boolean stopped;

    /**
     * The codec is started before the muxer is opened; if either step fails, whatever was created
     * is released and the exception is rethrown, and the encoder thread is only created after both
     * succeed.
     */
    TestVideoRecorder(File outputFile, int sourceWidth, int sourceHeight) throws IOException {
        this.outputFile = outputFile;
        int[] size = recordingSize(sourceWidth, sourceHeight);
        width = size[0];
        height = size[1];
        argb = new int[width * height];
        yuv420 = new byte[width * height * 3 / 2];

        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        // The conversion below always writes NV12 bytes into the flexible YUV420 input buffer.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        format.setInteger(MediaFormat.KEY_COLOR_STANDARD, MediaFormat.COLOR_STANDARD_BT709);
        format.setInteger(MediaFormat.KEY_COLOR_RANGE, MediaFormat.COLOR_RANGE_LIMITED);
        format.setInteger(MediaFormat.KEY_COLOR_TRANSFER, MediaFormat.COLOR_TRANSFER_SDR_VIDEO);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL_SEC);

        MediaCodec createdCodec = null;
        MediaMuxer createdMuxer = null;
        try {
            createdCodec = MediaCodec.createEncoderByType(MIME_TYPE);
            createdCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            createdCodec.start();
            createdMuxer = new MediaMuxer(outputFile.getAbsolutePath(),
                    MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException | RuntimeException e) {
            if (createdCodec != null) {
                try {
                    createdCodec.stop();
                } catch (RuntimeException ignored) {
                    // Codec 在启动阶段失败时无需额外收尾。
                }
                createdCodec.release();
            }
            if (createdMuxer != null) {
                createdMuxer.release();
            }
            throw e;
        }
        codec = createdCodec;
        muxer = createdMuxer;
        encoderThread = new HandlerThread("test-video-encoder");
        encoderThread.start();
        encoderHandler = new Handler(encoderThread.getLooper());
    }

    void writeFrame(Bitmap source) {
        RuntimeException failure = encodingFailure;
        if (failure != null) {
            throw failure;
        }
        // Frames are silently skipped after stop, for null or recycled bitmaps, or while a
        // previous frame is still pending.
        if (stopped || source == null || source.isRecycled()
                || !framePending.compareAndSet(false, true)) {
            return;
        }
        final Bitmap scaled;
        // A same-size source is still copied, so the task owns a bitmap it can recycle without
        // touching the caller's.
        if (source.getWidth() == width && source.getHeight() == height) {
            scaled = source.copy(Bitmap.Config.ARGB_8888, false);
        } else {
            scaled = Bitmap.createScaledBitmap(source, width, height, true);
        }
        encoderHandler.post(() -> {
            try {
                encodeFrame(scaled);
            } catch (RuntimeException e) {
                encodingFailure = e;
            } finally {
                scaled.recycle();
                framePending.set(false);
            }
        });
    }

    /**
     * Both drains use a zero timeout, and the input dequeue does not wait either, so a frame is
     * dropped when the codec has no free input buffer.
     */
    private void encodeFrame(Bitmap scaled) {
        drainEncoder(false);
        int inputIndex = codec.dequeueInputBuffer(0);
        if (inputIndex < 0) {
            return;
        }
        scaled.getPixels(argb, 0, width, 0, 0, width, height);
        argbToNv12(argb, yuv420, width, height);

        ByteBuffer inputBuffer = codec.getInputBuffer(inputIndex);
        // The buffer is handed back empty before throwing, so the codec does not keep the dequeued
        // index.
        if (inputBuffer == null || inputBuffer.capacity() < yuv420.length) {
            codec.queueInputBuffer(inputIndex, 0, 0, presentationTimeUs(), 0);
            throw new IllegalStateException("视频编码输入缓冲区不足");
        }
        inputBuffer.clear();
        inputBuffer.put(yuv420);
        codec.queueInputBuffer(inputIndex, 0, yuv420.length, presentationTimeUs(), 0);
        drainEncoder(false);
    }

    /**
     * A repeated call only reports whether a non-empty file exists. Setting stopped first stops
     * new frames, and because the handler runs tasks in order, an already posted frame is encoded
     * before teardown.
     */
    boolean stop() {
        if (stopped) {
            return outputFile.exists() && outputFile.length() > 0;
        }
        stopped = true;
        CountDownLatch stoppedLatch = new CountDownLatch(1);
        AtomicBoolean validOutput = new AtomicBoolean();
        encoderHandler.post(() -> {
            try {
                validOutput.set(finishEncoding());
            } finally {
                stoppedLatch.countDown();
                // quitSafely lets the looper end after this task instead of discarding it.
                encoderThread.quitSafely();
            }
        });
        try {
            // On timeout or interrupt the thread is quit at once and the recording counts as
            // failed.
            if (!stoppedLatch.await(5, TimeUnit.SECONDS)) {
                encoderThread.quit();
                return false;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            encoderThread.quit();
            return false;
        }
        return validOutput.get();
    }

    /**
     * Waits up to 10 ms for an input buffer to mark end of stream; if none arrives, the drain
     * still runs to its empty-poll limit. Errors are swallowed, and the codec and muxer are
     * released in every case.
     */
    private boolean finishEncoding() {
        try {
            int inputIndex = codec.dequeueInputBuffer(CODEC_TIMEOUT_US);
            if (inputIndex >= 0) {
                codec.queueInputBuffer(inputIndex, 0, 0, presentationTimeUs(),
                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            }
            drainEncoder(true);
        } catch (RuntimeException ignored) {
            // 录制失败不影响主链路；半成品按失败返回。
        }
        try {
            codec.stop();
        } catch (RuntimeException ignored) {
            // 停止阶段异常仍需释放资源。
        }
        codec.release();
        // The muxer is only stopped if it was started.
        if (muxerStarted) {
            try {
                muxer.stop();
            } catch (RuntimeException ignored) {
                // muxer 停止失败时仍继续释放。
            }
        }
        muxer.release();
        // Success needs a started muxer and a non-empty file.
        return muxerStarted && outputFile.exists() && outputFile.length() > 0;
    }

    int width() {
        return width;
    }

    int height() {
        return height;
    }

    /**
     * Timestamps strictly increase even when two calls fall in the same microsecond: with last =
     * 5000 and now = 5000 the result is 5001.
     */
    private long presentationTimeUs() {
        long nowUs = (System.nanoTime() - startedAtNanos) / 1000L;
        lastPresentationTimeUs = Math.max(lastPresentationTimeUs + 1L, nowUs);
        return lastPresentationTimeUs;
    }

    /**
     * Without end of stream it polls once with no wait and returns on the first empty result; at
     * end of stream each poll waits 10 ms, and it gives up after 100 empty polls or returns when
     * the end flag appears.
     */
    private void drainEncoder(boolean endOfStream) {
        int emptyRounds = 0;
        int maxEmptyRounds = endOfStream ? 100 : 1;
        while (emptyRounds < maxEmptyRounds) {
            int outputIndex = codec.dequeueOutputBuffer(bufferInfo, endOfStream ? CODEC_TIMEOUT_US : 0);
            if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                emptyRounds++;
                continue;
            }
            if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The muxer cannot add a track after it has started, so a second format change is
                // treated as an error.
                if (muxerStarted) {
                    throw new IllegalStateException("视频编码格式重复变更");
                }
                videoTrackIndex = muxer.addTrack(codec.getOutputFormat());
                muxer.start();
                muxerStarted = true;
                continue;
            }
            // Other negative status codes are ignored and polling continues.
            if (outputIndex < 0) {
                continue;
            }
            ByteBuffer outputBuffer = codec.getOutputBuffer(outputIndex);
            // Output that arrives before the track exists is released without being written.
            if (outputBuffer != null && bufferInfo.size > 0 && muxerStarted) {
                outputBuffer.position(bufferInfo.offset);
                outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                muxer.writeSampleData(videoTrackIndex, outputBuffer, bufferInfo);
            }
            boolean endFlagSeen = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            codec.releaseOutputBuffer(outputIndex, false);
            if (endFlagSeen) {
                return;
            }
        }
    }

    /**
     * Scales the longer side down to at most 1280 without upscaling, then snaps each side to a
     * multiple of 16. For 1440x3120 the scale is about 0.41, giving 590.8 → 591 → 576, and 1280
     * stays 1280. A zero source size keeps scale 1 and yields 16.
     */
    private static int[] recordingSize(int sourceWidth, int sourceHeight) {
        double scale = Math.min(1.0, 1_280.0 / Math.max(sourceWidth, sourceHeight));
        return new int[]{aligned16(sourceWidth * scale), aligned16(sourceHeight * scale)};
    }

    /**
     * Rounds first, then truncates to a multiple of 16 with a floor of 16, so 591 becomes 576 and
     * 10 becomes 16.
     */
    private static int aligned16(double value) {
        int rounded = (int) Math.round(value);
        return Math.max(16, rounded / 16 * 16);
    }

    /**
     * Luma is computed for every pixel, while U and V are taken from the top-left pixel of each
     * 2x2 block and written interleaved after the luma plane. Because both sizes are multiples of
     * 16, the chroma bytes exactly fill the last width*height/2 bytes. Alpha is ignored.
     */
    private static void argbToNv12(int[] source, byte[] destination, int width, int height) {
        int frameSize = width * height;
        int yIndex = 0;
        int uvIndex = frameSize;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int color = source[y * width + x];
                int r = (color >> 16) & 0xFF;
                int g = (color >> 8) & 0xFF;
                int b = color & 0xFF;
                // Fixed-point coefficients over 256 with rounding, plus the limited-range offset
                // of 16: white gives (220*255 + 128) >> 8 = 219, and 219 + 16 = 235.
                destination[yIndex++] = (byte) clamp(((47 * r + 157 * g + 16 * b + 128) >> 8) + 16);
                if ((y & 1) == 0 && (x & 1) == 0) {
                    int u = ((-26 * r - 87 * g + 112 * b + 128) >> 8) + 128;
                    int v = ((112 * r - 102 * g - 10 * b + 128) >> 8) + 128;
                    destination[uvIndex++] = (byte) clamp(u);
                    destination[uvIndex++] = (byte) clamp(v);
                }
            }
        }
    }

    /**
     * Keeps each component within 0–255 before the narrowing cast to byte.
     */
    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
