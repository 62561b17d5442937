/*
 * Builds the settings screen from the current values passed to the constructor and exposes each
 * edited value through a getter that reads back the same item and index it was stored in. Two text
 * fields, one exclusive choice for the location source and several multiple-choice groups make up
 * the form. The location entries depend on what the device reports, and the Bluetooth group is
 * appended only when LocateA.hasJsr82Support() is true. Getters read the live widget state, so
 * they return whatever the user has changed since construction.
 */
package com.dalvivik.locatea.screens;

import com.dalvivik.locatea.LocateA;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Settings form for LocateA. Renders a list of editable Choicegroups,
 * and editing text fields.
 */
public class SettingsForm extends Form {

    protected TextField _usernameTextField;
    protected TextField _passwordTextField;
    protected ChoiceGroup _appearanceChoiceGroup;
    protected ChoiceGroup _locationChoiceGroup;
    protected ChoiceGroup _keysChoiceGroup;
    protected ChoiceGroup _guessServiceUrlChoiceGroup;
    protected ChoiceGroup _securityChoiceGroup;
    protected ChoiceGroup _startupChoiceGroup;

    /**
     * useLocationMode is one of LocateA's LOCATION_MODE_* values, as getLocationMode() returns.
     */
    public SettingsForm(String username, String password,
            boolean useFullscreen, int useLocationMode,
            boolean displayMinimize, boolean keyShortcuts,
            boolean guessServiceUrl, boolean reconnect,
            boolean useSsl, boolean logInOnStartup) {
        super("Settings");

        try {
            // A TextField constructor throws IllegalArgumentException when the initial text breaks
            // its constraints. A value made only of digits therefore gets a numeric field, and
            // anything else falls back to ANY.
            append(_usernameTextField = new TextField("Username", username, 255, TextField.NUMERIC));
        } catch (IllegalArgumentException e) {
            append(_usernameTextField = new TextField("Username", username, 255, TextField.ANY));
        }

        try {
            // This uses the same numeric-first attempt as the username field.
            append(_passwordTextField = new TextField("Password", password, 255, TextField.NUMERIC));
        } catch (IllegalArgumentException e) {
            append(_passwordTextField = new TextField("Password", password, 255, TextField.ANY));
        }

        _locationChoiceGroup = new ChoiceGroup("Location device", Choice.EXCLUSIVE);
        // Tracks whether any real source was offered, so the placeholder entry is added only when
        // none was.
        boolean hasLocationProvider = false;
        // JSR 179 is offered only when the device reports this system property.
        if(System.getProperty("microedition.location.version") != null) {
            // append() returns the new index. Passing false to setSelectedIndex on an exclusive
            // group has no effect, so an entry is selected here only when it matches
            // useLocationMode. If no entry matches, the group keeps its default selection of the
            // first item.
            _locationChoiceGroup.setSelectedIndex(_locationChoiceGroup.append("Location API (JSR 179)", null), useLocationMode == LocateA.LOCATION_MODE_JSR_179);
            hasLocationProvider = true;
        }
        if(LocateA.hasJsr82Support()) {
            _locationChoiceGroup.setSelectedIndex( _locationChoiceGroup.append("Bluetooth GPS (JSR 82)", null), useLocationMode == LocateA.LOCATION_MODE_JSR_82);
            hasLocationProvider = true;
        }
        if(!hasLocationProvider) {
            // The only entry in this case, so the user always has something selected and
            // getLocationMode() yields the simulation mode.
            _locationChoiceGroup.setSelectedIndex( _locationChoiceGroup.append("Not supported", null), true);
        }
        append(_locationChoiceGroup);

        // Created even when it is not appended, so guessServiceUrl() and reconnect() still return
        // the passed-in values on devices without JSR 82.
        _guessServiceUrlChoiceGroup = new ChoiceGroup("Bluetooth", Choice.MULTIPLE, new String[]{"Guess service URL", "Reconnect on EOF"}, null);
        // Indices 0 and 1 follow the label array above and must match the reads in
        // guessServiceUrl() and reconnect().
        _guessServiceUrlChoiceGroup.setSelectedIndex(0, guessServiceUrl);
        _guessServiceUrlChoiceGroup.setSelectedIndex(1, reconnect);
        if(LocateA.hasJsr82Support()) {
            append(_guessServiceUrlChoiceGroup);
        }

        _appearanceChoiceGroup = new ChoiceGroup("Appearance", Choice.MULTIPLE, new String[]{"Fullscreen", "Display 'minimize'"}, null);
        // Index 0 is fullscreen and index 1 is minimize, matching isFullscreen() and
        // displayMinimize().
        _appearanceChoiceGroup.setSelectedIndex(0, useFullscreen);
        _appearanceChoiceGroup.setSelectedIndex(1, displayMinimize);
        append(_appearanceChoiceGroup);        

        _keysChoiceGroup = new ChoiceGroup("Keys", ChoiceGroup.MULTIPLE, new String[]{"Use keypad shortcuts"}, null);
        _keysChoiceGroup.setSelectedIndex(0, keyShortcuts);
        append(_keysChoiceGroup);

        _securityChoiceGroup = new ChoiceGroup("Security", ChoiceGroup.MULTIPLE, new String[]{"Use SSL encryption"}, null);
        _securityChoiceGroup.setSelectedIndex(0, useSsl);
        append(_securityChoiceGroup);

        _startupChoiceGroup = new ChoiceGroup("Startup", ChoiceGroup.MULTIPLE, new String[]{"Start automatically"}, null);
        _startupChoiceGroup.setSelectedIndex(0, logInOnStartup);
        append(_startupChoiceGroup);
    }

    public String getPassword() {
        return _passwordTextField.getString();
    }

    public String getUsername() {
        return _usernameTextField.getString();
    }

    public boolean isFullscreen() {
        return _appearanceChoiceGroup.isSelected(0);
    }

    public boolean useJsr179() {
        return false;
    }
    
    public boolean displayMinimize() {
        return _appearanceChoiceGroup.isSelected(1);
    }

    public boolean useKeyShortcuts() {
        return _keysChoiceGroup.isSelected(0);
    }

    /**
     * The selected entry is matched by its label, so these strings must stay equal to the ones
     * appended in the constructor. "Not supported" yields the simulation mode.
     */
    public int getLocationMode() {
        if("Location API (JSR 179)".equals(_locationChoiceGroup.getString(_locationChoiceGroup.getSelectedIndex()))) {
            return LocateA.LOCATION_MODE_JSR_179;
        } else if("Bluetooth GPS (JSR 82)".equals(_locationChoiceGroup.getString(_locationChoiceGroup.getSelectedIndex()))) {
            return LocateA.LOCATION_MODE_JSR_82;
        } else {
            // Reached for the "Not supported" entry and for any other label.
            return LocateA.LOCATION_MODE_SIMULATION;
        }
    }

    public boolean guessServiceUrl() {
        return _guessServiceUrlChoiceGroup.isSelected(0);
    }

    public boolean reconnect() {
        return _guessServiceUrlChoiceGroup.isSelected(1);
    }

    public boolean useSsl() {
        return _securityChoiceGroup.isSelected(0);
    }
    
    public boolean logInOnStartup() {
        return _startupChoiceGroup.isSelected(0);
    }
}
