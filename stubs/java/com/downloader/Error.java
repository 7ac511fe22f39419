package com.downloader;

/**
 * Stand-in for PRDownloader's Error: why a download failed, as the exception that ended it.
 */
public class Error {
    public final Exception connectionException;

    public Error(Exception connectionException) {
        this.connectionException = connectionException;
    }

    public Exception getConnectionException() {
        return connectionException;
    }
}
