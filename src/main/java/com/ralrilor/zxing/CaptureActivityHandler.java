/*
 * Runs barcode scanning across the main thread and a private decode thread. The constructor sets
 * the reader hints, with QR only by default, and starts the thread. It then starts the preview,
 * asks for one frame for the decode thread, and asks for one autofocus for itself. Each frame is
 * decoded on the decode thread, which sends DECODE_SUCCEEDED or DECODE_FAILED to the handler the
 * activity returns. Here a failure requests the next frame, and a success stops the loop and hands
 * the result to the activity. Frames and focus only flow if the CameraManager camera is already
 * open.
 */
package com.ralrilor.zxing;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.HybridBinarizer;
import com.ralrilor.activity.MipCaptureActivity;

import java.util.Hashtable;
import java.util.Vector;

/**
 * 扫码流程: runs on the main thread and drives the camera (preview, frames, autofocus); a
 * decode thread reads each frame and posts the outcome back here.
 */
public final class CaptureActivityHandler extends Handler {
	private static final int AUTO_FOCUS = 1;
	private static final int DECODE = 2;
	private static final int DECODE_SUCCEEDED = 3;
	private static final int DECODE_FAILED = 4;

	private final MipCaptureActivity activity;
	private final MultiFormatReader multiFormatReader;
	private final HandlerThread decodeThread;
	private final Handler decodeHandler;
	/**
	 * Cleared on success or quit, so later focus and failure messages stop rescheduling.
	 */
	private boolean scanning;

	public CaptureActivityHandler(MipCaptureActivity activity, Vector<BarcodeFormat> decodeFormats, String characterSet) {
		this.activity = activity;
		// A null or empty list falls back to QR codes only.
		if (decodeFormats == null || decodeFormats.isEmpty()) {
			decodeFormats = new Vector<BarcodeFormat>();
			decodeFormats.add(BarcodeFormat.QR_CODE);
		}
		final ViewfinderView viewfinderView = activity.getViewfinderView();
		Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>();
		hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
		if (characterSet != null) {
			hints.put(DecodeHintType.CHARACTER_SET, characterSet);
		}
		// The reader reports candidate points while decoding, so this runs on the decode thread
		// and draws them on the viewfinder.
		hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, new ResultPointCallback() {
			@Override
			public void foundPossibleResultPoint(ResultPoint point) {
				viewfinderView.addPossibleResultPoint(point);
			}
		});
		multiFormatReader = new MultiFormatReader();
		multiFormatReader.setHints(hints);

		decodeThread = new HandlerThread("decode");
		decodeThread.start();
		decodeHandler = new Handler(decodeThread.getLooper()) {
			@Override
			public void handleMessage(Message message) {
				if (message.what == DECODE) {
					decode((byte[]) message.obj, message.arg1, message.arg2);
				}
			}
		};

		scanning = true;
		CameraManager.get().startPreview();
		// The frame goes to decodeHandler so decoding runs off the main thread, while focus
		// results come back to this handler.
		CameraManager.get().requestPreviewFrame(decodeHandler, DECODE);
		CameraManager.get().requestAutoFocus(this, AUTO_FOCUS);
		activity.drawViewfinder();
	}

	/** On the decode thread: reads the framing area of one frame. */
	private void decode(byte[] data, int width, int height) {
		PlanarYUVLuminanceSource source = CameraManager.get().buildLuminanceSource(data, width, height);
		Result rawResult = null;
		try {
			rawResult = multiFormatReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException re) {
			// no code in this frame
		} finally {
			// Reset after every attempt, found or not, so no state carries into the next frame.
			multiFormatReader.reset();
		}
		Handler handler = activity.getHandler();
		if (rawResult != null) {
			Message message = handler.obtainMessage(DECODE_SUCCEEDED, rawResult);
			// The thumbnail is rendered from the framing area's luminance and travels with the
			// result as a Parcelable under barcode_bitmap.
			Bitmap barcode = Bitmap.createBitmap(source.renderThumbnail(), source.getThumbnailWidth(),
					source.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
			message.getData().putParcelable("barcode_bitmap", barcode);
			message.sendToTarget();
		} else {
			handler.sendEmptyMessage(DECODE_FAILED);
		}
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
		case AUTO_FOCUS:
			if (scanning) {
				// CameraManager delays this message 1.5 s after each focus ends, so the request
				// here closes a repeating focus cycle that runs while scanning lasts.
				CameraManager.get().requestAutoFocus(this, AUTO_FOCUS);
			}
			break;
		case DECODE_SUCCEEDED:
			scanning = false;
			Bitmap barcode = message.getData().getParcelable("barcode_bitmap");
			activity.handleDecode((Result) message.obj, barcode);
			break;
		case DECODE_FAILED:
			if (scanning) {
				// Each request yields only one frame, so every failed decode must ask for the next
				// one or scanning stops.
				CameraManager.get().requestPreviewFrame(decodeHandler, DECODE);
			}
			break;
		}
	}

	/** Stops the preview, ends the decode thread and drops what is still queued. */
	public void quitSynchronously() {
		scanning = false;
		CameraManager.get().stopPreview();
		// quit and then join wait for the decode thread to finish any frame in progress before the
		// pending messages are removed.
		decodeThread.quit();
		try {
			decodeThread.join();
		} catch (InterruptedException e) {
			// continue
		}
		// Drops every queued message and runnable of this handler, including a result posted just
		// before the thread ended.
		removeCallbacksAndMessages(null);
	}
}
