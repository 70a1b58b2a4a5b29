package com.dalnodor.meta.util

import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.{AtomicInteger, AtomicLong}
import java.util.zip.GZIPOutputStream

/**
 * Counts the bytes of the messages sent to one client, before (raw) and after gzip (zipped).
 * The sender passes every outgoing message through compress. Safe to call from any thread.
 */
trait GZip {

  private val rawBytes = new AtomicLong(0L)
  private val zippedBytes = new AtomicInteger(0)

  /** Total bytes before compression. */
  def raw: Long = rawBytes.get()

  /** Total bytes after compression. */
  def zipped: Int = zippedBytes.get()

  /** Gzips data, adds both sizes and returns the compressed bytes. */
  def compress(data: Array[Byte]): Array[Byte] = {
    val out = new ByteArrayOutputStream(math.max(32, data.length / 4))
    val gzip = new GZIPOutputStream(out)
    try gzip.write(data)
    finally gzip.close()
    val result = out.toByteArray
    rawBytes.addAndGet(data.length.toLong)
    zippedBytes.addAndGet(result.length)
    result
  }
}
