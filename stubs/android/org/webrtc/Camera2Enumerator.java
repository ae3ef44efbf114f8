// Stand-in for the WebRTC library's org.webrtc.Camera2Enumerator (no WebRTC build runs on a desktop JVM):
// lists the cameras the Android CameraManager reports; its capturers start and stop but make no frames.
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

public class Camera2Enumerator implements CameraEnumerator {
    private final CameraManager cameraManager;

    public Camera2Enumerator(Context context) {
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    @Override
    public String[] getDeviceNames() {
        try {
            return cameraManager.getCameraIdList();
        } catch (CameraAccessException e) {
            return new String[0];
        }
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        try {
            Integer facing = cameraManager.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING);
            return facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
        } catch (CameraAccessException e) {
            return false;
        }
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new Camera2Capturer(this, deviceName);
    }

    private static class Camera2Capturer implements CameraVideoCapturer {
        private final Camera2Enumerator enumerator;
        private String deviceName;
        private CapturerObserver capturerObserver;

        Camera2Capturer(Camera2Enumerator enumerator, String deviceName) {
            this.enumerator = enumerator;
            this.deviceName = deviceName;
        }

        @Override
        public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
            this.capturerObserver = capturerObserver;
        }

        @Override
        public void startCapture(int width, int height, int framerate) {
            // Reports success at once and ignores the size and frame rate; no camera opens and no
            // frames come, unlike WebRTC.
            capturerObserver.onCapturerStarted(true);
        }

        @Override
        public void stopCapture() {
            capturerObserver.onCapturerStopped();
        }

        @Override
        public void changeCaptureFormat(int width, int height, int framerate) {
        }

        @Override
        public void dispose() {
        }

        @Override
        public boolean isScreencast() {
            return false;
        }

        @Override
        public void switchCamera(CameraSwitchHandler switchEventsHandler) {
            // Takes the first camera facing the other way and never calls the handler; WebRTC
            // moves to the next name in the list.
            for (String name : enumerator.getDeviceNames()) {
                if (enumerator.isFrontFacing(name) != enumerator.isFrontFacing(deviceName)) {
                    deviceName = name;
                    return;
                }
            }
        }
    }
}
