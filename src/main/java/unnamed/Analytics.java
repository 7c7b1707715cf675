package unnamed;

/**
 * Usage statistics front: a plain stand-in. It only feeds the counters of Event and sends them
 * (Event type 7, the gateway's "statistics" command); on a debug build it shows the traffic
 * counters in the top right corner.
 */
public final class Analytics
{
	private static Analytics instance = null;
	private Event report = null;

	public static Analytics getInstance()
	{
		if (instance == null)
		{
			instance = new Analytics();
		}
		return instance;
	}

	public static boolean isEnabled()
	{
		return AppConfig.isDebugBuild();
	}

	/** True while a report is being sent. */
	public static boolean isActive()
	{
		return instance != null && instance.report != null && instance.report.isActive();
	}

	/** Counts a labelled item (a menu entry offered on smartphones). */
	public final void record(int id, String label)
	{
		Event.postEvent(label, id);
	}

	/** Sends the counters once enough have gathered. */
	public final void flush()
	{
		if (Event.count >= 50)
		{
			send();
		}
	}

	/** Sends the counters when statistics are on and something was counted. */
	public final void send()
	{
		if (AppConfig.isStatsEnabled() && Event.count > 0 && !isActive())
		{
			(report = new Event(7, null)).start();
		}
	}

	/** The info bar's OK while a report runs: the report is sent again with what came since. */
	public final void confirm()
	{
		report.retry(true);
	}

	public final void setNightLevel(int level)
	{
		Event.record(2, 90 + level);
	}

	public final void refreshTheme()
	{
		Event.record(2, 58 + Constants.colorScheme);
	}

	public final void render(Graphics2 g)
	{
		String s = (AppConfig.getSentBytes() >> 10) + "/" + (AppConfig.getReceivedBytes() >> 10) + "K";
		int w = g.getFont().stringWidth(s);
		int x = BrowserCanvas.getInstance().getWidth() - w - 2;
		g.setColor(0xffffff);
		g.fillRect(x - 1, 0, w + 2, g.getFont().getHeight());
		g.setColor(0);
		g.drawString(s, x, 0);
	}
}
