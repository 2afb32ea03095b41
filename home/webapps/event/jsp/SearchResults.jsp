<%@ page contentType="text/html; charset=UTF-8" import="org.apache.struts.util.ResponseUtils" %>
<html>
<head><title>Search groups</title></head>
<body>
<h1>Search groups</h1>
<p>searchText: <span id="searchText"><%= ResponseUtils.filter(String.valueOf(request.getAttribute("searchText"))) %></span></p>
<% String[] groups = (String[]) request.getAttribute("searchGroupName");
   if (groups != null) { %>
<ul id="searchGroupName">
<% for (String group : groups) { %>  <li><%= ResponseUtils.filter(group) %></li>
<% } %></ul>
<% } %>
</body>
</html>
