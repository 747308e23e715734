package com.rensato.player.interfaces;

/**
 * To do sth  when the data of sample changed.
 */
public interface SampleDataChangeListener {
	
	/**
	 * To do sth  when add data to the list.
	 */
	public void onDataAdded();

	/**
	 * To do sth  when reduce data from the list.
	 */
	public void onDataReduced();
}
