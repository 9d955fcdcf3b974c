/* Stand-in for the fluent view animator the app uses (class a): rotation, scale, duration and alpha
 * of one view, run through the framework's ViewPropertyAnimator. */
package c.e.c;

import android.view.View;
import android.view.ViewPropertyAnimator;

public class a_2 {

    private final ViewPropertyAnimator animator;

    private a_2(View view) {
        animator = view.animate();
    }

    public static a_2 b(View view) {
        return new a_2(view);
    }

    public a_2 c(float rotation) {
        animator.rotation(rotation);
        return this;
    }

    public a_2 d(float scale) {
        animator.scaleX(scale).scaleY(scale);
        return this;
    }

    public a_2 e(long duration) {
        animator.setDuration(duration);
        return this;
    }

    public a_2 a(float alpha) {
        animator.alpha(alpha);
        return this;
    }

    public void f() {
        animator.start();
    }
}
