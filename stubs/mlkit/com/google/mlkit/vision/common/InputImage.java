// Stand-in for ML Kit's InputImage (com.google.mlkit:vision-common): holds the bitmap that the
// tesseract-backed TextRecognizer stand-in reads.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public final class InputImage {
  private final Bitmap bitmap;
  private final int rotation;

  private InputImage(Bitmap bitmap, int rotation) {
    this.bitmap = bitmap;
    this.rotation = rotation;
  }

  public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
    return new InputImage(bitmap, rotationDegrees);
  }

  public Bitmap getBitmapInternal() {
    return bitmap;
  }

  public int getRotationDegrees() {
    return rotation;
  }
}
