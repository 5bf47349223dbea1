/*
 * Opens the folder browser with the stored folder preselected and, when it returns, turns the
 * chosen folder back into a path relative to external storage, saves it under the preference key
 * and shows it in the text view. An optional preference listener can veto the new value before it
 * is saved and is told after it is saved. The exchange with FolderSelectionActivity goes through
 * that activity's static selectedPath field, so onClick fills it just before launching and
 * onActivityResult reads it afterwards.
 */
package com.evlavik.karaoke_free.listener.folder_selection;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.evlavik.karaoke_free.Utils;
import com.evlavik.karaoke_free.listener.NotifiableListener;
import com.evlavik.karaoke_free.listener.OnPreferenceValueChangedListener;

import java.io.File;

public class FolderSelectionPreferenceListener extends NotifiableListener implements View.OnClickListener {
	private SharedPreferences sharedPref;
	private String sharedPrefKey;
	private String currStoredValue;
	private TextView directoryTextView;
	private OnPreferenceValueChangedListener prefListener;
	
	public FolderSelectionPreferenceListener(SharedPreferences sp, String spKey, String currVal, TextView pathTV, Fragment f, int layoutId, OnPreferenceValueChangedListener listener) {
		super(layoutId, f);
		this.sharedPref=sp;
		this.sharedPrefKey=spKey;
		this.currStoredValue=currVal;
		this.prefListener=listener;
		this.directoryTextView=pathTV;
	}

	@Override
	public void onClick(View v) {
		// The stored value is relative to external storage, so it is joined onto the storage root,
		// e.g. "Karaoke" becomes "<root>/Karaoke"; if that folder does not exist, the activity
		// starts from the root instead.
		FolderSelectionActivity.selectedPath=new File(Environment.getExternalStorageDirectory().getAbsolutePath()+File.separatorChar+this.currStoredValue);
		startActivityForResult(FolderSelectionActivity.class);
	}

	@Override
	public void onActivityResult(int resultCode, Intent data) {
		// The result code is not checked: selectedPath is non-null here only when the user pressed
		// select, because the activity clears it on start.
		if(FolderSelectionActivity.selectedPath!=null) {
			boolean allow=true;
			final String newval=Utils.getPathRelativeToExternalStorage(FolderSelectionActivity.selectedPath);
			// An unchanged value skips the veto check, the save and the notification.
			if(!this.currStoredValue.equals(newval)) {
				// A false answer from the listener blocks the save, the notification and the text
				// update.
				if(this.prefListener!=null && !this.prefListener.onPreferenceValueBeingChanged(this.sharedPref, this.sharedPrefKey, newval)) allow=false;
				if(allow) {
					this.currStoredValue=newval;
					// commit writes synchronously, so the value is stored before the listener is
					// told of the change.
					this.sharedPref.edit().putString(this.sharedPrefKey, this.currStoredValue).commit();
					if(this.prefListener!=null) this.prefListener.onPreferenceValueChanged(this.sharedPref, this.sharedPrefKey, newval);
					directoryTextView.setText(newval);
				}
				// Cleared once handled, so a later result is not mistaken for this one.
				FolderSelectionActivity.selectedPath=null;
			}
		}
	}
}
