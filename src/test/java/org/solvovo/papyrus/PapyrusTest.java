/*
 * Tests the note list, the editor and the settings screen by building their activities under
 * Robolectric against a temporary notes folder that setUp creates and stores as the notePathPref
 * preference. Helpers write notes with a chosen modification time, read them back and pull text
 * out of list rows. They reach the editor the way a user would, through the list's new-note menu
 * item or a row click, and then build the editor from the intent the list started. Each test then
 * checks the files on disk, the titles, the toasts and the dialogs.
 */
package org.solvovo.papyrus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the app, driven through its activities as Robolectric runs them, on real files. */
@RunWith(RobolectricTestRunner.class)
public class PapyrusTest {
	/**
	 * TemporaryFolder gives each test a fresh directory and removes it afterwards, so no test sees
	 * another test's notes.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private File notes;

	@Before
	public void setUp() throws Exception {
		// The path is stored with a trailing slash, and clickingARowOpensTheNoteInTheEditor
		// expects this exact string back as directoryName; some tests overwrite the preference
		// before building an activity.
		notes = temp.newFolder("Notes");
		prefs().putString("notePathPref", notes.getPath() + "/").commit();
	}

	/**
	 * Each call returns a new editor on the application's default preferences, and callers must
	 * commit before building the activity that reads the value.
	 */
	private static SharedPreferences.Editor prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
	}

	/**
	 * The modification time is set after writing, because the write itself would move it; the list
	 * sorts and labels its rows by this time.
	 */
	private File note(String name, String text, long modified) throws Exception {
		File f = new File(notes, name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		f.setLastModified(modified);
		return f;
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * The row is built through the adapter instead of taken from the list's children, so it works
	 * before layout; the id must name a TextView in the row. PapyrusStart also uses this helper,
	 * so it is package-private.
	 */
	static String rowText(ListView list, int position, int id) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * setup drives the editor through create, start and resume, so settings applied on resume are
	 * already in place when this returns.
	 */
	private ActivityController<PapyrusEditor> editor(Intent intent) {
		return Robolectric.buildActivity(PapyrusEditor.class, intent).setup();
	}

	/**
	 * The list activity is built, its new-note item clicked, and the intent it started is the one
	 * the editor receives.
	 */
	private ActivityController<PapyrusEditor> newNote() {
		Papyrus papyrus = Robolectric.buildActivity(Papyrus.class).setup().get();
		shadowOf(papyrus).clickMenuItem(Papyrus.MENU_ITEM_NEW);
		return editor(shadowOf(papyrus).getNextStartedActivity());
	}

	/**
	 * Rows show names without .txt, so callers pass the bare name; only the first intent the list
	 * started is used.
	 */
	private ActivityController<PapyrusEditor> openNote(String name) {
		Papyrus papyrus = Robolectric.buildActivity(Papyrus.class).setup().get();
		ListView list = papyrus.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			if (rowText(list, i, android.R.id.text1).equals(name)) {
				shadowOf(list).performItemClick(i);
			}
		}
		return editor(shadowOf(papyrus).getNextStartedActivity());
	}

	private static EditText text(PapyrusEditor editor) {
		return editor.findViewById(R.id.EditText01);
	}

	@Test
	public void listsTxtNotesNewestFirstWithDayLabels() throws Exception {
		long now = System.currentTimeMillis();
		// Calendar months count from zero, which is why the expected label names the third month.
		note("Old.txt", "a", new java.util.GregorianCalendar(2020, 2, 5, 12, 0).getTimeInMillis());
		note("Newest.txt", "b", now);
		note("Yesterdays.txt", "c", now - DateUtils.DAY_IN_MILLIS);
		note(".hidden.txt", "d", now);
		note("other.md", "e", now);
		new File(notes, "folder.txt").mkdir();
		// The path is stored here without a trailing slash, so the list must also accept that
		// form.
		prefs().putString("notePathPref", notes.getPath()).commit();

		Papyrus papyrus = Robolectric.buildActivity(Papyrus.class).setup().get();

		// The hidden note, the .md file and the directory named like a note are all left out,
		// which leaves three notes.
		assertEquals("Papyrus - 3 Notes", papyrus.getTitle().toString());
		ListView list = papyrus.getListView();
		assertEquals(3, list.getAdapter().getCount());
		// Each row shows the name without its extension over a day label, with the newest row
		// first.
		String[][] rows = {{"Newest", "Today"}, {"Yesterdays", "Yesterday"}, {"Old", "Mar 05, 2020"}};
		for (int i = 0; i < rows.length; i++) {
			assertEquals(rows[i][0], rowText(list, i, android.R.id.text1));
			assertEquals(rows[i][1], rowText(list, i, android.R.id.text2));
		}
	}

	@Test
	public void missingFolderIsCreatedOnYesAndReportedOnNo() {
		File missing = new File(notes, "Missing");
		prefs().putString("notePathPref", missing.getPath() + "/").commit();

		Papyrus refused = Robolectric.buildActivity(Papyrus.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Create Note Directory?", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The button click is handled through the main looper's queue, so the queue is idled
		// before the title is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Papyrus - Directory Not Found", refused.getTitle().toString());
		// With no folder, the new-note item starts nothing.
		shadowOf(refused).clickMenuItem(Papyrus.MENU_ITEM_NEW);
		assertNull(shadowOf(refused).getNextStartedActivity());
		assertFalse(missing.exists());

		Papyrus accepted = Robolectric.buildActivity(Papyrus.class).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(missing.isDirectory());
		assertEquals("Papyrus - 0 Notes", accepted.getTitle().toString());

		prefs().putString("notePathPref", "").commit();
		// An empty setting falls back to the root folder; the field is read directly because the
		// test shares the package.
		assertEquals("/", Robolectric.buildActivity(Papyrus.class).setup().get().notesFolderPref);
	}

	@Test
	public void clickingARowOpensTheNoteInTheEditor() throws Exception {
		note("Groceries.txt", "milk\neggs", System.currentTimeMillis());

		PapyrusEditor editor = openNote("Groceries").get();

		assertEquals("Groceries.txt", editor.getIntent().getStringExtra("fileName"));
		assertEquals(notes.getPath() + "/", editor.getIntent().getStringExtra("directoryName"));
		assertFalse(editor.getIntent().getBooleanExtra("fileIsNew", true));
		assertEquals("Papyrus - Groceries.txt", editor.getTitle().toString());
		// The file has no final newline, but the loaded text ends with one.
		assertEquals("milk\neggs\n", text(editor).getText().toString());

		Papyrus papyrus = Robolectric.buildActivity(Papyrus.class).setup().get();
		// The file is removed after the list was built, so the row is still there but the editor
		// cannot read the note.
		assertTrue(new File(notes, "Groceries.txt").delete());
		shadowOf(papyrus.getListView()).performItemClick(0);
		assertTrue(editor(shadowOf(papyrus).getNextStartedActivity()).get().isFinishing());
		assertEquals("Note Not Opened", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void newNoteIsNamedFromItsFirstLineOnSave() throws Exception {
		PapyrusEditor editor = newNote().get();
		assertEquals("Papyrus - New Note", editor.getTitle().toString());

		text(editor).setText("  Groceries  \nmilk");
		shadowOf(editor).clickMenuItem(PapyrusEditor.MENU_ITEM_SAVE);

		// The file keeps the text exactly as typed, while its name comes from the first line with
		// the spaces trimmed.
		assertEquals("  Groceries  \nmilk", read(new File(notes, "Groceries.txt")));
		assertEquals("Note Saved", ShadowToast.getTextOfLatestToast());
		assertEquals("Papyrus - Groceries.txt", editor.getTitle().toString());

		PapyrusEditor lost = newNote().get();
		// The note is deleted first because File.delete fails on a folder that is not empty;
		// without the folder the save has to fail.
		assertTrue(new File(notes, "Groceries.txt").delete() && notes.delete());
		text(lost).setText("Lost");
		shadowOf(lost).clickMenuItem(PapyrusEditor.MENU_ITEM_SAVE);
		assertEquals("Note Not Saved", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void newNoteNamesTakeTheFirstNonBlankLineCleaned() throws Exception {
		File taken = note("Taken.txt", "keep", System.currentTimeMillis());
		// The cases cover a name that is already taken, leading blank lines, text with no name in
		// it, path separators, and other characters mapped as the expected names show.
		String[][] cases = {
				{"Taken", "Taken 2.txt"},
				{"  \nGroceries\nmilk", "Groceries.txt"},
				{"\n", "Untitled.txt"},
				{"/home/todo", "_home_todo.txt"},
				{"a\\b!@#~%&{}<>:?|+,\"c", "a_b-()c.txt"}};
		for (String[] c : cases) {
			ActivityController<PapyrusEditor> controller = newNote();
			text(controller.get()).setText(c[0]);
			// Pausing saves the note; deleting each result afterwards both proves the expected
			// name and keeps it from affecting the next case.
			controller.pause();
			assertTrue(c[1], new File(notes, c[1]).delete());
		}
		// The taken name got a suffix, so the existing note was not overwritten.
		assertEquals("keep", read(taken));
	}

	@Test
	public void editingMarksTheTitleAndLeavingSavesIt() throws Exception {
		File f = note("Todo.txt", "call Bob\n", System.currentTimeMillis());
		ActivityController<PapyrusEditor> controller = openNote("Todo");

		// Any edit adds a star to the title until the note is saved.
		text(controller.get()).append("buy milk");
		assertEquals("Papyrus - Todo.txt*", controller.get().getTitle().toString());
		controller.pause();

		// The loaded text already ends in a newline, so the appended words start a new line and
		// nothing else is added on save.
		assertEquals("call Bob\nbuy milk", read(f));
		assertEquals("Note Saved", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void longPressDeleteRemovesTheNoteAndReloads() throws Exception {
		File f = note("Todo.txt", "call Bob", System.currentTimeMillis());
		note("Keep.txt", "keep", System.currentTimeMillis() - 1000);
		Papyrus papyrus = Robolectric.buildActivity(Papyrus.class).setup().get();
		ListView list = papyrus.getListView();

		// getChildAt works here because setup made the activity visible and the list laid out its
		// rows.
		list.getChildAt(0).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Todo", shadowOf(menu).getTitle().toString());
		// The first item of the long-press menu, which is titled with the note's name, deletes the
		// note; the list then reloads and the title count drops to one.
		shadowOf(menu).clickOnItem(0);

		assertFalse(f.exists());
		assertEquals("Papyrus - 1 Notes", papyrus.getTitle().toString());
		assertEquals("Keep", rowText(list, 0, android.R.id.text1));
	}

	@Test
	public void deleteInEditorRemovesAnEditedNoteAndDiscardsANewOne() throws Exception {
		File f = note("Todo.txt", "call Bob", System.currentTimeMillis());
		ActivityController<PapyrusEditor> existing = openNote("Todo");
		text(existing.get()).append(" today");
		shadowOf(existing.get()).clickMenuItem(PapyrusEditor.MENU_ITEM_DELETE);
		// Pausing after a delete does not write the edited text back to the file.
		existing.pause();
		assertFalse(f.exists());
		assertTrue(existing.get().isFinishing());
		assertEquals("Note Deleted", ShadowToast.getTextOfLatestToast());
		assertEquals(Papyrus.class.getName(),
				shadowOf(existing.get()).getNextStartedActivity().getComponent().getClassName());

		ActivityController<PapyrusEditor> discarded = newNote();
		text(discarded.get()).setText("scratch");
		shadowOf(discarded.get()).clickMenuItem(PapyrusEditor.MENU_ITEM_DELETE);
		// A discarded new note writes nothing, so the folder stays empty, and the editor then
		// returns to the list.
		discarded.pause();
		assertEquals(0, notes.list().length);
		assertEquals(Papyrus.class.getName(),
				shadowOf(discarded.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void settingsScreenHoldsTheThreeSettings() {
		Papyrus papyrus = Robolectric.buildActivity(Papyrus.class).setup().get();
		shadowOf(papyrus).clickMenuItem(Papyrus.MENU_ITEM_SETTINGS);
		Intent intent = shadowOf(papyrus).getNextStartedActivity();
		PapyrusPrefs prefs = Robolectric.buildActivity(PapyrusPrefs.class, intent).setup().get();

		// The keys are the ones the list and editor read: color, notePathPref and textSizePref.
		assertTrue(prefs.findPreference("color") instanceof CheckBoxPreference);
		assertTrue(prefs.findPreference("notePathPref") instanceof EditTextPreference);
		ListPreference size = (ListPreference) prefs.findPreference("textSizePref");
		assertEquals(Arrays.asList("small", "medium", "large"), Arrays.asList(size.getEntryValues()));
		assertEquals(3, size.getEntries().length);
	}

	@Test
	public void editorAppliesTextSizeAndColorOnResume() throws Exception {
		note("Todo.txt", "call Bob", System.currentTimeMillis());
		// Each case gives the size setting, the color setting and the expected text size; a size
		// value the editor does not know gives the middle size.
		Object[][] cases = {{"small", false, 10f}, {"large", true, 20f}, {"other", false, 15f}};
		for (Object[] c : cases) {
			boolean white = (Boolean) c[1];
			// The settings are committed before the note is opened, because the editor reads them
			// on resume.
			prefs().putString("textSizePref", (String) c[0]).putBoolean("color", white).commit();
			EditText text = text(openNote("Todo").get());
			assertEquals(c[2], text.getTextSize());
			assertEquals(white ? Color.WHITE : Color.BLACK, text.getCurrentTextColor());
			// The color setting swaps text and background: true gives white on black, false black
			// on white.
			assertEquals(white ? Color.BLACK : Color.WHITE, ((ColorDrawable) text.getBackground()).getColor());
		}
	}
}
