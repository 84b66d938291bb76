package com.zenberix.scanditsdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zenberix.scanditsdk.analytics.LocationHub;
import com.zenberix.scanditsdk.analytics.LocationHubListener;
import com.zenberix.scanditsdk.gui.BelritraSDKOverlayView;
import com.zenberix.scanditsdk.interfaces.BelritraSDK;
import com.zenberix.scanditsdk.interfaces.BelritraSDKCaptureListener;
import com.belritra.camera.SbCameraPreview;
import com.belritra.camera.SbCameraPreviewListener;
import com.belritra.camera.SbDeviceProperties;

import java.io.File;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

/**
 * Camera preview with a capture overlay on top. Frames from the preview, or still images, are
 * passed to the barcode reader, and the result is kept in mScanState for the overlay to draw.
 */
public class BelritraSDKBarcodePicker extends RelativeLayout implements BelritraSDK, LocationHubListener, SbCameraPreviewListener {

    /* Location gathering modes */
    private static final int LOCATION_NONE = 0;
    private static final int LOCATION_IF_AVAILABLE = 1;
    private static final int DEBUG_OVERLAY_NONE = 0;
    private static final int DEBUG_OVERLAY_1D = 1;

    /* The name of the system library whose native part will be loaded*/
    private static final String BELRITRA_SDK_SHARED_LIBRARY_NAME =
            "scanditsdk-android-4.0.1";

    /* The location gathering mode */
    private int mLocationGathering;

    /**
     * Holds the newest location received while no reader existed, until
     * initializeRecognitionEngine forwards it.
     */
    private Location mQueuedLocation = null;

    /* Timestamp of the last location poll for fetching a new
     * last-known-location.
     */
    private long mLastLocationPoll = 0;

    /* The app key for authentication */
    private final String mAppKey;

    /* The capture overlay on top of the camera preview */
    private BelritraSDKOverlayView mOverlayView;

    /* The Barcode Reader */
    private BelritraSDKBarcodeReader mBarcodeReader = null;

    /* Internal camera object */
    private SbCameraPreview mCameraPreview = null;

    /* Is recognition running at the moment? */
    private boolean mRecognitionRunning = false;

    /* It the recognition paused at the moment? */
    private boolean mRecognitionPaused = false;

    /* The mScanState that stores current information about performed barcode
     * recognitions, which need to be shown every frame.
     */
    private BelritraSDKScanState mScanState;

    /* The latest version of the processed image. */
    private byte[] mLastPreviewImageData;

    /* A listener, to which information about captured image is forwarded */
    private BelritraSDKCaptureListener mCaptureListener = null;

    /* The image been processed by the scanner for the first time capturing barcode data */
    private byte[] mImageDataOfFirstRecognition;

    /**
     * 0 means no debug view and 1 draws the 1D localization image; setProperty caps the value at
     * 2.
     */
    private int mDebugOverlay = DEBUG_OVERLAY_NONE;
    private ImageView mDebugOverlayView = null;

    /**
     * Creates a barcode picker with the default camera facing. The class
     * argument is not used.
     *
     * @param context The surrounding context in which the view of the scanner is
     * embedded.
     *
     * @param rawClass Not used.
     *
     * @param appKey The application key that enables the library.
     */
    public BelritraSDKBarcodePicker(Context context, Class<?> rawClass, String appKey) {
        this(context, appKey, SbCameraPreview.BACK_CAMERA);
    }

    /**
     * The main interface class to access the Belritra SDK Barcode Recognition.
     * It will create a new Belritra SDK engine, allocate it, set up the license
     * keys with the given application key and return a barcode picker.
     *
     * @param context The surrounding context in which the view of the scanner is
     * embedded.
     *
     * @param appKey The application key that enables the library. This key is
     * one of the main authentication components to use the Belritra SDK library.
     * Please make sure to keep it secure.
     */
    public BelritraSDKBarcodePicker(Context context, String appKey) {
        this(context, appKey, SbCameraPreview.BACK_CAMERA);
    }

    /**
     * Creates a barcode picker with the given camera facing preference. The
     * class argument is not used.
     *
     * @param context The surrounding context in which the view of the scanner is
     * embedded.
     *
     * @param rawClass Not used.
     *
     * @param appKey The application key that enables the library.
     *
     * @param cameraFacing The preferred camera facing direction.
     */
    public BelritraSDKBarcodePicker(Context context, Class<?> rawClass, String appKey, int cameraFacing) {
        this(context, appKey, cameraFacing);
    }

    /**
     * The main interface class to access the Belritra SDK Barcode Recognition.
     * It will create a new Belritra SDK engine, allocate it, set up the license
     * keys with the given application key and return a barcode picker.
     *
     * @param context The surrounding context in which the view of the scanner is
     * embedded.
     *
     * @param appKey The application key that enables the library. This key is
     * one of the main authentication components to use the Belritra SDK library.
     * Please make sure to keep it secure.
     *
     * @param cameraFacing The preferred camera facing direction.
     */
    public BelritraSDKBarcodePicker(Context context, String appKey, int cameraFacing) {
        super(context);

        // Make sure no previous instance of BelritraSDK falsely hangs around
        BelritraSDKGlobals.deleteInstance();

        // Any facing other than FRONT_CAMERA falls back to the back camera.
        mCameraPreview = new SbCameraPreview(context, cameraFacing == SbCameraPreview.FRONT_CAMERA ? SbCameraPreview.FRONT_CAMERA : SbCameraPreview.BACK_CAMERA);
        mCameraPreview.addListener(this);

        mAppKey = appKey;

        // Set up diagnostics structure
        BelritraSDKDiagnostics diagnostics = BelritraSDKDiagnostics.getInstance();
        diagnostics.clean();

        SbDeviceProperties.isTabletDevice(getContext());

        mLocationGathering = LOCATION_IF_AVAILABLE;

        SbDeviceProperties.isTabletDevice(getContext());

        // Create the engine.
        initializeRecognitionEngine();

        // Reset mScanState to synchronize new picker with the engine.
        mScanState = new BelritraSDKScanState();

        // Reset mScanState to synchronize new picker with the engine.
        mScanState = new BelritraSDKScanState();

        mRecognitionRunning = false;
        mRecognitionPaused = false;

        mImageDataOfFirstRecognition = null;

        mOverlayView = new BelritraSDKOverlayView(context, this, 300l);

        this.setClipChildren(true);
        // Children draw in the order they are added, so the capture overlay added next sits above
        // the camera preview.
        this.addView(mCameraPreview, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        this.addView(mOverlayView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        this.setBackgroundColor(Color.BLACK);
    }

    /**
     * Check if the device has a good enough camera
     *
     * @return Whether the device can run the portrait picker
     */
    public static boolean canRunPortraitPicker() {
        return SbDeviceProperties.canDisplayProperPortraitCameraPreview();
    }

    /**
     * Check if the given camera facing is supported on the current device.
     *
     * @param cameraFacing The camera facing direction to check.
     *
     * @return Whether the given camera facing is available.
     */
    public boolean supportsCameraFacing(int cameraFacing) {
        // Unlike the constructor, any value other than BACK_CAMERA is treated as the front camera.
        return mCameraPreview.supportsCamera(cameraFacing == SbCameraPreview.BACK_CAMERA ? SbCameraPreview.BACK_CAMERA : SbCameraPreview.FRONT_CAMERA);
    }

    /**
     * Change the camera facing.
     *
     * @param cameraFacing The camera facing direction to change to.
     *
     * @return Whether the change was possible.
     */
    public boolean changeCameraFacing(int cameraFacing) {
        // Same mapping as supportsCameraFacing: any value other than BACK_CAMERA selects the front
        // camera.
        return mCameraPreview.changeCamera(cameraFacing == SbCameraPreview.BACK_CAMERA ? SbCameraPreview.BACK_CAMERA : SbCameraPreview.FRONT_CAMERA);
    }

    /**
     * Change camera facing. Rest of the underlying software will automatically adjust to this change.
     *
     * @return Whether the switch was possible.
     */
    public boolean switchCameraFacing() {
        return mCameraPreview.switchCamera();
    }

    /**
     * Get the facing direction of the currently used camera.
     *
     * @return 1 if the camera at position 1 is used, 0 otherwise.
     */
    public int getCameraFacingDirection() {
        // Returns only FRONT_CAMERA or BACK_CAMERA, whatever other position values the preview may
        // report.
        if (mCameraPreview.getCameraPosition() == SbCameraPreview.FRONT_CAMERA) {
            return SbCameraPreview.FRONT_CAMERA;
        }

        return SbCameraPreview.BACK_CAMERA;
    }

    /**
     * Checks if torch is available on the current device.
     *
     * @return Whether the torch is available.
     */
    public boolean hasTorch() {
        return mCameraPreview.hasTorch();
    }

    /**
     * Check if camera is being started.
     *
     * @return Whether the camera is in the process of being started.
     */
    public boolean isCameraBeingStarted() {
        return mCameraPreview.isCameraBeingStarted();
    }

    /**
     * Check if torch is being switched.
     *
     * @return Whether the torch is in the process of being switched.
     */
    public boolean isTorchBeingSet() {
        return mCameraPreview.isTorchBeingSet();
    }

    @Override
    public void didResizePreview(RelativeLayout.LayoutParams params) {
        mOverlayView.setLayoutParams(params);
    }

    @Override
    public void didDestroyPreview() {
        // Clearing the flag lets a later startScanning run again after the preview surface is
        // destroyed.
        mRecognitionRunning = false;
    }

    /**
     * Called when the camera successfully opened and calculated the capture view rect size
     */
    @Override
    public void didOpenCamera() {
        mOverlayView.loadBeep();
        BelritraSDKGlobals globals = BelritraSDKGlobals.getInstance(getContext());
        globals.setPreviewRotation(mCameraPreview.getDisplayOrientation());
        // Legacy mode ignores the display orientation and always uses angle 90 with orientation 1.
        if (globals.isLegacy()) {
            mBarcodeReader.setDefaultDetectorAngle(90);
            mBarcodeReader.setOrientation(1);
        } else {
            // Display orientation 0 maps to angle 0 with orientation 4, 180 to angle 0 with
            // orientation 3, and 270 to angle 90 with orientation 2. Every other value, including
            // 90, maps to angle 90 with orientation 1.
            if (mCameraPreview.getDisplayOrientation() == 0) {
                mBarcodeReader.setDefaultDetectorAngle(0);
                mBarcodeReader.setOrientation(4);
            } else if (mCameraPreview.getDisplayOrientation() == 180) {
                mBarcodeReader.setDefaultDetectorAngle(0);
                mBarcodeReader.setOrientation(3);
            } else if (mCameraPreview.getDisplayOrientation() == 270) {
                mBarcodeReader.setDefaultDetectorAngle(90);
                mBarcodeReader.setOrientation(2);
            } else {
                mBarcodeReader.setDefaultDetectorAngle(90);
                mBarcodeReader.setOrientation(1);
            }
        }
        // The front camera is reported as 1; every other position is reported as 2.
        if (mCameraPreview.getCameraPosition() == SbCameraPreview.FRONT_CAMERA) {
            mBarcodeReader.setCameraUsed(1);
        } else {
            mBarcodeReader.setCameraUsed(2);
        }
        String focusMode = mCameraPreview.getFocusMode();
        if (focusMode == Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) {
            mBarcodeReader.setAutoFocusStrategy(4);
        } else if (focusMode == Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO) {
            mBarcodeReader.setAutoFocusStrategy(3);
        } else if (focusMode == Camera.Parameters.FOCUS_MODE_AUTO || focusMode == Camera.Parameters.FOCUS_MODE_MACRO) {
            mBarcodeReader.setAutoFocusStrategy(2);
        } else {
            mBarcodeReader.setAutoFocusStrategy(1);
        }

        // Reapplies the stored hotspot now that the preview rotation is known. setPreviewRotation
        // must run first, because setScanningHotSpot picks its axis mapping from that rotation.
        setScanningHotSpot(globals.getScanningHotSpotX(), globals.getScanningHotSpotY());
    }

    /**
     * Gets the overlay view that is embedded into the picker view and can be
     * used to access barcode picker specific properties.
     *
     * @return The capture overlay view for picker specific characteristics and
     * views.
     */
    public BelritraSDKOverlayView getOverlayView() {
        return mOverlayView;
    }

    /**
     * Sets the capture listener that is notified about captured camera preview images.
     *
     * @param captureListener A {@link BelritraSDKCaptureListener} instance
     */
    public void setCaptureListener(BelritraSDKCaptureListener captureListener) {
        mCaptureListener = captureListener;
    }

    /**
     * Resets the barcode picker without pause and resume, simply removes the
     * last identified code. This is especially important if the application
     * recognizes a the same barcode several times, but the application logic
     * does not do so.
     */
    public void reset() {
        if (mBarcodeReader != null) {
            mBarcodeReader.resetEngine();
        }

        // Dropping the stored first-recognition frame lets the next decoded code store its frame
        // again.
        mScanState.reset();
        mOverlayView.resetGUI();

        mImageDataOfFirstRecognition = null;
    }

    /**
     * Clears static resources that may have been allocated internally
     */
    public static void cleanup() {
        BelritraSDKGlobals.deleteInstance();
    }

    /**
     * Returns the image data of the camera preview that caused the underlying
     * barcode engine to create the first barcode-id.
     *
     * @return A byte[] as raw pixels, or null if no barcode was detected so far.
     */
    public byte[] getCameraPreviewImageOfFirstBarcodeRecognition() {
        return mImageDataOfFirstRecognition;
    }

    /**
     * Returns the most recent image of the camera preview which has been
     * analyzed by the recognition layer.
     *
     * @return A byte[] as raw pixels, or null if no
     * processing has been completed so far.
     */
    public byte[] getMostRecentCameraPreviewImage() {
        return mLastPreviewImageData;
    }

    /**
     * Returns the width of the preview image.
     */
    public int getCameraPreviewImageWidth() {
        return mCameraPreview.getPreviewWidth();
    }

    /**
     * Returns the height of the preview image.
     */
    public int getCameraPreviewImageHeight() {
        return mCameraPreview.getPreviewHeight();
    }

    /**
     * Returns whether recognition is currently running. In order to
     * conserve battery power use the stopScanning / startScanning methods
     * when the picker is not visible.
     *
     * @return Whether the scanning is running at the moment or not.
     */
    public boolean isScanning() {
        return mRecognitionRunning;
    }

    /**
     * Starts the recognition and the video capture, if not already running.
     */
    public void startScanning() {
        if (mRecognitionRunning) {
            return;
        }
        mOverlayView.startIndicator();
        mCameraPreview.startPreview();
        // Reset runs before the running flag is set. Starting does not clear the pause flag, so a
        // picker paused before stopScanning stays paused until resumeScanning.
        this.reset();
        mRecognitionRunning = true;
        // Registers for location updates only when gathering is enabled and permission has already
        // been granted; nothing is requested here.
        if (mLocationGathering == LOCATION_IF_AVAILABLE && LocationHub.getInstance().isLocationPermissionGranted(getContext())) {
            LocationHub.getInstance().addListener(this);
            LocationHub.getInstance().start(getContext());
        }
    }

    /**
     * Stops the recognition process until 'startScanning' is called again.
     * This is similar to pause and resume, with the only difference that
     * stopping also stops the indicator of the overlay view.
     *
     * This method will also stop the capturing of video data.
     *
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
    public void stopScanning() {
        // Only stop when a reader exists and scanning is running.
        if (mBarcodeReader != null && mRecognitionRunning) {
            // Does nothing at all when no reader exists, because the stop steps are guarded
            // together with the running check.
            mBarcodeReader.reportCancellation();
            mOverlayView.stopIndicator();
            mCameraPreview.stopPreview();
            mRecognitionRunning = false;
            LocationHub.getInstance().removeListener(this);
        }
    }

    /**
     * Resumes the recognition process after the pause flag has been reset
     * (calls reset first, then resets the pause flag).
     */
    public void resumeScanning() {
        this.reset();
        mRecognitionPaused = false;
    }

    /**
     * Just sets the pause flag. Unpausing needs to be invoked manually via resume and reset.
     */
    public void pauseScanning() {
        // Pausing has no effect unless scanning is running. resumeScanning clears the flag in any
        // state.
        if (mRecognitionRunning) {
            mRecognitionPaused = true;
        }
    }

    /**
     * Sets the hotspot for the code to recognize. This x and y location
     * define a relative center in either portrait or landscape mode for
     * the code. This location is automatically rotated if you rotate the
     * screen.
     *
     * @param relX The x-location of the hotspot relative to the width of the scan area in the range [0,1].
     * @param relY The y-location of the hotspot relative to the height of the scan area in the range [0,1].
     */
    public void setScanningHotSpot(float relX, float relY) {
        BelritraSDKGlobals globals = BelritraSDKGlobals.getInstance(getContext());
        // The hotspot is stored globally even when no reader exists yet, so didOpenCamera can push
        // it to the reader later with the real rotation.
        globals.setScanningHotSpotX(relX);
        globals.setScanningHotSpotY(relY);

        if (mBarcodeReader != null) {
            // Maps the relative hotspot into the reader's frame by preview rotation. At 90 it
            // passes unchanged; at 0 it becomes (1-y, x); at 270, (1-x, 1-y); any other rotation,
            // including 180, gives (y, 1-x). Example: rotation 0 with (0.5, 0.3) sends (0.7, 0.5).
            if (globals.getPreviewRotation() == 90) {
                mBarcodeReader.setHotSpot(relX, relY);
            } else if (globals.getPreviewRotation() == 0) {
                //In landscape mode, x and y are swapped
                mBarcodeReader.setHotSpot(1-relY, relX);
            } else if (globals.getPreviewRotation() == 270) {
                mBarcodeReader.setHotSpot(1-relX, 1-relY);
            } else {
                mBarcodeReader.setHotSpot(relY, 1-relX);
            }
        }
    }

    /**
     * Sets the height of the scanning area in relation to the total height
     * of the camera preview view.
     *
     * @param relativeHeight The height of the scanning area in the range (0,1].
     */
    public void setScanningHotSpotHeight(float relativeHeight) {
        if (relativeHeight <= 0 || relativeHeight > 1) {
            // Argument not valid -> do nothing
            return;
        }

        BelritraSDKGlobals globals = BelritraSDKGlobals.getInstance(getContext());
        globals.setScanningHotSpotHeight(relativeHeight);

        if (mBarcodeReader != null) {
            // The restricted area spans the full width in portrait views
            // and the full height in landscape views.

            double cy = globals.getScanningHotSpotY();
            // The band is centred on the stored hotspot Y and clamped at the top edge only.
            // Example: cy 0.5 and height 0.2 give top 0.4. With cy 0.05, top is 0 and the band is
            // not shifted down to keep its full height.
            float top = (float) Math.max((cy - relativeHeight / 2), 0f);
            // Portrait here means strictly taller than wide; a square view takes the landscape
            // branch with the band laid out along X.
            if (getWidth() < getHeight()) {
                mBarcodeReader.setRelativeRestrictedArea(0, top, 1.0f, relativeHeight);
            } else {
                mBarcodeReader.setRelativeRestrictedArea(top, 0, relativeHeight, 1.0f);
            }

            // Changes the detection strategy only when restriction is on: a band of 0.1 or less
            // picks 2, a wider one picks 1. With restriction off, the strategy is left as it was.
            // These thresholds must match restrictActiveScanningArea.
            if (relativeHeight <= 0.1 && globals.getRestrictActiveScanningArea()) {
                mBarcodeReader.setDetectionStrategy(2);
            } else if (globals.getRestrictActiveScanningArea()) {
                mBarcodeReader.setDetectionStrategy(1);
            }
        }
    }

    /**
     * The barcode picker usually corrects different display aspect ration
     * in the camera preview to match those used internally in the Belritra
     * SDK library. Call this method to disable this behavior.
     */
    public void ignorePreviewAspectRatio() {
        mCameraPreview.dontAdjustSubviewDimensions();
    }

    /**
     * Enables all 1D barcode symbologies which should be recognized.
     * This includes EAN13/UPCA, EAN8, UPCE, Code 39, Code 128, ITF, MSI Plessey,
     * GS1 DataBar and GS1 DataBar Expanded.
     * Note that the more symbologies are activated at once, the slower the recognition
     * becomes.
     *
     * @param enabled Whether to globally switch on or off all 1D barcodes.
     */

    public void set1DScanningEnabled(boolean enabled) {
        this.setEan13AndUpc12Enabled(enabled);
        this.setEan8Enabled(enabled);
        this.setUpceEnabled(enabled);
        this.setCode39Enabled(enabled);
        this.setCode128Enabled(enabled);
        this.setItfEnabled(enabled);
        this.setMsiPlesseyEnabled(enabled);
        this.setGS1DataBarEnabled(enabled);
        this.setGS1DataBarExpandedEnabled(enabled);
    }

    /**
     * Enabled all 2D barcode symbologies which should be recognized.
     * This includes QR-Code, Data Matrix and PDF417.
     * Note that the more symbologies are activated at once, the slower the recognition
     * becomes.
     *
     * @param enabled Whether to globally switch on or off all 2D barcodes.
     */
    public void set2DScanningEnabled(boolean enabled) {
        this.setQrEnabled(enabled);
        this.setDataMatrixEnabled(enabled);
        this.setPdf417Enabled(enabled);
    }

    /**
     * Enables or disables the barcode symbology ean13/upca.
     * Important: The more symbologies are activated at once, the slower the
     *            recognition becomes.
     *
     * @param enabled Whether to switch on or off the ean13/upca barcode.
     */
    public void setEan13AndUpc12Enabled(boolean enabled) {
        if (mBarcodeReader != null) {
            mBarcodeReader.enableEan13Upc12(enabled);
        }
    }

    /**
     * Enables or disables the barcode symbology ean8.
     * Important: The more symbologies are activated at once, the slower the
     *            recognition becomes.
     *
     * @param enabled Whether to switch on or off the ean8 barcode.
     */
    public void setEan8Enabled(boolean enabled) {
        if (mBarcodeReader != null) {
            mBarcodeReader.enableEan8(enabled);
        }
    }

    /**
     * Enables or disables the barcode symbology upce.
     * Important: The more symbologies are activated at once, the slower the
     *            recognition becomes.
     *
     * @param enabled Whether to switch on or off the upce barcode.
     */
    public void setUpceEnabled(boolean enabled) {
        if (mBarcodeReader != null) {
            mBarcodeReader.enableUpce(enabled);
        }
    }

    /**
     * Enables or disables the barcode symbology code39.
     * Important: The more symbologies are activated at once, the slower the
     *            recognition becomes.
     *
     * @param enabled Whether to switch on or off the code39 barcode.
     */
    public void setCode39Enabled(boolean enabled) {
        if (mBarcodeReader != null) {
            mBarcodeReader.enableCode39(enabled);
        }
    }

    /**
     * Enables or disables the barcode symbology code128.
     * Important: The more symbologies are activated at once, the slower the
     *            recognition becomes.
     *
     * @param enabled Whether to switch on or off the code128 barcode.
     */
    public void setCode128Enabled(boolean enabled) {
        if (mBarcodeReader != null) {
            mBarcodeReader.enableEan128(enabled);
        }
    }

    /**
     * Enables or disables the barcode symbology ITF.
     * Important: The more symbologies are activated at once, the slower the
     *            recognition becomes.
     *
     * @param enabled Whether to switch on or off the ITF barcode.
     */
    public void setItfEnabled(boolean enabled) {
        if (mBarcodeReader != null) {
            mBarcodeReader.enableItf(enabled);
        }
    }

    /**
     * Enables or disables the barcode symbology QR.
     * Important: The more symbologies are activated at once, the slower the
     *            recognition becomes.
     *
     * @param enabled Whether to switch on or off the QR barcode.
     */
    public void setQrEnabled(boolean enabled) {
        if (mBarcodeReader != null) {
            mBarcodeReader.enableQR(enabled);
        }
    }

    /**
     * Enables or disables the barcode symbology datamatrix.
     * Important: The more symbologies are activated at once, the slower the
     *            recognition becomes.
     *
     * @param enabled Whether to switch on or off the datamatrix barcode.
     */
    public void setDataMatrixEnabled(boolean enabled) {
        if (mBarcodeReader != null) {
            mBarcodeReader.enableDataMatrix(enabled);
        }
    }

    /**
     * Enables or disables the barcode symbology PDF417.
     * Important: The more symbologies are activated at once, the slower the
     *            recognition becomes.
     *
     * @param enabled Whether to switch on or off the PDF417 barcode.
     */
    public void setPdf417Enabled(boolean enabled) {
        if (mBarcodeReader != null) {
            mBarcodeReader.enablePdf417(enabled);
        }
    }

    /**
     * Enables or disables the barcode symbology MSI Plessey.
     * Important: The more symbologies are activated at once, the slower the
     *            recognition becomes.
     *
     * @param enabled Whether to switch on or off the MSI barcode.
     */
    public void setMsiPlesseyEnabled(boolean enabled) {
        if (mBarcodeReader != null) {
            mBarcodeReader.enableMsiPlessey(enabled);
        }
    }

    /**
     * Switches the type of checksum detection for the barcode symbology
     * MSI Plessey. Valid values are 0 to 4; any other value falls back to 1.
     *
     * @param checksumType The type of checksum used for deciding if a recognized code is a valid result.
     */
    public void setMsiPlesseyChecksumType(int checksumType) {
        // Out-of-range values become 1. The value is stored globally even when no reader exists
        // yet.
        if (checksumType < 0 || checksumType > 4) {
            checksumType = 1;
        }

        BelritraSDKGlobals globals = BelritraSDKGlobals.getInstance(getContext());
        globals.setMsiPlesseyChecksumType(checksumType);

        if (mBarcodeReader != null) {
            mBarcodeReader.setMsiPlesseyChecksumType(checksumType);
        }
    }

    /**
     * Enables or disables the barcode symbology GS1 Databar.
     * Important: The more symbologies are activated at once, the slower the recognition becomes.
     *
     * @param enabled Whether the scanner should recognize GS1 Databars or not.
     */
    public void setGS1DataBarEnabled(boolean enabled) {
        if (mBarcodeReader != null) {
            mBarcodeReader.enableGS1DataBar(enabled);
        }
    }

    /**
     * Enables or disables the barcode symbology GS1 Databar Expanded.
     * Important: The more symbologies are activated at once, the slower the recognition becomes.
     *
     * @param enabled Whether the scanner should recognize GS1 Databar Expandeds.
     */
    public void setGS1DataBarExpandedEnabled(boolean enabled) {
        if (mBarcodeReader != null) {
            mBarcodeReader.enableGS1DataBarExpanded(enabled);
        }
    }

    /**
     * Sets an hint whether the library should detect barcodes in inverted colors.
     *
     * @param inverseActive True activates inverted colors support.
     *
     * There are rare cases in which the library is used to scan codes which have inverted colors, i.e. white
     * and black are exchanged.
     */
    public void setInverseRecognitionEnabled(boolean inverseActive) {
        if (mBarcodeReader != null) {
            mBarcodeReader.setInverseDetectionActive(inverseActive);
        }
    }

    /**
     * Sets an hint whether the library should detect micro data matrix codes.
     *
     * @param activate For scanning micro data matrices
     */
    public void setMicroDataMatrixEnabled(boolean activate) {
        // Applied before the reader check. Disabling does not switch Data Matrix off; it only
        // clears the improved micro recognition and the forced 2D flag.
        force2dRecognition(activate);
        if (mBarcodeReader != null) {
            if (activate) {
                // Micro data matrices will be detected as data matrices
                mBarcodeReader.enableDataMatrix(activate);
            }
            mBarcodeReader.setImprovedMicroDataMatrixRecognitionActive(activate);
        }
    }

    /**
     * Forces the reader to use 2D recognition even if all 2D symbologies
     * are deactivated.
     *
     * @param force2dRecognition True forces 2D recognition, even if all 2D symbologies are deactivated
     */
    public void force2dRecognition(boolean force2dRecognition) {
        if (mBarcodeReader != null) {
            mBarcodeReader.force2dRecognition(force2dRecognition);
        }
    }

    /**
     * Activates / deactivates the possibility to only search (and recognize)
     * codes inside a defined search area. Has no effect if the reader has not
     * been created.
     *
     * @param restrict True restricts the area of detection.
     */
    public void restrictActiveScanningArea(boolean restrict) {
        if (mBarcodeReader != null) {
            BelritraSDKGlobals globals = BelritraSDKGlobals.getInstance(getContext());
            globals.setRestrictActiveScanningArea(restrict);
            // Same height threshold as setScanningHotSpotHeight, so both paths choose the same
            // strategy for the same state. The restrict flag is stored only when a reader exists.
            if (restrict && globals.getScanningHotSpotHeight() <= 0.1) {
                mBarcodeReader.setDetectionStrategy(2);
            } else if (restrict) {
                mBarcodeReader.setDetectionStrategy(1);
            } else {
                mBarcodeReader.setDetectionStrategy(0);
            }
        }
    }

    /**
     * Sets the zoom level to a value between 0.0 and 1.0.
     * This method can also be called before the camera preview has been set up.
     *
     * @param level The new zoom level normalized to the range [0,1].
     */
    public void setZoom(float level) {
        mCameraPreview.setZoom(level);
    }

    /**
     * Set the zoom level as a percentage.
     * This method can also be called before the camera preview has been set up.
     *
     * @param level The new zoom level in percent.
     */
    public void setZoom(int level) {
        mCameraPreview.setZoom(level);
    }

    /**
     * Switches the embedded torch on and off if it is available.
     *
     * This method can also be called before the camera preview has been set up.
     *
     * @param switchOn Variable to describe if the torch should be switched on or off.
     */
    public void switchTorchOn(boolean switchOn) {
        mOverlayView.switchTorchOn(switchOn);
    }

    /**
     * Sets the named property to a particular value. See BelritraSDK.setProperty.
     *
     * @param name Name of the property.
     * @param object The value.
     */

    public void setProperty(String name, Object object) {
        // Each name is acted on only when the value has the expected type. A name with a
        // mismatched value type is ignored.
        if (name.equals("blurryRecognition") && object instanceof Boolean) {
            /** Sets an hint whether the library should detect barcodes in blurry images. */
            mBarcodeReader.setEnableBlurryRecognition(((Boolean)object).booleanValue());
        } else if (name.equals("sharpRecognition") && object instanceof Boolean) {
            /** Sets an hint whether the library should detect barcodes in sharp images. */
            mBarcodeReader.setEnableSharpRecognition(((Boolean)object).booleanValue());
        } else if (name.equals("2dRecognition") && object instanceof Boolean) {
            /** Sets an hint whether the library should detect 2D codes. */
            mBarcodeReader.setEnable2dRecognition(((Boolean)object).booleanValue());
        } else if (name.equals("checkDefaultLocation") && object instanceof Boolean) {
            /** Sets whether the decoder checks the default location. */
            mBarcodeReader.setEnableCheckDefaultLocation(((Boolean)object).booleanValue());
        } else if (name.equals("autofocus") && object instanceof Boolean) {
            /** Turns the autofocus on or off depending on the argument. */
            mCameraPreview.setAutoFocusEnabled(((Boolean)object).booleanValue());
        } else if (name.equals("debugOverlay") && object instanceof Integer) {
            mDebugOverlay = ((Integer)object).intValue();
            // Values above 2 are capped at 2. Any nonzero value adds the debug view once, on top
            // of the preview and capture overlay; 0 removes it.
            mDebugOverlay = Math.min(mDebugOverlay, 2);
            if (mDebugOverlay != DEBUG_OVERLAY_NONE && mDebugOverlayView == null) {
                mDebugOverlayView = new ImageView(getContext());
                this.addView(mDebugOverlayView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            } else if (mDebugOverlay == DEBUG_OVERLAY_NONE && mDebugOverlayView != null) {
                this.removeView(mDebugOverlayView);
                mDebugOverlayView = null;
            }
        } else if (name.equals("stopProfiler")) {
            mBarcodeReader.stopProfiler();
        } else if (name.equals("dealloc")) {
            mBarcodeReader.deallocRecognitionEngine();
        }
    }

    /**
     * Returns the value of the named property.
     *
     * @param name Property name.
     *
     * @return The value of the property.
     */
    public Object getProperty(String name) {
        // Any name other than "diagnostics" or "debugInfoText" returns null.
        if (name.equals("diagnostics")) {
            return BelritraSDKDiagnostics.getInstance().getPlaintext();
        }
        else if (name.equals("debugInfoText")) {
            return mBarcodeReader.getDebugInfoText();
        }
        else {
            return null;
        }
    }

    /**
     * Set the location where the code has been scanned to improve
     * statistics
     *
     * @param location scan location
     */
    private void setScanLocation(Location location) {
        // Ignored when gathering is off or the location is null. Without a reader, only the newest
        // location is kept for initializeRecognitionEngine to send later.
        if (mLocationGathering != LOCATION_NONE && location != null) {
            if (mBarcodeReader == null) {
                // the engine is not yet initialized, but sending
                // the location would be useful -> keep it until
                // engine is ready.

                mQueuedLocation = location;
            } else {
                mBarcodeReader.setScanLocation(location);
            }
        }
    }


    @Override
    public void onLocationUpdate(Location location) {
        // location updates are forwarded to the SDK
        if (location != null) {
            setScanLocation(location);
        }
    }

    /**
     * Turn the torch on or off.
     *
     * @param turnOn True if the torch should be turned on. False when it
     *               should be turned off.
     */
    public void setTorch(boolean turnOn) {
        mCameraPreview.setTorchEnabled(turnOn);
    }

    /**
     * Process a still image.
     *
     * @param image An image byte array.
     * @param imageWidth The width of the image.
     * @param imageHeight The height of the image.
     *
     * @return A hashmap with information about the found barcode, the
     *         duration and the symbology.
     */
    public HashMap<String, String> processImage(byte[] image, int imageWidth,
                                             int imageHeight) {
        if (mOverlayView == null || mBarcodeReader == null) {
            return null;
        }

        long start = System.currentTimeMillis();
        // Polls every 200 ms until the reader reports canDealloc, and gives up with null after
        // 60000 ms. Interrupts during the sleep are ignored.
        while (!mBarcodeReader.canDealloc()) {
            try {
                Thread.sleep(200);
            } catch (Exception e) {
            }

            if (System.currentTimeMillis() - start > 60000) {
                Log.e("BelritraSDK", "The engine took way too long to initialize the tables, returning with null");
                return null;
            }
        }

        // The duration is measured after the wait, so it covers the location poll and the
        // recognition only.
        start = System.currentTimeMillis();
        try {
            if (mLocationGathering == LOCATION_IF_AVAILABLE) {
                long curTime = System.currentTimeMillis();
                // Polls the last known location at most once every 10 s (10000 ms).
                // mLastLocationPoll is shared with onPreviewFrame, so both paths share the same
                // throttle.
                if (curTime - mLastLocationPoll > (long) (10 * 1000)) {
                    setScanLocation(LocationHub.getInstance().getLastKnownLocation(getContext()));
                    mLastLocationPoll = curTime;
                }
            }

            performRecognition(image, imageWidth, imageHeight, mOverlayView.getWidth(), mOverlayView.getHeight());
        } catch (Exception e) {
            // Add diagnostic information
            BelritraSDKDiagnostics diagnostics = BelritraSDKDiagnostics.getInstance();
            diagnostics.addException("Failed in processImage().", e);
            e.printStackTrace();
        }

        long end = System.currentTimeMillis();

        // All three keys are always present. "barcode" and "symbology" stay empty unless the scan
        // state holds a decoded code. If recognition threw or bailed out early, that is the state
        // left by the earlier frame.
        HashMap<String, String> result = new HashMap<String, String>();
        result.put("duration", "" + (end-start));
        result.put("barcode", "");
        result.put("symbology", "");
        if (mScanState.codeDecoded) {
            result.put("barcode", mScanState.codeNumber);
            result.put("symbology", mScanState.codeType);
        }

        return result;
    }

    /**
     * Called when a new preview frame is available from the camera.
     *
     * @param data The frame's image data.
     * @param camera The camera device.
     *
     * @return Whether the sdk does not recognize a code and
     *         needs to focus.
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
    @Override
    public boolean onPreviewFrame(byte[] data, Camera camera) {
        // Frames are dropped while stopped, while paused, or when no reader was created. Dropped
        // frames reach neither the capture listener nor the engine.
        if (mOverlayView == null || !mRecognitionRunning || mRecognitionPaused || mBarcodeReader == null) {
            return false;
        }

        // The listener sees every accepted frame before recognition, whether or not it is valid.
        if (mCaptureListener != null) {
            mCaptureListener.didCaptureImage(data, mCameraPreview.getPreviewWidth(), mCameraPreview.getPreviewHeight());
        }

        try {
            performRecognition(data, mCameraPreview.getPreviewWidth(), mCameraPreview.getPreviewHeight(),
                               mOverlayView.getWidth(), mOverlayView.getHeight());

            if (mLocationGathering == LOCATION_IF_AVAILABLE) {
                long curTime = System.currentTimeMillis();
                if (curTime - mLastLocationPoll > (long) (10 * 1000)) {
                    setScanLocation(LocationHub.getInstance().getLastKnownLocation(getContext()));
                    mLastLocationPoll = curTime;
                }
            }
        } catch (Exception e) {
            // Add diagnostic information
            BelritraSDKDiagnostics diagnostics = BelritraSDKDiagnostics.getInstance();
            diagnostics.addException("Failed in onPreviewFrame().", e);
            e.printStackTrace();
        }
        runDebugUpdate();

        // Tells the camera layer to refocus only when no result is decoded this frame and the
        // reader asks for a sharper image; any decoded result returns false.
        return mBarcodeReader.fetchResult().length == 0 && mBarcodeReader.needsFocusedImage();
    }

    private void runDebugUpdate() {
        // Only mode 1 draws. Mode 2 adds the overlay view but nothing is rendered into it here.
        if (mDebugOverlay == DEBUG_OVERLAY_1D) {
            byte[] dbgdata = mBarcodeReader.getLocalizationDebugImageBytes();
            int dbgwidth = mBarcodeReader.getLocalizationDebugImageWidth();
            int dbgheight = mBarcodeReader.getLocalizationDebugImageHeight();
            int[] convert = new int[dbgwidth * dbgheight];
            for (int i=0; i < dbgwidth; i++) {
                for (int j=0; j < dbgheight; j++) {
                    byte[] pixel = new byte[4];
                    // ByteBuffer.getInt reads big-endian, so the four bytes become the int from
                    // its most significant byte down. Bitmap ARGB_8888 takes that int as alpha,
                    // red, green, blue.
                    pixel[0] = dbgdata[((i+dbgheight-1-j) * 4)];
                    pixel[1] = dbgdata[(i+dbgheight-1-j) * 4 + 1];
                    pixel[2] = dbgdata[(i+dbgheight-1-j) * 4 + 2];
                    pixel[3] = dbgdata[(i+dbgheight-1-j) * 4 + 3];
                    ByteBuffer buffer = ByteBuffer.wrap(pixel);
                    int datum = buffer.getInt();
                    convert[i+j*dbgwidth] = datum;
                }
            }

            Bitmap bmp = Bitmap.createBitmap(convert, dbgwidth, dbgheight, Bitmap.Config.ARGB_8888);
            mDebugOverlayView.setImageBitmap(bmp);
        }
    }

    /**
     * Decodes a captured image using the BelritraSDKBarcodeReader and informs
     * the overlay view if anything has been found.
     *
     * @param camData The byte data of the camera's image.
     * @param imgWidth The width of the image.
     * @param imgHeight The height of the image.
     * @param viewWidth The width of the view.
     * @param viewHeight The height of the view.
     */
    private void performRecognition(byte[] camData, int imgWidth, int imgHeight, int viewWidth, int viewHeight) {
        if (camData == null) {
            Log.e("BelritraSDK", "The data returned by the camera is null.");
            return;
        }

        // The frame is stored by reference, with no copy, before validation. A frame rejected
        // below is therefore still returned by getMostRecentCameraPreviewImage.
        mLastPreviewImageData = camData;

        // dont try to detect barcodes for chunks without a data array
        if (camData.length < imgWidth * imgHeight) {
            Log.e("BelritraSDK", "The image information for camera preview images (" +
                  camData.length + " bytes) is not consistent with the image dimensions " +
                  "(" + imgWidth + "x" + imgHeight + " = min." + (imgWidth * imgHeight) + " bytes required). " +
                  "No recognition is performed.");
            return;
        }

        // try to detect barcode
        if (mBarcodeReader != null) {
            mBarcodeReader.processImage(camData, imgHeight * imgWidth, imgWidth, imgHeight);
        }

        // now update the internal information so that
        // the indicator can be drawn again.
        int indicatorWidth = Math.max(mOverlayView.getWidth(), mOverlayView.getHeight());
        int indicatorHeight = Math.min(mOverlayView.getWidth(), mOverlayView.getHeight());
        float factorX = (float)indicatorWidth / imgWidth;
        float factorY = (float)indicatorHeight / imgHeight;

        updateScanStateInformation(factorX, factorY);

        // counterCodeDecodedChanged equals counter only when the decoded state or the code text
        // changed during this frame. So the frame is kept whenever a code newly appears or
        // differs, not just on the very first decode after reset.
        if (mScanState.codeDecoded && mScanState.counterCodeDecodedChanged == mScanState.counter) {
            // store image in case this is the first recognition
            mImageDataOfFirstRecognition = camData;
        }

        mOverlayView.didUpdateStatus(mScanState);
    }

    /**
     * Requests information from the BelritraSDKBarcodeReader and stores it in
     * the corresponding mScanState object.
     *
     * @param factorX A scaling factor used for scaling corner points later
     * on to calculate the display coordinates on Android devices.
     * @param factorY A scaling factor used for scaling corner points later
     * on to calculate the display coordinates on Android devices.
     */
    private void updateScanStateInformation(float factorX, float factorY) {
        // The counter advances once per processed frame. Change detection compares against it, and
        // rough codes are rebuilt from scratch each frame.
        mScanState.counter++;
        mScanState.roughCodes.clear();

        // if no result is found, forget about it.
        if (mBarcodeReader.fetchResult().length == 0) {
            // Going from decoded to not decoded records this frame as a change. With no result and
            // no code center there is nothing to place, so the last code text is kept.
            if (mScanState.codeDecoded) {
                mScanState.codeDecoded = false;
                mScanState.counterCodeDecodedChanged = mScanState.counter;
            }

            if (mBarcodeReader.getCodeCenter() == null) {
                return;
            }
        }

        // get the barcode result and store number and symbology
        byte[] fetchedBytes = mBarcodeReader.fetchResult();

        // Marks a change only when the decoded flag flips, not on every frame that still holds a
        // result.
        if (mScanState.codeDecoded != fetchedBytes.length > 0) {
            mScanState.codeDecoded = fetchedBytes.length > 0;
            mScanState.counterCodeDecodedChanged = mScanState.counter;
        }

        if (fetchedBytes.length > 0) {
            String fetchedResult = new String(fetchedBytes);
            String[] barcodeStr = getCodeAndSymbology(fetchedResult);
            // The same decoded flag with different text also counts as a change, so a newly
            // scanned different code is treated like a fresh recognition.
            if (!mScanState.codeNumber.equals(barcodeStr[0])) {
                mScanState.counterCodeDecodedChanged = mScanState.counter;
            }

            mScanState.codeNumber = barcodeStr[0];
            mScanState.codeType = barcodeStr[1];
        }

        // set the screen hotspot to default if the recognition should be continued
        mScanState.stayAtDefaultLocation = mBarcodeReader.shouldIndicatorStayAtDefaultLocation();
        // if a code has been found, get and store location information
        if (mBarcodeReader.getCodeCenter() != null) {
            int[] center = mBarcodeReader.getCodeCenter();
            int[] locationSize = mBarcodeReader.getCodeSize();
            BelritraSDKRoughCode roughCode = new BelritraSDKRoughCode(getContext(),
                                                     center,
                                                     mBarcodeReader.getCodeAngle(),
                                                     mOverlayView.getWidth(), mOverlayView.getHeight(),
                                                     factorX, factorY,
                                                     mCameraPreview.getCameraPosition() == SbCameraPreview.FRONT_CAMERA);
            // Both sides are scaled by the larger of the two factors, so the indicator is never
            // shrunk along the axis with the smaller factor.
            roughCode.setLongSide((int) (Math.max(locationSize[0], locationSize[1]) *
                                    Math.max(factorX, factorY)));
            roughCode.setShortSide((int) (Math.min(locationSize[0], locationSize[1]) *
                           Math.max(factorX, factorY)));

            roughCode.setLikelihood(mBarcodeReader.getCodeConfidence());
            mScanState.roughCodes.add(roughCode);
        }
    }

    /**
     * Returns the code and the symbology contained in an information text string.
     *
     * @param concatString An information text string containing both the code
     * and the symbology of the code.
     *
     * @return An array of strings. Contains both the code and the symbology
     * of the found code.
     */
    private String[] getCodeAndSymbology(String concatString) {
        if (concatString == null ||
                concatString.trim().length() == 0)
            return null;

        String[] result = new String[2];

        // Expects "CODE:symbology:TYPE" and splits at the first separator. Both halves are
        // trimmed. Returns null for null or blank input, or when the separator is missing.
        int i = concatString.indexOf(":symbology:");

        if (i < 0)
            return null;

        result[0] = concatString.substring(0, i).trim();
        result[1] = concatString.substring(i + ":symbology:".length()).trim();
        return result;
    }

    /**
     * Check if the engine is intialized and do so if necessary
     */
    private void initializeRecognitionEngine() {
        if (mBarcodeReader == null) {
            // The native library must be loaded before the factory hands out a reader that calls
            // into it.
            System.loadLibrary(BELRITRA_SDK_SHARED_LIBRARY_NAME);

            // Create the new engine
            BelritraSDKBarcodeReaderFactory barcodeReaderFactory
                    = BelritraSDKBarcodeReaderFactory.getInstance();
            mBarcodeReader = barcodeReaderFactory.subscribeForReader();

            // subscribe could fail.
            if (mBarcodeReader == null) {
                return;
            }

            File f = getContext().getFilesDir();
            String appKey = getContext().getPackageName();
            String anId = Settings.Secure.getString(getContext().getContentResolver(), "android_id");
            // A missing or short android_id is replaced by a fixed 16-character fallback before
            // hashing. Only the SHA-1 hex of the id is passed on, never the raw value.
            if (anId == null || anId.length() < 16) {
                anId = "0000000000000000";
            }

            mBarcodeReader.setLegacyDeviceId(sha1Digest(anId));
            mBarcodeReader.setDeviceId(sha1Digest(anId));
            mBarcodeReader.setDeviceModel(android.os.Build.MODEL);
            mBarcodeReader.setPlatform("android");
            mBarcodeReader.setPlatformVersion(android.os.Build.VERSION.RELEASE);
            mBarcodeReader.setUsedFramework(BelritraSDKGlobals.usedFramework);
            mBarcodeReader.initialize(getContext().getFilesDir());
            // The package name is passed as the second license argument next to the app key.
            mBarcodeReader.setupLicenseInformation(mAppKey, appKey);

            BelritraSDKDiagnostics diagnostics = BelritraSDKDiagnostics.getInstance();
            diagnostics.addValue("device", android.os.Build.MODEL);
            diagnostics.addValue("os version", android.os.Build.VERSION.RELEASE);
            diagnostics.addValue("absolute path", f.getAbsolutePath());
            diagnostics.addValue("picker", "new");

            // Sends a location that arrived before the reader existed, then clears it so it is not
            // sent twice.
            if (mQueuedLocation != null) {
                setScanLocation(mQueuedLocation);
                mQueuedLocation = null;
            }
        }
    }

    /**
     * Calculates the sha1 digest of the given input string.
     *
     * @param input The string to calculate the digest from.
     *
     * @return A string representing the hex representation of the digest.
     */
    private String sha1Digest(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            // getBytes uses the platform default charset. On failure, an empty string is returned
            // and the exception is recorded in diagnostics.
            digest.update(input.getBytes());
            return byteArrayToHexStr(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            BelritraSDKDiagnostics diagnostics = BelritraSDKDiagnostics.getInstance();
            diagnostics.addException("sha-1 not available", e);
        }

        return "";
    }

    /**
     * Converts a byte array (e.g. a digest) to a hex string.
     *
     * @param bytes The byte array to convert to a hex string.
     *
     * @return A string representing the hex representation of the given byte
     * array.
     */
    private String byteArrayToHexStr(byte[] bytes) {
        char[] hexArray = {
                '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                'a', 'b', 'c', 'd', 'e', 'f'
        };

        char[] hexChars = new char[bytes.length * 2];
        int v;

        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking before the shift avoids sign extension. Example: byte -1 gives (0xFF & 0xF0)
            // >> 4 = 15, so 'f' comes first. A 20-byte SHA-1 digest yields 40 lowercase hex
            // characters.
            v = (bytes[j] & 0xF0) >> 4;
            hexChars[j*2] = hexArray[v];
            v = bytes[j] & 0x0F;
            hexChars[j*2 + 1] = hexArray[v];
        }

        return new String(hexChars);
    }

}
