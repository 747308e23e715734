package com.rensato.player.interfaces;

/**
 * 使用这个接口，To do sth when get data complete
 */
public interface RequestListener {

	public void onGetDataComplete(Object requestType, Object data);

	public void onDataChanged(int imgIndex);

	/**
	 * requestType is an untyped tag of the same kind passed to onGetDataComplete.
	 */
	public boolean onException(Exception e, Object requestType);

}
