/*
 * Shows the back camera's preview in a child SurfaceView and decodes preview frames with ZXing
 * until one yields a barcode, which is posted once to the ResultHandler on the main thread. The
 * preview starts only when the camera is open (startCamera) and the surface exists
 * (surfaceCreated); startPreview checks both, so these can happen in either order. Frames are
 * requested one at a time with setOneShotPreviewCallback and re-requested after each failed
 * decode. A success clears resultHandler, which stops further requests until setResultHandler is
 * called again. stopCamera releases the camera, and dispatchDraw draws a centred framing square.
 */
package com.melvovio.app.views.zxing;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;
import java.util.List;

/**
 * A camera barcode scanner: the back camera's preview under a framing square, each preview frame
 * decoded with ZXing (as it comes, then turned a quarter for portrait) until one gives a result,
 * which goes once to the ResultHandler on the main thread.
 */
public class ZXingScannerView extends FrameLayout implements Camera.PreviewCallback, SurfaceHolder.Callback {

	public interface ResultHandler {
		void handleResult(Result rawResult);
	}

	/**
	 * One reader serves every frame and is reset after each decode attempt.
	 */
	private final MultiFormatReader reader = new MultiFormatReader();
	/**
	 * Preview callbacks are not guaranteed to arrive on the main thread, so results are posted to
	 * the main looper.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private SurfaceView preview;
	private Camera camera;
	private ResultHandler resultHandler;
	/**
	 * surfaceReady follows the surface's lifetime; previewing stops startPreview from starting
	 * twice.
	 */
	private boolean autoFocus = true, flash, surfaceReady, previewing;

	public ZXingScannerView(Context context) {
		this(context, null);
	}

	public ZXingScannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		framePaint.setColor(Color.WHITE);
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
	}

	/** Puts the camera preview into this view. */
	public void setupLayout() {
		// Repeated calls add only one preview surface.
		if (preview != null) return;
		preview = new SurfaceView(getContext());
		preview.getHolder().addCallback(this);
		addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setResultHandler(ResultHandler resultHandler) {
		this.resultHandler = resultHandler;
		// Re-arms frame delivery, which stopped after a previous result cleared the handler.
		if (camera != null && previewing) camera.setOneShotPreviewCallback(this);
	}

	/** Opens the back camera; the preview starts as soon as its surface exists. */
	public void startCamera() {
		if (camera != null) return;
		setupLayout();
		try {
			// Camera.open() with no id opens the first back-facing camera and returns null when
			// there is none; that null is caught below.
			camera = Camera.open();
		} catch (RuntimeException e) {
			camera = null; // no camera, or in use
		}
		if (camera == null) return;
		// Focus and flash are set before the preview starts.
		applyParameters();
		startPreview();
	}

	public void stopCamera() {
		if (camera == null) return;
		try {
			// The callback is removed first so no frame is delivered to a released camera.
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
		} catch (RuntimeException e) {
			// already stopped
		}
		camera.release();
		camera = null;
		// surfaceReady is left as it is, so the next startCamera can start the preview at once if
		// the surface still exists.
		previewing = false;
	}

	public void setAutoFocus(boolean autoFocus) {
		this.autoFocus = autoFocus;
		if (camera != null) applyParameters();
	}

	public boolean isFlashSupported() {
		if (!getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) return false;
		// Without an open camera, only the system feature is checked.
		if (camera == null) return true;
		List<String> modes = camera.getParameters().getSupportedFlashModes();
		return modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH);
	}

	public boolean getFlash() {
		return flash;
	}

	public void setFlash(boolean flash) {
		this.flash = flash;
		if (camera != null) applyParameters();
	}

	private void applyParameters() {
		try {
			Camera.Parameters p = camera.getParameters();
			// The requested mode is applied only if supported; otherwise the camera keeps its
			// current mode.
			String focus = autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : Camera.Parameters.FOCUS_MODE_FIXED;
			List<String> focusModes = p.getSupportedFocusModes();
			if (focusModes != null && focusModes.contains(focus)) p.setFocusMode(focus);
			String flashMode = flash ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
			List<String> flashModes = p.getSupportedFlashModes();
			if (flashModes != null && flashModes.contains(flashMode)) p.setFlashMode(flashMode);
			camera.setParameters(p);
		} catch (RuntimeException e) {
			// the camera refused the parameters; it keeps its defaults
		}
	}

	private void startPreview() {
		// Called from both startCamera and surfaceCreated; only the later of the two gets past
		// this check.
		if (camera == null || !surfaceReady || previewing) return;
		try {
			camera.setPreviewDisplay(preview.getHolder());
			camera.setDisplayOrientation(displayOrientation());
			camera.setOneShotPreviewCallback(this);
			camera.startPreview();
			previewing = true;
		} catch (IOException | RuntimeException e) {
			// previewing stays false, so a later surface event or startCamera call can retry.
			previewing = false;
		}
	}

	private int displayOrientation() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		try {
			Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, info);
		} catch (RuntimeException e) {
			info.orientation = 90; // the usual mounting of a back camera
		}
		int rotation = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
		int degrees = rotation == Surface.ROTATION_90 ? 90 : rotation == Surface.ROTATION_180 ? 180 : rotation == Surface.ROTATION_270 ? 270 : 0;
		// E.g. sensor orientation 90 with the display at ROTATION_0 gives 90; at ROTATION_90 it
		// gives (90 - 90 + 360) % 360 = 0.
		return (info.orientation - degrees + 360) % 360;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		// Returning without re-arming means no more frames arrive until setResultHandler is
		// called.
		if (resultHandler == null || data == null || cam == null) return;
		Camera.Size size = cam.getParameters().getPreviewSize();
		final Result result = decode(data, size.width, size.height);
		if (result == null) {
			// Only the camera that is currently open is re-armed; a frame from a camera that has
			// since been released is dropped.
			if (cam == camera) cam.setOneShotPreviewCallback(this);
			return;
		}
		final ResultHandler handler = resultHandler;
		// Cleared before posting, so a late frame cannot deliver a second result.
		resultHandler = null;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				handler.handleResult(result);
			}
		});
	}

	/** Decodes the luminance plane of an NV21 frame, as it comes and turned a quarter. */
	private Result decode(byte[] data, int width, int height) {
		// In NV21 the luminance plane is the first width*height bytes; shorter data cannot hold a
		// full frame.
		if (data.length < width * height) return null;
		Result result = decodeLuminance(data, width, height);
		if (result != null) return result;
		byte[] rotated = new byte[width * height];
		for (int y = 0; y < height; y++) {
			// Turns the frame a quarter clockwise: pixel (x, y) goes to row x, column height-1-y.
			// E.g. with width 4 and height 2, (0,0) moves to index 1 and (0,1) to index 0.
			for (int x = 0; x < width; x++) rotated[x * height + height - y - 1] = data[x + y * width];
		}
		return decodeLuminance(rotated, height, width);
	}

	private Result decodeLuminance(byte[] data, int width, int height) {
		// The crop covers the whole frame and the image is not mirrored.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
		try {
			return reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			return null;
		} finally {
			// In finally, so the reader is reset after failures as well as successes.
			reader.reset();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (camera == null || !previewing) return;
		try {
			// Restarting lets startPreview recompute the display orientation for the new surface.
			camera.stopPreview();
		} catch (RuntimeException e) {
			// not previewing
		}
		previewing = false;
		startPreview();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
		if (camera != null && previewing) {
			// The camera stays open; the preview resumes when surfaceCreated fires again.
			camera.stopPreview();
			previewing = false;
		}
	}

	/** Draws the framing square over the preview. */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Five eighths of the shorter side, centred: e.g. 800x1280 gives side 500, left 150, top
		// 390.
		int side = Math.min(getWidth(), getHeight()) * 5 / 8;
		int left = (getWidth() - side) / 2, top = (getHeight() - side) / 2;
		canvas.drawRect(left, top, left + side, top + side, framePaint);
	}
}
