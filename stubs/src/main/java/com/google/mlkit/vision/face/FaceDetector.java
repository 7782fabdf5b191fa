// Stand-in for ML Kit face detection (com.google.mlkit:face-detection), which no registry here serves.
// Finding faces in an image is the model's work, which nothing here can do: this plain stand-in finds
// none, so the camera's other paths (motion, wake, blind hints) run as they do on a device.
package com.google.mlkit.vision.face;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import java.io.Closeable;
import java.util.Collections;
import java.util.List;

public class FaceDetector implements Closeable {
  private boolean closed;

  FaceDetector() {}

  public Task<List<Face>> process(InputImage image) {
    if (closed) return Tasks.forException(new IllegalStateException("detector closed"));
    return Tasks.forResult(Collections.<Face>emptyList());
  }

  @Override
  public void close() {
    closed = true;
  }
}
