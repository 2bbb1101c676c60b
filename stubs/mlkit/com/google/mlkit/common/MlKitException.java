// Stand-in for ML Kit's MlKitException (com.google.mlkit:common): ML Kit's native recogniser
// can't load off a device, so stubs/ holds the members OfflineReceiptOcr uses.
package com.google.mlkit.common;

public class MlKitException extends Exception {
  public static final int UNAVAILABLE = 14;

  private final int code;

  public MlKitException(String message, int code) {
    super(message);
    this.code = code;
  }

  public int getErrorCode() {
    return code;
  }
}
