<%@ page contentType="text/html; charset=UTF-8" import="java.util.Map,java.util.TreeMap,java.util.TreeSet,java.util.Collection" %>
<html>
<head><title>Users</title></head>
<body>
<% Map users = (Map) request.getAttribute("userMap");
   if (users != null) { %>
<p>Users: <%= request.getAttribute("userCount") %></p>
<p>Roles: <%= request.getAttribute("roleList") %></p>
<p>Domains: <%= request.getAttribute("domainList") %></p>
<p>Letters: <%= new TreeSet((Collection) request.getAttribute("contentAlphaSet")) %></p>
<table>
<tr><th>NAME</th><th>USER_ID</th><th>ROLE_NAME</th><th>STATUS</th><th>DEVICES</th><th>DEVICE_COUNT</th><th>DOMAIN_NAME</th></tr>
<% for (Object entry : new TreeMap(users).entrySet()) {
     Map.Entry user = (Map.Entry) entry;
     Map details = (Map) user.getValue(); %>
<tr><td><%= user.getKey() %></td><td><%= details.get("USER_ID") %></td><td><%= details.get("ROLE_NAME") %></td><td><%= details.get("STATUS") %></td><td><%= details.get("DEVICES") %></td><td><%= details.get("DEVICE_COUNT") %></td><td><%= details.get("DOMAIN_NAME") %></td></tr>
<% } %>
</table>
<% } %>
</body>
</html>
