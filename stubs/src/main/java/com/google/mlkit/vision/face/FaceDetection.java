// Stand-in for ML Kit face detection (com.google.mlkit:face-detection), which no registry here serves:
// hands out the detector client that camera/MlKitFaceEngine.kt calls.
package com.google.mlkit.vision.face;

public final class FaceDetection {
  private FaceDetection() {}

  public static FaceDetector getClient(FaceDetectorOptions options) {
    return new FaceDetector();
  }
}
