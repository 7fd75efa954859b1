package com.lanviza.util.lifecycle;

public interface Destroyable {

    void destroy();
}
