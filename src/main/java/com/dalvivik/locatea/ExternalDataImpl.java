package com.dalvivik.locatea;

public class ExternalDataImpl implements ExternalData {

    protected int _status;

    protected int _errorCode;

    protected int _updateRate;

    protected boolean _userStillLoggedIn;

    protected boolean _newMessage;

    public ExternalDataImpl(int status, int errorCode, boolean userStillLoggedIn) {
        _status = status;
        _errorCode = errorCode;
        _userStillLoggedIn = userStillLoggedIn;
        _updateRate = ExternalData.UPDATE_RATE_NOT_SET;
    }

    public ExternalDataImpl(int status, boolean userStillLoggedIn) {
        this(status, ERROR_NO_ERROR, userStillLoggedIn);
    }

    /**
     * @see ExternalData#getErrorCode()
     */
    public int getErrorCode() {
        return _errorCode;
    }

    /**
     * @see ExternalData#getStatus()
     */
    public int getStatus() {
        return _status;
    }

    /**
     * @see ExternalData#isUserStillLoggedIn()
     */
    public boolean isUserStillLoggedIn() {
        return _userStillLoggedIn;
    }

    /**
     * Sets the errorCode.
     * 
     * @param errorCode The errorCode to set
     */
    public void setErrorCode(int errorCode) {
        _errorCode = errorCode;
    }

    /**
     * Sets the status.
     * 
     * @param status The status to set
     */
    public void setStatus(int status) {
        _status = status;
    }

    /**
     * Sets the userStillLoggedIn.
     * 
     * @param userStillLoggedIn The userStillLoggedIn to set
     */
    public void setUserStillLoggedIn(boolean userStillLoggedIn) {
        _userStillLoggedIn = userStillLoggedIn;
    }

    /**
     * @see ExternalData#isNewMessage()
     */
    public boolean isNewMessage() {
        return _newMessage;
    }

    /**
     * Sets the newMessage.
     * 
     * @param newMessage The newMessage to set
     */
    public void setNewMessage(boolean newMessage) {
        _newMessage = newMessage;
    }

    /**
     * @see ExternalData#setUpdateRate(int)
     */
    public void setUpdateRate(int updateRate) {
        _updateRate = updateRate;
    }

    /**
     * @see ExternalData#getUpdateRate()
     */
    public int getUpdateRate() {
        return _updateRate;
    }

}
