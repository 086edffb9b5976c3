/*
 * A dialog that shows a spinner image and an optional message, built and shown by the static show
 * method. show finds the style, layout and view ids by name through ResUtils, fills in or hides
 * the message and keeps the spinner ImageView. It also sets cancel behaviour, centres the window
 * with a light dim and stores the spinner drawable id. The drawable is applied and any
 * AnimationDrawable is started in onWindowFocusChanged, once the window is attached, because an
 * animation started earlier does not run.
 */
package com.brarebex.modogame.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarebex.android.libs.ui.ResUtils;

public class ProgressHUD extends Dialog {
	/**
	 * Assigned only inside show, and both onWindowFocusChanged and setSpinnerImage use it.
	 */
	private ImageView imageView;
	private int drawableId;
	/**
	 * Looks up resource ids by name, for example viewId("text_message").
	 */
	private ResUtils R;

	public ProgressHUD(Context context) {
		super(context);
		R = ResUtils.getInstance(context);
	}

	public ProgressHUD(Context context, int theme) {
		super(context, theme);
		R = ResUtils.getInstance(context);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Runs on every focus change, including loss of focus, and each time it reloads drawableId
		// and restarts the animation.
		Drawable drawable = getContext().getResources().getDrawable(drawableId);
		imageView.setBackgroundDrawable(drawable);
		if (drawable instanceof AnimationDrawable) {
			AnimationDrawable spinner = (AnimationDrawable) imageView.getBackground();
			spinner.start();
		}
	}

	/**
	 * A null or empty message leaves the text view as it was rather than hiding it; after
	 * show(ctx, null, ...) hides it, setMessage("Loading") makes it visible again.
	 */
	public void setMessage(CharSequence message) {
		if (message != null && message.length() > 0) {
			findViewById(R.viewId("text_message")).setVisibility(View.VISIBLE);
			TextView txt = (TextView) findViewById(R.viewId("text_message"));
			txt.setText(message);
			txt.invalidate();
		}
	}

	/**
	 * Ids of 0 or less are ignored; the new id is also stored so that the next focus change
	 * applies it again.
	 */
	public void setSpinnerImage(int resourceId) {
		if (resourceId > 0) {
			this.drawableId = resourceId;
			if (imageView.getBackground() instanceof AnimationDrawable) {
				AnimationDrawable spinner = (AnimationDrawable) imageView.getBackground();
				spinner.stop();
			}
			imageView.setBackgroundResource(resourceId);
			imageView.invalidate();

			Drawable drawable = imageView.getBackground();
			if (drawable instanceof AnimationDrawable) {
				AnimationDrawable spinner = (AnimationDrawable) drawable;
				spinner.start();
			}
		}
	}

	/**
	 * Any exception from dismiss is printed and dropped, so callers need not check the dialog's
	 * window state first.
	 */
	public static void safeDismiss(final Dialog dialog) {
		if (dialog != null) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static ProgressHUD show(Context context, CharSequence message, int drawableId, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		ResUtils R = ResUtils.getInstance(context);
		ProgressHUD dialog = new ProgressHUD(context, R.styleId("ProgressHUD"));
		// The id is stored rather than applied here; it takes effect on the first focus change.
		dialog.drawableId = drawableId;
		dialog.setTitle("");
		dialog.setContentView(R.layoutId("progress_hud"));
		if (message == null || message.length() == 0) {
			dialog.findViewById(R.viewId("text_message")).setVisibility(View.GONE);
		} else {
			TextView txt = (TextView) dialog.findViewById(R.viewId("text_message"));
			txt.setText(message);
		}

		dialog.imageView = (ImageView) dialog.findViewById(R.viewId("image_spinner"));

		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(cancelListener);
		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		// This is the same attributes object whose gravity was just set, and setAttributes pushes
		// both changes to the window.
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.dimAmount = 0.2f;
		dialog.getWindow().setAttributes(lp);
		dialog.show();

		return dialog;

	}

}
