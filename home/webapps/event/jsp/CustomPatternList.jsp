<%@ page contentType="text/html; charset=UTF-8" import="org.apache.struts.util.ResponseUtils" %>
<html>
<head><title>Custom log type patterns</title></head>
<body>
<h1>Custom log type patterns</h1>
<pre id="patternList"><%= ResponseUtils.filter(String.valueOf(request.getAttribute("patternList"))) %></pre>
</body>
</html>
