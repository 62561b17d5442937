/*
 * Receives each start, stop, error or parsed server result.
 */
package com.dalvivik.locatea;

public interface ExternalDataListener {
    
    public void dataInformationArrived(ExternalData data);

}
