// Stand-in for ML Kit's MlKitException (com.google.mlkit:common): ML Kit's native recogniser
// can't load off a device, so stubs/ holds the members OfflineReceiptOcr uses.
package com.google.mlkit.common;

public class MlKitException extends Exception {
  public static final int UNAVAILABLE = 14;

  /**
   * The code is dropped, unlike in ML Kit, which keeps it for getErrorCode().
   */
  public MlKitException(String message, int code) {
    super(message);
  }
}
