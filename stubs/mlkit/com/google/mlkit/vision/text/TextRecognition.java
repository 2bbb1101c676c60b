// Stand-in for ML Kit's TextRecognition (com.google.mlkit:text-recognition): hands out a
// recogniser that runs Debian's tesseract instead of ML Kit's native model.
package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

public final class TextRecognition {
  private TextRecognition() { }

  public static TextRecognizer getClient(TextRecognizerOptions options) {
    // The options are ignored; ML Kit picks its script model from them.
    return new TesseractTextRecognizer();
  }
}
