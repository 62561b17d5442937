/*
 * Declares a callback that shows an alert of a given AlertType.
 */
package com.dalvivik.locatea;

import javax.microedition.lcdui.AlertType;

public interface Alerter {

    public void displayAlert(String title, String text, AlertType type, boolean showAlways);

}
