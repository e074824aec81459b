package com.tortaria.game.interfaces;

/**
 * Implemented by fragments that handle the back key themselves.
 */
public interface BackPresseListener {
    /**
     * Called when the back key is pressed.
     * @return True if the press is consumed.
     */
    boolean onBackPressed();
}
