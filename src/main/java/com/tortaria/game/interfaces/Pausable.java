package com.tortaria.game.interfaces;

/**
 * Something running in time (a game, a clock) that can be paused and resumed.
 */
public interface Pausable {
    void pause();

    void resume();
}
