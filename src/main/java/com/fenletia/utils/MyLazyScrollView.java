/*
 * A ScrollView that watches flings through a GestureDetector and tells an OnScrollListener whether
 * the content stopped at the bottom, at the top, or in between. getView must be called once the
 * child is in place. It stores the first child and creates the gesture detector and the Handler,
 * which the touch and fling methods then use. dispatchTouchEvent passes every event to onTouch
 * before normal scrolling. onFling turns vertical travel into delayed Handler messages, and their
 * handler reads the scroll position when it runs.
 */
package com.fenletia.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * Feeds touches to a gesture detector. An upward fling posts a delayed check that reports bottom,
 * top or an upward scroll (1) to the listener; a downward fling reports a downward scroll (2).
 */
public class MyLazyScrollView extends ScrollView implements View.OnTouchListener, GestureDetector.OnGestureListener {

	private void doLog(String msg) {
		Utils.doLog(msg);
	}

	public MyLazyScrollView(Context context) {
		super(context);
		doLog("#lazy 0");
		this.context = context;
	}

	public MyLazyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		doLog("#lazy 1" + context.toString());
		this.context = context;
	}

	public MyLazyScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		doLog("#lazy 2");
		this.context = context;
	}

	/**
	 * Widens the protected View method to public, so outside code can read the content height. The
	 * behaviour is unchanged.
	 */
	@Override
	public int computeVerticalScrollRange() {
		return super.computeVerticalScrollRange();
	}

	/**
	 * Public for the same reason; it exposes the current scroll offset.
	 */
	@Override
	public int computeVerticalScrollOffset() {
		return super.computeVerticalScrollOffset();
	}

	private View view;
	private OnScrollListener onScrollListener;

	/**
	 * Returns nothing despite its name. It must run after the child exists and before the first
	 * touch, because onTouch and onFling use the detector and handler that init creates.
	 */
	public void getView() {
		view = getChildAt(0);
		doLog("#lazy getView() " + view);
		doLog("#lazy this.toString() : " + this.toString());

		if (view != null) {
			init();
		}
	}

	private Context context;

	private GestureDetector mGestureDetector;

	@SuppressLint("HandlerLeak")
	private void init() {
		mGestureDetector = new GestureDetector(context, this);
		this.setOnTouchListener(this);

		// The no-argument Handler binds to the calling thread's Looper, so init must run on a
		// thread that has one, normally the UI thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				doLog("#0 msg.what : " + msg.what);
				// Message 1 is an upward fling, message 2 a downward one.
				switch (msg.what) {
				case 1:
					// Bottom when the child's measured height fits within the scroll offset plus
					// the visible height. For example, a child of 2000 with a view of 800 and
					// scrollY 1200 gives 2000 <= 2000, so onBottom is called.
					if (view.getMeasuredHeight() <= getScrollY() + getHeight()) {
						if (onScrollListener != null) {
							onScrollListener.onBottom();
						}
					} else if (getScrollY() == 0) {
						if (onScrollListener != null) {
							onScrollListener.onTop();
						}
					} else {
						if (onScrollListener != null) {
							onScrollListener.onScroll(1);
						}
					}
					break;
				case 2:
					if (onScrollListener != null) {
						onScrollListener.onScroll(2);
					}
					break;
				}
			}
		};
	}

	private Handler handler;

	public interface OnScrollListener {
		void onScroll(int direct);

		void onTop();

		void onBottom();
	}

	public void setOnScrollListener(OnScrollListener onScrollListener) {
		this.onScrollListener = onScrollListener;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		doLog(Utils._FUNC_());
		// dispatchTouchEvent feeds every event, with the child; when the same event then reaches
		// this view's own touch listener, it is not fed twice.
		if (v != this) mGestureDetector.onTouchEvent(event);
		// Returning false leaves the event to the ScrollView's own scrolling.
		return false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		doLog(Utils._FUNC_());
		onTouch(view, ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		doLog(Utils._FUNC_());

		final float yDistance = e1.getY() - e2.getY();// yDistance
														// 上滑为正，下滑为负,e1滑动前位置。e2滑动后位置
		if (yDistance > 30) {
			handler.sendMessageDelayed(handler.obtainMessage(1), 100);
		} else if (yDistance < -120) {
			handler.sendMessageDelayed(handler.obtainMessage(2), 200);
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		doLog("#Lazy onScroll : ");
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	
	

}
