package uk.co.jalrolix.wikiapp;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Host part: on a device, Spinner.setSelection only records the position, and the listener hears of a
 * change on the next layout. Robolectric's own shadow calls the listener at once on every call, which
 * turns a listener that re-selects its own item into endless recursion. This keeps the device's way.
 */
@Implements(AbsSpinner.class)
public class DeviceSpinnerShadow extends ShadowAbsSpinner {
	@RealObject AbsSpinner real;

	@Implementation
	@Override
	protected void setSelection(int position) {
		reflector(SpinnerReflector.class, real).setSelection(position);
	}

	@ForType(AbsSpinner.class)
	interface SpinnerReflector {
		@Direct
		void setSelection(int position);
	}
}
