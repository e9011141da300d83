package org.solvovo.papyrus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Edits one note. Extras are "directoryName" ending in "/", "fileName" with its .txt, and
 * "fileIsNew"; a new note is named from its first non-blank line when it is first paused or saved.
 */
public class PapyrusEditor extends Activity {

	public static final int MENU_ITEM_SAVE = 1;
	public static final int MENU_ITEM_DELETE = 2;
	private EditText textEditor;
	private boolean needsSaving = false;
	private boolean fileIsNew = false;
	String directoryName;
	String fileName;
	String longFileName;
	Bundle extras;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Extras must be present: they are read here and written to again when a new note gets its
		// name.
		extras = getIntent().getExtras();
		directoryName = extras.getString("directoryName");
		if (extras.getBoolean("fileIsNew") == true){
			fileIsNew = true;
		}
		setContentView(R.layout.editor);
		
		
	   
		textEditor = (EditText) findViewById(R.id.EditText01); 
		
		if (fileIsNew == false){
			//Existing note: don't open the keyboard
			textEditor.clearFocus();
		    InputMethodManager imm = (InputMethodManager)getSystemService(
		    	      Context.INPUT_METHOD_SERVICE);
		    	imm.hideSoftInputFromWindow(textEditor.getWindowToken(), 0);
		} else {
			textEditor.requestFocus();
		}
		
		if (fileIsNew == false){
			//File can be saved
			//The filename is passed in extras, use it
			fileName = extras.getString("fileName"); 
			longFileName = extras.getString("directoryName");
			longFileName = longFileName + extras.getString("fileName");
			
			StringBuilder contents = new StringBuilder();
			
			try {
				//use buffering, reading one line at a time
		        BufferedReader input =  new BufferedReader(new FileReader(longFileName));
				try {
			    String line = null; //not declared within while loop
			    /*
			     * readLine is a bit quirky :
			     * it returns the content of a line MINUS the newline.
			     * it returns null only for the END of the stream.
			     * it returns an empty String if two newlines appear in a row.
			     */
			    while (( line = input.readLine()) != null){
			      contents.append(line);
			      // Each line gets the platform separator back, so a file that lacked a final
			      // newline gains one once it is saved again.
			      contents.append(System.getProperty("line.separator"));
			    }
			  }
			  finally {
			    input.close();
			  }
			}
			catch (IOException ex){
			  ex.printStackTrace();
			  //Close instead of letting an edit of empty or partial text replace the note
			  Toast.makeText(getApplicationContext(), "Note Not Opened", Toast.LENGTH_SHORT).show();
			  finish();
			}
			
			//Add that text to the display
			textEditor.setText(contents);
			
			
			setTitle("Papyrus - "+ fileName);
		} else {
			//File can't be saved yet because it has no name; it is named at the first save
			setTitle("Papyrus - "+ "New Note");
			textEditor.setText("");
		}
		
		
		// The listener is added after the initial setText, so loading a note does not mark it as
		// needing a save.
		textEditor.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				// A new note has no name to show yet, so only existing notes get the "*" mark.
				if (fileIsNew == false) {
					setTitle("Papyrus - " + fileName + "*");
				}
			}

			public void beforeTextChanged(CharSequence s, int start,int count, int after) {
			
			}

			public void onTextChanged(CharSequence s, int start,int before, int count) {
				needsSaving = true;
				
			}

		});
		
	}
	
	protected void onResume(){
		super.onResume();
		
		//Apply settings
		 
        SharedPreferences prefs =
        	    PreferenceManager.getDefaultSharedPreferences(this);
        
        //Text Size
        String tempSize = prefs.getString("textSizePref", "medium");
        // Read on every resume so that a size picked in settings applies on return: "small" is 10,
        // "large" is 20, anything else is 15.
        if (tempSize.contentEquals("small")){
        	textEditor.setTextSize(10);
        }
        else if (tempSize.contentEquals("large")){
        	textEditor.setTextSize(20);
        }
        else {
        	textEditor.setTextSize(15);
        }
        
        //Color
        boolean color = prefs.getBoolean("color", false);
        if (color){
        	//Set the Text EditText box to black with white text.
        	textEditor.setBackgroundColor(Color.BLACK);
        	textEditor.setTextColor(Color.WHITE);
        }
        else{
	        //Set the Text EditText box to white with black text.
        	textEditor.setBackgroundColor(Color.WHITE);
        	textEditor.setTextColor(Color.BLACK);
        }
    	
        
	}
	
	/*
	 *   A new note has no file name.
	 *      1) name is determined at the time of the 1st save
	 *      2) name is checked for filing limitations, and adjusted
	 */
	
	protected void onPause(){
		super.onPause();
		
		if (fileIsNew){
			if (needsSaving == true){
				//Find the first text line.
				int last_index = 0;  
				int index = 0;
				String buffer = textEditor.getText().toString();
				String tempFileName = "";
				// Walks the text a line at a time until a non-blank line is found. That line,
				// trimmed, becomes the note's name, e.g. "Groceries\nmilk" is saved as
				// "Groceries.txt".
				while (tempFileName == "" ){
					if (buffer.contains(System.getProperty("line.separator"))){
						index = buffer.indexOf(System.getProperty("line.separator"));
						if (index > last_index){
							tempFileName =  buffer.substring(last_index,index).trim();
							if (tempFileName.contentEquals("")) {
								
								// Putting back the literal "" keeps the reference test at the loop
								// head true, so a blank line moves on to the next one.
								tempFileName = "";
							} else {
								//The first line of the document was text.
							}
						}
						buffer = buffer.substring(index+1); 
					}
					else {
						//no more line breaks, this may be the whole file (a blank)
						tempFileName = buffer;
						break;
					}
				}
				//Check tempFileName for name limitations and adjust if necessary
				//TODO Check these names, especially any with &#nnnn; formulation
				
				if (tempFileName.indexOf("/") >= 0){
					// '/' and '\' become '_' so the first line cannot add folders to the path; the
					// other listed characters are dropped or swapped for near ones.
					tempFileName = tempFileName.replaceAll("/","_");
				}
				if (tempFileName.indexOf("\\") >= 0){
					tempFileName = tempFileName.replace("\\","_");
				}
				if (tempFileName.indexOf("!") >= 0){
					tempFileName = tempFileName.replaceAll("!","");
				}
				if (tempFileName.indexOf("@") >= 0){
					tempFileName = tempFileName.replaceAll("@","");
				}
				if (tempFileName.indexOf("#") >= 0){
					tempFileName = tempFileName.replaceAll("#","");
				}
				if (tempFileName.indexOf("~") >= 0){
					tempFileName = tempFileName.replaceAll("~","-");
				}
				if (tempFileName.indexOf("%") >= 0){
					tempFileName = tempFileName.replaceAll("%","");
				}
				if (tempFileName.indexOf("&") >= 0){
					tempFileName = tempFileName.replaceAll("&","");
				}
				if (tempFileName.indexOf("{") >= 0){
					tempFileName = tempFileName.replace("{","(");
				}
				if (tempFileName.indexOf("}") >= 0){
					tempFileName = tempFileName.replaceAll("}",")");
				}
				if (tempFileName.indexOf("<") >= 0){
					tempFileName = tempFileName.replaceAll("<","");
				}
				if (tempFileName.indexOf(">") >= 0){
					tempFileName = tempFileName.replaceAll(">","");
				}
				if (tempFileName.indexOf(":") >= 0){
					tempFileName = tempFileName.replaceAll(":","");
				}
				if (tempFileName.indexOf("?") >= 0){
					tempFileName = tempFileName.replace("?","");
				}
				if (tempFileName.indexOf("|") >= 0){
					tempFileName = tempFileName.replace("|","");
				}
				if (tempFileName.indexOf("+") >= 0){
					tempFileName = tempFileName.replace("+","");
				}
				if (tempFileName.indexOf(",") >= 0){
					tempFileName = tempFileName.replaceAll(",","");
				}
				if (tempFileName.indexOf("\"") >= 0){
					tempFileName = tempFileName.replaceAll("\"","");
				}

				//No spaces at the beginning or end
				tempFileName = tempFileName.trim();
				
				if (tempFileName.contentEquals("")){
					tempFileName = "Untitled";
				}
				//A taken name gets a number, so an existing note is not overwritten
				String takenName = tempFileName;
				for (int copy = 2; new File(directoryName + tempFileName + ".txt").exists(); copy++){
					tempFileName = takenName + " " + copy;
				}
				fileName = tempFileName + ".txt";
				longFileName = directoryName + tempFileName + ".txt";
				//create a new file so it can be rewritten right after
				File newFile;
				try {
					newFile = new File(longFileName);
					// createNewFile returns false if the name was taken meanwhile; fileIsNew then
					// stays true, and the write below still goes to that path.
					boolean success = newFile.createNewFile();
					if (success) {
						needsSaving = true;
						fileIsNew = false;
						extras.putString("fileName", tempFileName);
				    	extras.putBoolean("fileIsNew", false);
					}
				} catch (IOException e) {
					//The write below fails too, and says so
					e.printStackTrace();
				}
				
			}
		}
		
		if (needsSaving == true){
			//Use onPause to save the file every time
			File tempFile = new File(longFileName);
			
			/*
			 * The file will be wholly replaced each time on save.  Could that be a problem?  FIXME
			 *     Would there be a performance issue when editing large files?
			 * If there's some kind of problem or reset in the middle of a save, it's bad.
			 * It's probably safer to have a temp file and then rename after.  Or vice versa. FIXME
			 * 
			 * Here we do check to see if it's existing, writeable, etc. before writing to it.
			 */
			try {
				if (tempFile == null) {
					throw new IllegalArgumentException("File should not be null.");
				}
				if (!tempFile.exists()) {
					throw new FileNotFoundException ("File does not exist: " + tempFile);
				}
				if (!tempFile.isFile()) {
					throw new IllegalArgumentException("Should not be a directory: " + tempFile);
				}
				if (!tempFile.canWrite()) {
					throw new IllegalArgumentException("File cannot be written: " + tempFile);
				}
			} catch (FileNotFoundException ex) {
				// A missing file is only logged, and FileWriter creates it below.
				ex.printStackTrace();
			} catch (IllegalArgumentException ex) {
				// A directory or a write-protected file is only logged; the write below fails on it.
				ex.printStackTrace();
			}
						
			try{
				//use buffering
				Writer output = new BufferedWriter(new FileWriter(tempFile));
				try{
					output.write(textEditor.getText().toString());
					//Prepare a launch of the same file; it is not started
					extras.putString("directoryName", directoryName);
			    	extras.putBoolean("fileIsNew", false);
			    	Intent myIntent = new Intent(PapyrusEditor.this, PapyrusEditor.class);
			    	myIntent.putExtras(extras);
			    }
				finally{
					output.close();
			    }
			}
			catch(IOException ex){
				ex.printStackTrace();
				Toast.makeText(getApplicationContext(), "Note Not Saved", Toast.LENGTH_SHORT).show();
				return;
			}
			Toast.makeText(getApplicationContext(), "Note Saved", Toast.LENGTH_SHORT).show();
			setTitle("Papyrus - "+ fileName);
		}
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	boolean result = super.onCreateOptionsMenu(menu);
    	
    	//Is there a way to NOT have these hardcoded in three places? TODO
    	menu.add(0, MENU_ITEM_SAVE, 0, "Save").setIcon(android.R.drawable.ic_menu_save);
    	menu.add(0, MENU_ITEM_DELETE, 0, "Delete").setIcon(android.R.drawable.ic_menu_delete);
    	
    	return result;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = false;
    	switch(item.getItemId()){
		case MENU_ITEM_SAVE:
			// Save runs the same naming and writing as leaving the editor, without leaving it; the
			// first save of a new note is what gives it a name.
			onPause(); //Might need to do more here FIXME
			result = true;
			break;
			
		case MENU_ITEM_DELETE:
			//Delete the selected note + .txt or just discard this new file
			
			
			if (fileIsNew) {
				//Don't save this later in onPause
				needsSaving = false;
				//Close this note
				Intent myIntent = new Intent(PapyrusEditor.this, Papyrus.class);
		    	 PapyrusEditor.this.startActivity(myIntent);
			} else {
				//WARNING: User Discretion Advised
				File f = new File(longFileName);

				if (!f.exists()){
					throw new IllegalArgumentException(
				        "Delete: no such file or directory: " + longFileName);
				}

				if (!f.canWrite()){
					throw new IllegalArgumentException("Delete: write protected: "
				        + longFileName);
				}

				if (f.isDirectory()) {
					String[] files = f.list();
					if (files.length > 0){
						throw new IllegalArgumentException(
				          "Delete: directory not empty: " + longFileName);
					}
				}
				
				// If we got to this point, it is OK to delete.
				boolean success = f.delete();
			  
			  if (success) {
				  //Don't save this later in onPause
				  needsSaving = false;
				  Toast.makeText(getApplicationContext(), "Note Deleted", Toast.LENGTH_SHORT).show(); 
				//Go back to the menu
					Intent myIntent = new Intent(PapyrusEditor.this, Papyrus.class);
			    	 PapyrusEditor.this.startActivity(myIntent);
			    	 finish();
			  }
			}
			result = true;
			break;
    	}
    	return result;
    }
    
}
