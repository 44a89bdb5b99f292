package com.seltanex.solarnet;

import com.seltanex.protocols.displaydriver.PixelFailureReportPacket;

import org.mongodb.morphia.annotations.Entity;

@Entity(value="notifications")
public class LedFailureNotification extends NotificationCondition {
	/**
	 * -1 means no failed pixels are currently being tracked.
	 */
	public long noticedBadPixelsTime = -1;
	
	private static final long WINDOW = 60*60*1000;
	
	public LedFailureNotification() {
		super();
		this.notificationTypeID = "LED Failure";
	}

	/**
	 * Failures must persist for more than WINDOW (one hour) before a notice is sent. After that, a
	 * notice goes out on every evaluation. The "all OK" notice is sent with an empty report only
	 * once a failure notice has gone out.
	 */
	@Override
	void evaluate(Asset a, boolean fetchDataIfNecessary)
	{
		if(!(a instanceof MessageBoard)) return;
		MessageBoard m = (MessageBoard)a;

		long now = System.currentTimeMillis();

		PixelFailureReportPacket report = m.getPixelFailureReport(fetchDataIfNecessary);
		if(report == null) return;
		if(report.reports.length > 0)
		{
			if(noticedBadPixelsTime == -1)
			{
				noticedBadPixelsTime = now;
			}
			else
			{
				if(now - noticedBadPixelsTime > WINDOW)
				{
					notify(a, "Pixel(s) on the sign panel have failed", 0);
				}
			}
		}
		else
		{
			noticedBadPixelsTime = -1;
			if(lastSentNotice != null)
				notify(a, "All pixels on the sign panel are operating correctly", 0);
		}
	}

    @Override
    public boolean equals(Object o)
    {
        if (o instanceof LedFailureNotification)
        {
            return super.equals(o);
        }
        return false;
    }
}
