package com.adventnet.la.enterprise;

import HTTPClient.CookieModule;
import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;
import HTTPClient.HttpOutputStream;
import HTTPClient.ModuleException;
import HTTPClient.NVPair;

import com.adventnet.persistence.Row;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * HTTP between the admin server and the managed servers. Each managed server (collector ID) has
 * its own cookie context, so its sign-in session is kept apart; a null collector ID is the admin
 * server. Connections go through the proxy set by init.
 */
public class HTTPUtil extends HTTPBaseUtil
{
	private static final Logger LOGGER = Logger.getLogger(HTTPUtil.class.getName());
	private static final int TIMEOUT = 300000;
	private static final String ADMIN_SERVER = "adminServer";

	private static HTTPUtil httpUtil = null;

	/** One connection per collector and server address, with the collector's cookie context. */
	private final Map<String, HTTPConnection> connections = new ConcurrentHashMap<String, HTTPConnection>();
	private final Map<Object, Object> contexts = new ConcurrentHashMap<Object, Object>();

	/** The last form post of this thread to each collector, with its response. */
	private final ThreadLocal<Map<Object, Object[]>> lastPost = ThreadLocal.withInitial(HashMap::new);

	static
	{
		// every cookie is taken, without asking
		CookieModule.setCookiePolicyHandler(null);
	}

	public static synchronized HTTPUtil getInstance()
	{
		if (httpUtil == null)
		{
			httpUtil = new HTTPUtil();
		}
		return httpUtil;
	}

	/**
	 * Proxy settings of enterprise.txt (proxy.host, proxy.port) for the connections made from now
	 * on.
	 */
	public void init(Properties properties)
	{
		setProxyToHttpConnection(properties);
		connections.clear();
	}

	private Object context(Long collectorID)
	{
		Object key = collectorID == null ? ADMIN_SERVER : collectorID;
		return contexts.computeIfAbsent(key, k -> new Object());
	}

	private HTTPConnection connection(Long collectorID, URL url) throws Exception
	{
		String key = collectorID + "@" + url.getProtocol() + "://" + url.getHost() + ":" + url.getPort();
		HTTPConnection connection = connections.get(key);
		if (connection == null)
		{
			connection = getHTTPConnection(url.toString());
			connection.setContext(context(collectorID));
			connection.setAllowUserInteraction(false);
			connection.setTimeout(TIMEOUT);
			connections.put(key, connection);
		}
		return connection;
	}

	/**
	 * Posts the form to the URL (its query string included) in the collector's session.
	 */
	public HTTPResponse Post(Long collectorID, String url, NVPair[] form, NVPair[] headers) throws EnterpriseException
	{
		try
		{
			URL target = new URL(url);
			HTTPResponse response = connection(collectorID, target).Post(target.getFile(), form, headers);
			lastPost.get().put(context(collectorID), new Object[] { url, form, headers, response });
			return response;
		}
		catch (Exception e)
		{
			throw new EnterpriseException("HTTP post to " + url + " failed: " + e, e);
		}
	}

	/**
	 * Posts what is written to the body stream, which the caller writes and closes after this
	 * returns. A server that cannot be reached throws its IOException (ConnectException).
	 */
	public HTTPResponse Post(Long collectorID, String url, HttpOutputStream body, NVPair[] headers) throws IOException, EnterpriseException
	{
		URL target = new URL(url);
		try
		{
			return connection(collectorID, target).Post(target.getFile(), body, headers);
		}
		catch (IOException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new EnterpriseException("HTTP post to " + url + " failed: " + e, e);
		}
	}

	/**
	 * Signs in to the server at baseURL (its j_security_check) as the collector's user. When this
	 * thread's last post to the collector got the login page, that post is sent again and its
	 * response returned; otherwise the page the sign-in leads to. Sign-ins to one collector take
	 * turns, as each one ends the session of the one before.
	 */
	public HTTPResponse login(Long collectorID, String baseURL, String userName, String accessKey) throws EnterpriseException
	{
		Object[] interrupted = lastPost.get().remove(context(collectorID));
		NVPair[] form = { new NVPair("j_username", userName), new NVPair("j_password", accessKey) };
		synchronized (context(collectorID))
		{
			return login(collectorID, baseURL, form, interrupted);
		}
	}

	private HTTPResponse login(Long collectorID, String baseURL, NVPair[] form, Object[] interrupted) throws EnterpriseException
	{
		try
		{
			URL target = new URL(baseURL + "/j_security_check");
			HTTPConnection connection = connection(collectorID, target);
			HTTPResponse response = connection.Post(target.getFile(), form);
			int status = response.getStatusCode();
			if (status == 302 || status == 303)
			{
				response = connection.Get(new URL(target, response.getHeader("Location")).getFile());
			}
			if (response.getStatusCode() == 200 && !"true".equals(response.getHeader("isLoginPage")) && interrupted != null
					&& "true".equals(((HTTPResponse) interrupted[3]).getHeader("isLoginPage")))
			{
				LOGGER.log(Level.FINE, "HTTPUtil.login : signed in to {0}, sending {1} again", new Object[] { baseURL, interrupted[0] });
				return Post(collectorID, (String) interrupted[0], (NVPair[]) interrupted[1], (NVPair[]) interrupted[2]);
			}
			return response;
		}
		catch (EnterpriseException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new EnterpriseException("Login to " + baseURL + " failed: " + e, e);
		}
	}

	/**
	 * Forgets the collector's session (its cookies), so the next request signs in again.
	 */
	public void logoutSessionForCollector(Row collectorRow)
	{
		Long collectorID = (Long) collectorRow.get("CID");
		CookieModule.discardAllCookies(context(collectorID));
		connections.keySet().removeIf(key -> key.startsWith(collectorID + "@"));
	}
}
