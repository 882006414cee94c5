/*
 * Paints one media3 cue into a rectangle of a canvas: a cue with a bitmap is scaled into its box,
 * a cue with text is laid out and painted, and a cue with neither draws nothing. Text is laid out
 * with StaticLayout in a box that hugs its widest line, placed from the cue's position and line,
 * clamped inside the area, then painted as window, line backgrounds, edge effect and finally the
 * text. setEdgeGeometry supplies the pixel sizes the outline and shadow edge types use, and they
 * stay zero until it is called. The paints and the rectangle are reused from draw to draw, and
 * drawText resets the text paint's shadow before and after use.
 */
package com.brentvatne.exoplayer.subtitles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import androidx.media3.common.text.Cue;
import androidx.media3.ui.CaptionStyleCompat;

/**
 * Paints one cue into the area given to {@link #draw}: a text cue as lines of text in the caption
 * style, or a bitmap cue scaled into its rectangle.
 */
final class VendoredSubtitlePainter {

  /** Padding around the text box, as a fraction of the text size. */
  private static final float PADDING_FRACTION = 0.125f;

  /**
   * The same paint serves both layout passes, the edge pass and the fill pass, so its style and
   * shadow change during each drawText.
   */
  private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
  private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  /**
   * A scratch rectangle reused for line backgrounds and for the bitmap's target.
   */
  private final RectF rect = new RectF();

  /**
   * Zero until setEdgeGeometry is called.
   */
  private float outlineWidth;
  private float shadowRadius;
  private float shadowOffsetX;
  private float shadowOffsetY;

  VendoredSubtitlePainter(Context context) {
    textPaint.setSubpixelText(true);
    boxPaint.setStyle(Paint.Style.FILL);
  }

  /** Outline width, shadow radius and shadow offsets, in pixels. */
  void setEdgeGeometry(float outlineWidth, float shadowRadius, float shadowOffsetX, float shadowOffsetY) {
    this.outlineWidth = outlineWidth;
    this.shadowRadius = shadowRadius;
    this.shadowOffsetX = shadowOffsetX;
    this.shadowOffsetY = shadowOffsetY;
  }

  void draw(Cue cue, CaptionStyleCompat style, float defaultTextSize, float cueTextSize,
      float bottomPaddingFraction, Canvas canvas, int left, int top, int right, int bottom) {
    if (cue.bitmap != null) {
      drawBitmap(cue, bottomPaddingFraction, canvas, left, top, right, bottom);
    } else if (!TextUtils.isEmpty(cue.text)) {
      // A positive cue text size wins; zero or a negative one falls back to the default.
      drawText(cue, style, cueTextSize > 0 ? cueTextSize : defaultTextSize, bottomPaddingFraction,
          canvas, left, top, right, bottom);
    }
  }

  private void drawText(Cue cue, CaptionStyleCompat style, float textSize, float bottomPaddingFraction,
      Canvas canvas, int left, int top, int right, int bottom) {
    int parentWidth = right - left;
    int parentHeight = bottom - top;
    textPaint.setTextSize(textSize);
    textPaint.setTypeface(style.typeface);
    textPaint.setShadowLayer(0, 0, 0, 0);
    // Rounded to the nearest pixel: 40 px text gives 40 × 0.125 + 0.5 = 5.5, so 5 px.
    int padding = (int) (textSize * PADDING_FRACTION + 0.5f);
    // cue.size is a fraction of the area's width, e.g. 0.5 of 1920 gives a 960 px box.
    int boxWidth = cue.size != Cue.DIMEN_UNSET ? (int) (parentWidth * cue.size) : parentWidth;
    int available = boxWidth - 2 * padding;
    // A box no wider than twice its padding, e.g. 8 px with 5 px padding, draws nothing.
    if (available <= 0) {
      return;
    }
    Layout.Alignment alignment =
        cue.textAlignment != null ? cue.textAlignment : Layout.Alignment.ALIGN_CENTER;
    // Laid out once to find the widest line, then again at that width so the box hugs the text.
    StaticLayout layout = layout(cue.text, available, alignment);
    float widest = 0;
    for (int i = 0; i < layout.getLineCount(); i++) {
      widest = Math.max(widest, layout.getLineWidth(i));
    }
    // ceil keeps the widest line from wrapping on the second pass; min keeps that width within the
    // first.
    int textWidth = Math.min((int) Math.ceil(widest), available);
    layout = layout(cue.text, textWidth, alignment);
    int width = textWidth + 2 * padding;
    int height = layout.getHeight();

    float x;
    if (cue.position != Cue.DIMEN_UNSET) {
      // position places the anchor as a fraction of the width: at 0.5 of 1920, a centred 400 px
      // box gets x = 960 − 200 = 760, then the clamp keeps it inside.
      x = left + parentWidth * cue.position - anchorOffset(cue.positionAnchor, width);
      x = Math.max(left, Math.min(x, right - width));
    } else {
      // An unset position centres the box.
      x = left + (parentWidth - width) / 2f;
    }
    float y;
    if (cue.line == Cue.DIMEN_UNSET) {
      // An unset line lifts the box off the bottom by bottomPaddingFraction of the height, e.g.
      // 0.08 of 1080 is 86.4 px.
      y = bottom - height - parentHeight * bottomPaddingFraction;
    } else if (cue.lineType == Cue.LINE_TYPE_NUMBER) {
      int lineHeight = layout.getLineBottom(0) - layout.getLineTop(0);
      // Line numbers count from the top when positive, from the bottom when negative.
      y = cue.line >= 0 ? top + cue.line * lineHeight : bottom + (cue.line + 1) * lineHeight - height;
    } else {
      y = top + parentHeight * cue.line - anchorOffset(cue.lineAnchor, height);
    }
    // Every placement is clamped vertically into the area; a box taller than the area pins to its
    // top.
    y = Math.max(top, Math.min(y, bottom - height));

    // A window color set on the cue overrides the style's; a fully transparent one draws no
    // window.
    int windowColor = cue.windowColorSet ? cue.windowColor : style.windowColor;
    if (Color.alpha(windowColor) > 0) {
      boxPaint.setColor(windowColor);
      canvas.drawRect(x, y, x + width, y + height, boxPaint);
    }
    canvas.save();
    // The layout then draws at (0, 0) inside the padding, so line rectangles reach back out by
    // padding on each side.
    canvas.translate(x + padding, y);
    if (Color.alpha(style.backgroundColor) > 0) {
      boxPaint.setColor(style.backgroundColor);
      for (int i = 0; i < layout.getLineCount(); i++) {
        rect.set(layout.getLineLeft(i) - padding, layout.getLineTop(i),
            layout.getLineRight(i) + padding, layout.getLineBottom(i));
        canvas.drawRect(rect, boxPaint);
      }
    }
    // The edge is drawn before the fill so the outline or first shadow lies under the text.
    drawEdge(layout, style, canvas);
    textPaint.setStyle(Paint.Style.FILL);
    textPaint.setColor(style.foregroundColor);
    layout.draw(canvas);
    // The shadow set by drawEdge for the fill pass is cleared so it does not stay on the paint.
    textPaint.setShadowLayer(0, 0, 0, 0);
    canvas.restore();
  }

  /** Paints what goes under the text for the style's edge type, or sets the paint's shadow. */
  private void drawEdge(StaticLayout layout, CaptionStyleCompat style, Canvas canvas) {
    switch (style.edgeType) {
      case CaptionStyleCompat.EDGE_TYPE_OUTLINE:
        // The outline pass strokes the glyphs in the edge color at outlineWidth; the fill after it
        // covers the inner half of the stroke.
        textPaint.setStrokeJoin(Paint.Join.ROUND);
        textPaint.setStrokeWidth(outlineWidth);
        textPaint.setColor(style.edgeColor);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        layout.draw(canvas);
        break;
      case CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW:
        // Only sets the shadow, which the fill pass in drawText then paints under the text.
        textPaint.setShadowLayer(shadowRadius, shadowOffsetX, shadowOffsetY, style.edgeColor);
        break;
      case CaptionStyleCompat.EDGE_TYPE_RAISED:
      case CaptionStyleCompat.EDGE_TYPE_DEPRESSED:
        // Raised text is lit from above: light up-left, dark down-right; depressed the reverse.
        boolean raised = style.edgeType == CaptionStyleCompat.EDGE_TYPE_RAISED;
        int light = Color.WHITE;
        int dark = style.edgeColor;
        textPaint.setColor(style.foregroundColor);
        // Offsets (2, 2) put this first shadow at (−2, −2) and the one drawn with the fill at (2,
        // 2).
        textPaint.setShadowLayer(shadowRadius, -shadowOffsetX, -shadowOffsetY, raised ? light : dark);
        layout.draw(canvas);
        textPaint.setShadowLayer(shadowRadius, shadowOffsetX, shadowOffsetY, raised ? dark : light);
        break;
      default:
        break;
    }
  }

  /**
   * With includePad off, line heights cover only the font's ascent and descent, so the box fits
   * the text tightly.
   */
  private StaticLayout layout(CharSequence text, int width, Layout.Alignment alignment) {
    return StaticLayout.Builder.obtain(text, 0, text.length(), textPaint, width)
        .setAlignment(alignment)
        .setIncludePad(false)
        .build();
  }

  private void drawBitmap(Cue cue, float bottomPaddingFraction, Canvas canvas,
      int left, int top, int right, int bottom) {
    int parentWidth = right - left;
    int parentHeight = bottom - top;
    // Without a size the bitmap keeps its pixel width; without a bitmapHeight its aspect ratio
    // gives the height, e.g. 400 wide from a 200×50 bitmap gives 100.
    float width = cue.size != Cue.DIMEN_UNSET ? parentWidth * cue.size : cue.bitmap.getWidth();
    float height = cue.bitmapHeight != Cue.DIMEN_UNSET
        ? parentHeight * cue.bitmapHeight
        : width * cue.bitmap.getHeight() / cue.bitmap.getWidth();
    float x = cue.position != Cue.DIMEN_UNSET
        ? left + parentWidth * cue.position - anchorOffset(cue.positionAnchor, width)
        : left + (parentWidth - width) / 2f;
    // Bitmap boxes are placed like text ones but are not clamped into the area.
    float y = cue.line != Cue.DIMEN_UNSET
        ? top + parentHeight * cue.line - anchorOffset(cue.lineAnchor, height)
        : bottom - height - parentHeight * bottomPaddingFraction;
    rect.set(x, y, x + width, y + height);
    // A null source rectangle draws the whole bitmap, scaled to fill rect.
    canvas.drawBitmap(cue.bitmap, null, rect, bitmapPaint);
  }

  /** How far the box's start lies before its anchor point; an unset anchor is the middle. */
  private static float anchorOffset(int anchor, float extent) {
    // For a 400 px box: start gives 0, end 400, and middle or any other anchor 200.
    switch (anchor) {
      case Cue.ANCHOR_TYPE_START:
        return 0;
      case Cue.ANCHOR_TYPE_END:
        return extent;
      default:
        return extent / 2f;
    }
  }
}
