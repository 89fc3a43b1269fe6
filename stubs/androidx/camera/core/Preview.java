package androidx.camera.core;

/**
 * Stand-in for CameraX's Preview use case, which is not served here: only the members that
 * CameraControl calls. The stand-in camera streams no frames; the preview only keeps its surface
 * provider.
 */
public final class Preview {
    /** Where the preview would draw its frames. */
    public interface SurfaceProvider {
    }

    private SurfaceProvider surfaceProvider;

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
