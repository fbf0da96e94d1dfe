/*
 * A mutable holder pairing a progress value with a state code; both start at zero and change only
 * through the setters.
 */
package com.dorvovan.oaf.device;

/**
 *
 * 更新进度信息
 *
 */
public class UpdateProgress {
	// 更新进度
	private double progress;
	// 状态
	private int state;
	
	public double getProgress() {
		return progress;
	}

	public int getState() {
		return state;
	}
	
	public void setProgress(double progress){
		this.progress = progress;
	}
	
	public void setState(int state){
		this.state = state;
	}
}
