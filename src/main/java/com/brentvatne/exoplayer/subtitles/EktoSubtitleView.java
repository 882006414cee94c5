package com.brentvatne.exoplayer.subtitles;

import android.content.Context;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import androidx.media3.common.text.Cue;
import androidx.media3.ui.CaptionStyleCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Subtitle overlay that renders cues (with caption style, fractional/absolute text size and
 * edge geometry) through {@link VendoredSubtitlePainter}, one painter per cue.
 *
 * <ul>
 *   <li>Per-cue {@code Cue.textSizeType} / {@code Cue.textSize} override is honoured.</li>
 *   <li>Outline / shadow widths are caller-controllable via {@code setEdgeGeometry}.</li>
 * </ul>
 */
public final class EktoSubtitleView extends View {

  /** Default font size as a fraction of the view height. */
  private static final float DEFAULT_TEXT_SIZE_FRACTION = 0.0533f;

  /** Default bottom padding as a fraction of the view height. */
  private static final float DEFAULT_BOTTOM_PADDING_FRACTION = 0.08f;

  private final List<VendoredSubtitlePainter> painters = new ArrayList<>();

  private List<Cue> cues = Collections.emptyList();
  private int textSizeType = Cue.TEXT_SIZE_TYPE_FRACTIONAL_IGNORE_PADDING;
  private float textSize = DEFAULT_TEXT_SIZE_FRACTION;
  private CaptionStyleCompat style = CaptionStyleCompat.DEFAULT;
  private float bottomPaddingFraction = DEFAULT_BOTTOM_PADDING_FRACTION;

  /** Outline/shadow metrics in pixels. All default to 2dp. */
  private float outlineWidthPx;
  private float shadowRadiusPx;
  private float shadowOffsetXPx;
  private float shadowOffsetYPx;

  public EktoSubtitleView(Context context) {
    super(context);
    DisplayMetrics dm = context.getResources().getDisplayMetrics();
    // At a display density of 3, 2 dp is 6 px.
    float defaultPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, dm);
    this.outlineWidthPx = defaultPx;
    this.shadowRadiusPx = defaultPx;
    this.shadowOffsetXPx = defaultPx;
    this.shadowOffsetYPx = defaultPx;
  }

  /**
   * Sets the cues to be rendered. Pass an empty list to clear the overlay.
   *
   * @param cues The cues to display. May be null, in which case the overlay is cleared.
   */
  public void setCues(List<Cue> cues) {
    this.cues = cues == null ? Collections.<Cue>emptyList() : cues;
    // The painter list only grows and never shrinks, so there is always a painter at every cue
    // index, as dispatchDraw's painters.get(i) requires. Only new painters get the current edge
    // geometry here; existing ones got it from setEdgeGeometry.
    while (painters.size() < this.cues.size()) {
      VendoredSubtitlePainter painter = new VendoredSubtitlePainter(getContext());
      painter.setEdgeGeometry(outlineWidthPx, shadowRadiusPx, shadowOffsetXPx, shadowOffsetYPx);
      painters.add(painter);
    }
    invalidate();
  }

  public void setStyle(CaptionStyleCompat style) {
    this.style = style;
    invalidate();
  }

  public void setFixedTextSize(int unit, float size) {
    this.textSizeType = Cue.TEXT_SIZE_TYPE_ABSOLUTE;
    // Converted to pixels once, with the display metrics current at this call.
    this.textSize =
        TypedValue.applyDimension(unit, size, getContext().getResources().getDisplayMetrics());
    invalidate();
  }

  public void setDefaultTextSize() {
    this.textSizeType = Cue.TEXT_SIZE_TYPE_FRACTIONAL_IGNORE_PADDING;
    this.textSize = DEFAULT_TEXT_SIZE_FRACTION;
    invalidate();
  }

  /**
   * Sets the outline / shadow widths and offsets for edge-type captions. All four metrics
   * are in pixels and are forwarded to every cached painter so subsequent draws use them.
   *
   * @param outlineWidth outline thickness in pixels.
   * @param shadowRadius shadow blur radius in pixels.
   * @param shadowOffsetX shadow X offset in pixels.
   * @param shadowOffsetY shadow Y offset in pixels.
   */
  public void setEdgeGeometry(
      float outlineWidth, float shadowRadius, float shadowOffsetX, float shadowOffsetY) {
    this.outlineWidthPx = outlineWidth;
    this.shadowRadiusPx = shadowRadius;
    this.shadowOffsetXPx = shadowOffsetX;
    this.shadowOffsetYPx = shadowOffsetY;
    for (VendoredSubtitlePainter painter : painters) {
      painter.setEdgeGeometry(outlineWidth, shadowRadius, shadowOffsetX, shadowOffsetY);
    }
    invalidate();
  }

  @Override
  public void dispatchDraw(Canvas canvas) {
    // Works on one cue list for the whole pass, even if setCues replaces the field.
    List<Cue> cues = this.cues;
    if (cues.isEmpty()) {
      return;
    }
    int rawHeight = getHeight();
    int left = getPaddingLeft();
    int top = getPaddingTop();
    int right = getWidth() - getPaddingRight();
    int bottom = rawHeight - getPaddingBottom();

    // If padding leaves no positive width or height, nothing is drawn.
    if (bottom <= top || right <= left) {
      return;
    }
    int parentHeight = bottom - top;

    // For example, the default fraction 0.0533 with a raw height of 1080 px gives about 57.6 px,
    // ignoring padding.
    float defaultTextSize = resolveTextSize(textSizeType, textSize, rawHeight, parentHeight);
    // This catches DIMEN_UNSET, which is negative, as well as a zero size; nothing is drawn then.
    if (defaultTextSize <= 0) {
      return;
    }
    int count = cues.size();
    for (int i = 0; i < count; i++) {
      Cue cue = cues.get(i);
      if (cue.verticalType != Cue.TYPE_UNSET) {
        // Vertical cues are re-projected into horizontal layout before painting.
        cue = repositionVerticalCue(cue);
      }
      // This can be DIMEN_UNSET when the cue carries no size of its own or an unknown size type.
      float cueTextSize = resolveTextSize(cue.textSizeType, cue.textSize, rawHeight, parentHeight);
      VendoredSubtitlePainter painter = painters.get(i);
      painter.draw(
          cue,
          style,
          defaultTextSize,
          cueTextSize,
          bottomPaddingFraction,
          canvas,
          left,
          top,
          right,
          bottom);
    }
  }

  // Clears the position and text alignment of a vertical cue and mirrors its line and
  // line anchor so it can be painted as a horizontal cue.
  private static Cue repositionVerticalCue(Cue cue) {
    Cue.Builder builder =
        cue.buildUpon()
            .setPosition(Cue.DIMEN_UNSET)
            .setPositionAnchor(Cue.TYPE_UNSET)
            .setTextAlignment(null);
    if (cue.lineType == Cue.LINE_TYPE_FRACTION) {
      // A fractional line is mirrored across the view, so 0.2 becomes 0.8.
      builder.setLine(1 - cue.line, Cue.LINE_TYPE_FRACTION);
    } else {
      // A numbered line is mirrored between counting from the start and from the end: 0 becomes -1
      // and -1 becomes 0.
      builder.setLine(-cue.line - 1, Cue.LINE_TYPE_NUMBER);
    }
    // The start and end anchors swap to match the mirrored line. Middle and unknown anchors are
    // kept.
    switch (cue.lineAnchor) {
      case Cue.ANCHOR_TYPE_END:
        builder.setLineAnchor(Cue.ANCHOR_TYPE_START);
        break;
      case Cue.ANCHOR_TYPE_START:
        builder.setLineAnchor(Cue.ANCHOR_TYPE_END);
        break;
      case Cue.ANCHOR_TYPE_MIDDLE:
      default:
        break;
    }
    return builder.build();
  }

  // Converts a text size of the given type into pixels; returns DIMEN_UNSET if unknown.
  private static float resolveTextSize(int textSizeType, float textSize, int rawHeight, int height) {
    if (textSize == Cue.DIMEN_UNSET) {
      return Cue.DIMEN_UNSET;
    }
    switch (textSizeType) {
      case Cue.TEXT_SIZE_TYPE_ABSOLUTE:
        return textSize;
      case Cue.TEXT_SIZE_TYPE_FRACTIONAL:
        // FRACTIONAL scales by the padded height. For example, 0.05 × 1000 px gives 50 px.
        return textSize * height;
      case Cue.TEXT_SIZE_TYPE_FRACTIONAL_IGNORE_PADDING:
        return textSize * rawHeight;
      default:
        return Cue.DIMEN_UNSET;
    }
  }
}
