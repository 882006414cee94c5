/*
 * Compares EktoHlsExtractorFactory with media3's default factory on one TS segment. tracks runs
 * the whole segment through a factory's extractor with a recording output and returns the type of
 * each track it declares, in order. The first test shows that an empty caption list gets one text
 * track from the wrapper, as null does, while the default factory makes none, and that the video
 * track still appears. The second checks that each setter returns the wrapper itself, so chained
 * calls keep configuring it.
 */
package com.brentvatne.exoplayer

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.DataReader
import androidx.media3.common.Format
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.common.util.TimestampAdjuster
import androidx.media3.datasource.ByteArrayDataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.exoplayer.hls.DefaultHlsExtractorFactory
import androidx.media3.exoplayer.hls.HlsExtractorFactory
import androidx.media3.extractor.DefaultExtractorInput
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.TrackOutput
import androidx.media3.extractor.text.DefaultSubtitleParserFactory
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HlsExtractorTest {
  /** A TS segment whose PMT carries one H.264 stream. */
  private val segment = File("example/segment.ts").readBytes()

  /** The track types the extractor made for the segment. */
  private fun tracks(factory: HlsExtractorFactory, captions: List<Format>?): List<Int> {
    val source = ByteArrayDataSource(segment).apply { open(DataSpec(Uri.EMPTY)) }
    // Position 0 and the segment length frame the input as the whole file.
    val input = DefaultExtractorInput(source, 0, segment.size.toLong())
    val extractor = factory.createExtractor(
      Uri.parse("segment.ts"), Format.Builder().build(), captions, TimestampAdjuster(0), emptyMap(), input, PlayerId.UNSET)
    val types = mutableListOf<Int>()
    extractor.init(object : ExtractorOutput {
      override fun track(id: Int, type: Int): TrackOutput {
        types += type
        return object : TrackOutput {
          override fun format(format: Format) {}
          /**
           * Samples are read and dropped so extraction can move through the whole segment.
           */
          override fun sampleData(input: DataReader, length: Int, allowEndOfInput: Boolean, sampleDataPart: Int) = input.read(ByteArray(length), 0, length)
          override fun sampleData(data: ParsableByteArray, length: Int, sampleDataPart: Int) = data.skipBytes(length)
          override fun sampleMetadata(timeUs: Long, flags: Int, size: Int, offset: Int, cryptoData: TrackOutput.CryptoData?) {}
        }
      }
      override fun endTracks() {}
      override fun seekMap(seekMap: SeekMap) {}
    })
    // read reports whether input remains, so by the end types holds every declared track.
    while (extractor.read(input)) Unit
    return types
  }

  @Test
  fun anEmptyCaptionListGetsTheDefaultCaptionTrackAsNullDoes() {
    val text = { types: List<Int> -> types.count { it == C.TRACK_TYPE_TEXT } }
    assertEquals(1, text(tracks(EktoHlsExtractorFactory(), emptyList())))
    assertEquals(1, text(tracks(EktoHlsExtractorFactory(), null)))
    // The default factory with an empty list declares no text track, the case the wrapper changes.
    assertEquals(0, text(tracks(DefaultHlsExtractorFactory(), emptyList())))
    // The segment's video stream is still extracted beside the caption track.
    assertEquals(1, tracks(EktoHlsExtractorFactory(), emptyList()).count { it == C.TRACK_TYPE_VIDEO })
  }

  @Test
  fun settersReturnTheWrapper() {
    val factory = EktoHlsExtractorFactory()
    assertSame(factory, factory.setSubtitleParserFactory(DefaultSubtitleParserFactory()))
    assertSame(factory, factory.experimentalParseSubtitlesDuringExtraction(true))
    assertSame(factory, factory.experimentalSetCodecsToParseWithinGopSampleDependencies(0))
  }
}
