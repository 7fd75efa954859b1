/*
 * Declares a one-method interface for objects that support being removed.
 */
package com.lanviza.screenshot;

public interface Removable {

    void remove();
}
