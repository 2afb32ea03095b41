<%@ page contentType="text/html; charset=UTF-8" import="java.util.Hashtable,java.util.List,com.adventnet.la.RunQuery" %>
<html>
<head><title>Run query</title></head>
<body>
<% String query = request.getParameter("query");
   Hashtable result = query == null ? null : RunQuery.getInstance().queryDB(query, request);
   if (query != null && result == null) { %>
<p class="error">Query not allowed.</p>
<% } else if (result != null && result.get("errormessage") != null) { %>
<p class="error"><%= result.get("errormessage") %></p>
<% } else if (result != null) { %>
<table>
<tr><% for (Object header : (List) result.get("header")) { %><th><%= header %></th><% } %></tr>
<% for (Object row : (List) result.get("tabular")) { %>
<tr><% for (Object value : (List) row) { %><td><%= value %></td><% } %></tr>
<% } %>
</table>
<% } %>
</body>
</html>
