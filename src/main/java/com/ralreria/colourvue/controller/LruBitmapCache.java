/*
 * Declares an empty class with no fields or methods.
 */
package com.ralreria.colourvue.controller;

public class LruBitmapCache  {

}
