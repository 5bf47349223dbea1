/*
 * Builds a contextual action bar for playback and turns its button presses into calls on the
 * listener. The music mute and lyrics hide toggles are added only when the file has both lyrics
 * and audio, and the two offset buttons whenever it has lyrics. A toggle press flips a stored
 * checked flag and the button's icon, then passes the flag's value from before the press to the
 * listener. The listener also hears when the mode starts and ends.
 */
package com.evlavik.karaoke_free;

import android.content.Context;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.evlavik.karaoke_free.mediaplayer.AbstractMediaPlayer;
import com.evlavik.karaoke_free.mediaplayer.RealMediaPlayer;

public class PlaybackToolBarActionMode implements ActionMode.Callback {

	/**
	 * Group and item ids; onActionItemClicked dispatches on the item ids, so each must stay
	 * distinct.
	 */
	private static final int MUSIC_N_LYRICS_ON_OFF_GROUP_ID	= 1;
	
	private static final int	LYRICS_OFFSET_GROUP_ID	=	2;
	
	private static final int	MUTE_MUSIC_BTN_ID		= 3;
	private static final int HIDE_LYRICS_BTN_ID		= 4;
	private static final int OFFSET_PLUS_BTN_ID		= 6;
	private static final int OFFSET_MINUS_BTN_ID		= 7;
	
	
	
	private Context context = null;
	private AudioFileInfo fileInfo = null;
	private PlaybackToolBarActionModeCallback listener = null;
	private AbstractMediaPlayer mediaPlayer = null;
	
	/**
	 * Checked state is kept in these flags rather than read from the MenuItem, because the items
	 * are never made checkable and only their icon shows the state.
	 */
	private boolean musicButtonChecked, lyricsButtonChecked;
	private boolean lyricsActive;
	
	public interface PlaybackToolBarActionModeCallback
	{
		public void toolBarActionModeStarted();
		public void toolBarActionModeFinished();
		
		public void toggleMusic(boolean btnWasChecked);
		public void toggleLyrics(boolean btnWasChecked);
		public void offsetPlusClicked();
		public void offsetMinusClicked();
	}
	
	/**
	 * Every argument is dereferenced in onCreateActionMode, so none may be null there.
	 */
	PlaybackToolBarActionMode(Context context, AudioFileInfo fileInfo, PlaybackToolBarActionModeCallback listener, AbstractMediaPlayer mPlayer, boolean isLyricsActive)
	{
		this.context		=	context;
		this.fileInfo 		= 	fileInfo;
		this.listener		=	listener;
		this.mediaPlayer	=	mPlayer;
		this.lyricsActive	=	isLyricsActive;
	}
	
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		
		if (fileInfo.hasLyrics() && fileInfo.hasAudio())
		{
			//Mute/unmute
			MenuItem tmpItem = menu.add(MUSIC_N_LYRICS_ON_OFF_GROUP_ID, MUTE_MUSIC_BTN_ID, 3, context.getString(R.string.playbackActionModePanel_ToggleMusicBtn));
			// Mute can only be pressed when the player is a RealMediaPlayer; with any other player
			// the item is still shown, but disabled.
			tmpItem.setEnabled(mediaPlayer instanceof RealMediaPlayer);
			// A volume of exactly 0 starts the button in its checked (muted) state.
			setMusicMenuItemChecked(mediaPlayer.getVolume() == 0, tmpItem);
			
			tmpItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			
			//Show/Hide Lyrics
			tmpItem = menu.add(MUSIC_N_LYRICS_ON_OFF_GROUP_ID, HIDE_LYRICS_BTN_ID, 4, context.getString(R.string.playbackActionModePanel_ToggleLyricsBtn));
			// Checked means lyrics hidden, so active lyrics give an unchecked button.
			setLyricsMenuItemChecked(!lyricsActive, tmpItem);
			
			tmpItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		
		if (fileInfo.hasLyrics())
		{
			MenuItem tmpItem = menu.add(LYRICS_OFFSET_GROUP_ID, OFFSET_PLUS_BTN_ID, 6, context.getString(R.string.playbackActionModePanel_OffsetPlusBtn));
			tmpItem.setIcon(R.drawable.ic_plus);
			
			tmpItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			
			tmpItem = menu.add(LYRICS_OFFSET_GROUP_ID, OFFSET_MINUS_BTN_ID, 7, context.getString(R.string.playbackActionModePanel_OffsetMinusBtn));
			tmpItem.setIcon(R.drawable.ic_minus);
			
			tmpItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			
		}
		
		// The listener is told only after all items are added.
		listener.toolBarActionModeStarted();
		
		return true;
	}

	private final void setMusicMenuItemChecked(boolean checked, MenuItem item)
	{
		// Icon and flag are updated together so they cannot disagree.
		item.setIcon(checked ? R.drawable.action_bar_music_icon_checked : R.drawable.action_bar_music_icon);
		
		musicButtonChecked = checked;
	}
	private final boolean isMusicMenuItemChecked()
	{
		return musicButtonChecked;
	}
	
	private final void setLyricsMenuItemChecked(boolean checked, MenuItem item)
	{
		item.setIcon(checked ? R.drawable.action_bar_lyrics_icon_checked : R.drawable.action_bar_lyrics_icon);
		
		lyricsButtonChecked = checked;
	}
	private final boolean isLyricsMenuItemChecked()
	{
		return lyricsButtonChecked;
	}
	
	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		
		// Returning false reports that the menu was not changed here.
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		
		boolean result = true;
		
		switch(item.getItemId())
		{
			case MUTE_MUSIC_BTN_ID:
				{
					// The value from before the press is sent, e.g. unchecked false becomes a
					// checked icon and toggleMusic(false).
					boolean isMusicChecked = isMusicMenuItemChecked();
					setMusicMenuItemChecked(!isMusicChecked, item);
					
					listener.toggleMusic(isMusicChecked);
				}
				break;
			
			
			case HIDE_LYRICS_BTN_ID:
				{
					boolean isLyricsChecked = isLyricsMenuItemChecked();
					setLyricsMenuItemChecked(!isLyricsChecked, item);
					
					listener.toggleLyrics(isLyricsChecked);
				}
				break;
				
			case OFFSET_PLUS_BTN_ID:
				listener.offsetPlusClicked();
				break;
				
			case OFFSET_MINUS_BTN_ID:
				listener.offsetMinusClicked();
				break;
				
			
			// Unknown ids return false, so the click is left unhandled for other handlers.
			default: result = false;
		
		}
		
		return result;
		
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		
		listener.toolBarActionModeFinished();
		
	}

	
	
}
