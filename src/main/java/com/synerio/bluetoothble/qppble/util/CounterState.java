/*
 * Keeps two shared integer counters in one eagerly created instance. Every access is synchronized
 * on that instance, so an increment from one thread is not lost to a concurrent one.
 */
package com.synerio.bluetoothble.qppble.util;

public class CounterState {

	private static CounterState instance = new CounterState();
	
	public static synchronized CounterState getInstance(){		  
		return instance;		  	   
	 }
	
	private int firstCounter;
	private int secondCounter;
	
	private CounterState(){}
	
	public synchronized void setPrimaryCount(int firstCounter){
		this.firstCounter = firstCounter;
	}
	
	public synchronized int getPrimaryCount(){
		return firstCounter;
	}
	
	public synchronized void setSecondaryCount(int secondCounter){
		this.secondCounter = secondCounter;
	}
	
	public synchronized int getSecondaryCount(){
		return secondCounter;
	}
	
	public synchronized void incrementSecondaryCount(){
		// ++ wraps from Integer.MAX_VALUE to Integer.MIN_VALUE without an error.
		this.secondCounter++;
	}
	
	public synchronized void incrementPrimaryCount(){
		this.firstCounter++;
	}
}
