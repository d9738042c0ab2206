package com.misano.app.player

import android.media.MediaCodec
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.Surface
import java.nio.ByteBuffer
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/**
 * Gives the Robolectric host the H.264 and AAC decoders every device has, so ExoPlayer plays
 * streams there as on a device. Video frames pass through unchanged (nothing draws them); each
 * AAC frame decodes to 1024 samples of silence per channel, the PCM a real decoder gives.
 */
object DeviceCodecs {
    fun install() {
        val avcProfiles = intArrayOf(
            CodecProfileLevel.AVCProfileConstrainedBaseline,
            CodecProfileLevel.AVCProfileBaseline,
            CodecProfileLevel.AVCProfileMain,
            CodecProfileLevel.AVCProfileHigh,
        ).map { p -> CodecProfileLevel().apply { profile = p; level = CodecProfileLevel.AVCLevel51 } }
        add(
            "c2.android.avc.decoder", MediaFormat.MIMETYPE_VIDEO_AVC, avcProfiles.toTypedArray(),
            intArrayOf(android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible),
        ) { input, output -> output.put(input) }
        add("c2.android.aac.decoder", MediaFormat.MIMETYPE_AUDIO_AAC, emptyArray(), intArrayOf(), SilentAacDecoder())
    }

    private fun add(
        name: String,
        mime: String,
        profiles: Array<CodecProfileLevel>,
        colors: IntArray,
        codec: ShadowMediaCodec.CodecConfig.Codec,
    ) {
        val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) })
            .setIsEncoder(false)
            .setProfileLevels(profiles)
            .setColorFormats(colors)
            .build()
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false).setCapabilities(caps).build(),
        )
        ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(1 shl 20, 1 shl 20, codec))
    }

    /** 16-bit PCM silence: 1024 samples per channel for each AAC access unit. */
    private class SilentAacDecoder : ShadowMediaCodec.CodecConfig.Codec {
        private var channels = 2

        override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
            if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        }

        override fun process(input: ByteBuffer, output: ByteBuffer) {
            if (!input.hasRemaining()) return
            input.position(input.limit())
            output.put(ByteArray(1024 * channels * 2))
        }
    }
}
