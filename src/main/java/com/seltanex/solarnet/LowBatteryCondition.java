package com.seltanex.solarnet;

import org.mongodb.morphia.annotations.Entity;

@Entity(value="notifications")
public class LowBatteryCondition extends NotificationCondition {
	//Config
	private double lastVoltage = 100.0;//Technically this isn't config
	private final double lowThreshold = 12.0;
	private final double highThreshold = 12.6;
	
	//State 
	private boolean lowBatteryCondition = false;
	
	/**
	 * Starts high so that the first low reading is always more than 0.3V below it and triggers a
	 * notice.
	 */
	private final double nonsenseThreshold = 4.0; // Readings at or below this are ignored as absurdly low.
	
	public LowBatteryCondition() {
		super();
		this.notificationTypeID = "Low Battery Voltage";
	}
	public LowBatteryCondition(boolean mobile) {
		super();
		if(mobile==true) {
			this.notificationTypeID = "M Low Battery Voltage";
		} else {
			this.notificationTypeID = "Low Battery Voltage";
		}
	}
	
	@Override
	void evaluate(Asset a, boolean fetchDataIfNecessary)
	{
		double voltage = a.getBatteryVoltage(fetchDataIfNecessary);

		if(voltage <= nonsenseThreshold)
		{
			return;
		}
		// While low, notify each time the voltage has dropped more than 0.3V since the last notice.
		// Once above the high threshold after being low, notify that the voltage is safe again.

		if(voltage <= lowThreshold)
		{
			// Example: after a notice at 11.8V, the next one comes at 11.4V; 11.6V is only 0.2V
			// lower, so it is skipped.
			if(lastVoltage - voltage > 0.3)
			{
				lowBatteryCondition = true;
				lastVoltage = voltage;

				notify(a, String.format("The unit's battery voltage is dangerously low (%.1fV).", voltage), 0);
			}
		}
		else
		{
			if(lowBatteryCondition)
			{
				// Readings between 12.0 and 12.6V leave the low state unchanged, so the voltage
				// does not flip-flop near the threshold.
				if(voltage > highThreshold)
				{
					lastVoltage = voltage;
					lowBatteryCondition = false;

					notify(a, String.format("The unit has reached a safe battery voltage (%.1fV).", voltage), 0);
				}
			}
		}
	}

    @Override
    public boolean equals(Object o)
    {
        if (o instanceof LowBatteryCondition)
        {
            return lowThreshold == ((LowBatteryCondition) o).lowThreshold && highThreshold == ((LowBatteryCondition) o).highThreshold && super.equals(o);
        }
        return false;
    }
}
