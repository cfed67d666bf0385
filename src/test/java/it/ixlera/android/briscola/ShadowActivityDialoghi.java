package it.ixlera.android.briscola;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.HashMap;
import java.util.Map;

/**
 * Host (not a test): Activity.showDialog(id) as Android does it. Android's createDialog calls
 * dialog.dispatchOnCreate() before onPrepareDialog, and onPrepareDialog runs at every show; the
 * ShadowActivity of Robolectric 4.18.1 prepares the dialog only when it is created, before its
 * views exist (findViewById gives null). Used by every test and the start (robolectric.properties).
 */
@Implements(Activity.class)
public class ShadowActivityDialoghi extends ShadowActivity {

	@RealObject
	private Activity attivita;
	private final Map<Integer, Dialog> dialoghi = new HashMap<>();

	@Implementation
	protected void showDialog(int id) {
		showDialog(id, null);
	}

	@Override
	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		Dialog dialog = dialoghi.get(id);
		if (dialog == null) {
			dialog = ReflectionHelpers.callInstanceMethod(Activity.class, attivita, "onCreateDialog",
					ClassParameter.from(int.class, id));
			if (dialog == null) return false;
			ReflectionHelpers.callInstanceMethod(Dialog.class, dialog, "dispatchOnCreate",
					ClassParameter.from(Bundle.class, null));
			dialoghi.put(id, dialog);
		}
		ReflectionHelpers.callInstanceMethod(Activity.class, attivita, "onPrepareDialog",
				ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog));
		dialog.show();
		return true;
	}
}
