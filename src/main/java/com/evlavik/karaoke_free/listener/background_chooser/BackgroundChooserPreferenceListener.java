/*
 * Keeps a background setting, held in one BackgroundDescriptor, in step with a spinner, a details
 * label and SharedPreferences. onItemSelected reacts to the spinner position, which is read as a
 * background type (0 base theme, 1 external image, 2 folder of images). It either re-applies what
 * the descriptor already holds or opens a picker. onClick reopens the picker for the current type.
 * onActivityResult reads the picker's answer, updates the descriptor and persists it. Each branch
 * consults prefListener before writing and notifies it afterwards, and lastSelection tells
 * onActivityResult which picker returned.
 */
package com.evlavik.karaoke_free.listener.background_chooser;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.evlavik.karaoke_free.listener.NotifiableListener;
import com.evlavik.karaoke_free.listener.OnPreferenceValueChangedListener;
import com.evlavik.karaoke_free.listener.folder_selection.FolderSelectionActivity;

import java.io.File;

/**
 * Utility class that handles the background chooser spinner.
 *
 */
public class BackgroundChooserPreferenceListener extends NotifiableListener
implements AdapterView.OnItemSelectedListener, View.OnClickListener {
	// Strings
	private String noSelectionString;
	private String imagePickerTitle;
	
	// Helpers
	private TextView selectionDetailsLbl;
	private OnPreferenceValueChangedListener prefListener;
	
	// Variables
	private SharedPreferences sharedPref;
	/**
	 * Base key; the descriptor appends its own suffixes to it for the type, theme id and path
	 * entries.
	 */
	private String sharedPrefKey;
	/**
	 * Despite the name, this is the live value: every setAs call below mutates this same instance
	 * in place.
	 */
	private BackgroundDescriptor defVal;
	/**
	 * Last spinner position, stored as a type constant, so the picker result and the label know
	 * which kind of background is being edited.
	 */
	private byte lastSelection;
	
	
	/**
	 * Constructor.
	 * 
	 * @param sharedPref
	 * SharedPreferences where the value is stored.
	 * 
	 * @param sharedPrefKey
	 * String with shared preference key.
	 * 
	 * @param defaultBackground
	 * Default BackgroundDescriptor.
	 * 
	 * @param parentFragment
	 * Fragment that created instance.
	 * 
	 * @param selectionDetailsLbl
	 * TextView label for showing the user current selection.
	 * 
	 * @param noSelectionString
	 * String shown when there is no selection.
	 * 
	 * @param imagePickerTitle
	 * String title for image selection.
	 * 
	 * @param requestCode
	 * Integer value identifying the activity callback.
	 * 
	 * @param prefListener
	 * OnPreferenceValueChangedListener listener for informing other classes of changes.
	 */
	public BackgroundChooserPreferenceListener(SharedPreferences sharedPref, String sharedPrefKey, BackgroundDescriptor defaultBackground,
			Fragment parentFragment, TextView selectionDetailsLbl, String noSelectionString,
			String imagePickerTitle, int requestCode, OnPreferenceValueChangedListener prefListener) {
		super(requestCode, parentFragment);
		
		this.sharedPref = sharedPref;
		this.sharedPrefKey = sharedPrefKey;
		this.prefListener = prefListener;
		this.selectionDetailsLbl = selectionDetailsLbl;
		
		this.noSelectionString = noSelectionString;
		this.imagePickerTitle = imagePickerTitle;
		
		this.defVal = defaultBackground;
		// Starts from the descriptor's type so that the label and onClick match the stored value
		// before the user touches the spinner.
		this.lastSelection = defaultBackground.getBackgroundType();
	}
	
	
	/**
	 * Refresh selection details.
	 */
	public final void refreshSelectionDetails() {
		if (lastSelection == BackgroundDescriptor.BACKGROUND_BASE_THEME) {
			// The descriptor only keeps theme ids that pass the range check (0 to 9 for the ten
			// entries), so the index is in bounds; setText receives a string resource id.
			selectionDetailsLbl.setText(BackgroundDescriptor.base_themes_resources_name[defVal.getBackgroundThemeId()]);
		}else {
			File backgroundFile = defVal.getBackgroundDir();
			
			// Shared by both external types: a missing or unreadable path shows the no-selection
			// text.
			if (backgroundFile == null || backgroundFile.exists()==false || backgroundFile.canRead()==false) {
				selectionDetailsLbl.setText(noSelectionString);
			}else {
				// backgroundDir is shared by both external types, so the name is shown only when
				// the file kind matches the selected type. For example, a stored folder shown
				// while "image" is selected falls through to the no-selection text.
				if (lastSelection == BackgroundDescriptor.BACKGROUND_EXTERNAL_IMAGE && backgroundFile.isFile()) {
					selectionDetailsLbl.setText(backgroundFile.getName());
				}else {
					if (lastSelection == BackgroundDescriptor.BACKGROUND_EXTERNAL_FOLDER_OF_IMAGES && backgroundFile.isDirectory()) {
						selectionDetailsLbl.setText(backgroundFile.getName());
					}else {
						selectionDetailsLbl.setText(noSelectionString);
					}
				}
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemSelectedListener#onItemSelected(android.widget.AdapterView, android.view.View, int, long)
	 */
	public void onItemSelected(AdapterView<?> parent, View view, int selectedItem,  long id) {
		// Re-applies the current theme id; setAsBaseTheme only fails when that id is out of range.
		if (selectedItem == BackgroundDescriptor.BACKGROUND_BASE_THEME && defVal.setAsBaseTheme(defVal.getBackgroundThemeId())) {
			boolean changed = true;
			// Without a listener the change is always written; a listener returning false stops
			// both the write and the changed callback, but the descriptor has already been
			// modified.
			if (prefListener != null) changed = prefListener.onPreferenceValueBeingChanged(sharedPref, sharedPrefKey, defVal);
			if (changed) {
				defVal.writeToSharedPreferences(sharedPref, sharedPrefKey);
				
				if (prefListener != null) prefListener.onPreferenceValueChanged(sharedPref, sharedPrefKey, defVal);
			}
		}else {
			if (selectedItem == BackgroundDescriptor.BACKGROUND_EXTERNAL_IMAGE) {
				File oldImage = defVal.getBackgroundDir();
				
				// Tries to reuse the stored path. If it was a folder, null or no longer valid, the
				// check fails and the image picker opens instead.
				if (defVal.setAsExternalImage(oldImage)) {
					boolean changed = true;
					if (prefListener != null) changed = prefListener.onPreferenceValueBeingChanged(sharedPref, sharedPrefKey, defVal);
					if (changed) {	
						defVal.writeToSharedPreferences(sharedPref, sharedPrefKey);
						if (prefListener != null) prefListener.onPreferenceValueChanged(sharedPref, sharedPrefKey, defVal);
					}
				}else {
					Intent photoPickerIntent = new Intent();
					photoPickerIntent.setType("image/*");
					photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
	
					// The inherited parentLayoutId is the request code, so the result comes back
					// through onActivityResult below.
					parentFragment.startActivityForResult(Intent.createChooser(photoPickerIntent, imagePickerTitle), parentLayoutId);
				}
			}else {
				if (selectedItem == BackgroundDescriptor.BACKGROUND_EXTERNAL_FOLDER_OF_IMAGES) {
					File oldFolder = defVal.getBackgroundDir();
					
					// The same reuse idea as for images: a stored image file fails the directory
					// check, which leads to the folder picker.
					if (defVal.setAsExternalFolderOfImages(oldFolder)) {
						boolean changed = true;
						if (prefListener != null) changed = prefListener.onPreferenceValueBeingChanged(sharedPref, sharedPrefKey, defVal);
						if (changed) {
							defVal.writeToSharedPreferences(sharedPref, sharedPrefKey);
							if (prefListener != null) prefListener.onPreferenceValueChanged(sharedPref, sharedPrefKey, defVal);
						}
					}else {
				        // Clear previous selection.
				        FolderSelectionActivity.selectedPath = null;
				        
				        // Let the user pick a folder of images.
				        startActivityForResult(FolderSelectionActivity.class);
					}
				}
			}
		}
		
		// Recorded after the branches and before any result can arrive, because onActivityResult
		// uses it to interpret the returned data. While a picker is open, the label may show the
		// no-selection text.
		lastSelection = (byte)selectedItem;
		refreshSelectionDetails();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {	
	}
	
	@Override
	public void onClick(View v) {
		// Opens the picker for whichever type is current, so the user can change the theme, image
		// or folder without moving the spinner.
		if (lastSelection==BackgroundDescriptor.BACKGROUND_BASE_THEME) {
			startActivityForResult(BackgroundBaseThemeChooserActivity.class);
		}else {
			if (lastSelection==BackgroundDescriptor.BACKGROUND_EXTERNAL_IMAGE) {
				Intent photoPickerIntent = new Intent();
				photoPickerIntent.setType("image/*");
				photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);

				parentFragment.startActivityForResult(Intent.createChooser(photoPickerIntent, imagePickerTitle), parentLayoutId);
			}else {
				if (lastSelection==BackgroundDescriptor.BACKGROUND_EXTERNAL_FOLDER_OF_IMAGES) {
				    // Clear previous selection.
					FolderSelectionActivity.selectedPath = null;
				        
				    startActivityForResult(FolderSelectionActivity.class);
				}
			}
		}
	}
	
	@Override
    public void onActivityResult(int resultCode, Intent data) {
		// A cancelled picker leaves both the descriptor and the label untouched.
		if(resultCode == Activity.RESULT_OK){
			if (lastSelection == BackgroundDescriptor.BACKGROUND_BASE_THEME) {
			    // The theme chooser passes its answer through this static field rather than
			    // through the Intent; setAsBaseTheme rejects it if it is out of range.
			    int newThemeId = BackgroundBaseThemeChooserActivity.SelectionResult;
			    
			    if (defVal.setAsBaseTheme(newThemeId)) {
					boolean changed = true;
					if (prefListener != null) changed = prefListener.onPreferenceValueBeingChanged(sharedPref, sharedPrefKey, defVal);
					if (changed) {	
						defVal.writeToSharedPreferences(sharedPref, sharedPrefKey);
						if (prefListener != null) prefListener.onPreferenceValueChanged(sharedPref, sharedPrefKey, defVal);
					}
				}
			}else {
				if (lastSelection == BackgroundDescriptor.BACKGROUND_EXTERNAL_IMAGE) {
					if (data != null && data.getData() != null) {
					    Uri selectedImage = data.getData();
					    if (selectedImage != null) {
					    	// Resolves the content Uri to a file path through the MediaStore DATA
					    	// column, because the descriptor stores a File, not a Uri.
					    	Cursor cursor = parentFragment.getActivity().getContentResolver().query(selectedImage, new String[] { android.provider.MediaStore.Images.ImageColumns.DATA }, null, null, null);
					    	// A provider may give no cursor, no row or no DATA column: then there is no path.
					    	int column = ((cursor != null) && cursor.moveToFirst()) ? cursor.getColumnIndex(android.provider.MediaStore.Images.ImageColumns.DATA) : -1;

					        // A column value of -1 here means no path could be read, so getString
					        // is never called on a missing or empty cursor.
					        String imageFilePath = (column >= 0) ? cursor.getString(column) : null;
			    	        if (imageFilePath != null && imageFilePath.length() > 0) {
			    	        	File imageFile = new File(imageFilePath);
			    	        	// This rejects paths that do not exist, cannot be read, or do not
			    	        	// end in .jpg, .jpeg or .png; in that case the previous value is
			    	        	// kept.
			    	        	if (defVal.setAsExternalImage(imageFile)) {
			    	        		boolean changed = true;
			    					if (prefListener != null) changed = prefListener.onPreferenceValueBeingChanged(sharedPref, sharedPrefKey, defVal);
			    					if (changed) {	
			    						defVal.writeToSharedPreferences(sharedPref, sharedPrefKey);
			    						if (prefListener != null) prefListener.onPreferenceValueChanged(sharedPref, sharedPrefKey, defVal);
			    					}
			    				}
			    	        }
			    	        
					        // Closed on every path that opened it, including when no usable file
					        // path was found.
					        if (cursor != null) cursor.close();
					    }
					}
				}else {
					if (lastSelection == BackgroundDescriptor.BACKGROUND_EXTERNAL_FOLDER_OF_IMAGES) {
						// The folder picker reports through this static field; if it is still null
						// from the earlier reset, setAsExternalFolderOfImages returns false and
						// nothing changes.
						File folderOfImagesFile = FolderSelectionActivity.selectedPath;
	    	        	if (defVal.setAsExternalFolderOfImages(folderOfImagesFile)) {
	    	        		boolean changed = true;
	    					if (prefListener != null) changed = prefListener.onPreferenceValueBeingChanged(sharedPref, sharedPrefKey, defVal);
	    					if (changed) {	
	    						defVal.writeToSharedPreferences(sharedPref, sharedPrefKey);
	    						if (prefListener != null) prefListener.onPreferenceValueChanged(sharedPref, sharedPrefKey, defVal);
	    					}
	    				}
					}
				}
			}
			
			// Refreshed even when validation failed, so the label reflects whatever the descriptor
			// now holds for the current type.
			refreshSelectionDetails();
		}
    }
}
