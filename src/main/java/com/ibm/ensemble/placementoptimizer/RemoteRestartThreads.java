/*
 * Registry of threads currently computing a remote-restart evacuation plan: one eagerly created
 * instance wraps a HashSet, and all its methods are synchronized, so threads can register,
 * deregister and query it concurrently.
 */
package com.ibm.ensemble.placementoptimizer;

import java.util.HashSet;
import java.util.Set;

public class RemoteRestartThreads {
	private Set<Thread> remoteResThrs = new HashSet<Thread>();
	private static RemoteRestartThreads instance = new RemoteRestartThreads();
	
	private RemoteRestartThreads(){
		
	}
	
	public static RemoteRestartThreads getInstance(){
		return instance;
	}
	
	public synchronized void addThread (Thread thread){
		remoteResThrs.add(thread);
	}
	
	public synchronized void removeThread (Thread thread){
		remoteResThrs.remove(thread);
	}
	
	public synchronized boolean isThreadExists (Thread thread){
		return remoteResThrs.contains(thread);
	}
}
