/*
 * Declares an empty public class with no fields or methods.
 */
package com.ralreria.utils;

public class AdmobUtilsOld {}
