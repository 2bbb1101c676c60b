// Stand-in for ML Kit's InputImage (com.google.mlkit:vision-common): holds the bitmap that the
// tesseract-backed TextRecognizer stand-in reads.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public final class InputImage {
  private final Bitmap bitmap;

  private InputImage(Bitmap bitmap) {
    this.bitmap = bitmap;
  }

  /** The bitmap must be upright: the stand-in reads it as it is, whatever the rotation. */
  public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
    // This takes any rotation; ML Kit throws unless it is 0, 90, 180 or 270.
    return new InputImage(bitmap);
  }

  public Bitmap getBitmapInternal() {
    return bitmap;
  }
}
