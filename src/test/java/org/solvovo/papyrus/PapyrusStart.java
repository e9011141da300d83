package org.solvovo.papyrus;

import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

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
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			android.view.View row = adapter.getView(i, null, list);
			System.out.println("  " + ((TextView) row.findViewById(android.R.id.text1)).getText()
					+ "  (" + ((TextView) row.findViewById(android.R.id.text2)).getText() + ")");
		}
	}
}
