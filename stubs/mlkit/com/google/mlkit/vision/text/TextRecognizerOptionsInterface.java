// Stand-in for ML Kit's TextRecognizerOptionsInterface (com.google.mlkit:text-recognition).
package com.google.mlkit.vision.text;

public interface TextRecognizerOptionsInterface { }
