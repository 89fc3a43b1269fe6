package androidx.camera.core;

import android.util.Size;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Executor;

/**
 * Stand-in for CameraX's ImageCapture use case, which is not served here, on a machine without a
 * camera: only the members that CameraControl calls. The stand-in camera's picture is the JPEG
 * file named by the system property {@link #PICTURE_PROPERTY}; each capture reads it anew.
 */
public final class ImageCapture {
    /** System property naming the JPEG file that the stand-in camera takes. */
    public static final String PICTURE_PROPERTY = "stubs.camera.picture";
    public static final int ERROR_FILE_IO = 1;
    public static final int ERROR_CAPTURE_FAILED = 2;

    private final Size targetResolution;

    private ImageCapture(Size targetResolution) {
        this.targetResolution = targetResolution;
    }

    /**
     * Reads the picture on the executor and hands it as plane 0 to onCaptureSuccess there, or
     * calls onError when the setting is missing or the file can't be read.
     */
    public void takePicture(Executor executor, final OnImageCapturedCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String picture = System.getProperty(PICTURE_PROPERTY);
                if (picture == null) {
                    callback.onError(new ImageCaptureException(ERROR_CAPTURE_FAILED, "No picture set in " + PICTURE_PROPERTY, null));
                    return;
                }
                final ByteBuffer jpeg;
                try {
                    jpeg = ByteBuffer.wrap(Files.readAllBytes(Paths.get(picture)));
                } catch (IOException e) {
                    callback.onError(new ImageCaptureException(ERROR_FILE_IO, "Can't read " + picture, e));
                    return;
                }
                callback.onCaptureSuccess(new ImageProxy() {
                    @Override
                    public PlaneProxy[] getPlanes() {
                        return new PlaneProxy[] {new PlaneProxy() {
                            @Override
                            public ByteBuffer getBuffer() {
                                return jpeg;
                            }
                        }};
                    }

                    @Override
                    public void close() {
                    }
                });
            }
        });
    }

    public abstract static class OnImageCapturedCallback {
        public void onCaptureSuccess(ImageProxy image) {
            image.close();
        }

        public void onError(ImageCaptureException exception) {
        }
    }

    public static final class Builder {
        private Size targetResolution;

        public Builder setTargetResolution(Size targetResolution) {
            this.targetResolution = targetResolution;
            return this;
        }

        public ImageCapture build() {
            return new ImageCapture(targetResolution);
        }
    }
}
