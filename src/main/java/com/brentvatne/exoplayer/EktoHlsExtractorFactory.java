/*
 * Creates HLS chunk extractors by handing every call to one DefaultHlsExtractorFactory, changing
 * only the caption list argument of createExtractor. Configuration state lives in the delegate,
 * while the setters return this wrapper so chained calls keep going through it.
 */
package com.brentvatne.exoplayer;

import android.net.Uri;

import androidx.media3.common.Format;
import androidx.media3.common.util.TimestampAdjuster;
import androidx.media3.exoplayer.analytics.PlayerId;
import androidx.media3.exoplayer.hls.DefaultHlsExtractorFactory;
import androidx.media3.exoplayer.hls.HlsExtractorFactory;
import androidx.media3.exoplayer.hls.HlsMediaChunkExtractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.text.SubtitleParser;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Thin wrapper around {@link DefaultHlsExtractorFactory} that converts an empty
 * {@code muxedCaptionFormats} list to {@code null} before delegating. All other
 * calls are forwarded unchanged.
 */
public final class EktoHlsExtractorFactory implements HlsExtractorFactory {

    /**
     * Created with the wrapper and never replaced, so settings made through the setters stay in
     * effect for every later createExtractor call.
     */
    private final DefaultHlsExtractorFactory delegate = new DefaultHlsExtractorFactory();

    @Override
    public HlsMediaChunkExtractor createExtractor(
            Uri uri,
            Format format,
            List<Format> muxedCaptionFormats,
            TimestampAdjuster timestampAdjuster,
            Map<String, List<String>> responseHeaders,
            ExtractorInput sniffingExtractorInput,
            PlayerId playerId)
            throws IOException {
        // Empty list → null.
        List<Format> normalized =
                muxedCaptionFormats != null && muxedCaptionFormats.isEmpty() ? null : muxedCaptionFormats;
        // For example, an empty list arrives here as null, a list holding one caption Format is
        // passed as is, and a null list stays null.
        return delegate.createExtractor(
                uri,
                format,
                normalized,
                timestampAdjuster,
                responseHeaders,
                sniffingExtractorInput,
                playerId);
    }

    @Override
    public HlsExtractorFactory setSubtitleParserFactory(SubtitleParser.Factory factory) {
        delegate.setSubtitleParserFactory(factory);
        // Returning this rather than the delegate keeps chained configuration on the wrapper, so
        // later extractors still get the caption list check.
        return this;
    }

    @Override
    public HlsExtractorFactory experimentalParseSubtitlesDuringExtraction(boolean parseSubtitlesDuringExtraction) {
        delegate.experimentalParseSubtitlesDuringExtraction(parseSubtitlesDuringExtraction);
        return this;
    }

    @Override
    public HlsExtractorFactory experimentalSetCodecsToParseWithinGopSampleDependencies(int sampleFormatType) {
        delegate.experimentalSetCodecsToParseWithinGopSampleDependencies(sampleFormatType);
        return this;
    }

    @Override
    public Format getOutputTextFormat(Format subtitleFormat) {
        // Passed through unchanged; the wrapper adds nothing to text format mapping.
        return delegate.getOutputTextFormat(subtitleFormat);
    }
}
