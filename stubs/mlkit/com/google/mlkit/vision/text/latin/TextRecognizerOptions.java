// Stand-in for ML Kit's Latin TextRecognizerOptions (com.google.mlkit:text-recognition): the
// tesseract-backed stand-in reads German text whatever the options say.
package com.google.mlkit.vision.text.latin;

/**
 * There is no Builder or executor setting, unlike in ML Kit.
 */
public final class TextRecognizerOptions {
  public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();

  private TextRecognizerOptions() { }
}
