/*
 * Binder-capable contract for a single download, shared by the service and the UI. It exposes
 * progress and byte counters, status, file paths and metadata, observer registration, and start
 * and cancel control. Most methods may throw RemoteException, because an implementation can live
 * in another process.
 */
package com.welnevel.videodownloader;

import android.os.IInterface;
import android.os.RemoteException;

public interface DownloadItem extends IInterface {

	long getId() throws RemoteException;
	int getProgress() throws RemoteException;
	int getStatus() throws RemoteException;
	long getDownloadedBytes() throws RemoteException;
	long getTotalBytes() throws RemoteException;
	long getSpeed() throws RemoteException;
	void cancel() throws RemoteException;
	void addObserver(DownloadObserver observer) throws RemoteException;
	void removeObserver(DownloadObserver observer) throws RemoteException;
	void start() throws RemoteException;
	String getUrl() throws RemoteException;
	String getMimeType() throws RemoteException;
	String getTempFilePath() throws RemoteException;
	String getErrorMessage() throws RemoteException;
	void setDestination(String fileName) throws RemoteException;
	/**
	 * getSourceUri, getFilePath and getTitle declare no RemoteException, unlike the other methods,
	 * so callers need no try block around them.
	 */
	String getSourceUri();
	String getFilePath();
	void setFilePath(String path) throws RemoteException;
	String getTitle();
	void setMetadata(String eventName, String json) throws RemoteException;
	String getFileName() throws RemoteException;
	
}
