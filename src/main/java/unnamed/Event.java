package unnamed;

import cn.uc.application.app.WebClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * 请求线程. Type 0 loads a page over HTTP (GET or POST, both form encodings, referrer, cookies,
 * redirects) and shows it in its Page; the other types are jobs run on the same thread:
 * 7 usage report, 10 send the SMS, 12 save the page as .uhtml, 26 network test.
 * "t:", "u:", "http://command/", start-site ("start.example") and command requests go to the gateway
 * named by Config.serverHosts; an address with no scheme is fetched as http://.
 * The static part counts usage events (category, code) for the report.
 */
public class Event implements Runnable
{
	public static int count = 0;					// 未上报的统计数
	public static int retryCount = 0;				// 重试次数
	public static int eventCode = 1;				// 内存回收统计类别
	public static Vector messages = new Vector();	// 访问记录
	private static Hashtable counters = new Hashtable();

	public int type = 0;
	public Object arg = null;
	public BrowserCanvas canvas = null;
	public Page page = null;
	public Element element = null;					// 结果所属元素
	public Element source = null;					// 发起的表单元素
	public String url = null;
	public int method = 0;							// 1 = POST
	public String[] names = null;
	public String[] values = null;
	public String[] fileNames = null;
	public String[] files = null;
	public String[] headers = null;					// [0] Accept, [1] Content-Type, [2] charset
	public int flags = 0;
	public int mode = 0;
	public String referrer = null;
	public byte priority = 0;
	public DownloadManager downloadManager = null;
	public int state = 0;							// 0 新建, 1 进行中, 2 结束
	public int received = 0;
	public int length = -1;
	private boolean stopped = false;
	private HttpConnection conn = null;
	private Thread worker = null;					// 当前的线程; retry 换新线程
	private String code = null;						// HTTP 错误码
	private boolean gateway = false;				// 网关的回答或出错页：再打开时重新请求

	public Event(Object arg)
	{
		this.arg = arg;
		this.canvas = BrowserCanvas.getInstance();
	}

	public Event(int type, Object arg)
	{
		this(arg);
		this.type = type;
	}

	public Event(BrowserCanvas canvas, Page page, Element element, String url, int method,
			String[] names, String[] values, String[] fileNames, String[] files, String[] headers,
			int flags, Element source, int mode)
	{
		this.canvas = canvas;
		this.page = page;
		this.element = element;
		this.url = url;
		this.method = method;
		this.names = names;
		this.values = values;
		this.fileNames = fileNames;
		this.files = files;
		this.headers = headers;
		this.flags = flags;
		this.source = source;
		this.mode = mode;
	}

	public final void start()
	{
		stopped = false;
		state = 1;
		(worker = new Thread(this)).start();
	}

	public final boolean isActive()
	{
		return state == 1 && !stopped;
	}

	/** Downloads wait as the page's pending request; pages replace the shown one at once. */
	public final boolean isImmediate()
	{
		return downloadManager == null;
	}

	public final void setState(int state)
	{
		if (state == 2)
		{
			stop(false);
		}
		this.state = state;
	}

	public final void stop(boolean byUser)
	{
		stopped = true;
		state = 2;
		try
		{
			if (conn != null)
			{
				conn.close();
			}
		}
		catch (Throwable e)
		{
		}
		if (page != null)
		{
			if (page.loadEvent == this) page.loadEvent = null;
			if (page.pendingEvent == this) page.pendingEvent = null;
		}
		if (byUser && canvas != null)
		{
			canvas.requestRepaint(2359418);
		}
	}

	/** Starts the same request again; retryCount counts the retries. */
	public final void retry(boolean keepCount)
	{
		stop(false);
		if (!keepCount)
		{
			retryCount++;
		}
		if (page != null && type == 0)
		{
			page.loadEvent = this;
		}
		received = 0;
		length = -1;
		start();
	}

	public void run()
	{
		try
		{
			switch (type)
			{
				case 7:
					report();
					break;
				case 10:
					WebClient.instance.platformRequest("sms:" + StringUtils.smsNumber
							+ "?body=" + RequestBuilder.encode(StringUtils.smsText, "UTF-8"));
					break;
				case 12:
					((BrowserCanvas) arg).saveUhtmlPage();
					break;
				case 26:
					testNetwork();
					break;
				default:
					load();
			}
		}
		catch (Throwable e)
		{
		}
		finally
		{
			if (!cancelled() && page != null)
			{
				if (page.loadEvent == this) page.loadEvent = null;
				if (page.pendingEvent == this) page.pendingEvent = null;
				canvas.refreshUi();		// the soft keys follow the loaded page
			}

			if (Thread.currentThread() == worker)
			{
				state = 2;
			}
		}
	}

	private boolean cancelled()
	{
		return stopped || Thread.currentThread() != worker;
	}

	/** Network test of LoadingScreen kind 3: any answer of the gateway counts as success; stopped, it fails. */
	private void testNetwork()
	{
		byte result = 1;
		try
		{
			HttpConnection c = conn = (HttpConnection) Connector.open(RequestBuilder.gatewayUrl("t:nt"));
			if (c.getResponseCode() > 0 && !cancelled())
			{
				result = 0;
			}
			c.close();
		}
		catch (Throwable e)
		{
		}
		canvas.setDisplayMode(result);
		canvas.setStage(99);
	}

	/** Sends the usage counters to the gateway as the "statistics" command, then clears them. */
	private void report() throws Exception
	{
		Vector k = new Vector();
		Vector v = new Vector();
		k.addElement("command");
		v.addElement("statistics");
		synchronized (counters)
		{
			for (Enumeration e = counters.keys(); e.hasMoreElements();)
			{
				Object key = e.nextElement();
				k.addElement("e" + key);
				v.addElement(String.valueOf(counters.get(key)));
			}
			for (int i = 0; i < messages.size(); i++)
			{
				k.addElement("v" + i);
				v.addElement(messages.elementAt(i));
			}
		}
		names = new String[k.size()];
		values = new String[v.size()];
		k.copyInto(names);
		v.copyInto(values);
		url = "";
		method = 1;
		byte[] reply = fetch();
		if (reply != null)
		{
			synchronized (counters)
			{
				counters.clear();
				messages.removeAllElements();
				count = 0;
			}
		}
	}

	private void load() throws Exception
	{
		canvas.setStage(10);
		if (url != null && url.startsWith("http") && !url.startsWith("http://command/"))
		{
			BrowserState.getInstance().setUrl(url);
		}
		byte[] data;
		long t0 = System.currentTimeMillis();
		try
		{
			if ((data = fetch()) == null || data.length == 0)
			{
				if (!cancelled())
				{
					canvas.setStage(99);
				}
				return;		// stopped, handed to the download manager, or nothing to show
			}
		}
		catch (Exception e)
		{
			if (cancelled() || url.startsWith("t:acp:"))
			{
				return;		// the timed update check fails quietly
			}
			data = errorPage(e.toString());
			gateway = true;
		}
		canvas.setStage(80);
		t0 = System.currentTimeMillis() - t0;
		Element el = Element.parse(url, data);
		el.loadTime += t0;
		el.url = url;
		el.baseUrl = url;
		if (element != null && element.params != null)
		{
			el.params = element.params;
		}
		el.builder = new RequestBuilder(this);
		if (gateway)
		{
			el.setFlag(4);		// Page.findElement does not reuse it
		}
		if (cancelled() || page.loadEvent != this && page.pendingEvent != this)
		{
			return;		// stopped, or a newer request took the page
		}
		if (page.elements.indexOf(element) >= 0)
		{
			page.elements.setElementAt(el, page.elements.indexOf(element));	// a page fetched again keeps its place in the history
		}
		page.setSource(el);
		page.setState(0);
		canvas.setStage(99);
		canvas.requestRepaint(2359418);
		BrowserCanvas.recordHistory(el, null);		// 访问记录
	}

	private byte[] errorPage(String error)
	{
		StringBuffer b = new StringBuffer("<html><head><title>Page load error</title></head><body>");
		b.append("<p>Page load error</p><p>");
		b.append(code != null ? "Response Code: " + code : "Error Code: " + error);
		b.append("</p><p>* Please check the network configuration is correct<br/>");
		b.append("* This site is temporarily unavailable or too busy</p><p><a href=\"");
		b.append(StringUtils.replace(url == null ? "" : url, "\"", "&quot;"));
		b.append("\">Retry</a> <a href=\"ext:back\">Back</a></p></body></html>");
		try
		{
			return b.toString().getBytes("UTF-8");
		}
		catch (Exception e)
		{
			return b.toString().getBytes();
		}
	}

	/**
	 * Runs the HTTP exchange for url and follows up to 5 redirects. Returns the body of a page,
	 * null when the answer is a file handed to the download manager. code is set for an HTTP error.
	 */
	private byte[] fetch() throws Exception
	{
		String charset = headers != null && headers[2] != null && headers[2].length() > 0 ? headers[2] : "UTF-8";
		String enc = headers != null ? headers[1] : null;
		gateway = url == null || url.length() == 0 || url.startsWith("t:") || url.startsWith("u:")
				|| url.startsWith("http://command/") || url.startsWith("start.example");
		if (!gateway && StringUtils.isRelative(url))
		{
			url = "http://" + url;		// an address with no scheme (host:port too) is a web address
			BrowserState.getInstance().setUrl(url);
		}
		String target = gateway ? RequestBuilder.gatewayUrl(url) : url;
		if (url == null || url.length() == 0)
		{
			// a command: its page is known by the gateway address with the command's fields
			url = target + "&" + new String(RequestBuilder.encodeForm(names, values, null, null, charset, null));
		}
		// deleting the cookies (delck) hands the gateway every cookie the browser holds, then drops them
		boolean delck = false;
		if (gateway && names != null)
		{
			for (int i = 0; i < names.length; i++)
			{
				delck |= "command".equals(names[i]) && "delck".equals(values[i]);
			}
		}
		boolean post = method == 1 || (gateway && names != null);
		if (post && (enc == null || enc.length() == 0))
		{
			enc = "application/x-www-form-urlencoded";
		}
		byte[] body = null;
		String boundary = "----bnd" + System.currentTimeMillis();
		if (post)
		{
			body = RequestBuilder.encodeForm(names, values, fileNames, files, charset,
					enc.startsWith("multipart") ? boundary : null);
		}
		else if (names != null && names.length > 0)
		{
			String q = new String(RequestBuilder.encodeForm(names, values, null, null, charset, null));
			target = target + (target.indexOf('?') < 0 ? '?' : '&') + q;
		}
		for (int hop = 0; hop < 6; hop++)
		{
			int hash = target.indexOf('#');
			HttpConnection c = (HttpConnection) Connector.open(hash < 0 ? target : target.substring(0, hash));
			conn = c;
			c.setRequestMethod(body != null ? HttpConnection.POST : HttpConnection.GET);
			c.setRequestProperty("User-Agent", BrowserCanvas.browserProductName + "/"
					+ BrowserCanvas.browserVersionName + " " + BrowserCanvas.deviceProfileHeader);
			c.setRequestProperty("Accept-Language", BrowserCanvas.deviceLangHeaderName);
			if (headers != null && headers[0] != null && headers[0].length() > 0)
			{
				c.setRequestProperty("Accept", headers[0]);
			}
			if (referrer != null && referrer.length() > 0 && !gateway)
			{
				c.setRequestProperty("Referer", referrer);
			}
			String cookie = CookieStore.get(delck ? null : target);
			if (cookie.length() > 0)
			{
				c.setRequestProperty("Cookie", cookie);
			}
			if (body != null)
			{
				c.setRequestProperty("Content-Type", enc.startsWith("multipart")
						? enc + "; boundary=" + boundary : enc);
				c.setRequestProperty("Content-Length", String.valueOf(body.length));
				OutputStream out = c.openOutputStream();
				out.write(body);
				out.close();
			}
			AppConfig.sentBytes += target.length() + (body == null ? 0 : body.length);
			int status = c.getResponseCode();
			for (int i = 0; c.getHeaderFieldKey(i) != null; i++)
			{
				if ("set-cookie".equals(c.getHeaderFieldKey(i).toLowerCase()))
				{
					CookieStore.put(target, c.getHeaderField(i));
				}
			}
			if (delck)
			{
				CookieStore.clear();
			}
			if (cancelled())
			{
				c.close();
				return null;
			}
			String location = c.getHeaderField("Location");
			if (status >= 300 && status < 400 && location != null)
			{
				c.close();
				referrer = target;
				target = StringUtils.resolve(target, location);
				url = target;
				if (status != 307)
				{
					body = null;
				}
				continue;
			}
			if (status >= 400)
			{
				code = String.valueOf(status);
				c.close();
				throw new Exception(code);
			}
			String mime = c.getType();
			mime = mime == null ? "" : mime.toLowerCase();
			if (!gateway && type == 0 && (downloadManager != null || !RequestBuilder.isPage(mime) || BrowserCanvas.isJadMime(mime)))
			{
				long size = c.getLength();
				c.close();
				conn = null;
				String name = target.substring(target.lastIndexOf('/') + 1);
				if (name.indexOf('?') >= 0) name = name.substring(0, name.indexOf('?'));
				canvas.handleDownload(page, new String[] {target, referrer, null, name, null, mime,
						String.valueOf(size)});
				return null;
			}
			length = (int) c.getLength();
			InputStream in = c.openInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] chunk = new byte[2048];
			int n;
			while (!cancelled() && (n = in.read(chunk)) > 0)
			{
				buf.write(chunk, 0, n);
				received += n;
				AppConfig.receivedBytes += n;
				if (canvas != null && type == 0)
				{
					canvas.setStage(length > 0 ? 10 + received * 60 / length : 50);
				}
			}
			in.close();
			c.close();
			return buf.toByteArray();
		}
		throw new Exception("redirect");
	}

	// ---- usage counters ----

	/** Counts one event of a category. */
	public static void record(int category, int code)
	{
		record(category * 1000 + code, 1L, true);
	}

	/** Adds value to the counter key, or sets it when add is false. */
	public static void record(int key, long value, boolean add)
	{
		synchronized (counters)
		{
			Integer k = new Integer(key);
			Long old = (Long) counters.get(k);
			counters.put(k, new Long(add && old != null ? old.longValue() + value : value));
			count++;
		}
	}

	/** Counts a named event (a page marker such as ext:as:NAME:URL); kind tells its source. */
	public static void postEvent(String name, int kind)
	{
		if (name != null)
		{
			record(kind * 1000 + 900, 1L, true);
			synchronized (counters)
			{
				messages.addElement(kind + ":" + name);
			}
		}
	}
}
