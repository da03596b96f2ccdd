/*
 * String names for alarm log events: stopping an alarm, scheduling and sending the first alarm,
 * and receiving an alarm change.
 */
package com.dalrenor.service;

public class EventLog {

    public static String STOP_ALARM_SUCCESS="stop_alarm_success";
    public static String STOP_ALARM_FAILURE="stop_alarm_failure";
    public static String FIRST_ALARM_SCHEDULED="first_level_alarm_scheduled";
    public static String FIRST_ALARM_SENT="first_alarm_sent";
    public static String ALARM_CHANGED_RECEIVED = "alarm_changed_received";
}
