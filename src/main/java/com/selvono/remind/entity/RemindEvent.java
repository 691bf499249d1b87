/*
 * Plain holder for one reminder: the alarm time text and its description, reached only through the
 * getters and setters, with no parsing or checking of the time format.
 */
package com.selvono.remind.entity;

/**
 * 一条日程提醒：提醒时间（yyyy-MM-dd HH:mm）与内容
 */
public class RemindEvent {

	private String alarmTime;
	private String description;

	public RemindEvent() {
	}

	public String getAlarmTime() {
		return alarmTime;
	}

	public void setAlarmTime(String alarmTime) {
		this.alarmTime = alarmTime;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
