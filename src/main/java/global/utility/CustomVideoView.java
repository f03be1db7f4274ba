/*
 * A VideoView that keeps the screen on during playback and reports the first user interaction to a
 * listener exactly once. Touch, trackball and any key except volume keys count as interaction and
 * are consumed. A flag stops later events from calling the listener again, and the stored size is
 * kept for callers.
 */
package global.utility;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.VideoView;

public class CustomVideoView extends VideoView {
	public interface AnyEventListener {
		void onEvent();
	};

	/**
	 * Set after the listener fires, so each instance notifies at most once.
	 */
	private boolean mEventSent = false;
	private Point mSize;
	private AnyEventListener mAnyEventListener;

	public CustomVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setKeepScreenOn(true);
	}

	public void setSize(Point size) {
		mSize = size;
	}

	public void setAnyEventListener(AnyEventListener anyEventListener) {
		mAnyEventListener = anyEventListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		onEvent();
		return true;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		onEvent();
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys keep their default handling and do not count as interaction.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
			keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
			keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
			return super.onKeyDown(keyCode, event);
		}

		onEvent();
		return true;
	}


	private void onEvent() {
		if (mEventSent) return;

		// A listener must be set before the first interaction, because it is called without a null
		// check.
		mAnyEventListener.onEvent();
		mEventSent = true;
	}

}
