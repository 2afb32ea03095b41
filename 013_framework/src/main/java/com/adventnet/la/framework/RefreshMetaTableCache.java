package com.adventnet.la.framework;

import com.adventnet.ds.query.Criteria;
import com.adventnet.la.LaUtil;
import com.adventnet.persistence.DataAccess;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers MigrateComplianceData after it has added split tables: the MetaTable cache is loaded
 * again from the MetaTable rows, with the patch settings of SystemConfigurations.
 */
public class RefreshMetaTableCache extends HttpServlet {

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			LaUtil.getInstance().setFA7000PatchInfo(DataAccess.get("SystemConfigurations", (Criteria) null));
		} catch (Exception e) {
			throw new IOException(e);
		}
		response.setContentType("text/plain");
		response.getWriter().println("MetaTable cache refreshed");
	}
}
