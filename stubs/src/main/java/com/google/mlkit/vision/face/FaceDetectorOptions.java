// Stand-in for ML Kit face detection (com.google.mlkit:face-detection), which no registry here serves:
// the options that camera/MlKitFaceEngine.kt builds. The stand-in finds no faces, so they change nothing.
package com.google.mlkit.vision.face;

public final class FaceDetectorOptions {
  public static final int PERFORMANCE_MODE_FAST = 1;
  public static final int LANDMARK_MODE_ALL = 2;
  public static final int CLASSIFICATION_MODE_ALL = 2;
  public static final int CONTOUR_MODE_NONE = 1;

  private FaceDetectorOptions() {}

  public static final class Builder {
    public Builder setPerformanceMode(int mode) { return this; }
    public Builder setLandmarkMode(int mode) { return this; }
    public Builder setClassificationMode(int mode) { return this; }
    public Builder setContourMode(int mode) { return this; }
    public Builder setMinFaceSize(float size) { return this; }
    public Builder enableTracking() { return this; }
    public FaceDetectorOptions build() { return new FaceDetectorOptions(); }
  }
}
