package com.evlavik.karaoke_free.adapters.song_archive_browser.main_expandable_list;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.evlavik.karaoke_free.SongArchiveFragment;

import java.io.File;
import java.util.ArrayList;

/**
 * Keeps its own observer list because registration is overridden below without calling the
 * superclass. notifyDataSetChanged() therefore reaches none of these observers, so changes must go
 * through notifyObservers().
 */
public abstract class SongArchiveBaseListAdapter extends BaseExpandableListAdapter {
	/* Lista di osservatori dell'adapter */
	protected ArrayList<DataSetObserver> observers = new ArrayList<DataSetObserver>();
	
	/* Disattiva temporaneamente la notifica ai subscriber (es. per le ricerche) */
	private boolean disableNotifyToObservers = false;
	
	/* Inflater */
	protected LayoutInflater inflater;
	
	public SongArchiveBaseListAdapter(Activity parentActivity){
		/* Inizializzo un layoutInflater */
		inflater = (LayoutInflater) parentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/* Notificatore agli observers */
	protected final void notifyObservers(){
		// Changes made while notifications are disabled are dropped, not queued; re-enabling sends
		// nothing by itself.
		if (!disableNotifyToObservers){
			for(DataSetObserver currentObserver : observers)
				currentObserver.onChanged();
		}
	}
	
	/* Metodi per l'abilitazione/disabilitazione temporanea della notifica */
	public void setAreNotificationsToObserversEnabled(boolean state){
		// true enables notifications and false suppresses them.
		this.disableNotifyToObservers = state ? false : true;
	}
	
	
	/* Metodo autonomo per la gestione di un item afferente alla cartella principale, che è comune
	 * a quasi tutti gli adapters */
	public final View getKaraokeArchiveListItemView(File[] fileList, int childPosition, View convertView, ViewGroup parent){
		// Controllo dei limiti di index
		View result = null;
		// Returns a null view when childPosition is outside the array.
		if (childPosition >= 0 && childPosition < fileList.length){
			File data = fileList[childPosition];
			result = SongArchiveFragment.inflateFileBrowserListItem(inflater, data, convertView);
		}
		return result;
	}
	
	
	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}
	
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	/**
	 * Type 0 is for specialized rows and type 1 for the plain name rows. Every value from
	 * getChildTypeByGroupPosition must stay in 0..1.
	 */
	@Override
	public int getChildTypeCount() {
		// Figli specializzati + figli esterni = 2 tipi differenti
		return 2;
	}

	/**
	 * Rows of the same group always share a type, so a recycled view only ever comes from a group
	 * of the same kind.
	 */
	@Override
	public int getChildType(int groupPosition, int childPosition) {
		/* Ritorno la classificazione generica per tipo solo dei figli, cioè il tipo del gruppo "superiore".
		 * Questo permetterà all'ExpandableListView di pilotare i riciclatori in base a quali figli ci si aspetta */
		return getChildTypeByGroupPosition(groupPosition);
	}

	/**
	 * The single group type 0 must stay below getGroupTypeCount(), which this class leaves at its
	 * default of 1.
	 */
	@Override
	public int getGroupType(int groupPosition) {
		/* Ritorno tutti i gruppi come del tipo con ID unico 0. Il riciclamento nelle classi interne può
		 * sempre essere fatto controllando l'ID del gruppo, dato che è fisso */
		return 0;
	}
	
	/* Riceve l'identificativo del tipo di figli ed estrae la lista dei figli corrispondente */
	public abstract Object[] getInternalChildsList(int childsTypeIdentifier);
	
	/* Cambia la lista dei figli relativa al tipo specificato. Notifica agli observers che c'è stato un cambiamento */
	public abstract void changeInternalChildsList(Object[] newList, int childsTypeIdentifier);
	
	/* Ritorna il tipo di figlio a seconda del gruppo specificato */
	public abstract int getChildTypeIdentifierByGroupPosition(int groupPosition);
	
	/* Ritorna il tipo di figlio a seconda del gruppo specificato in base al tipo generico dei figli.
	 * Si distingue dal metodo per l'identificativo del figlio in quanto quest'ultimo richiede l'uguaglianza con la
	 * lista interna, mentre in questo caso si distinguono solo gruppi non direttamente accessibili ma comunque afferenti
	 * alle stesse liste (es. nel browser dei brani si distinguono i gruppi cartella e categorie, ma tutti condividono
	 * lo stesso tipo di figli) */
	public abstract int getChildTypeByGroupPosition(int groupPosition);
	
	
	/* Obbligatori per l'implementazione dell'adapter */
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public abstract Object getChild(int groupPosition, int childPosition);

	@Override
	public abstract View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent);

	@Override
	public abstract int getChildrenCount(int groupPosition);

	@Override
	public abstract Object getGroup(int groupPosition);

	@Override
	public abstract int getGroupCount();

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public abstract View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent);
	
	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isEmpty() {
		// Always non-empty, so a list's empty view is never shown even when every group has no
		// children.
		return false;
	}
	
	
	/* Metodi per l'osservazione dell'adapter: gli observers registrati vengono notificati
	 * al cambiamento del dataset */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// Registering the same observer twice makes it notified twice; unregistering removes one
		// occurrence.
		observers.add(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		observers.remove(observer);
	}

}
