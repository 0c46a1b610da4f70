/*
 * Callback that receives a clicked item's position as an int.
 */
package com.ralreria.colourvue.util;

public interface ModelRecyclerClickPos {

	public abstract void clickPos(int pos);

}
