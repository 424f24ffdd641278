package com.orange.weihu.net;

public class NetworkException extends Exception {
    public static final int UNKNOW_STATUS = -1;

    private static final long serialVersionUID = 8740567601464736005L;

    private int mNetworkStatus = UNKNOW_STATUS;

    /**
     * Creates an exception with a network status.
     * 
     * @param status network status
     * @param message the detail message
     */
    public NetworkException(int status, String message) {
        super(message);
        mNetworkStatus = status;
    }

    /**
     * Creates an exception wrapping a cause.
     * 
     * @param e the exception cause
     */
    public NetworkException(Exception e) {
        super(e);
    }

    /**
     * Creates an exception with a message.
     * @param message the detail message
     */
    public NetworkException(String message) {
        super(message);
    }

    /**
     * Gets the current network status.
     * 
     * @return network status.
     */
    public int getNetworkStatus() {
        return mNetworkStatus;
    }
}
