package com.lanviza.util.lifecycle;

public interface Pausable {

    void pause();

    void resume();

    boolean isPaused();
}
