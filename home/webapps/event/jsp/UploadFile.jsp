<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Upload</title></head>
<body>
<p>OutputResult=<%= request.getAttribute("OutputResult") %></p>
</body>
</html>
