/*
 * A LinearLayout that fades itself out over a configurable duration and then drops to GONE, or
 * reappears at once on show. The hidden flag stops a second hide from restarting a fade. Only
 * visibility is parceled across save and restore, and hidden is rebuilt from it.
 */
package com.calvatra.myapp;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

	/**
	 * Fade length in milliseconds; the constructor replaces it with the value from XML.
	 */
	private int duration = 300;

	/**
	 * Set when a fade starts, not when it ends, so repeated hide calls during the fade are
	 * ignored.
	 */
	private boolean hidden = false;

	private Animation fadeAnimation = null;

	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.SlidingPanel, 0, 0);

		// The duration falls back to 300 when unset.
		duration = a.getInt(R.styleable.SlidingPanel_duration, 300);

		a.recycle();

		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	/**
	 * Moves the panel to GONE once the fade ends, so that it also stops taking layout space.
	 */
	Animation.AnimationListener hideListener = new Animation.AnimationListener() {
		public void onAnimationEnd(Animation animation) {
			SlidingPanel.this.setVisibility(View.GONE);
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationStart(Animation animation) {
		}
	};

	/**
	 * Fades the panel out over duration; hideListener then takes it out of the layout.
	 */
	public void hide() {
		if (!hidden) {
			hidden = true;
			fadeAnimation.setDuration(duration);
			fadeAnimation.setAnimationListener(hideListener);
			startAnimation(fadeAnimation);
		}
	}

	public void show() {
		hidden = false;
		// Cancels any fade still running before the panel is made visible again.
		clearAnimation();
		setVisibility(View.VISIBLE);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		SavedState ss = new SavedState(super.onSaveInstanceState());
		ss.visibility = getVisibility();
		return ss;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());
		setVisibility(ss.visibility);
		// Both INVISIBLE and GONE count as hidden; a state saved mid-fade is still VISIBLE, so it
		// restores shown with hidden false.
		hidden = ss.visibility != View.VISIBLE;
	}

	/**
	 * writeToParcel and the Parcel constructor must handle the visibility int in the same order,
	 * after the super state.
	 */
	static class SavedState extends android.view.View.BaseSavedState {
		int visibility;

		SavedState(Parcelable superState) {
			super(superState);
		}

		private SavedState(Parcel in) {
			super(in);
			visibility = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(visibility);
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}
