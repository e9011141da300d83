/*
 * Lists the .txt notes in a folder chosen in preferences on the SD card, newest first, each with a
 * day label, and starts PapyrusEditor to open or create a note. It deletes notes from a long-press
 * menu. onStart does all the loading: it reads the preferences, checks the card and the folder
 * (offering to create the folder), fills the parallel lists textFiles and fileDates, and binds
 * them to the list through a SimpleAdapter. Clicks and menus look up textFiles by list position,
 * so that list must stay in the same order as the adapter rows. Creating the folder or deleting a
 * note runs onStart again to rebuild the list.
 */
package org.solvovo.papyrus;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class Papyrus extends ListActivity {

	public static final int MENU_ITEM_NEW = 1;
	public static final int MENU_ITEM_SETTINGS = 2;
	public static final int MENU_ITEM_DELETE = 3;
	public static final String SD_DIRECTORY = "/sdcard/";
	public static final String DEFAULT_NOTES_DIRECTORY = "/sdcard/Notes/";
	private File notesFolder;
	private boolean color = false;
	/**
	 * After onStart this always ends with "/", so the code can append file names to it directly to
	 * form paths.
	 */
	public String notesFolderPref;
	/**
	 * Becomes true once the notes folder is readable, and the New menu item checks it before
	 * starting the editor.
	 */
	public boolean directory_ready = false;
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    }

    /**
     * Holds note names without ".txt", in display order; fileDates keeps the label for the same
     * note at the same index.
     */
    private List<String> textFiles = new ArrayList<String>();
    private List<String> fileDates = new ArrayList<String>();
    /**
     * Counts the notes found in the current onStart pass and is the insert index for both lists,
     * so only entries 0 to filecounter-1 are shown.
     */
    int filecounter = 0;

    
    
    protected void onStart(){
    	super.onStart();
    	filecounter=0;
    	textFiles.clear();
        //Color settings
        SharedPreferences prefs =
        	    PreferenceManager.getDefaultSharedPreferences(this);
        color = prefs.getBoolean("color", false);
        
        //Directory settings
        notesFolderPref = prefs.getString("notePathPref", DEFAULT_NOTES_DIRECTORY);
        // For example a preference of "/sdcard/Work" becomes "/sdcard/Work/", so "/sdcard/Work/" +
        // "a.txt" is a valid path.
        if (!notesFolderPref.endsWith("/")){
        	notesFolderPref = notesFolderPref + "/";
        }
        boolean openFolder = false;
    	//Look for the SD Card
    	File sdCard = new File(SD_DIRECTORY);
    	boolean sdIsAvailable=sdCard.canRead();
    	
    	if (sdIsAvailable){
    		//Look for the directory
        	File notesDirectory = new File(notesFolderPref);
        	// show() does not wait for the user, so the "Directory Not Found" check below runs
        	// before any button is pressed.
        	if (!notesDirectory.exists()){
        		//If it's not found, offer to create it
        		new AlertDialog.Builder(this)
        			.setTitle("Create Note Directory?")
        			.setMessage(notesFolderPref + " not found.  Create it?")
        			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialog, int which){
        					File notesDirectory = new File(notesFolderPref);
        					notesDirectory.mkdir();
        					// Runs onStart again so the new, empty folder is read and the title
        					// and list are rebuilt.
        					onStart();
        				}
        			})
        			.setNegativeButton("No", new DialogInterface.OnClickListener(){
        				public void onClick(DialogInterface dialog, int which){
        				}
        			})
        			.show();
        		notesDirectory = new File(notesFolderPref);
            	if (!notesDirectory.exists()){
            		setTitle("Papyrus - "+ "Directory Not Found");
            	}
        	}
        	notesDirectory = new File(notesFolderPref);
        	// A folder that is still missing cannot be read, so nothing is listed and
        	// directory_ready keeps its value.
        	if (notesDirectory.canRead()){
        		openFolder = true;
        		directory_ready = true;
        	}
    	}
    	else{
    		Toast.makeText(getApplicationContext(), "SD Card not Available", Toast.LENGTH_SHORT).show();
    		setTitle("Papyrus - "+ "SD Card Not Available");
    	}
    	if (openFolder){
	    	//Load all notes in the directory, newest first
	        notesFolder = new File(notesFolderPref);
	        File [] files = notesFolder.listFiles();
	        // Comparing f2 to f1 reverses the order: with times 200 and 100, the file at 200 comes
	        // first.
	        Arrays.sort(files, new Comparator<File>(){
	            public int compare(File f1, File f2)
	            {
	                return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
	                } });
	        for (File f: files) {
	        	if (!f.isDirectory()){
	        		String fileName = f.getName();
	        		// Skips hidden files, whose names start with a dot.
	        		if (fileName.charAt(0) != '.'){
	        			if(fileName.endsWith(".txt")){
	        				
	        				//Add date
	        				textFiles.add(filecounter,fileName.substring(0, fileName.length()-4));
	        				// Same calendar day as now is "Today", the day before is "Yesterday".
	        				// FIXME the labels are only refreshed at onStart.
	        				if (DateFormat.format("MMM dd, yyyy", System.currentTimeMillis()).equals(DateFormat.format("MMM dd, yyyy",f.lastModified()))) {
	        					fileDates.add(filecounter++, "Today");
	        				} else if (DateFormat.format("MMM dd, yyyy", System.currentTimeMillis()-DateUtils.DAY_IN_MILLIS).equals(DateFormat.format("MMM dd, yyyy", f.lastModified()).toString())) {
	        					// "Yesterday" is tested by moving now back one day and comparing the
	        					// formatted day.
	        					fileDates.add(filecounter++,"Yesterday");
	        				} else {
	        					// Any older note shows an abbreviated month, a two-digit day and a
	        					// four-digit year.
	        					fileDates.add(filecounter++,DateFormat.format("MMM dd, yyyy", f.lastModified()).toString());
	        				}
	        			}
	        		}
	        		
	        	}
	        }
	        setTitle("Papyrus - "+ filecounter + " Notes");
    	}
        
        

        
        //Add all found notes to a generic List
        ArrayList<HashMap<String, String>> files = new ArrayList<HashMap<String, String>>();
        // Builds one map per note, keyed by "filename" and "date", which the adapter binds to
        // text1 and text2 in order.
        for(int i=0;i<filecounter;i++){
            HashMap<String,String> map = new HashMap<String,String>();
            map.put("filename", textFiles.get(i));
            map.put("date", fileDates.get(i));
            files.add(map);
        }
        
        //Color Settings
        SimpleAdapter adapter = null;
        if (color == true) {
	    	adapter = new SimpleAdapter(this, files, R.layout.two_line_list, new String[] {"filename", "date"}, new int[] { android.R.id.text1, android.R.id.text2 });
	    	setListAdapter(adapter);
        } else {
        	//TODO Why don't these colors stick?
        	adapter = new SimpleAdapter(this, files, R.layout.two_line_list, new String[] {"filename", "date"}, new int[] { android.R.id.text1, android.R.id.text2 });
        	setListAdapter(adapter);

        }
        //Might need an onResume if I switch to a dynamic list instead of clearing and rereading?
        getListView().setOnCreateContextMenuListener(this);
    }

    protected void onResume(){
    	super.onResume();
    }
    
    protected void onStop(){
        super.onStop();

        // Save user preferences
        SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
        editor.putBoolean("color", true);

        // Don't forget to commit your edits!!!
        editor.commit();
    }
    
    /**
     * The clicked position indexes textFiles directly because the rows were built in the same
     * order. ".txt" is added back, and fileIsNew false tells the editor to load the file.
     */
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	
        //Open the selected note
    	String s = textFiles.get(position);
    	Bundle bundle = new Bundle();
    	bundle.putString("fileName", s + ".txt");
    	bundle.putString("directoryName", notesFolderPref);
    	bundle.putBoolean("fileIsNew", false);
    	Intent myIntent = new Intent(Papyrus.this, PapyrusEditor.class);
    	myIntent.putExtras(bundle);
		Papyrus.this.startActivity(myIntent); 
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	boolean result = super.onCreateOptionsMenu(menu);
    	
    	//Is there a way to NOT have these hardcoded in three places? TODO
    	menu.add(0, MENU_ITEM_NEW, 0, "New").setIcon(android.R.drawable.ic_menu_add);
    	menu.add(0, MENU_ITEM_SETTINGS, 0, "Settings").setIcon(android.R.drawable.ic_menu_preferences);
    	
    	return result;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = false;
    	Bundle bundle;
    	switch(item.getItemId()){
		case MENU_ITEM_NEW:
			//Check to see that the directory exists first?
			if (directory_ready) {
				//Create a new file with a Bundle
				 bundle = new Bundle();
		    	 // An empty name with fileIsNew true makes the editor choose the name from the
		    	 // first line of text when it first saves.
		    	 bundle.putString("fileName", "");
		    	 bundle.putString("directoryName", notesFolderPref);
		    	 bundle.putBoolean("fileIsNew", true);
		    	 Intent myIntent = new Intent(Papyrus.this, PapyrusEditor.class);
		    	 myIntent.putExtras(bundle);
				 Papyrus.this.startActivity(myIntent); 
			}
			result = true;
			break;
			
		case MENU_ITEM_SETTINGS:
			//Open the settings screen
			Intent myIntent = new Intent(Papyrus.this, PapyrusPrefs.class);
	    	 Papyrus.this.startActivity(myIntent);
			result = true;
			break;
    	}
    	return result;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Shows the name of the pressed note as the menu header, using the same position lookup as
        // a click.
        menu.setHeaderTitle(textFiles.get(info.position));
        menu.add(0, MENU_ITEM_DELETE, 0, "Delete");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	boolean result = false;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        switch (item.getItemId()) {
          case MENU_ITEM_DELETE: {
        	  StringBuilder sb = new StringBuilder();
        	  // Rebuilds the path the same way onListItemClick does: folder, then name, then
        	  // ".txt".
        	  sb.append(notesFolderPref);
        	  sb.append(textFiles.get(info.position));
        	  sb.append(".txt");
        	  File f = new File(sb.toString());
        	  // A note that is already gone is only dropped from the list; the other checks throw
        	  // unchecked exceptions out of the menu callback instead of returning false.
        	  if (!f.exists()){
        	    onStart();
        	    return true;
        	  }

        	  if (!f.canWrite()){
        	    throw new IllegalArgumentException("Delete: write protected: " + sb);
        	  }
        	  if (f.isDirectory()) {
        	    String[] files = f.list();
        	    if (files.length > 0){
        	      throw new IllegalArgumentException("Delete: directory not empty: " + sb);
        	    }
        	  }

        	  // If the delete fails, the list is not refreshed, but the item is still reported as
        	  // handled.
        	  boolean success = f.delete();
        	  
        	  if (success) {
        		//Refresh the list
        		  	onStart();
        	  }
            result = true;
            break;
          }
        }
        // Returns false for any other item so the framework can handle it.
        return result;
      }

}
