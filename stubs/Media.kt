// Stand-in for the media files the real servers hold: posters/logos (PNG), VOD streams and the
// intro (WAV), live HLS segments (MPEG-TS) and the release APK, all generated on request.
package stubs

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import kotlin.math.roundToInt
import kotlin.math.sin

/** A body of [size] bytes, byte [at] made on demand, so large bodies are never held whole. */
internal class Body(val size: Long, val type: String, val at: (Long) -> Byte)

internal object Media {
    /** One period of a quiet 400 Hz tone as 8-bit unsigned PCM at 8000 Hz. */
    private val tone = ByteArray(20) { (128 + 24 * sin(2 * Math.PI * it / 20)).roundToInt().toByte() }

    /** An 8000 Hz, 8-bit mono PCM WAV of [seconds] of the tone. */
    fun wav(seconds: Long): Body {
        val data = seconds * 8000
        val head = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt((36 + data).toInt()).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(8000).putInt(8000).putShort(1).putShort(8)
            .put("data".toByteArray()).putInt(data.toInt()).array()
        return Body(44 + data, "audio/wav") { p -> if (p < 44) head[p.toInt()] else tone[((p - 44) % 20).toInt()] }
    }

    /** A 64 KiB stand-in APK: the zip magic "PK\3\4", then bytes derived from [version]. */
    fun apk(version: String): Body {
        val magic = byteArrayOf(0x50, 0x4b, 3, 4)
        // The bytes after the magic follow no zip structure. So unlike a real release APK, this
        // body is not an installable package.
        return Body(64 * 1024, "application/vnd.android.package-archive") { p ->
            if (p < 4) magic[p.toInt()] else (p * 31 + version.hashCode()).toByte()
        }
    }

    /** A [w]x[h] PNG of one colour, [rgb] as 0xRRGGBB. */
    fun png(w: Int, h: Int, rgb: Int): ByteArray {
        val row = byteArrayOf(0) + ByteArray(3 * w) { (rgb shr (16 - 8 * (it % 3))).toByte() } // filter 0, RGB
        val idat = ByteArrayOutputStream().also { o -> DeflaterOutputStream(o).use { d -> repeat(h) { d.write(row) } } }
        val out = ByteArrayOutputStream()
        val d = DataOutputStream(out)
        d.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        fun chunk(type: String, body: ByteArray) {
            val typed = type.toByteArray() + body
            d.writeInt(body.size)
            d.write(typed)
            d.writeInt(CRC32().apply { update(typed) }.value.toInt())
        }
        chunk("IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(byteArrayOf(8, 2, 0, 0, 0)).array())
        chunk("IDAT", idat.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    /** Colour for an id: its hash, kept out of the darkest range. */
    fun colour(id: String): Int = (id.hashCode() and 0xFFFFFF) or 0x303030

    /** MPEG-TS segment [n]: a PAT, an empty PMT (program 1 on PID 0x1000), then null packets. */
    fun ts(n: Long): ByteArray {
        val out = ByteArray(188 * 10) { -1 }
        val cc = (n % 16).toInt()
        section(out, 0, 0x0000, cc, intArrayOf(0x00, 0xB0, 13, 0, 1, 0xC1, 0, 0, 0, 1, 0xF0, 0x00)) // PAT
        section(out, 188, 0x1000, cc, intArrayOf(0x02, 0xB0, 13, 0, 1, 0xC1, 0, 0, 0xFF, 0xFF, 0xF0, 0x00)) // PMT
        // No segment carries audio or video: the PMT lists no streams and the remaining packets
        // are null packets, so a player finds nothing to decode.
        for (o in 376 until out.size step 188) byteArrayOf(0x47, 0x1F, -1, 0x10).copyInto(out, o) // null packets
        return out
    }

    private fun section(out: ByteArray, o: Int, pid: Int, cc: Int, sec: IntArray) {
        byteArrayOf(0x47, (0x40 or (pid shr 8)).toByte(), pid.toByte(), (0x10 or cc).toByte(), 0).copyInto(out, o)
        sec.forEachIndexed { i, b -> out[o + 5 + i] = b.toByte() }
        // CRC-32/MPEG-2 over the section.
        var c = -1
        for (i in o + 5 until o + 5 + sec.size) {
            c = c xor ((out[i].toInt() and 0xFF) shl 24)
            repeat(8) { c = if (c < 0) (c shl 1) xor 0x04C11DB7 else c shl 1 }
        }
        for (i in 0 until 4) out[o + 5 + sec.size + i] = (c shr (24 - 8 * i)).toByte()
    }
}
