package com.lanvobex.lib.lscms;

public interface ILscmsEventListener
{	
	/**
	 * ID_NOT_SET goes with the begin and end category events, which concern a whole category
	 * rather than one element.
	 */
	public final static int ID_NOT_SET = -1;
	public final static int TYPE_BEGIN_CATEGORY_UPDATE = 2;
	public final static int TYPE_END_CATEGORY_UPDATE = 3;
	public final static int TYPE_ELEMENT_INSERT = 10;
	public final static int TYPE_ELEMENT_DELETE = 11;
	public final static int TYPE_ELEMENT_UPDATE = 12;

	/**
	 * Event listener for all things Lscms related.
	 * 
	 * @param category	{@code String} with the category identifier.
	 * @param id 	id of element that has changed.
	 * @param type	type of change.
	 */
	public abstract void onLscmsEvent(String category, int id, int type);
}
