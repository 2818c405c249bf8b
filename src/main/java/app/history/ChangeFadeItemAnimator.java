/*
 * Animates item changes in the history list by running a height animation only on rows whose
 * holder is selected. When the animation ends, it reports the row's starting layout height to a
 * listener. Rows that are not selected finish their change at once, with no animation. Returning
 * true from canReuseUpdatedViewHolder makes RecyclerView pass the same holder as old and new, so
 * the animation runs on the view already on screen.
 */
package app.history;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

public class ChangeFadeItemAnimator extends DefaultItemAnimator {

	/**
	 * Factor 2 makes progress follow t to the fourth power, so halfway through the 300 ms duration
	 * the value has covered 1/16 of its change.
	 */
	public static final Interpolator ACCELERATE_INTERPOLATOR = new AccelerateInterpolator(2);

	interface ChangeAnimationListener {
		void onChangeAnimationEnd(RecyclerView.ViewHolder holder, int holderHeight);
	}

	private ChangeAnimationListener listener;

	public ChangeFadeItemAnimator(ChangeAnimationListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean canReuseUpdatedViewHolder(@NonNull RecyclerView.ViewHolder viewHolder) {
		return true;
	}

	@Override
	public boolean animateChange(@NonNull final RecyclerView.ViewHolder oldHolder, @NonNull final RecyclerView.ViewHolder newHolder, @NonNull ItemHolderInfo preInfo, @NonNull ItemHolderInfo postInfo) {
		// The adapter must supply HistoryViewHolder instances; any other holder type fails this
		// cast.
		HistoryAdapter.HistoryViewHolder holder = (HistoryAdapter.HistoryViewHolder)newHolder;
		boolean selected = holder.selected;

		if (!selected) {
			// Finishing right away keeps the item animator from waiting on a change it will not
			// animate.
			dispatchChangeFinished(newHolder, false);
			return false;
		}

		View view = newHolder.itemView;

		AnimatorSet animatorSet = new AnimatorSet();
		ValueAnimator heightAnimator = HeightAnimator.ofViewHeight(view);

		heightAnimator.setDuration(300).setInterpolator(ACCELERATE_INTERPOLATOR);

		// This is read before the animation starts, so the listener receives the layout height the
		// row had at the outset.
		final int holderHeight = newHolder.itemView.getLayoutParams().height;

		animatorSet.play(heightAnimator);
		animatorSet.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				dispatchChangeFinished(newHolder, false);

				if (listener != null) {
					listener.onChangeAnimationEnd(newHolder, holderHeight);
				}
			}

			@Override
			public void onAnimationStart(Animator animation) {
				dispatchChangeStarting(newHolder, false);
			}
		});

		animatorSet.start();
		// Returning false tells the item animator that no runPendingAnimations pass is needed,
		// because the set has already been started.
		return false;
	}
}
