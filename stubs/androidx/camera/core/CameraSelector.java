package androidx.camera.core;

/**
 * Stand-in for CameraX's CameraSelector, which is not served here: only the members that
 * CameraControl calls. The stand-in camera is the one picture of ImageCapture, whatever the lens.
 */
public final class CameraSelector {
    public static final int LENS_FACING_BACK = 1;

    private final int lensFacing;

    private CameraSelector(int lensFacing) {
        this.lensFacing = lensFacing;
    }

    public static final class Builder {
        private int lensFacing = LENS_FACING_BACK;

        public Builder requireLensFacing(int lensFacing) {
            this.lensFacing = lensFacing;
            return this;
        }

        public CameraSelector build() {
            return new CameraSelector(lensFacing);
        }
    }
}
