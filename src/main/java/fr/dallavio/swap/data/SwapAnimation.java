package fr.dallavio.swap.data;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.widget.Button;

/**
 * Static view animations, all of which last DURATION_SLIDE_UP (1000 ms).
 */
public class SwapAnimation {

	public static final int DURATION_SLIDE_UP = 1000; // ms
	public static final float ALPHA_APPEAR = 1.0f;
	public static final float ALPHA_FADE = 0.0f;
	/**
	 * This value is in raw pixels, so the visible distance shrinks on denser screens.
	 */
	public static final int TRANSLATION_SLIDE_UP = -100; // px

	/**
	 * The button stays disabled until toAppear's animation ends, so the transition cannot be
	 * retriggered mid-way.
	 */
	public static void slideUpTransition(final View toFade, View toAppear, View ref, final Button toDeactivate) {
		toDeactivate.setEnabled(false);
		SwapAnimation.slideUpFade(toFade);
		SwapAnimation.slideUpAppear(toAppear, ref);
		// Must follow slideUpAppear. animate() returns that view's animator, so the listener
		// attaches to the animation just started.
		toAppear
				.animate()
				.setListener(
						new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								super.onAnimationEnd(animation);
								toDeactivate.setEnabled(true);
							}
						}
				);
	}

	/**
	 * Fade up out.
	 *
	 * @param v View to fade up out
	 */
	public static void slideUpFade(final View v) {
		v.animate()
		 .translationY(TRANSLATION_SLIDE_UP)
		 .alpha(ALPHA_FADE)
		 .setDuration(DURATION_SLIDE_UP)
		 .setListener(
				 new AnimatorListenerAdapter() {
					 @Override
					 public void onAnimationEnd(Animator animation) {
						 super.onAnimationEnd(animation);
						 // GONE after the fade frees the space the view took in the layout.
						 v.setVisibility(View.GONE);
					 }
				 }
		 );
	}

	/**
	 * Appear staying under a reference element.
	 *
	 * @param v   View to show
	 * @param ref Reference
	 */
	public static void slideUpAppear(final View v, View ref) {
		// Alpha is zeroed before VISIBLE so the view never flashes at full opacity.
		v.setAlpha(ALPHA_FADE);
		v.setVisibility(View.VISIBLE);
		// y is absolute within the parent: the top of v lands on ref's bottom edge. For example, a
		// ref bottom of 300 px puts v's top at 300 px.
		v
				.animate()
				.y(ref.getBottom())
				.alpha(ALPHA_APPEAR)
				.setDuration(DURATION_SLIDE_UP);
	}

	public static void slideVerticallyToPosition(final View v, int positionY) {
		v
				.animate()
				.y(positionY)
				.setDuration(DURATION_SLIDE_UP);
	}

	/**
	 * Fade out.
	 *
	 * @param v View to fade out
	 */
	public static void fade(final View v) {
		v
				.animate()
				.alpha(ALPHA_FADE)
				.setDuration(DURATION_SLIDE_UP);
	}

	/**
	 * Appear (fade in).
	 *
	 * @param v View to show
	 */
	public static void appear(View v) {
		v.setAlpha(ALPHA_FADE);
		v.setVisibility(View.VISIBLE);
		v
				.animate()
				.alpha(ALPHA_APPEAR)
				.setDuration(DURATION_SLIDE_UP);
	}
}
