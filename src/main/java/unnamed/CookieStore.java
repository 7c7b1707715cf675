package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * Cookie 存储: the cookies of the pages, kept in the record store "cookies".
 * Each entry is {domain, path, name, value}.
 */
public final class CookieStore
{
	private static Vector cookies = null;

	/** Reads the stored cookies once. */
	public static synchronized void load()
	{
		if (cookies != null)
		{
			return;
		}
		cookies = new Vector();
		try
		{
			byte[] data = StringUtils.readRecord("cookies");
			if (data != null)
			{
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				for (int n = in.readInt(); n > 0; n--)
				{
					cookies.addElement(new String[] {in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()});
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	private static void save()
	{
		try
		{
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(b);
			out.writeInt(cookies.size());
			for (int i = 0; i < cookies.size(); i++)
			{
				String[] c = (String[]) cookies.elementAt(i);
				for (int j = 0; j < 4; j++)
				{
					out.writeUTF(c[j]);
				}
			}
			StringUtils.writeRecord("cookies", b.toByteArray());
		}
		catch (Exception e)
		{
		}
	}

	/** [0] host, [1] path of an http URL. */
	private static String[] split(String url)
	{
		int s = url.indexOf("://");
		s = s < 0 ? 0 : s + 3;
		int p = url.indexOf('/', s);
		String host = p < 0 ? url.substring(s) : url.substring(s, p);
		String path = p < 0 ? "/" : url.substring(p);
		if (host.indexOf(':') >= 0) host = host.substring(0, host.indexOf(':'));
		if (path.indexOf('?') >= 0) path = path.substring(0, path.indexOf('?'));
		return new String[] {host.toLowerCase(), path};
	}

	/** The Cookie header for url, "" when none matches or the Cookies setting is off; for a null url every cookie. */
	public static synchronized String get(String url)
	{
		load();
		if (url != null && !Constants.cookiesEnabled)
		{
			return "";
		}
		String[] u = url == null ? null : split(url);
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < cookies.size(); i++)
		{
			String[] c = (String[]) cookies.elementAt(i);
			if (u == null || (u[0].equals(c[0]) || u[0].endsWith("." + c[0])) && u[1].startsWith(c[1]))
			{
				if (b.length() > 0) b.append("; ");
				b.append(c[2]).append('=').append(c[3]);
			}
		}
		return b.toString();
	}

	/** Stores one Set-Cookie header received from url (none while the Cookies setting is off); Max-Age=0 removes the cookie. */
	public static synchronized void put(String url, String header)
	{
		load();
		if (header == null || header.indexOf('=') <= 0 || !Constants.cookiesEnabled)
		{
			return;
		}
		String[] u = split(url);
		String[] parts = StringUtils.split(header, ";");
		int eq = parts[0].indexOf('=');
		String[] c = {u[0], "/", parts[0].substring(0, eq).trim(), parts[0].substring(eq + 1).trim()};
		boolean remove = false;
		for (int i = 1; i < parts.length; i++)
		{
			String a = parts[i].trim();
			String low = a.toLowerCase();
			if (low.startsWith("domain="))
			{
				c[0] = a.substring(7).toLowerCase();
				if (c[0].startsWith(".")) c[0] = c[0].substring(1);
			}
			else if (low.startsWith("path="))
			{
				c[1] = a.substring(5);
			}
			else if (low.startsWith("max-age=") && a.substring(8).trim().startsWith("0"))
			{
				remove = true;
			}
		}
		for (int i = cookies.size() - 1; i >= 0; i--)
		{
			String[] o = (String[]) cookies.elementAt(i);
			if (o[0].equals(c[0]) && o[1].equals(c[1]) && o[2].equals(c[2]))
			{
				cookies.removeElementAt(i);
			}
		}
		if (!remove)
		{
			cookies.addElement(c);
		}
		save();
	}

	/** Deletes every cookie. */
	public static synchronized void clear()
	{
		cookies = new Vector();
		save();
	}
}
