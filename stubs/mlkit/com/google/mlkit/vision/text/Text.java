// Stand-in for ML Kit's Text result (com.google.mlkit:text-recognition): blocks, lines and
// elements with their text, bounding boxes and confidences, as the tesseract stand-in read them.
package com.google.mlkit.vision.text;

import android.graphics.Rect;

import java.util.List;

/**
 * Only text, boxes and confidences: ML Kit's blocks, lines and elements also give corner points
 * and the recognised language, which this stub lacks.
 */
public final class Text {
  private final String text;
  private final List<TextBlock> blocks;

  Text(String text, List<TextBlock> blocks) {
    this.text = text;
    this.blocks = blocks;
  }

  public String getText() {
    return text;
  }

  public List<TextBlock> getTextBlocks() {
    return blocks;
  }

  /** What blocks, lines and elements have in common. */
  abstract static class Part {
    private final String text;
    private final Rect box;
    private final float confidence;

    Part(String text, Rect box, float confidence) {
      this.text = text;
      this.box = box;
      this.confidence = confidence;
    }

    public String getText() {
      return text;
    }

    public Rect getBoundingBox() {
      return box;
    }

    float confidence() {
      return confidence;
    }
  }

  public static final class TextBlock extends Part {
    private final List<Line> lines;

    TextBlock(String text, Rect box, List<Line> lines) {
      super(text, box, Float.NaN);
      this.lines = lines;
    }

    public List<Line> getLines() {
      return lines;
    }
  }

  public static final class Line extends Part {
    private final List<Element> elements;

    Line(String text, Rect box, float confidence, List<Element> elements) {
      super(text, box, confidence);
      this.elements = elements;
    }

    public float getConfidence() {
      return confidence();
    }

    public List<Element> getElements() {
      return elements;
    }
  }

  public static final class Element extends Part {
    Element(String text, Rect box, float confidence) {
      super(text, box, confidence);
    }

    public float getConfidence() {
      return confidence();
    }
  }
}
