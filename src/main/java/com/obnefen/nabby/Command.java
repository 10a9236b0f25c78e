/*
 * Maps one-byte wire command codes to constants and back. fromCode looks up the table below while
 * code() uses the ordinal, so both must list the constants in the same order.
 */
package com.obnefen.nabby;

public enum Command {
	
	CMD_NOP,
	CMD_AUDIO_SAMPLES,
	CMD_AUDIO_TRIGGER_LEVEL,
	CMD_DEVICE_INFO,
	CMD_DEVICE_NAME,
	CMD_BATTERY_LEVEL,
	CMD_TEMPERATURE,
	CMD_TEMPERATURE_ALARM_LEVELS,
	CMD_POWER_STATE,
	CMD_SIGNAL_STRENGTH,
	CMD_DEVICE_STATUS,
	CMD_DEVICE_STATUS_INTERVAL,
	CMD_AUDIO_EVALUATION_TIME,
	CMD_AUDIO_ALARM,
	CMD_POWER_OFF;

	private static final Command[] commandValues = new Command[] {
		CMD_NOP,
	    CMD_AUDIO_SAMPLES, 
	    CMD_AUDIO_TRIGGER_LEVEL,
	    CMD_DEVICE_INFO,
	    CMD_DEVICE_NAME,
	    CMD_BATTERY_LEVEL,
	    CMD_TEMPERATURE,
	    CMD_TEMPERATURE_ALARM_LEVELS,
	    CMD_POWER_STATE,
	    CMD_SIGNAL_STRENGTH,
	    CMD_DEVICE_STATUS,
	    CMD_DEVICE_STATUS_INTERVAL,
	    CMD_AUDIO_EVALUATION_TIME,
	    CMD_AUDIO_ALARM,
	    CMD_POWER_OFF};
	
	public static Command fromCode(int commandCode) {
		// Negative codes or codes past the table give null, which FrameParser counts as an error.
		if (commandCode < 0 || commandCode >= commandValues.length) {
			return null;
		}
		return commandValues[commandCode];
	}
	
	public byte code() {
		// The ordinal becomes the wire code, e.g. CMD_DEVICE_STATUS gives 10.
		return (byte) ordinal();
	}
}
