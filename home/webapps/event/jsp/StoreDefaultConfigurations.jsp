<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Default configurations</title></head>
<body>
<p>addProfile=<%= request.getAttribute("addProfile") %></p>
<p>addAlert=<%= request.getAttribute("addAlert") %></p>
</body>
</html>
