/*
 * Acts as the MIDlet entry point. The first startApp loads strings, config, string utilities and
 * resources, builds the shared BrowserCanvas, then shows a LoadingScreen and has the canvas load
 * settings and start. Later calls either restore a screen after a pause or show the canvas. Other
 * classes reach this object through the static instance and browserCanvas fields. When its thread
 * ends, LoadingScreen sets resumeRequested and clears loadingScreen, and that steers the resume
 * path.
 */
package cn.uc.application.app;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import teldetec.microedition.lcdui.MIDhack;

import unnamed.AppConfig;
import unnamed.BrowserCanvas;
import unnamed.Config;
import unnamed.Constants;
import unnamed.Element;
import unnamed.LoadingScreen;
import unnamed.Page;
import unnamed.Resources;
import unnamed.Strings;
import unnamed.StringUtils;

public class WebClient extends MIDhack		// 程序主类
{
	public Display display;
 											// 暂停状态
	private boolean paused = false;
	private boolean firstStart = true;
 											// 需要恢复标记
	public boolean resumeRequested = false;
 											// 第一次启动标记
	public boolean firstLaunch = false;

	public boolean offlineMode = false;

	public static BrowserCanvas browserCanvas = null;
	public LoadingScreen loadingScreen = null;

	public static WebClient instance = null;
	
	public WebClient()
	{
		display = Display.getDisplay(this);
		// Published so the LoadingScreen thread can clear loadingScreen when it finishes.
		instance = this;
	}
	

	public static long startTime;
 
	public void startApp()
	{
		startTime = System.currentTimeMillis();
		if (firstStart)
		{

			Strings.load();			
  
		    if (display == null)
		    {
		       display = Display.getDisplay(this);
		    }
 
		    AppConfig.init();	
  
		    StringUtils.initialize();

			Resources.load();
 
 			browserCanvas = new BrowserCanvas(this);

			boolean isFirstBoot = true;
			
			try
			{
 				// No stored settings means first boot. If the check throws, the default of true
 				// stands.
 				isFirstBoot = !Constants.hasSettings();
 
				Constants.versionStored = StringUtils.exists(Config.version);

				firstLaunch = isFirstBoot;
 
				StringUtils.applyFirstRun(isFirstBoot);

 				// A negative result means the startup resource failed to load, so the MIDlet ends
 				// instead of showing a screen.
 				int loadResult = browserCanvas.loadResource(Constants.startupResource, 1);

				if (loadResult < 0)
				{
 					notifyDestroyed();
				}
				else 
				{
 					// Kind 5 when a resume store exists, otherwise kind 0.
 					loadingScreen = new LoadingScreen(this, 
													  (StringUtils.exists(Constants.resumeStoreName)) ? 5 : 0);
														 	
 					// The offline flag feeds both the screen's offlineMode and this MIDlet's,
 					// which is then passed to loadSettingsAndStart.
 					offlineMode = loadingScreen.offlineMode = 
									StringUtils.isEnabled(BrowserCanvas.offlineFlagName);
 
   					display.setCurrent(loadingScreen);

 					loadingScreen.setStatus(1);
 
					browserCanvas.createMenus();
 					// The flag is true on first boot, in offline mode, or when the saved version
 					// differs from Config.version.
 					browserCanvas.loadSettingsAndStart(offlineMode, 
									isFirstBoot || offlineMode || !Config.version
											.equals(BrowserCanvas.savedVersion));
				}
			}
			catch(Throwable throwable)
			{
  
				// Any startup failure falls back to showing the canvas directly.
				display.setCurrent(browserCanvas);
			}
			finally
			{
				// Runs on success, on failure and after notifyDestroyed alike.
				if (browserCanvas != null)
				{
 
					browserCanvas.setupDisplay();
					browserCanvas.refreshLayout();
  
					Page page;
					Element element;

					if ((page = browserCanvas.getActivePage()) != null && 
						(element = page.getRootElement()) != null)
					{
 						element.changeCount++;
						browserCanvas.requestRepaint(2359418);
					}
				}

			}
			// Cleared only after the whole block, so a throw from the loading steps before the try
			// makes the next startApp repeat initialization.
			firstStart = false;
		}
		else if (paused)
		{
			if (resumeRequested)
			{
				// A kind 1 loading screen wins. Otherwise any current screen that is not a loading
				// screen is kept, with the canvas as the fallback.
				Displayable targetContent = loadingScreen != null && loadingScreen.kind == 1 ? 
											loadingScreen : 
												(display.getCurrent() != null && !(display.getCurrent() instanceof LoadingScreen) ? 
													display.getCurrent() : browserCanvas);
 
			  					
				display.setCurrent(targetContent);
			}
			else if (loadingScreen != null)
			{
 				display.setCurrent(loadingScreen);
			}
			paused = false;
		}
		else
		{
 			display.setCurrent(browserCanvas);
		}
	}

	public void pauseApp()
	{

		// Only records the pause, which the next startApp reads.
		paused = true;
	}

 	public void destroyApp(boolean unconditional)
	{
		if (browserCanvas != null) 
		{
			browserCanvas.pause();
		}
	} 
 }
