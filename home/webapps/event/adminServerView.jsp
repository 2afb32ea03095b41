<%@ page contentType="text/html; charset=UTF-8" import="java.util.Iterator,com.adventnet.ds.query.*,com.adventnet.persistence.*" %>
<%-- Managed servers (Collectors) with their data collection status; the edit form after action=edit. --%>
<html>
<head><title>Managed servers</title></head>
<body>
<h1>Managed servers</h1>
<% if (request.getAttribute("licRestrict") != null) { %><p class="licRestrict"><%= request.getAttribute("licRestrict") %></p><% } %>
<% if (request.getAttribute("deleteTriggered") != null) { %><p class="deleteTriggered">Deletion in progress</p><% } %>
<table>
<tr><th>ID</th><th>Display name</th><th>Host</th><th>Port</th><th>Protocol</th><th>Start ID</th><th>Up</th><th>Status</th><th>Collected at</th><th>Message</th></tr>
<%
    SelectQuery query = new SelectQueryImpl(new Table("Collectors"));
    query.addSelectColumn(new Column("Collectors", "*"));
    query.addSelectColumn(new Column("DataCollectionStatus", "*"));
    query.addJoin(new Join("Collectors", "DataCollectionStatus", new String[] {"CID"}, new String[] {"CID"}, 1));
    query.addSortColumn(new SortColumn(new Column("Collectors", "CID"), true));
    DataObject collectors = DataAccess.get(query);
    for (Iterator rows = collectors.getRows("Collectors"); rows.hasNext();) {
        Row c = (Row) rows.next();
        Row s = collectors.getRow("DataCollectionStatus", new Criteria(new Column("DataCollectionStatus", "CID"), c.get("CID"), 0));
%>
<tr class="collector" id="cid<%= c.get("CID") %>"><td><%= c.get("CID") %></td><td><%= c.get("DISPLAYNAME") %></td><td><%= c.get("HOSTNAME") %></td><td><%= c.get("WEBSERVERPORT") %></td>
<td><%= Boolean.TRUE.equals(c.get("USEHTTPS")) ? "https" : "http" %></td><td><%= c.get("START_ID") %></td><td class="up"><%= c.get("COLLECTOR_STATUS") %></td>
<td class="status"><%= s == null ? "" : s.get("COLLECTION_STATUS") %></td><td><%= s == null ? "" : s.get("COLLECTION_TIME") %></td><td><%= s == null ? "" : s.get("ERROR_DESCRIPTION") %></td></tr>
<% } %>
</table>
<% if ("edit".equals(request.getAttribute("action"))) { %>
<form method="post" action="<%= request.getContextPath() %>/AdminServerView.do">
  <input type="hidden" name="action" value="save"><input type="hidden" name="cid" value="<%= request.getAttribute("cid") %>">
  <label>User <input type="text" name="uName" value="<%= request.getAttribute("uName") %>"></label>
  <label>Access key <input type="password" name="accessKey" value="<%= request.getAttribute("accessKey") %>"></label>
  <label>Protocol <select name="protocol"><option<%= Boolean.TRUE.equals(request.getAttribute("protocol")) ? "" : " selected" %>>http</option><option<%= Boolean.TRUE.equals(request.getAttribute("protocol")) ? " selected" : "" %>>https</option></select></label>
  <label>Port <input type="text" name="port" value="<%= request.getAttribute("port") %>"></label>
  <label>Host <input type="text" name="hName" value="<%= request.getAttribute("hName") %>"></label>
  <label>Display name <input type="text" name="dName" value="<%= request.getAttribute("dName") %>"></label>
  <input type="submit" value="Save">
</form>
<% } %>
</body>
</html>
