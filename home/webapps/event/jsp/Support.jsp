<%@ page contentType="text/html; charset=UTF-8" import="java.util.ResourceBundle,com.adventnet.la.util.ProductBundle" %>
<html>
<head><title>Support file</title></head>
<body>
<p>result=<%= request.getAttribute("result") %></p>
<% if (request.getAttribute("fileurl") != null) { %><p><a href="<%= request.getAttribute("fileurl") %>"><%= request.getAttribute("fileurl") %></a></p><% } %>
<% String key = (String) request.getAttribute("exception");
   if (key != null) {
     ResourceBundle bundle = ProductBundle.getInstance().getBundle();
     String limitKey = "SupportAction.Exception4"; %>
<p><%= key.startsWith(limitKey) ? bundle.getString(limitKey) + " " + key.substring(limitKey.length()) : bundle.getString(key) %></p>
<% } %>
</body>
</html>
