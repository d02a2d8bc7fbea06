package com.example.jankdetector;

import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Stand-in for the phone's AVC encoder, which Robolectric lacks: a ShadowMediaCodec encoder for
 * "video/avc" whose buffers hold a whole NV12 frame of TestVideoRecorder (longer side 1280 at
 * most) and which passes its input on as output, so the muxer writes real bytes.
 */
final class AvcEncoderStandIn {
    private static final int BUFFER_SIZE = 1280 * 1280 * 3 / 2;

    private AvcEncoderStandIn() {
    }

    static void install() {
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(BUFFER_SIZE,
                BUFFER_SIZE, (input, output) -> output.put(input)));
    }
}
