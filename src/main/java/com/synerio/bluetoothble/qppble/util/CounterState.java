package com.synerio.bluetoothble.qppble.util;

public class CounterState {

	/**
	 * Eagerly created, so getInstance never returns null.
	 */
	private static CounterState instance = new CounterState();
	
	public static synchronized CounterState getInstance(){		  
		return instance;		  	   
	 }
	
	private int firstCounter;
	private int secondCounter;
	
	private CounterState(){}
	
	public synchronized void setFirstCounter(int firstCounter){
		this.firstCounter = firstCounter;
	}
	
	public synchronized int getFirstCounter(){
		return firstCounter;
	}
	
	public synchronized void setSecondCounter(int secondCounter){
		this.secondCounter = secondCounter;
	}
	
	public synchronized int getSecondCounter(){
		return secondCounter;
	}
	
	public synchronized void incrementSecondCounter(){
		// The increment is not atomic on its own; synchronized keeps concurrent calls from losing
		// counts.
		this.secondCounter++;
	}
	
	public synchronized void incrementFirstCounter(){
		this.firstCounter++;
	}
}
