package com.dalvivik.locatea.screens;

import com.dalvivik.locatea.Alerter;

/**
 * Lists are chained. The object one list's bridge() returns is passed to the next list's bridge()
 * as caller.
 */
public interface Jsr82ListBridge {
	/**
	 * The bridge between the previous and this list. The previous
	 * list's bridged object is passed in as caller.
	 */
	public Object bridge(Object caller);

	/**
	 * Cancels pending actions.
	 */
	public boolean cancelInquiry();
	
	/**
	 * Used to set the {@link Alerter} object.
	 */
	public void setAlerter(Alerter alerter);
	
	/**
	 * Get the URL which can be used to connect to the currently selected service.
	 */
	public String getServiceUrl();
	
    /**
     * This method is used to identify this list.
     */
    public String getId();
}
