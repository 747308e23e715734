package com.rensato.player.interfaces;

/**
 * 可中断的任务.
 */
public interface InterruptTask {
	
	/**
	 * 中断任务.
	 */
	public void interrupt();
	
}
