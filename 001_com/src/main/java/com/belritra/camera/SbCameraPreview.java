/*
 * Shows a live camera preview in a SurfaceView and hands each preview frame to registered
 * listeners, which can ask for an autofocus in return. Preview start waits for the surface to
 * exist. A background thread then opens the camera and applies size, torch, focus and zoom
 * settings. The thread posts codes to a static Handler, which shows dialogs and resizes the
 * preview off that thread. stopPreview waits for that thread before releasing the camera, and
 * surfaceDestroyed calls it. Torch and zoom values set before the camera opens are stored and
 * applied during the next initialization.
 */
package com.belritra.camera;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.PreviewCallback;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.zenberix.scanditsdk.BelritraSDKDiagnostics;
import com.belritra.camera.focus.SbFocusStrategy;
import com.belritra.camera.focus.SbLegacyFocusStrategy;

import java.io.IOException;
import java.util.ArrayList;

public class SbCameraPreview extends RelativeLayout implements
		SurfaceHolder.Callback, AutoFocusCallback, PreviewCallback {
	/**
	 * Message codes for mHandler; every message carries the owning preview in msg.obj so the
	 * static handler knows which view to act on.
	 */
	private final static int SHOW = 1;
	private final static int HIDE = 2;
	private final static int FAILED = 3;
	private final static int ADJUST = 4;
	private final static int FAILED_PREVIEW = 5;

	private SurfaceView mSurfaceView;
	private SurfaceHolder mSurfaceHolder;
	/**
	 * Listeners get every frame, the resize, camera-open and destroy events, in the order they
	 * were added.
	 */
	private ArrayList<SbCameraPreviewListener> mListeners;
	private int mDisplayOrientation;
	private boolean mAdjustedSubviewDimensions;
	/**
	 * Static, so all instances share at most one "waiting for camera" dialog; the HIDE message
	 * dismisses it whichever preview sent it.
	 */
	private static ProgressDialog mProgressDialog = null;
	private boolean mSurfaceCreated;
	private boolean mStartPreviewOnSurfaceCreated;
	private boolean mTorchOn;
	private float mRelativeZoom;
	private int mZoom;
	private int mMaxZoom;
	private boolean mEnableAutoFocus;
	/**
	 * Frame counter passed to the focus strategy when it decides whether to autofocus; it is reset
	 * to 0 if incrementing ever makes it negative.
	 */
	private long mFrame;
	/**
	 * Stays true for the whole torch switch, including an asynchronous camera restart, and blocks
	 * further torch switches until the init thread clears it.
	 */
	private boolean mSetTorchActive;
	private SbFocusStrategy mFocusStrategy;
	private boolean mAutoFocusing;
	private Camera mCamera;
	private int mPreviewWidth;
	private int mPreviewHeight;
	/**
	 * The single callback buffer the camera fills on API 8 and above; it is handed back after
	 * every frame.
	 */
	private byte[] mPreviewBuffer;
    /**
     * Volatile because the init thread writes it while stopPreview and isCameraBeingStarted read
     * it from other threads.
     */
    private volatile boolean mInitThreadFinished;
    private CameraInitThread mCameraInitThread = null;
    /**
     * Holds BACK_CAMERA or FRONT_CAMERA; openCamera overwrites it with the facing it actually
     * opened when it falls back.
     */
    private int mCameraFacingPreference;

	/**
	 * Created with the default constructor, so it runs on the looper of the thread that first
	 * loads this class; the init thread posts here rather than touching views or dialogs itself.
	 */
	private static Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			SbCameraPreview cameraPreview = (SbCameraPreview)msg.obj;
			if (msg.what == SHOW) {
				// SHOW is sent on every retry of the open loop, so the null check keeps it to one
				// dialog.
				if (mProgressDialog == null) {
					mProgressDialog = ProgressDialog.show(cameraPreview.getContext(),
							"Waiting for Camera",
							"Media server died, waiting for it to restart...",
							true, false);
				}
			} else if (msg.what == HIDE) {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
			} else if (msg.what == FAILED) {
				AlertDialog.Builder builder = new AlertDialog.Builder(cameraPreview.getContext());
				builder.setTitle("Camera Error");
				builder.setMessage("The device failed to give access to the camera.");
				builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			} else if (msg.what == ADJUST) {
				// Runs on the handler thread because it changes the SurfaceView's layout
				// parameters.
				cameraPreview.adjustSubviewDimensions();
			} else if (msg.what == FAILED_PREVIEW) {
				AlertDialog.Builder builder = new AlertDialog.Builder(cameraPreview.getContext());
				builder.setTitle("Camera Error");
				builder.setMessage("The camera failed to start the preview.");
				builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		}
	};

	/**
	 * Values accepted by the constructor, changeCamera and supportsCamera; any value other than
	 * FRONT_CAMERA is handled as the back camera.
	 */
	public static final int BACK_CAMERA = 0;
	public static final int FRONT_CAMERA = 1;

	public SbCameraPreview(Context context) {
		this(context, BACK_CAMERA);
	}

	public SbCameraPreview(Context context, int cameraPosition) {
		super(context);
		mCameraFacingPreference = cameraPosition;
        mDisplayOrientation = 0;
        mAdjustedSubviewDimensions = false;
        mSurfaceCreated = false;
        mStartPreviewOnSurfaceCreated = false;
        mTorchOn = false;
        mRelativeZoom = 0;
        mZoom = 0;
        mMaxZoom = 0;
        mEnableAutoFocus = true; // by default auto focus is enabled
        mFrame = 0;
        mSetTorchActive = false;
        mFocusStrategy = new SbLegacyFocusStrategy();
        mAutoFocusing = false;
        mCamera = null;
        // Starts true so stopPreview does not wait when no init thread was ever started.
        mInitThreadFinished = true;

		mListeners = new ArrayList<SbCameraPreviewListener>();

		mSurfaceView = new SurfaceView(context);
		mSurfaceHolder = mSurfaceView.getHolder();
		// Push-buffer surfaces are required for camera preview on older platform versions and are
		// ignored by newer ones.
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mSurfaceHolder.addCallback(this);
		mPreviewWidth = 0;
		mPreviewHeight = 0;

		// The surface fills this layout until adjustSubviewDimensions replaces these parameters
		// once the preview size is known.
		addView(mSurfaceView, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT));
	}

	public void addListener(SbCameraPreviewListener listener) {
		mListeners.add(listener);
	}

	public void removeListener(SbCameraPreviewListener listener) {
		mListeners.remove(listener);
	}

    @TargetApi(9)
    private boolean hasBackCamera() {
        // Before API 9 there is no per-camera query, so a back camera is assumed to exist.
        if (Build.VERSION.SDK_INT < 9) {
            return true;
        } else {
            int cameraCount = Camera.getNumberOfCameras();
            for (int i = 0; i < cameraCount; i++) {
                try {
                    Camera.CameraInfo info = new Camera.CameraInfo();
                    Camera.getCameraInfo(i, info);
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        return true;
                    }
                } catch (RuntimeException e) {
                    // A failed camera query is treated as a back camera being present.
                    return true;
                }
            }
            return false;
        }
    }

    private boolean hasFrontCamera() {
        return getFirstFrontCamera() >= 0;
    }

    @TargetApi(9)
    private int getFirstFrontCamera() {
        // Before API 9 no front camera can be addressed, so -1 means none; hasFrontCamera relies
        // on that sign.
        if (Build.VERSION.SDK_INT < 9) {
            return -1;
        } else {
            int cameraCount = Camera.getNumberOfCameras();
            for (int i = 0; i < cameraCount; i++) {
                CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(i, info);
                if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
                    return i;
                }
            }
            return -1;
        }
    }

    /**
     * Checks hardware presence only; it does not open the camera or check whether it is free.
     */
    public boolean supportsCamera(int cameraPosition) {
        if (cameraPosition == FRONT_CAMERA) {
            if (this.hasFrontCamera()) {
                return true;
            } else {
                return false;
            }
        } else {
            if (this.hasBackCamera()) {
                return true;
            } else {
                return false;
            }
        }
    }

    public boolean changeCamera(int cameraPosition) {
        // Does nothing when the requested facing is already preferred or absent; the new camera
        // opens asynchronously, so true only means a restart was started.
        if (mCameraFacingPreference != cameraPosition && this.supportsCamera(cameraPosition)) {
            stopPreview();
            mCameraFacingPreference = cameraPosition;
            startPreview();
            return true;
        }
        return false;
    }

    /**
     * Any preference other than FRONT_CAMERA counts as back, so this always asks for the opposite
     * facing.
     */
    public boolean switchCamera() {
        if (mCameraFacingPreference == FRONT_CAMERA) {
            return changeCamera(BACK_CAMERA);
        } else {
            return changeCamera(FRONT_CAMERA);
        }
    }

    public int getCameraPosition() {
        return mCameraFacingPreference;
    }

    public boolean isManualAutoFocusEnabled() {
		// The non-short-circuit & calls the strategy even when autofocus is disabled, and passes
		// mCamera, which may still be null.
		return mEnableAutoFocus & mFocusStrategy.shouldManuallyFocus(mCamera);
	}

	public void setAutoFocusEnabled(boolean enabled) {
		mEnableAutoFocus = enabled;
	}

	public int getPreviewWidth() {
		return mPreviewWidth;
	}

	public int getPreviewHeight() {
		return mPreviewHeight;
	}

	public int getDisplayOrientation() {
		return mDisplayOrientation;
	}

	/**
	 * Setting the once-only flag makes adjustSubviewDimensions return at once, so the surface
	 * keeps whatever layout the caller gives it.
	 */
	public void dontAdjustSubviewDimensions() {
		mAdjustedSubviewDimensions = true;
	}

	private void adjustSubviewDimensions() {
		// The adjustment happens once per view; a later ADJUST message, such as one after a camera
		// restart, is ignored.
		if (mAdjustedSubviewDimensions) {
			return;
		}

		int width = getWidth();
		int height = getHeight();

        // For these listed models in portrait, the surface takes the full display width and 18/20
        // of its height, e.g. 720x1280 gives 720x1152, with no centering and no listener
        // notification.
        if ((Build.MODEL.equals("LT22") ||
            Build.MODEL.equals("LT22i") ||
            Build.MODEL.equals("ST25") ||
            Build.MODEL.equals("ST25i")) &&
            height > width) {

            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(
                    display.getWidth() * 20/20,
                    display.getHeight() * 18/20);

            mSurfaceView.setLayoutParams(rParams);
            mAdjustedSubviewDimensions = true;
            return;
        }

        RelativeLayout.LayoutParams rParams;
		if (height > width) {
			// portrait orientation
			float scale = (float)width / mPreviewHeight;
			int new_preview_width = width;
			int new_preview_height = (int)(scale * mPreviewWidth);
			// Rounds down to a multiple of 8 with a floor of 16, e.g. 965 becomes 960.
			new_preview_height = Math.max(16, new_preview_height - new_preview_height % 8);
			rParams = new RelativeLayout.LayoutParams(new_preview_width, new_preview_height);
		} else {
			// landscape orientation
			float scale = (float)height / mPreviewHeight;
			int new_preview_width  = (int)(scale * mPreviewWidth);
			int new_preview_height = height;
			new_preview_width = Math.max(16, new_preview_width - new_preview_width % 8);
			rParams = new RelativeLayout.LayoutParams(new_preview_width, new_preview_height);
		}
		rParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		mSurfaceView.setLayoutParams(rParams);

        // Listeners receive the same parameters object that was set on the surface, so they can
        // align overlays with it.
        for (SbCameraPreviewListener listener : mListeners) {
            listener.didResizePreview(rParams);
        }

		mAdjustedSubviewDimensions = true;
	}

	public boolean hasTorch() {
		return SbDeviceProperties.hasTorch(mCamera);
	}

	/**
	 * A null strategy is ignored, so mFocusStrategy is never null.
	 */
	public void setFocusStrategy(SbFocusStrategy strategy) {
		if (strategy != null) {
			mFocusStrategy = strategy;
		}
	}

	public SbFocusStrategy getFocusStrategy() {
		return mFocusStrategy;
	}

	public String getFocusMode() {
		return mFocusStrategy.getFocusMode(mCamera);
	}

	private void autoFocusIfNeeded(boolean needsFocus) {
		// Only one autoFocus request is outstanding at a time; mAutoFocusing is cleared in
		// onAutoFocus.
		if (this.isManualAutoFocusEnabled() && !this.isAutoFocusing() && mFocusStrategy.shouldAutoFocus(mFrame, needsFocus)) {
			mCamera.autoFocus(this);
			mAutoFocusing = true;
		}
	}

	public boolean isAutoFocusing() {
		return mAutoFocusing;
	}

	/**
	 * Stores the fraction and clears the absolute zoom so initCamera applies only this one; e.g.
	 * 0.5 with a max zoom of 30 gives level 15.
	 */
	public void setZoom(float zoomPercentage) {
		mRelativeZoom = zoomPercentage;
		mZoom = 0;
		if (mCamera != null) {
			this.changeToZoom((int)(zoomPercentage * mMaxZoom));
		}
	}

	/**
	 * Stores the absolute level and clears the fraction; in initCamera a positive fraction would
	 * otherwise take priority.
	 */
	public void setZoom(int zoom) {
		mZoom = zoom;
		mRelativeZoom = 0;
		if (mCamera != null) {
			this.changeToZoom(zoom);
		}
	}

	private void changeToZoom(int zoom) {
		if (mCamera != null) {
			// Clamps to the range 0 to mMaxZoom, so 40 with a maximum of 30 becomes 30; a failed
			// setParameters is only printed.
			int actualZoom = Math.max(0, Math.min(zoom, mMaxZoom));
			Camera.Parameters parameters = mCamera.getParameters();
			if (parameters.isZoomSupported()) {
				parameters.setZoom(actualZoom);

				try {
					mCamera.setParameters(parameters);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	public boolean isTorchBeingSet() {
		return mSetTorchActive;
	}

	@TargetApi(8)
	public void setTorchEnabled(boolean enabled) {
		// Stored first, so a request made while no camera is open, or during a switch, is applied
		// by the next initCamera.
		mTorchOn = enabled;

		if (mCamera != null && !mSetTorchActive) {
			mSetTorchActive = true;

			// On devices flagged for it, the camera is released and reopened through the normal
			// start path, which applies mTorchOn from scratch.
			if (SbDeviceProperties.shouldRestartCameraOnTorchSwitch()) {
                if (Build.VERSION.SDK_INT < 8) {
                    mCamera.setPreviewCallback(null);
                } else {
                    mCamera.setPreviewCallbackWithBuffer(null);
                }
				mCamera.stopPreview();
				mCamera.release();
				mCamera = null;

				mStartPreviewOnSurfaceCreated = true;
				// Sends the start through startPreview, which runs the init thread;
				// mSetTorchActive stays true until initCamera finishes. surfaceChanged has an
				// empty body here.
				this.surfaceCreated(mSurfaceHolder);
				this.surfaceChanged(mSurfaceHolder, 0, 0, 0);
			} else {
				// Otherwise the flash mode is changed in place, and the switch completes
				// synchronously.
				Camera.Parameters parameters = mCamera.getParameters();
				if (SbDeviceProperties.hasTorch(mCamera)) {
					if (mTorchOn) {
						parameters.setFlashMode(SbDeviceProperties.getFlashModeForTorch(mCamera));
					} else {
						parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					}

					mCamera.setParameters(parameters);
				}

				mSetTorchActive = false;
			}
		}
	}

	@TargetApi(8)
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Wraps to 0 instead of going negative after overflow.
		mFrame ++;
		if (mFrame < 0) {
			mFrame = 0;
		}

		// Each listener's answer is checked separately, but the isAutoFocusing guard allows at
		// most one focus request per in-flight cycle.
		for (SbCameraPreviewListener listener : mListeners) {
			final boolean needsFocus = listener.onPreviewFrame(data, camera);
			this.autoFocusIfNeeded(needsFocus);
		}

		// Returns the single buffer to the camera; until this runs the camera has no buffer to
		// fill, so frames arriving meanwhile are dropped.
		if (Build.VERSION.SDK_INT >= 8 && mCamera != null) {
			mCamera.addCallbackBuffer(mPreviewBuffer);
		}
	}

	public void onAutoFocus(boolean success, Camera camera) {
		// The result is ignored; clearing the flag only allows the next focus request.
		mAutoFocusing = false;
	}

	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceCreated = true;
		// A startPreview call made before the surface existed is replayed here.
		if (mStartPreviewOnSurfaceCreated) {
            this.startPreview();
        }
	}

    public void startPreview() {
        // Without a surface, the request is remembered; with one, a new thread starts only if no
        // thread is running and no camera is open, so repeated calls are harmless.
        if (mSurfaceCreated) {
            if (mCameraInitThread == null && mCamera == null) {
                mCameraInitThread = new CameraInitThread();
                mInitThreadFinished = false;
                mCameraInitThread.start();
            }
        } else {
            mStartPreviewOnSurfaceCreated = true;
        }
    }

    public void stopPreview() {
        // Polls every 200 ms until the init thread ends, so the camera is never released while
        // that thread is still opening or configuring it.
        while (!mInitThreadFinished) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
        }

        if (mCamera != null) {
            // The callback is cleared before stopping and releasing, so no frame is delivered for
            // a released camera.
            if (Build.VERSION.SDK_INT < 8) {
                mCamera.setPreviewCallback(null);
            } else {
                mCamera.setPreviewCallbackWithBuffer(null);
            }
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }

        // Dropped so initCamera allocates one matching the next preview size.
        mPreviewBuffer = null;
    }

	/**
	 * Size and format changes are ignored; sizing comes from the preview resolution chosen in
	 * initCamera.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	public boolean isCameraBeingStarted() {
		return !mInitThreadFinished;
	}

	@TargetApi(8)
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The flag is cleared first so a later startPreview waits for a new surface, and the
		// camera is released before listeners hear the preview is gone.
		mSurfaceCreated = false;
		stopPreview();

		for (SbCameraPreviewListener listener : mListeners) {
			listener.didDestroyPreview();
		}
	}

	/**
	 * Opens and configures the camera off the calling thread; it clears mCameraInitThread and sets
	 * mInitThreadFinished on exit, which lets startPreview start a new thread and stopPreview
	 * continue.
	 */
	@TargetApi(14)
	private class CameraInitThread extends Thread {
        @Override
        public void run() {
            try {
                // Checked again here because a camera may have been opened between the thread's
                // creation and its start.
                if (mCamera == null) {
                    this.startCamera();
                    this.initCamera();
                }
            } finally {
                // Runs even if opening or configuring throws, so stopPreview never waits forever
                // on a dead thread.
                mCameraInitThread = null;
                mInitThreadFinished = true;
            }
        }

        private void startCamera() {
            // Opens with one retry after 500 ms; if both attempts throw, the error dialog is
            // posted and initCamera later sees a null camera.
            try {
                this.openCamera();
            } catch (Exception e) {
                BelritraSDKDiagnostics diagnostics = BelritraSDKDiagnostics.getInstance();
                diagnostics.addException("failed to open camera", e);

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e1) { }
                try {
                    this.openCamera();
                } catch (Exception e1) {
                    diagnostics.addException("failed to open camera again.", e1);
                    // The preview is passed in the message so the static handler can build the
                    // dialog with its context.
                    mHandler.sendMessage(Message.obtain(mHandler, FAILED, SbCameraPreview.this));
                    mCamera = null;
                    return;
                }
            }

            // If the camera is still not open, let's wait a bit for it to open
            int count = 0;
            // retry opening the camera, for at most 100 attempts
            while (mCamera == null && count < 100) {
                // Handles an open that returns null without throwing; it retries up to 100 times
                // with 200 ms pauses, about 20 seconds, with the waiting dialog showing.
                mHandler.sendMessage(Message.obtain(mHandler, SHOW, SbCameraPreview.this));
                count ++;
                this.openCamera();
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                }
            }
            // Sent even when the first open succeeded; the handler ignores it when no dialog is
            // showing.
            mHandler.sendMessage(Message.obtain(mHandler, HIDE, SbCameraPreview.this));

            if (mCamera == null) {
                return;
            }

            // try to determine display orientation to display preview properly.
            try {
                // Devices that cannot show a proper portrait preview keep rotation 0; otherwise
                // the rotation comes from the display rotation and whether the display is taller
                // than wide.
                if (!SbDeviceProperties.canDisplayProperPortraitCameraPreview()) {
                    mDisplayOrientation = 0;
                } else {
                    Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                    float scale = (float)display.getHeight() / (float)display.getWidth();

                    // Example: a 720x1280 display at ROTATION_0 has a height/width ratio of about
                    // 1.78, so the preview is rotated 90 degrees.
                    if (display.getRotation() == Surface.ROTATION_0) {
                        if (scale <= 1.0f) {
                            mDisplayOrientation = 0;
                        } else {
                            mDisplayOrientation = 90;
                        }
                    } else if (display.getRotation() == Surface.ROTATION_90) {
                        if (scale >= 1.0f) {
                            mDisplayOrientation = 270;
                        } else {
                            if (Build.MODEL.equals("Micromax P650")) {
                                mDisplayOrientation = 180;
                            } else {
                                mDisplayOrientation = 0;
                            }
                        }
                    } else if (display.getRotation() == Surface.ROTATION_180) {
                        if (scale <= 1.0f) {
                            mDisplayOrientation = 180;
                        } else {
                            mDisplayOrientation = 270;
                        }
                    } else if (display.getRotation() == Surface.ROTATION_270) {
                        if (scale >= 1.0f) {
                            mDisplayOrientation = 90;
                        } else {
                            if (Build.MODEL.equals("Micromax P650")) {
                                mDisplayOrientation = 0;
                            } else {
                                mDisplayOrientation = 180;
                            }
                        }
                    }
                }

                // The rotation must be set before the preview display is attached and the preview
                // starts.
                mCamera.setDisplayOrientation(mDisplayOrientation);
                mCamera.setPreviewDisplay(mSurfaceHolder);
            } catch (IOException e) {
                BelritraSDKDiagnostics diagnostics = BelritraSDKDiagnostics.getInstance();
                diagnostics.addException("failed to set camera parameters", e);
                // Only an IOException is caught here; the camera is released and initCamera will
                // return early on the null value.
                mCamera.release();
                mCamera = null;
            }

            // Listeners are notified after the block above, whether or not it kept the camera.
            for (SbCameraPreviewListener listener : mListeners) {
                listener.didOpenCamera();
            }

            // Gives the strategy a fresh start for each newly opened camera.
            mFocusStrategy.reset();
        }

        private void openCamera() {
            // Tries the preferred front camera, then a back camera, then a front camera, then the
            // default open; the preference is rewritten to match what was opened.
            if (mCameraFacingPreference == FRONT_CAMERA && SbCameraPreview.this.hasFrontCamera()) {
                mCamera = Camera.open(getFirstFrontCamera());
            } else if (SbCameraPreview.this.hasBackCamera()) {
                mCamera = Camera.open();
                mCameraFacingPreference = BACK_CAMERA;
            } else if (SbCameraPreview.this.hasFrontCamera()) {
                mCamera = Camera.open(getFirstFrontCamera());
                mCameraFacingPreference = FRONT_CAMERA;
            } else {
                mCamera = Camera.open();
                mCameraFacingPreference = BACK_CAMERA;
            }
        }

        private void initCamera() {
            // The flag is cleared so a torch switch that led to a failed open does not block later
            // torch switches.
            if (mCamera == null) {
                mSetTorchActive = false;
                return;
            }

            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            // The resolution is chosen from the camera and the display size; a zero width is only
            // logged, and configuration continues.
            int[] preview_size = SbDeviceProperties.determinePreviewResolutionToUse(mCamera, display.getWidth(), display.getHeight());

            if (preview_size[0] == 0) {
                String message = "No images can be recognized, since your device supports no camera preview images.";
                Log.e("BelritraSDK", message);
            }

            Camera.Parameters parameters = mCamera.getParameters();

            int frame_rate = SbDeviceProperties.determinePreviewFrameRate(mCamera);

            // Per-model overrides replace the chosen size, and for one model the logged frame rate
            // as well.
            if (Build.MODEL.equals("VM670")) {
                // fixed preview size and frame rate for this device
                preview_size[0] = 640;
                preview_size[1] = 480;
                frame_rate = 5;
            }

            if (Build.MODEL.equals("SAMSUNG-SGH-I717")) {
                // fixed preview size for this device
                preview_size[0] = 640;
                preview_size[1] = 480;
            }

            // Models whose name starts with this prefix get a fixed range; the platform gives
            // preview fps ranges in frames per second times 1000.
            if (Build.MODEL.startsWith("Glass")) {
                // Set to 30 FPS
                parameters.setPreviewFpsRange(30000, 30000);
            }

            parameters.setPreviewSize(preview_size[0], preview_size[1]);
            mPreviewWidth = preview_size[0];
            mPreviewHeight = preview_size[1];

            // Posted once the preview size is known, so the layout is computed from real
            // dimensions.
            mHandler.sendMessage(Message.obtain(mHandler, ADJUST, SbCameraPreview.this));

            // Reapplies the stored torch state, which covers a torch request made before the
            // camera opened and the restart path in setTorchEnabled.
            if (hasTorch()) {
                if (mTorchOn) {
                    parameters.setFlashMode(SbDeviceProperties.getFlashModeForTorch(mCamera));
                } else {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                }
            }

            BelritraSDKDiagnostics diagnostics = BelritraSDKDiagnostics.getInstance();
            diagnostics.addValue("resolution", new int[] { mPreviewWidth, mPreviewHeight });
            diagnostics.addValue("frame rate", frame_rate);
            diagnostics.addValue("torch", SbDeviceProperties.hasTorch(mCamera));

            // Settings go in several setParameters calls, so a later rejected setting does not
            // undo the base size and flash mode; each later call resends the whole accumulated
            // object.
            try {
                mCamera.setParameters(parameters);
            } catch (Exception e) {
                diagnostics.addException("failed to set camera parameters", e);
                e.printStackTrace();
            }

            if (Build.VERSION.SDK_INT >= 8) {
                // initialize camera with buffer.
                int bytesPerPixel = (int)Math.ceil(ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8.0f);
                mPreviewBuffer = new byte[mPreviewWidth * mPreviewHeight * bytesPerPixel];
                mCamera.addCallbackBuffer(mPreviewBuffer);
            }

            // A null focus mode from the strategy leaves the camera's current mode unchanged.
            if (mEnableAutoFocus) {
                String focusMode = null;

                try {
                    focusMode = mFocusStrategy.getFocusMode(mCamera);
                    if (focusMode != null) {
                        parameters.setFocusMode(focusMode);
                        mCamera.setParameters(parameters);
                    }
                    diagnostics.addValue("focus mode", "strategy");
                } catch (Exception e) {
                    diagnostics.addValue("focus mode", "failed");
                    e.printStackTrace();
                }
            }

            // mMaxZoom is refreshed for each opened camera; a fraction above 0 wins over the
            // absolute level, and 0 leaves the default zoom.
            if (parameters.isZoomSupported()) {
                mMaxZoom = parameters.getMaxZoom();
                int zoom = mZoom;

                if (mRelativeZoom > 0.0f) {
                    zoom = (int)(mRelativeZoom * mMaxZoom);
                }

                if (zoom > 0) {
                    parameters.setZoom(zoom);

                    try {
                        mCamera.setParameters(parameters);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // For one model on API 14 and above, the recording hint is set; its outcome is
            // recorded in diagnostics.
            if (Build.VERSION.SDK_INT >= 14 && Build.MODEL.equals("Nexus 4")) {
                // use the recording hint on this device
                try {
                    parameters.setRecordingHint(true);
                    mCamera.setParameters(parameters);
                    diagnostics.addValue("recording hint", true);
                } catch (Exception e) {
                    diagnostics.addValue("recording hint", false);
                    e.printStackTrace();
                }
            }

            // Buffered callbacks need API 8; below that, the camera allocates a new array for
            // every frame.
            if (Build.VERSION.SDK_INT < 8) {
                mCamera.setPreviewCallback(SbCameraPreview.this);
            } else {
                mCamera.setPreviewCallbackWithBuffer(SbCameraPreview.this);
            }

            // Any focus request from a previous camera is forgotten, so the first frames can
            // request focus again.
            mAutoFocusing = false;

            // Same one-retry pattern as opening: a second failure posts the preview error dialog
            // and releases the camera.
            try {
                mCamera.startPreview();
            } catch (Exception e) {
                diagnostics.addException("failed to start camera preview", e);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e1) {}
                try {
                    mCamera.startPreview();
                } catch (Exception e1) {
                    diagnostics.addException("failed to start camera preview again", e1);
                    mHandler.sendMessage(Message.obtain(mHandler, FAILED_PREVIEW, SbCameraPreview.this));
                    if (mCamera != null) {
                        if (Build.VERSION.SDK_INT < 8) {
                            mCamera.setPreviewCallback(null);
                        } else {
                            mCamera.setPreviewCallbackWithBuffer(null);
                        }
                        mCamera.release();
                        mCamera = null;
                    }
                    return;
                }
            }

            // Reached only after a successful preview start; it ends any torch switch that
            // restarted the camera.
            mSetTorchActive = false;
        }
    }
}
