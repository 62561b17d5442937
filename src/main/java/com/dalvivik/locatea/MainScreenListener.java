package com.dalvivik.locatea;

/**
 * Gets the key presses of the main screen.
 */
public interface MainScreenListener {

    public void keyPressed(int keyCode);

}
