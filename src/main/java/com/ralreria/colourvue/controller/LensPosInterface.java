package com.ralreria.colourvue.controller;

/**
 * Implemented by whatever can report the current lens position as an int.
 */
public interface LensPosInterface {
    /**
     * Returns the lens position.
     */
    int lensPos();
}
