package com.lanviza.util.lifecycle;

public interface Stoppable {

    void stop();
}
