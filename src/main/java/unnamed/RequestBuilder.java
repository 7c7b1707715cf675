package unnamed;

import java.io.ByteArrayOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * 请求参数. Static part: builds the two arrays that BrowserCanvas.loadUrl takes.
 * Request: [0] url, [1] unused, [2] charset, [3] referrer, [4] unused, [5] names, [6] values,
 * [7] file field names, [8] file paths, [9] {kind, mode, method (1 = POST), enc (-1 none,
 * 0 urlencoded, 1 multipart)}, [10] Accept, [11] DownloadManager, [12] unused, [13] the request
 * itself while an "ext:param:" value may still be attached.
 * Target: [0] Page, [1] source element, [2] {priority}, [3] the element that gets the result.
 * An instance is an element's builder: it loads the element again and holds its soft-key actions.
 */
public class RequestBuilder
{
	public Object target = null;					// 动作地址
	public RequestBuilder leftAction = null;
	public RequestBuilder rightAction = null;
	private Event event = null;

	public RequestBuilder(Event event)
	{
		this.event = event;
	}

	/** Runs the builder's action, or loads its request again. */
	public final void execute()
	{
		if (target != null)
		{
			BrowserCanvas.getInstance().displayUrl((String) target);
		}
		else if (event != null)
		{
			reload(event.url, -1, event.mode);
		}
	}

	/** Loads url again into the same page, in the charset of Charsets.names[charset] if >= 0. */
	public final void reload(String url, int charset, int mode)
	{
		Event e = event;
		String[] h = e.headers == null ? new String[3] : e.headers;
		if (charset >= 0 && charset < Charsets.names.length)
		{
			h[2] = Charsets.names[charset];
		}
		Event r = new Event(e.canvas, e.page, e.element, url, e.method, e.names, e.values,
				e.fileNames, e.files, h, e.flags, e.source, mode);
		r.referrer = e.referrer;
		e.page.loadEvent = r;
		r.start();
	}

	public static Object[] buildArgs(String url, int type, int kind)
	{
		return buildArgs(url, kind, type, null, null, 0, -1, null, null, null, null, null);
	}

	public static Object[] buildArgs(String url, int kind, int mode, String charset, String referrer,
			int method, int enc, String[] names, String[] values, String[] fileNames, String[] files,
			DownloadManager download)
	{
		Object[] a = new Object[14];
		a[0] = url;
		a[2] = charset;
		a[3] = referrer;
		a[5] = names;
		a[6] = values;
		a[7] = fileNames;
		a[8] = files;
		a[9] = new int[] {kind, mode, method, enc};
		a[11] = download;
		a[13] = a;
		return a;
	}

	/** A gateway command: the names and values are posted to the gateway. */
	public static Object[] build(String[] names, String[] values)
	{
		return buildArgs("", 0, 0, "UTF-8", null, 1, 0, names, values, null, null, null);
	}

	public static Object[] buildContext(Page page, int priority, int type)
	{
		return createTarget(page, null, priority, createElement(type));
	}

	public static Object[] createTarget(Page page, int priority, Element target)
	{
		return createTarget(page, null, priority, target);
	}

	public static Object[] createTarget(Page page, Element source, int priority, Element target)
	{
		return new Object[] {page, source, new int[] {priority}, target};
	}

	/** Element type for a message type: types 1 to 3 keep their type, the rest give a page. */
	public static int getFlags(int type)
	{
		return type > 0 && type < 4 ? type : 0;
	}

	/** A POST answer is never taken from an open page again: its kind becomes 2. */
	public static int adjustFlags(int kind, String url, boolean post, byte method)
	{
		return post || method == 1 ? 2 : kind;
	}

	public static Element createElement(int type)
	{
		Element e = Element.create();
		e.setKind(type);
		return e;
	}

	/** The value of the form field name, "" when it is missing. */
	public static String lookup(String[] names, String[] values, String name)
	{
		for (int i = 0; names != null && i < names.length; i++)
		{
			if (name.equals(names[i]) && values[i] != null)
			{
				return values[i];
			}
		}
		return "";
	}

	/** Adds the "a=1&b=2" pairs of extra to the request's fields and drops slot 13. */
	public static void attach(Object[] request, String extra)
	{
		if (request == null || extra == null)
		{
			return;
		}
		String[] pairs = StringUtils.split(extra, "&");
		String[] names = (String[]) request[5];
		String[] values = (String[]) request[6];
		int old = names == null ? 0 : names.length;
		String[] allNames = new String[old + pairs.length];
		String[] allValues = new String[old + pairs.length];
		for (int i = 0; i < old; i++)
		{
			allNames[i] = names[i];
			allValues[i] = values[i];
		}
		for (int i = 0; i < pairs.length; i++)
		{
			int eq = pairs[i].indexOf('=');
			allNames[old + i] = eq < 0 ? "param" : pairs[i].substring(0, eq);
			allValues[old + i] = eq < 0 ? pairs[i] : pairs[i].substring(eq + 1);
		}
		request[5] = allNames;
		request[6] = allValues;
		request[13] = null;
	}

	/** Forgets the gateway session: the next request starts a new one. */
	public static void reset()
	{
		CookieStore.clear();
	}

	/**
	 * The gateway address for a "t:"/"u:"/"http://command/" URL or a command (url ""):
	 * http://host/gateway?url=URL; a command's fields are posted urlencoded (or sent as the query
	 * when the page is loaded again). "t:X|host" goes to host instead of Config.serverHosts[0].
	 */
	public static String gatewayUrl(String url)
	{
		String host = Config.serverHosts[0];
		int bar = url == null ? -1 : url.indexOf('|');
		if (bar >= 0)
		{
			host = url.substring(bar + 1);
			url = url.substring(0, bar);
		}
		return "http://" + host + "/gateway?url=" + encode(url == null ? "" : url, "UTF-8");
	}

	public static boolean isPage(String mime)
	{
		return mime.length() == 0 || mime.startsWith("text/") || mime.indexOf("html") >= 0
				|| mime.indexOf("wml") >= 0 || mime.indexOf("xml") >= 0;
	}

	public static String encode(String s, String charset)
	{
		StringBuffer b = new StringBuffer();
		byte[] d;
		try
		{
			d = s.getBytes(charset);
		}
		catch (Exception e)
		{
			d = s.getBytes();
		}
		for (int i = 0; i < d.length; i++)
		{
			int c = d[i] & 0xff;
			if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || "-_.*".indexOf(c) >= 0)
			{
				b.append((char) c);
			}
			else if (c == ' ')
			{
				b.append('+');
			}
			else
			{
				b.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
			}
		}
		return b.toString();
	}

	/**
	 * The body of a form: urlencoded when boundary is null, else multipart with the files read
	 * through FileConnection.
	 */
	public static byte[] encodeForm(String[] names, String[] values, String[] fileNames, String[] files,
			String charset, String boundary) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; names != null && i < names.length; i++)
		{
			String v = values[i] == null ? "" : values[i];
			if (boundary == null)
			{
				if (i > 0) out.write('&');
				out.write((encode(names[i], charset) + "=" + encode(v, charset)).getBytes());
			}
			else
			{
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + names[i]
						+ "\"\r\n\r\n").getBytes(charset));
				out.write(v.getBytes(charset));
				out.write("\r\n".getBytes());
			}
		}
		if (boundary != null)
		{
			for (int i = 0; fileNames != null && i < fileNames.length; i++)
			{
				String path = files[i] == null ? "" : files[i];
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileNames[i]
						+ "\"; filename=\"" + path.substring(path.lastIndexOf('/') + 1)
						+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(charset));
				if (path.length() > 0)
				{
					FileConnection fc = (FileConnection) Connector.open(path.startsWith("file:") ? path : "file:///" + path, Connector.READ);
					java.io.InputStream in = fc.openInputStream();
					byte[] chunk = new byte[1024];
					int n;
					while ((n = in.read(chunk)) > 0)
					{
						out.write(chunk, 0, n);
					}
					in.close();
					fc.close();
				}
				out.write("\r\n".getBytes());
			}
			out.write(("--" + boundary + "--\r\n").getBytes());
		}
		return out.toByteArray();
	}
}
