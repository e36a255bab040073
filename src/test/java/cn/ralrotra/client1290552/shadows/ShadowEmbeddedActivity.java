/*
 * Robolectric shadow of Activity whose getParent() keeps ShadowActivity's answer when it is
 * non-null and otherwise falls back to the real activity's mParent field, read by reflection.
 */
package cn.ralrotra.client1290552.shadows;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * getParent() as Android answers it for an activity embedded by LocalActivityManager.
 */
@Implements(Activity.class)
public class ShadowEmbeddedActivity extends ShadowActivity {
	@Implementation
	@Override
	protected Activity getParent() {
		Activity parent = super.getParent();
		return parent != null ? parent : ReflectionHelpers.<Activity>getField(realActivity, "mParent");
	}
}
