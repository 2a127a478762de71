/*
 * Part of the phone stand-in (see Phone): its display for SurfaceViews. Robolectric's own holder has
 * no surface; this one hands the app a valid surface and a canvas to draw each video frame on.
 */
package standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class PhoneSurfaceView extends ShadowSurfaceView {
	private final Display holder = new Display();

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return holder;
	}

	@Override
	public FakeSurfaceHolder getFakeSurfaceHolder() {
		return holder;
	}

	/** A surface of the view's size; what the app posts stays in frame. */
	public static class Display extends FakeSurfaceHolder {
		/** The display's own surface, always valid (a texture's surface has no native part here). */
		private final Surface surface = new Surface() {
			@Override
			public boolean isValid() {
				return true;
			}
		};
		public volatile Bitmap frame = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

		@Override
		public void emitSurfaceChanged(int format, int width, int height) {
			frame = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
			super.emitSurfaceChanged(format, width, height);
		}

		@Override
		public Surface getSurface() {
			return surface;
		}

		@Override
		public Canvas lockCanvas() {
			return new Canvas(frame);
		}
	}
}
