package com.rensato.player.stream;

/**
 * Each row points at a media_file_list row through _media_item_id.
 */
public class TableCustomUrls {

	/**
	 * Column(Long): the _id column of media_file_list
	 */
	public final static String COLUMN_ID = "_media_item_id";
	
	/**
	 * Column(Int): custom url order number
	 */
	public final static String COLUMN_ORDER_NUMBER = "cu_order_number";

}
