// Stand-in for ML Kit face detection (com.google.mlkit:face-detection), which no registry here serves:
// a detected face as camera/MlKitFaceEngine.kt reads it.
package com.google.mlkit.vision.face;

import android.graphics.Rect;

/**
 * Lacks getHeadEulerAngleZ and the landmark and contour getters that ML Kit's Face offers.
 */
public class Face {
  private final Rect boundingBox;
  private final Integer trackingId;
  private final float headEulerAngleX;
  private final float headEulerAngleY;
  private final Float leftEyeOpenProbability;
  private final Float rightEyeOpenProbability;
  private final Float smilingProbability;

  public Face(Rect boundingBox, Integer trackingId, float headEulerAngleX, float headEulerAngleY,
      Float leftEyeOpenProbability, Float rightEyeOpenProbability, Float smilingProbability) {
    this.boundingBox = boundingBox;
    this.trackingId = trackingId;
    this.headEulerAngleX = headEulerAngleX;
    this.headEulerAngleY = headEulerAngleY;
    this.leftEyeOpenProbability = leftEyeOpenProbability;
    this.rightEyeOpenProbability = rightEyeOpenProbability;
    this.smilingProbability = smilingProbability;
  }

  public Rect getBoundingBox() { return boundingBox; }
  public Integer getTrackingId() { return trackingId; }
  public float getHeadEulerAngleX() { return headEulerAngleX; }
  public float getHeadEulerAngleY() { return headEulerAngleY; }
  public Float getLeftEyeOpenProbability() { return leftEyeOpenProbability; }
  public Float getRightEyeOpenProbability() { return rightEyeOpenProbability; }
  public Float getSmilingProbability() { return smilingProbability; }
}
