package org.solvovo.papyrus;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric stands in for the device and hosts Papyrus, the launcher, through its
 * lifecycle, then prints what its screen shows. Not a test; run it with -Dtest=PapyrusStart.
 */
@RunWith(RobolectricTestRunner.class)
public class PapyrusStart {
	@Test
	public void start() {
		Papyrus papyrus = Robolectric.buildActivity(Papyrus.class).setup().get();
		System.out.println(papyrus.getTitle());
		ListView list = papyrus.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			System.out.println("  " + PapyrusTest.rowText(list, i, android.R.id.text1)
					+ "  (" + PapyrusTest.rowText(list, i, android.R.id.text2) + ")");
		}
	}
}
