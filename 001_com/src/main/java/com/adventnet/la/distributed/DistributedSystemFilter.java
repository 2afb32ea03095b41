/*
 * A servlet filter that, on an admin server, checks the handshake key of each distributed request
 * before the request reaches the servlet. It does this by posting the key to the managed server
 * that owns the request's start ID. init decides once whether checks apply and looks up the
 * verification URL. doFilter passes requests straight through when checks are off or when the
 * process code is REGISTER_SERVLET. On any failure it sets the STATUS_CODE and EXCEPTION_MESSAGE
 * headers and stops the chain, so the servlet never runs.
 */
package com.adventnet.la.distributed;

import HTTPClient.HTTPResponse;

import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.util.CommonUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;

/**
 * check handShakeKey in adminserver
 */
public class DistributedSystemFilter implements Filter
{

	/**
	 * Static, so it is shared by every filter instance and overwritten by each init call.
	 */
	private static boolean is_hs_required = true;
	private static String servletURL = null;

	/**
	 * Initialize filter and set servlet url
	 */
	@Override
	public void init(FilterConfig config)  throws javax.servlet.ServletException
	{
		is_hs_required = DistributedSystemProperties.getInstance().isAdminServer();

		if (is_hs_required)
		{
			try
			{
				// If the lookup throws JSONException, the URL stays null and every later
				// non-register request fails at the null test below.
				servletURL = RestAPIUtil.getAPIDetails(CommonUtil.getProductId(), "HSKEY_AUTHENTICATOR").getString("API_URL");

			}
			catch (final JSONException ex)
			{
				DistributedSystemUtil.log(ex);
			}
		}
		DistributedSystemProperties.LOGGER.log(Level.INFO, "DistributedSystemFilter.init() : is_hs_required = {0}, servletURL = {1}", new Object[] { is_hs_required, servletURL });
	}

	@Override
	public void doFilter(final ServletRequest servletRequest, final ServletResponse servletResponse, final FilterChain chain)
			throws IOException, javax.servlet.ServletException
	{
		if (!is_hs_required)
		{
			chain.doFilter(servletRequest, servletResponse);
		}
		else
		{
			// Parsed outside the try block, so a missing or non-numeric process parameter throws
			// NumberFormatException out of the filter instead of setting the mismatch headers.
			final short process = Short.parseShort(servletRequest.getParameter("process"));
			if (process!= DistributedSystemConstants.Servlet.REGISTER_SERVLET)
			{
				final HttpServletResponse resp = (HttpServletResponse) servletResponse;
				try
				{
					final String startID = servletRequest.getParameter("startID");
					final Long startIDL = DistributedSystemUtil.AdminServerUtil.validateStartID(startID);
					final String handshakeKey = servletRequest.getParameter("HANDSHAKE_KEY");
					// Any missing piece rejects the request; the exception thrown here reaches the
					// catch below, which turns it into response headers.
					if (startIDL == null || handshakeKey == null || servletURL == null)
					{
						throw new DistributedSystemException.DistributedException("No handshakeKey from startIDL = " + startIDL);
					}

					final Long collectorID = DistributedSystemUtil.AdminServerUtil.getCollectorIDFromStartID(startIDL);
					final ArrayList<DistributedSystemServletHandler.HttpParameter> httpParameters = new ArrayList<DistributedSystemServletHandler.HttpParameter>();
					httpParameters.add(new DistributedSystemServletHandler.HttpParameter("HANDSHAKE_KEY", handshakeKey));

					final HTTPResponse httpResponse = DistributedSystemServletHandler.managedServerPostRequest(collectorID, servletURL, httpParameters);

					final String result = RestAPIUtil.getString(httpResponse.getInputStream());
					// The match ignores case, so "success" also passes; any other body, including
					// an empty one, counts as a mismatch.
					if (!result.equalsIgnoreCase("SUCCESS"))
					{
						throw new DistributedSystemException.HandshakeKeyMismatchException("HandshakeKey result : "+result);
					}
				}
				catch (final Exception e)
				{
					DistributedSystemUtil.log(e);
					resp.setHeader(DistributedSystemConstants.StatusCode.STATUS_CODE, String.valueOf(DistributedSystemConstants.StatusCode.HANDSHAKE_KEY_MISMATCH));
					resp.setHeader(DistributedSystemConstants.StatusCode.EXCEPTION_MESSAGE, e.getMessage());
					// Returning without chain.doFilter leaves the response with only these
					// headers, and the servlet is not invoked.
					return;
				}
				chain.doFilter(servletRequest, servletResponse);
			}
			else
			{
				chain.doFilter(servletRequest, servletResponse);
			}
		}
	}

	@Override
	public void destroy()
	{

	}

}
