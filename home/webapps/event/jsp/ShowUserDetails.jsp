<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>User details</title></head>
<body>
<p>showUserDetails=<%= request.getAttribute("showUserDetails") %></p>
<p>viewRefresh=<%= request.getAttribute("viewRefresh") %></p>
<p>userDetails=<%= request.getAttribute("userDetails") %></p>
</body>
</html>
