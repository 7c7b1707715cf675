/*
 * Draws startup and loading progress screens on a BasePage while its own thread repaints them and
 * later hands the display back to BrowserCanvas. The kind fixed at construction picks the mode.
 * Kind 2 draws a logo, a wrapped message and a percentage bar fed by addProgress. The other kinds
 * draw a logo, a title, status or tip text and a five-dot animation. Other code moves the screen
 * forward through setStatus. Status 99 is final: run then switches to the canvas, or for kind 3
 * may offer two new choices instead. Soft keys, taps and commands all map onto retryLoad,
 * openBrowser and backToBrowser.
 */
package unnamed;

import cn.uc.application.app.WebClient;

import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class LoadingScreen extends BasePage implements Runnable, CommandListener
{
	private WebClient client = null;
	private Display display = null;					// 显示对象
 
	private int width = 0;							// 画布宽度
	private int height = 0;							// 画布高度
	private boolean repaintNeeded = true;			// 是否需要全部重绘
 
	private int status = 0;							// 当前状态
 
	private short leftSoftStart = 0;				// 左键起始X坐标
	private short leftSoftEnd = 0;					// 左键结束X坐标
	private short rightSoftStart = 0;				// 右键起始X坐标
	private int softKeyY = 0;						// 软键Y坐标
	
	private long startTime = 0;						// 启动时间戳
	private int animFrame = 0;						// 动画帧计数
 
	public byte errorCode = 0;						// 错误码
	
	/**
	 * Read only for kind 3. After status 99, a value of 1 shows the two choice keys and 0 makes
	 * run return to the canvas.
	 */
	public byte actionFlag = -1;					// 操作标记
	
	private Command retryCommand;
	private Command exitCommand;
 
	private Command actionCommand;
	/**
	 * Set by WebClient before the screen is shown. It forces the cancel action visible and picks
	 * the offline status prefix.
	 */
	public boolean offlineMode = false;
	
	public byte kind = 0;							// 类型
 
	private boolean started = false;				// 已启动标记
	
	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);		// 字体
	private int lineHeight = 0;						// 行高
	
	private Image logoImage = null;					// Logo图片
	private Image titleImage = null;				// 标题图片
	private Image[] frames = null;					// 动画帧数组
 
	private int textTop = 0;						// 文字区域顶部Y
	private int bottomY = 0;						// 文字区域底部Y
	private int textHeight = 0;						// 文字区域高度
	/**
	 * Only kind 2 draws it. From 60 upward it creeps by one each frame but stops at 99 until
	 * addProgress sets 100.
	 */
	private int progressPercent = 0;				// 进度百分比
	 
	private boolean firstDraw = true;   			// 首次绘制标记
	/**
	 * Picked once, so the kind 0 tip does not change between frames.
	 */
	private byte tipIndex = -1;						// 提示索引
	/**
	 * Started by showNotify for kind 3. retryLoad stops it in place of a page event.
	 */
	public Event pendingLoad;			

 
	public LoadingScreen(WebClient client, int kind)
	{
		this.client = client;  
		this.display = client.display;
		this.kind = (byte)kind;
		this.started = false;
 
		// Created always, but attached as a command only in command mode. Otherwise drawButton
		// paints its label.
		actionCommand = new Command(Strings.get(324), Command.CANCEL, 0);
		try 
		{
			// Any Throwable from setFullScreenMode is ignored so construction still completes.
			if (!AppConfig.usesCommands()) 
			{
				this.setFullScreenMode(true);
			}
		} 
		catch (Throwable e) 
		{
		}

		// Adds two pixels of leading. When the small font is 9 px or less, the large font's height
		// plus one is used instead: an 8 px small font with a 14 px large font gives 15 rather
		// than 10.
		this.lineHeight = this.font.getHeight() + 2;
		
		if (this.font.getHeight() <= 9) 
		{
			this.lineHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE)
							.getHeight() + 1;
		}
		
		StringUtils.prepareScreen();
		
		if (AppConfig.usesCommands() && this.isActionVisible()) 
		{
			this.addCommand(this.actionCommand);
			this.setCommandListener(this);
		}
 		
		// The repaint thread starts at once, before the screen is necessarily shown.
		new Thread(this).start();
	}

	public final void showNotify()
	{
		// started keeps each kind's one-time action from repeating when the screen is shown again.
		if (this.kind == 1 && !this.started)
		{
			// retryLoad measures elapsed time from here. For other kinds startTime stays 0.
			this.startTime = System.currentTimeMillis();
			 
			BrowserCanvas.getInstance().displayUrl("start.example", 0, 0,
					BrowserCanvas.getInstance().getActivePage(), 6);
			
			this.started = true;
		} 
		else if (this.kind == 3 && !this.started) 
		{
			// The check is this screen's pending load, which Back stops.
			(this.pendingLoad = new Event(26, null)).start();
			this.started = true;
		}
				
		this.repaintNeeded = true;
	}

 
	public final void sizeChanged(int width, int height)
	{
		repaintNeeded = true;
	}
	
 
	/**
	 * Cancel stops the load. The two commands added in run open the start page or return to the
	 * canvas, matching the soft keys.
	 */
	public final void commandAction(Command command, Displayable disp)
	{
		if (actionCommand == command)
		{
			this.retryLoad();
			return;
		}
		
		if (retryCommand == command)
		{
			this.openBrowser();
			return;
		}
		
	 	if (exitCommand == command)
	 	{
	 		this.backToBrowser();
	 		return;
	  	}
	}
	
	
	/**
	 * The right soft key goes back when the two choices are shown, and otherwise stops the load.
	 * The left key only opens the start page, and only in the two-choice state.
	 */
	public final void onKey(int code)
	{
		int menuCode = KeyCodes.toAction(code);
		
		if (KeyCodes.isRightSoftKey(menuCode))
		{
			if (this.isBackVisible())
			{
				this.backToBrowser();
				return;
			}
			if (this.isActionVisible())
			{
				this.retryLoad();
				return;
			}
		}
		else if (KeyCodes.isLeftSoftKey(code))
		{
			if (this.isBackVisible())
			{
				this.openBrowser();
				return;
			} 
		}
	}

	 
	/**
	 * Hit areas come from the coordinates drawButton recorded on its last draw. Before any button
	 * is drawn they are all 0, so any tap with x and y above 0 lands in the right area.
	 */
	public final void pointerPressed(int x, int y)
	{
		if (x > this.rightSoftStart && y > this.softKeyY)
		{
			if (this.isBackVisible())
			{
				this.backToBrowser();
			}
			else if (this.isActionVisible())
			{
				this.retryLoad();
			}
		}
		
		// 左软键区域点击
		if ( this.leftSoftStart < x && x < this.leftSoftEnd && y > softKeyY)
		{
			if (this.isBackVisible())
			{
				this.openBrowser();
			} 
		}
	}

	private void backToBrowser()
	{ 
		display.setCurrent(BrowserCanvas.getInstance());
	}
 
	private void openBrowser()
	{ 
		BrowserCanvas canvas = BrowserCanvas.getInstance();
		display.setCurrent(canvas);
		// reopenStartPage is reset to 1 before going to the start page.
		canvas.reopenStartPage = 1;
		canvas.goToStartPage();
	}
	
	/**
	 * Stops the active load. A page's pendingEvent takes precedence over its loadEvent, and with
	 * no page, or on the network check, pendingLoad is used. errorCode -1 switches the tip to string 166.
	 */
	private void retryLoad()
	{
		// Taken before stopping. It is only acted on for kind 1, where startTime was set by
		// showNotify.
		long elapsed = System.currentTimeMillis() - this.startTime;
		errorCode = -1;
 
		// Flushes a repaint so the new tip is drawn before the event is stopped.
		serviceRepaints(); 		
 		Page currentPage = null;
 		
		if (WebClient.browserCanvas != null)
		{
			currentPage = WebClient.browserCanvas.getActivePage();
		}
 
		Event targetEvent = null;
		
		if (currentPage != null && pendingLoad == null)
		{
			targetEvent = currentPage.pendingEvent;
			
			if (targetEvent != null)
			{
   				// A pending event found here ends the screen, and status 99 locks out later
   				// updates.
   				this.setStatus(99);
			}
			else
			{
				targetEvent = currentPage.loadEvent;
			}
		}
		else
		{
			targetEvent = pendingLoad;
		}
 
		if (targetEvent != null && targetEvent.isActive())
 		{   			
  			targetEvent.stop(true);

 			// For kind 1, message 411 is shown on the canvas when the stop ends the event more
 			// than 8 s after the screen appeared.
 			if (this.kind == 1 && elapsed > 8000L && !targetEvent.isActive())
 			{
  				BrowserCanvas.getInstance().showMessage
								(Strings.get(411), null);
 			} 

  			if (currentPage != null)
 			{
  				currentPage.setState(0);
 			}
 
  			if (this.kind == 1)
 			{ 
  				this.setStatus(99);
 			}
 
  			// Only kinds 0 and 5 restart the event, and only while status is below 51. Status 20
  			// retries, while status 51 or 99 does not. A retry that throws ends the screen with
  			// status 99.
  			boolean canRetry = this.status < 51 && this.status >= 0 && 
 					   (this.kind == 0 || this.kind == 5);
  			if (canRetry)
 			{
 				try
 				{  
 					targetEvent.retry(false);
 				} 
 				catch (Throwable e)
 				{
 					this.setStatus(99);
 				}
 			}
 
 		}		
	}
	
	/**
	 * Paints a soft key label on the bottom strip and records its hit area. Position 1
	 * right-aligns with a 2 px margin and sets rightSoftStart. Other positions left-align at x =
	 * 2, and position 0 also records leftSoftEnd. A bgColor of -1 leaves the strip unfilled.
	 */
	private void drawButton(Graphics2 g, String label, int bgColor, byte position)
	{
		int x = 0;
 
		if (position == 1) 
		{
			x = this.width - this.font.stringWidth(label) - 2;
			this.rightSoftStart = (short) x;
		} 
		else 
		{
			x = 2;
			this.leftSoftStart = (short) x;
		}
		
		if (position == 0)
		{
			this.leftSoftEnd = (short) (this.leftSoftStart + 
					this.font.stringWidth(label));
		}
  
		// One line plus 2 px above the bottom: height 320 with lineHeight 15 gives 303.
		this.softKeyY = this.height - (this.lineHeight + 2);
		 
		if (bgColor != -1) 
		{
			g.setColor(bgColor);
			g.fillRect(0, this.softKeyY, this.width, (this.lineHeight + 2));
		} 
 
		g.setFont(this.font);
		g.setColor(3376593);
		g.drawString(label, x, this.softKeyY);
	} 
	 
	public final void drawScreen(Graphics2 g)
	{  
		this.width = this.getWidth();
		this.height = this.getHeight();
		
		try 
		{  
			if (this.kind == 2)
			{
				// The background and logo are repainted when a full repaint is pending or memory
				// is not low.
				if (this.width != this.getWidth() || 
					this.height != this.getHeight() || 
					   this.repaintNeeded || !AppConfig.isLowMemory())
				{
 					if (this.logoImage == null) 
					{
						this.logoImage = StringUtils.loadImage
								(this.height >= 200 ? "30" : "29");
					}
					
 					g.setColor(16252159);
					g.fillRect(0, 0, this.width, this.height);
 					this.bottomY = (this.height - 
							(this.logoImage.getHeight() + (this.lineHeight << 2))) >> 1;
					g.drawImage(this.logoImage, (this.width - this.logoImage.getWidth()) >> 1, 
							this.bottomY, 20);
					this.bottomY += this.logoImage.getHeight();
					if (AppConfig.isLowMemory()) 
					{
						// On low memory the image is dropped after drawing and loaded again on the
						// next full redraw.
						this.logoImage = null;
					}
				}
				 
 				int textWidth = this.width - 40;
				char[][] lines = StringUtils.wrapText(Strings.get(170), 
										textWidth, 
										this.font, 
										-1);
				
 				int startY = this.bottomY
 								+ ((this.height - this.bottomY - this.lineHeight * (lines.length + 3)) >> 1)
 								- 10;
 				
 				g.setFont(this.font);
 				g.setColor(3376593);
 
 				for (int lineIndex = 0; lineIndex < lines.length; lineIndex++)
 				{
 					// The step comes before drawing, so the first line sits one line below startY.
 					startY += this.lineHeight;
 					int lineX = (this.width - this.font.charsWidth(lines[lineIndex], 0, lines[lineIndex].length)) >> 1;  
  					g.drawChars(lines[lineIndex], 0, lines[lineIndex].length, lineX, startY);
 				}
 				 
 				g.setColor(8882055);
 				// The bar sits one and a half lines below the text, clamped to lineHeight + 2
 				// above the bottom edge.
 				int barY = startY + (this.lineHeight + (this.lineHeight >> 1));
 				barY = (barY < this.height - this.lineHeight) ? barY : (this.height - this.lineHeight - 2);
 				
  				g.drawRect(20, barY, textWidth, this.lineHeight - 2);

   				// Between 60 and 99 the bar creeps up one percent per frame on its own but never
   				// reaches 100. Only addProgress can set 100.
   				if (this.progressPercent != 100 && this.progressPercent >= 60)
 				{
 					++this.progressPercent;
 					if (this.progressPercent >= 100)
 					{
 						this.progressPercent = 99;
 					}
 				}
 						
 				g.setColor(14775819);
 				// Fill width is the bar width scaled by percent, less 3: textWidth 200 at 50 %
 				// gives 97 px.
 				g.fillRect(22, barY + 2, (textWidth * this.progressPercent / 100) - 3, this.lineHeight - 5);
 				g.setColor(8882055);
 				String percentText = (new StringBuffer()).append(this.progressPercent).append("%").toString();
 				int percentWidth = this.font.stringWidth(percentText);
 				g.drawTextBox(percentText, (this.width - percentWidth - 23), barY, percentWidth, 
 						this.lineHeight, 2, 2);
 				return;
 			}
 			// On the first draw of kind 0, needsReload triggers a single reinit of StringUtils and
 			// Resources.
 			if (this.kind == 0 && this.firstDraw && AppConfig.needsReload())
			{
  				StringUtils.release();
   				StringUtils.initialize();
 				Resources.load();				
 
				this.firstDraw = false; 
  				BrowserCanvas.getInstance().markLayoutDirty();
			} 
 
			String tipText;
			if (this.kind == 0 && !this.offlineMode)
			{ 
				if (this.tipIndex == -1)
				{
					this.tipIndex = (byte) (Math.abs(new Random().nextInt()) % 4);
				}

				String[] tips = {
						Strings.get(178),
						Strings.get(179),
						Strings.get(180),
						Strings.get(181) };
				
				tipText = tips[this.tipIndex];
			}
			else if (this.kind == 3)
			{ 
				// Kind 3 switches to the second text once status is 99, unless actionFlag is 0.
				if (this.status == 99 && this.actionFlag != 0)
				{
					tipText = Strings.get(174);
				}
				else
				{
					tipText = Strings.get(173);
				}
			}
			else
			{
				// Only kind 0 gets a prefix, in an offline or online variant. Other kinds show the
				// bare status text.
				String statusText = (this.kind == 0) ? (this.offlineMode ? Strings
						.get(159) : Strings.get(168)) : "";

				if (this.errorCode == -1)
				{
					tipText = Strings.get(166);
				}
				else
				{
					switch (this.status)
					{
						case 1:
							tipText = statusText + Strings.get(160);
							break;
						case 2:
							tipText = statusText + Strings.get(161);
							break;
						case 3:
							tipText = statusText + Strings.get(162);
							break;
						case 20:
						case 21:
						case 22:
						case 23:
							// Statuses 20 to 23 show a bracketed counter from 1 to 4, so status 21
							// shows 2.
							tipText = statusText + Strings.get(167) + "[" + Strings.get(171)
									+ (this.status - 19) + Strings.get(172) + "]";
							break;
						case 50:
							tipText = statusText + Strings.get(163);
							break;
						case 51:
							tipText = statusText + Strings.get(164);
							break;
						case 99:
							tipText = statusText + Strings.get((this.kind == 1) ? 169 : 165);
							break;
						default:
							tipText = statusText;
							break;
					}
				}
			}
			
 			char[][] lines;
			// A null wrap result becomes an empty array so the layout and drawing loop still run.
			if ((lines = StringUtils.wrapText(tipText, this.width, this.font, -1)) == null) 
			{
				lines = new char[0][0];
			}

			// 渲染界面
			if (this.width != this.getWidth() || this.height != this.getHeight() || 
				this.repaintNeeded || !AppConfig.isLowMemory())
			{ 
				g.setColor(16252159);
				g.fillRect(0, 0, this.width, this.height);
				
 				// The logo appears only at 220 px or taller. Below that, its height is left out of
 				// the layout.
 				boolean showLogo = this.height >= 220;
				if (this.logoImage == null)
				{
					this.logoImage = StringUtils.loadImage("30");
				}
				if (this.titleImage == null)
				{
					this.titleImage = StringUtils.loadImage("29");
				} 
 				int logoH = showLogo ? this.logoImage.getHeight() : 0;
 				int titleH = this.titleImage.getHeight();
 				int textH = this.lineHeight * Math.max(1, lines.length);
 				int totalH = logoH + titleH + textH + 10;
				
 				// Splits the free space into sixths. With height 320, logo 60, title 30 and two 15
 				// px lines, the total is 130 and the margin is (320 - 130 - 15) / 6 = 29, so the
 				// first y is 43 + 29 = 72.
 				int marginH = (this.height - totalH - this.lineHeight) / 6;
 				int startY = marginH * 3 / 2 + ((marginH > 10) ? marginH : 2);
				
 				if (showLogo)
				{
					g.drawImage(this.logoImage, 
								(this.width - this.logoImage.getWidth()) >> 1, 
							startY, 
							20);  
				}
				startY += logoH + (marginH >> 1);
				
 				g.drawImage(this.titleImage, 
							(this.width - this.titleImage.getWidth()) >> 1, 
						startY, 
						20); 
				
 				// textTop records where the text block starts, so every frame can clear and redraw
 				// just that band.
 				startY = this.textTop = startY += titleH + marginH;
 				// bottomY, the row where the dots go, lies one margin below the text. textHeight
 				// then gets 10 px more for the clearing rectangle.
 				this.textHeight = this.lineHeight * Math.max(1, lines.length) + marginH;
 				this.bottomY = startY + this.textHeight;
 				this.textHeight += 10;
				
 				if (this.isActionVisible())
				{
					this.drawButton(g, Strings.get(324), -1, (byte)1);
				}
				
 				if (AppConfig.isLowMemory())
				{
					this.logoImage = null;
					this.titleImage = null;
				} 
				
				// Cleared only here. showNotify and sizeChanged set it again.
				this.repaintNeeded = false;
			}
 
			// The choice labels are drawn every frame while visible, not only on full repaints.
			if (this.isBackVisible())
			{
				this.drawButton(g, Strings.get(175), 16252159, (byte)0);
				this.drawButton(g, Strings.get(176), -1, (byte)1);
			}
 
			// The text band is cleared each frame so a changed status does not overlap the old
			// one.
			g.setColor(16252159);
			g.fillRect(0, this.textTop, this.width, this.textHeight);
			g.setFont(this.font);
			g.setColor(3376593);
 
			int drawY = this.textTop;
			for (int i = 0; i < lines.length; i++)
			{
				int lineX = (this.width - this.font.charsWidth(lines[i], 0, lines[i].length)) >> 1;  
				g.drawChars(lines[i], 0, lines[i].length, lineX, drawY);
				drawY += this.lineHeight;
			}
  
			// 初始化动画帧
			if (this.frames == null)
			{
				this.frames = new Image[2];
				this.frames[0] = StringUtils.loadImage("31");
				this.frames[1] = StringUtils.loadImage("32");
			} 
			// Five dots 15 px apart are centred on a 70 px span. The dot at animFrame uses the
			// second image, so the highlight moves one step per draw.
			int sphereStartX = (this.width - 70) >> 1;
			
 			for (int j = 0; j < 5; j++)
			{
				if (j == this.animFrame)
				{ 
					g.drawImage(this.frames[1], 
							sphereStartX + j * 15, this.bottomY, 20);
				}
				else
				{ 
					g.drawImage(this.frames[0], 
							sphereStartX + j * 15, this.bottomY, 20);
				}
			}
			
 			++this.animFrame;
			this.animFrame %= 5;
			
		} 
		catch (Throwable e)
		{
		}
	}
	
 
	/**
	 * Status 99 or above is final and later calls are ignored. Synchronized so the check and the
	 * update happen together.
	 */
	public final synchronized void setStatus(int status)
	{
		if (this.status >= 99)
		{
			return;
		}
		this.status = status;
		requestRepaint(2359418);
	}

	 
	public final void run()
	{ 
		// Kind 2 repaints once a second, the other kinds every 300 ms.
		long sleepInterval = this.kind == 2 ? 1000L : 300L;
		
		try
		{
   			while (true)
			{
				Thread.sleep(sleepInterval);
			
				// Reaching status 99 ends the thread. Kind 3 stays on screen unless actionFlag is
				// 0.
				if (this.status == 99)
				{
					if (this.kind == 3)
					{
						if (this.actionFlag == 0)
						{
							this.display.setCurrent(WebClient.browserCanvas);
							BrowserCanvas.getInstance().showNetworkWorkingNotice();
							return;
						}
						
						// In command mode the cancel command is replaced by the two choice
						// commands. In full-screen mode isBackVisible now makes drawScreen paint
						// them as soft keys.
						if (AppConfig.usesCommands()) 
						{
							this.removeCommand(this.actionCommand);		// nothing is left to stop
							this.retryCommand = new Command(Strings.get(175), Command.OK, 0);
							this.addCommand(this.retryCommand);
							this.exitCommand = new Command(Strings.get(176), Command.CANCEL, 0);
							this.addCommand(this.exitCommand);
						} 
						
						serviceRepaints();
						return;
					}
					
					requestRepaint(2359418);
					
					// Kind 1 keeps the final message up for one second, the other kinds for 300
					// ms, before switching to the canvas.
					if (this.kind == 1)
					{
						sleepInterval = 1000L;
					} 
					Thread.sleep(sleepInterval);
 					if (this.display.getCurrent() != WebClient.browserCanvas)
					{
						this.display.setCurrent(WebClient.browserCanvas);
					}
					
					return;
				}	 
	
				requestRepaint(2359418);
			}
		}
		catch (Throwable e)
		{
   			// On failure it falls back to the canvas, waiting 10 s first if none exists yet.
   			try
			{
  		    	if (WebClient.browserCanvas != null)
				{
					this.display.setCurrent(WebClient.browserCanvas);
				}
				else
				{
					Thread.sleep(10000L);
					this.display.setCurrent(WebClient.browserCanvas);
				}
			}
			catch (Exception e1)
			{  	
			}
		}
		finally
		{
 		    // Runs however the loop ends: WebClient is told to pick a screen itself on the next
 		    // resume, its reference is dropped, and the images are released.
 		    this.client.resumeRequested = true; 
 			this.releaseResources(); 			 
			WebClient.instance.loadingScreen = null;
		}
	}

	/**
	 * Below 60, values accumulate: 20 then 30 gives 50. Once the sum would reach 60, the value
	 * becomes an absolute target applied only if it is not below the current percent. After 50, a
	 * value of 40 is ignored and 70 sets 70.
	 */
	public final void addProgress(int percent)
	{
		if (this.progressPercent + percent < 60)
		{
			this.progressPercent += percent;
		}
		else if (this.progressPercent <= percent)
		{
			this.progressPercent = percent;
		}
		
		repaint();
		serviceRepaints();
	}
	
	/**
	 * True when offline, for kinds 1 and 5, or for kind 3 while actionFlag is not 1. Kinds 0 and 2
	 * never show it when online.
	 */
	private boolean isActionVisible()
	{
		return !(!this.offlineMode && this.kind != 1 && 
					(this.kind != 3 || this.actionFlag == 1) && this.kind != 5);
	}

 
	private boolean isBackVisible()
	{
		return this.kind == 3 && this.status == 99 && this.actionFlag == 1;
	}
 
	private void releaseResources()
	{
		// The font stays: a finished network check keeps its screen up.
		actionCommand = null;
		frames = null;
		logoImage = null;
		titleImage = null;
	}
}
