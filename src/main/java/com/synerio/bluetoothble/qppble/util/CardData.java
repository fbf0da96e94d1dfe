/*
 * Holds one shared set of card fields (three tracks, an ATR string and a test count) behind
 * synchronized accessors. Because they all lock the same instance, a value set on one thread is
 * seen by a later read on another.
 */
package com.synerio.bluetoothble.qppble.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CardData {

	private Logger logger = LoggerFactory
			.getLogger(getClass().getSimpleName());

	/**
	 * Created eagerly; the private constructor leaves getInstance as the only way to reach it.
	 */
	private static CardData instance = new CardData();

	/**
	 * Zero, and the strings null, until their setter runs; nothing here clears them.
	 */
	private int testNum;
	private String track1;
	private String track2;
	private String track3;
	private String atr;

	private CardData() {
	}

	public static CardData getInstance() {
		return instance;
	}

	public synchronized void setTestNum(int testNum) {
		// Each setter logs at debug level; the test count with its value, track data and ATR (the card
		// number) without theirs.
		logger.debug("setmTestNum:{}", testNum);
		this.testNum = testNum;
	}

	public synchronized void setAtr(String atr) {
		logger.debug("setATR");
		this.atr = atr;
	}

	public synchronized String getAtr() {
		return atr;
	}

	public synchronized void setTrack1(String track) {
		logger.debug("setTrack1");
		this.track1 = track;
	}

	public synchronized int getTestNum() {
		return testNum;
	}

	public synchronized void setTrack2(String track) {
		logger.debug("setTrack2");
		this.track2 = track;
	}

	public synchronized String getTrack1() {
		return track1;
	}

	public synchronized void setTrack3(String track) {
		logger.debug("setTrack3");
		this.track3 = track;
	}

	public synchronized String getTrack2() {
		return track2;
	}

	public synchronized String getTrack3() {
		return track3;
	}

}
