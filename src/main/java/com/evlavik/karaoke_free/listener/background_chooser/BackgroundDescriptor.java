package com.evlavik.karaoke_free.listener.background_chooser;

import android.content.SharedPreferences;

import com.evlavik.karaoke_free.R;
import com.evlavik.karaoke_free.Utils;

import java.io.File;
import java.io.FileFilter;

/**
 * Utility class that handles background chooser descriptors.
 * A background descriptor can be initialized to a base theme (image or solid color), an external image or
 * a folder of external images.
 *
 */
public class BackgroundDescriptor {
	// Background types.
	public static final byte BACKGROUND_BASE_THEME = 0;
	/**
	 * These values are compared directly with spinner positions in onItemSelected, so they must
	 * match the spinner's item order: 0, 1, 2.
	 */
	public static final byte BACKGROUND_EXTERNAL_IMAGE = 1;
	public static final byte BACKGROUND_EXTERNAL_FOLDER_OF_IMAGES = 2;
	// Base theme id's.
	public static final int[] base_themes_resources_id = {R.drawable.playback_bkg, R.drawable.playback_bkg_2, R.drawable.playback_bkg_3, R.drawable.playback_bkg_4, R.drawable.playback_bkg_5,
		R.color.preferenceBackgroundChooser_SolidTheme1, R.color.preferenceBackgroundChooser_SolidTheme2, R.color.preferenceBackgroundChooser_SolidTheme3, R.color.preferenceBackgroundChooser_SolidTheme4, R.color.preferenceBackgroundChooser_SolidTheme5};
	/**
	 * This array parallels base_themes_resources_id and is indexed by the same theme id. Bounds
	 * are checked only against the ids array, so both must keep the same length.
	 */
	public static final int[] base_themes_resources_name = {R.string.preferencesScreen_BackgroundChooser_BaseThemes_Names_1, R.string.preferencesScreen_BackgroundChooser_BaseThemes_Names_2, R.string.preferencesScreen_BackgroundChooser_BaseThemes_Names_3, R.string.preferencesScreen_BackgroundChooser_BaseThemes_Names_4, R.string.preferencesScreen_BackgroundChooser_BaseThemes_Names_5,
		R.string.preferencesScreen_BackgroundChooser_BaseThemes_Names_6, R.string.preferencesScreen_BackgroundChooser_BaseThemes_Names_7, R.string.preferencesScreen_BackgroundChooser_BaseThemes_Names_8, R.string.preferencesScreen_BackgroundChooser_BaseThemes_Names_9, R.string.preferencesScreen_BackgroundChooser_BaseThemes_Names_10};
	
	// Suffixes for shared preferences keys.
	private static final String BACKGROUND_SHARED_PREFRENCES_TYPE_SUFFIX = "_Type";
	/**
	 * Full keys are the base key plus a suffix, e.g. base "bkg" gives "bkg_Type", "bkg_ThemeId"
	 * and "bkg_Dir".
	 */
	private static final String BACKGROUND_SHARED_PREFRENCES_THEME_ID_SUFFIX = "_ThemeId";
	private static final String BACKGROUND_SHARED_PREFRENCES_DIR_SUFFIX = "_Dir";
	
	
	// Variables
	private byte backgroundType; // Background type, see specified constants.
	private int backgroundThemeId; // Background selected theme id.
	/**
	 * This holds an image file or a folder, depending on backgroundType. Switching to a base theme
	 * keeps the last path.
	 */
	private File backgroundDir; // Background directory.
	
	
	/**
	 * Extension check function.
	 * 
	 * @param fname
	 * File instance of the file to check for extension.
	 * 
	 * @return
	 * true if file has an allowed extension .jpg, .jpeg, .png, false otherwise.
	 */
	public static boolean isAllowedExtension(File fname) {
		boolean r = false;
		// Extensions are compared in dotted form and case-insensitively, so "photo.JPG" matches
		// ".jpg".
		String ext = Utils.getPathExtension(fname.getName());
		
		r = (ext.equalsIgnoreCase(".jpg") || ext.equalsIgnoreCase(".jpeg") || ext.equalsIgnoreCase(".png"));
		
		return r;
	}
	
	/**
	 * Generate filtered list of allowed files in the given folder.
	 *  
	 * @param folder
	 * File instance of the folder to filter.
	 * 
	 * @return
	 * Array of File instances that represents allowed files in the given folder
	 * (possible zero length) or null if given folder hasn't been defined.
	 */
	public static File[] getAllowedFilesInFolder(File folder) {
		// File.listFiles returns null when the folder is not a directory or cannot be listed, as
		// well as for a null folder. The extension list in the filter must stay in step with
		// isAllowedExtension.
		File[] r = (folder==null ? null : folder.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
            	boolean r = false;
            	
                // Subfolders and unreadable files are skipped, so only images that can actually be
                // opened count.
                if(pathname.isDirectory()==false && pathname.canRead()) {
                	String ext = Utils.getPathExtension(pathname.getName());
                	
                	if (ext.equalsIgnoreCase(".jpg") || ext.equalsIgnoreCase(".jpeg") || ext.equalsIgnoreCase(".png")) {
                		r = true;
                	}
                }
                
                return r;
            }
        }));
        
        return r;
	}
	
	/**
	 * Check that folder contains at least one valid background image.
	 * 
	 * @param folder
	 * File instance of the folder to check for allowed files.
	 * 
	 * @return
	 * true if folder contains at least one allowed file, false otherwise.
	 */
	public static boolean isAllowedFolder(File folder) {
		boolean r = false;
		boolean hasSubElements = false;
		
		if (folder.isFile()==false) {
			File[] filesArray = getAllowedFilesInFolder(folder);
			// Both a null listing and an empty listing mean the folder is not allowed.
			if (filesArray != null && filesArray.length > 0) hasSubElements = true;
		}
		
		r = hasSubElements;
        
        return r;
	}
	
	/**
	 * @return
	 * Return background type.
	 */
	public final byte getBackgroundType() {
		return backgroundType;
	}
	
	/**
	 * @return
	 * Return background selected theme.
	 */
	public final int getBackgroundThemeId() {
		return backgroundThemeId;
	}
	
	/**
	 * @return
	 * Return background directory or null if not set.
	 */
	public final File getBackgroundDir() {
		return backgroundDir;
	}
	
	/**
	 * Initialize this instance with a given base theme.
	 * 
	 * @param baseThemeId
	 * Integer identifier of the base theme.
	 * 
	 * @return
	 * boolean true if operation succeeded, false otherwise (for instance if the
	 * given base theme id is not valid).
	 */
	public boolean setAsBaseTheme(int baseThemeId) {
		boolean r = false;
		
		// With ten entries, valid ids are 0..9. An out-of-range id leaves the instance unchanged.
		if (baseThemeId>=0 && baseThemeId < base_themes_resources_id.length) {
			backgroundType = BACKGROUND_BASE_THEME;
			backgroundThemeId = baseThemeId;
			
			r = true;
		}
		
		return r;
	}
	
	/**
	 * Initialize this instance with external image.
	 * 
	 * @param imageFile
	 * File instance of the chosen external image.
	 * 
	 * @return
	 * boolean true if operation succeeded, false otherwise (for instance if the
	 * given image file is not valid).
	 */
	public boolean setAsExternalImage(File imageFile) {
		boolean r = false;
		
		// The null check comes first so that the File calls after it cannot throw.
		if (imageFile != null && imageFile.exists() && imageFile.canRead() && imageFile.isFile() && isAllowedExtension(imageFile)) {
			backgroundType = BACKGROUND_EXTERNAL_IMAGE;
			backgroundDir = imageFile;
			
			r = true;
		}
		
		return r;
	}
	
	/**
	 * Initialize this instance with a folder of external images.
	 * 
	 * @param folderFile
	 * File instance of the chosen external folder.
	 * 
	 * @return
	 * boolean true if operation succeeded, false otherwise (for instance if the
	 * given folder is not valid).
	 */
	public boolean setAsExternalFolderOfImages(File folderFile) {
		boolean r = false;
		
		// Besides being a readable directory, the folder must hold at least one readable .jpg,
		// .jpeg or .png file.
		if (folderFile != null && folderFile.exists() && folderFile.canRead() && folderFile.isDirectory() && BackgroundDescriptor.isAllowedFolder(folderFile)) {
			backgroundType = BACKGROUND_EXTERNAL_FOLDER_OF_IMAGES;
			backgroundDir = folderFile;
			
			r = true;
		}
		
		return r;
	}
	
	/**
	 * Store background descriptor to a specified SharedPreferences item.
	 * 
	 * @param sharedPreferences
	 * The SharedPreferences item where descriptor data will be saved.
	 * 
	 * @param sharedPrefKey
	 * The base key for shared preference data.
	 * 
	 * @return
	 * true if saving operation succeeded, false otherwise.
	 */
	public boolean writeToSharedPreferences(SharedPreferences sharedPreferences, String sharedPrefKey) {
		boolean r = false;
		
		if (sharedPreferences != null && sharedPrefKey != null) {
			// r means the values were handed to commit. The return value of commit is not
			// consulted.
			r = true;
			
			SharedPreferences.Editor preferenceEditor = sharedPreferences.edit();
			if (backgroundType==BACKGROUND_BASE_THEME) {
				// Only the type and theme id are written. Any earlier _Dir value stays in the
				// preferences.
				preferenceEditor.putInt(sharedPrefKey + BACKGROUND_SHARED_PREFRENCES_TYPE_SUFFIX, backgroundType);
				preferenceEditor.putInt(sharedPrefKey + BACKGROUND_SHARED_PREFRENCES_THEME_ID_SUFFIX, backgroundThemeId);
				preferenceEditor.commit();
			}else {
				// An external type without a path writes nothing and reports false.
				if (backgroundDir != null) {
					try {
						String fullpath = backgroundDir.getAbsolutePath();
						// The _ThemeId value is left untouched, so switching back to a base theme
						// can read the old id.
						preferenceEditor.putInt(sharedPrefKey + BACKGROUND_SHARED_PREFRENCES_TYPE_SUFFIX, backgroundType);
						preferenceEditor.putString(sharedPrefKey + BACKGROUND_SHARED_PREFRENCES_DIR_SUFFIX, fullpath);
						preferenceEditor.commit();
					}catch (Exception e) {
						r = false;
					}
				}else {
					r = false;
				}
			}
		}
		
		return r;
	}
	
	/**
	 * Set background descriptor values from a given shared preferences item.
	 * 
	 * @param sharedPreferences
	 * The SharedPreferences item where descriptor values are stored.
	 * 
	 * @param sharedPrefKey
	 * The base key for shared preference values lookup.
	 * 
	 * @return
	 * true if operation succeeded, false otherwise.
	 */
	public boolean readFromSharedPreferences(SharedPreferences sharedPreferences, String sharedPrefKey) {
		boolean r = false;
		
		if (sharedPreferences != null && sharedPrefKey != null) {
			r = true;
			
			// A missing type defaults to the base theme and a missing id to 0. Empty preferences
			// therefore yield theme 0 and true.
			byte localBackgroundType = (byte)sharedPreferences.getInt(sharedPrefKey + BACKGROUND_SHARED_PREFRENCES_TYPE_SUFFIX, BACKGROUND_BASE_THEME);
			if (localBackgroundType == BACKGROUND_BASE_THEME) {
				int localBackgroundTheme = sharedPreferences.getInt(sharedPrefKey + BACKGROUND_SHARED_PREFRENCES_THEME_ID_SUFFIX, 0);
				// On any false result the fields keep their previous values, so the instance stays
				// usable as a default.
				if (localBackgroundTheme>=0 && localBackgroundTheme < base_themes_resources_id.length) {
					backgroundType = localBackgroundType;
					backgroundThemeId = localBackgroundTheme;
				}else {
					r = false;
				}
			}else {
				if (localBackgroundType == BACKGROUND_EXTERNAL_IMAGE) {
					String localBackgroundImagePath = sharedPreferences.getString(sharedPrefKey + BACKGROUND_SHARED_PREFRENCES_DIR_SUFFIX, "");
					
					if (localBackgroundImagePath != null && localBackgroundImagePath.length() != 0) {
						File localBackgroundImage = new File(localBackgroundImagePath);
					    
						// This is looser than setAsExternalImage: the extension is not checked
						// here.
						if (localBackgroundImage.exists() && localBackgroundImage.canRead() && localBackgroundImage.isFile()) {
							backgroundType = localBackgroundType;
							backgroundDir = localBackgroundImage;
						}else {
							r = false;
						}
					}else {
						r = false;
					}
				}else {
					if (localBackgroundType == BACKGROUND_EXTERNAL_FOLDER_OF_IMAGES) {
						String localBackgroundFolderPath = sharedPreferences.getString(sharedPrefKey + BACKGROUND_SHARED_PREFRENCES_DIR_SUFFIX, "");
						
						if (localBackgroundFolderPath != null && localBackgroundFolderPath.length() != 0) {
							File localBackgroundFolder = new File(localBackgroundFolderPath);
							    
							// This is looser than setAsExternalFolderOfImages: the folder is not
							// checked for containing images.
							if (localBackgroundFolder.exists() && localBackgroundFolder.canRead() && localBackgroundFolder.isDirectory()) {
								backgroundType = localBackgroundType;
								backgroundDir = localBackgroundFolder;
							}else {
								r = false;
							}
						}else {
							r = false;
						}
					}else {
						// An unknown stored type leaves the instance unchanged.
						r = false;
					}
				}
			}
		}
		
		return r;
	}
}
