/*
 * Shows short toasts through three cached Toast instances: plain, centered, and a custom TextView
 * with horizontal alignment. Each is created on the first call from the application context and
 * reused afterwards with new text. All methods share lastMessage and the two time stamps, so a
 * message shown by one method affects the repeat check in the others. The context arrives as a
 * WeakReference. A cleared reference shows nothing when a toast must be built, and always shows
 * nothing in showWithGravity.
 */
package com.bravonex.baselib.common;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.InflateException;
import android.widget.TextView;
import android.widget.Toast;

import com.bravonex.baselib.config.CrashReporter;

import java.lang.ref.WeakReference;

public class ToastUtils {

	protected static Toast defaultToast = null;
	protected static Toast gravityToast = null;
	protected static Toast centerToast = null;
	/**
	 * At the end of each call currentShowTime is copied into lastShowTime, which the next call's
	 * repeat check compares against.
	 */
	private static long lastShowTime , currentShowTime;
	private static String lastMessage;

	public static void show(final Context context, final String text) {
		showToast(new WeakReference<Context>(context), text);
	}


	public static void showResource(final Context context, final int resId) {
		if(context != null) {
			Resources res = context.getResources();
			if(res != null)
				showToast(new WeakReference<Context>(context), res.getString(resId));
		}
	}

	public static void showToast(final WeakReference<Context> contextWeakRef, final String text) {
		CrashReporter.logMessage("Show Toast in ToastUtils with : " + text);

		// Only the first call builds the toast; later calls just change its text, so that toast
		// stays in the static field.
		if(defaultToast == null) {
			Context context = contextWeakRef.get();
			if(context != null) {
				try {
					defaultToast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);
					defaultToast.show();
					lastShowTime = System.currentTimeMillis();
				} catch(InflateException e){
					e.printStackTrace();
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			currentShowTime = System.currentTimeMillis();
			// The comparison is by reference, not equals, so an equal string held in a different
			// object counts as a new message.
			if(text == lastMessage) {
				// A repeat is shown again only if at least one millisecond has passed since the
				// previous call.
				if (currentShowTime - lastShowTime > 0) {
					defaultToast.setText(text);
					defaultToast.show();
				}
			} else {
				// Storing the new text first means the next identical call goes through the timing
				// check.
				lastMessage = text;
				defaultToast.setText(text);
				defaultToast.show();
			}
		}
		lastShowTime = currentShowTime;
	}

    //居中显示的toast
    public static void showCenteredToast(final WeakReference<Context> contextWeakRef, final String text){
        if(centerToast == null) {
            Context context = contextWeakRef.get();
            if(context != null) {
                try {
                    centerToast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);
                    centerToast.setGravity(Gravity.CENTER,0,0);
                    centerToast.show();
                    lastShowTime = System.currentTimeMillis();
                } catch(InflateException e){
                        e.printStackTrace();
                }
            }
        } else{
			currentShowTime = System.currentTimeMillis();
			// equals is called on text, so text must not be null once the toast exists.
			if (text.equals(lastMessage)) {
				if (currentShowTime - lastShowTime > 0) {
					centerToast.setText(text);
					// Gravity is reapplied on every show of the cached centered toast.
					centerToast.setGravity(Gravity.CENTER, 0, 0);
					centerToast.show();
				}
			} else {
				lastMessage = text;
				centerToast.setText(text);
				centerToast.setGravity(Gravity.CENTER, 0, 0);
				centerToast.show();
			}
		}

		lastShowTime = currentShowTime;
    }

    public static void showWithGravity(final WeakReference<Context> contextWeakRef, final String text, int gravity){
			// Only exactly RIGHT, LEFT or CENTER pass; any other value, including combinations,
			// returns without showing anything.
			switch (gravity) {
				case Gravity.RIGHT:
				case Gravity.LEFT:
				case Gravity.CENTER:
					break;
				default:
					return;
			}

			Context context = contextWeakRef.get();
			if(context == null)
				return;

			if(gravityToast == null) {
				WeakReference<Toast> gravityToastRef = new WeakReference<Toast>(new Toast(
					context.getApplicationContext()));
				gravityToast = gravityToastRef.get();
				if (gravityToast != null) {
					TextView message = new TextView(context.getApplicationContext());
					message.setText(text);
					// This gravity aligns text inside the TextView; it does not position the toast
					// on screen.
					message.setGravity(gravity);
					message.setBackgroundResource(android.R.drawable.toast_frame);

					gravityToast.setDuration(Toast.LENGTH_SHORT);
					gravityToast.setView(message);
					gravityToast.show();
					lastShowTime = System.currentTimeMillis();
				}
			} else {
				currentShowTime = System.currentTimeMillis();
				if (text.equals(lastMessage)) {
					if (currentShowTime - lastShowTime > 0) {
						// Later calls reuse the TextView built on the first call and ignore the
						// gravity argument, so a first call with LEFT followed by a call with
						// RIGHT still aligns the text left.
						TextView message = (TextView) gravityToast.getView();
						message.setText(text);
						gravityToast.setView(message);
						gravityToast.show();
					}
				} else {
					lastMessage = text;
					TextView message = (TextView) gravityToast.getView();
					message.setText(text);
					gravityToast.setView(message);
					gravityToast.show();
				}
			}

			lastShowTime = currentShowTime;
	 }
}
