/*
 * Callback that receives a clicked item's text together with its position.
 */
package com.ralreria.colourvue.util;

public interface RecyclerClickInterface {

	public abstract void OnClickPos(String txt, int pos);

}
