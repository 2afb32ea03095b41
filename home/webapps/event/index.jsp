<%@ page contentType="text/html; charset=UTF-8" import="com.adventnet.la.I18NUtil" %>
<html>
<head>
<title>Log server</title>
<script>var I18N = <%= I18NUtil.getClientlocale(I18NUtil.getLocale(request)) %>;</script>
</head>
<body>
<p>Signed in as <%= session.getAttribute("LOGINNAME") %> (<%= session.getAttribute("USER_TYPE") %>).</p>
<% if (session.getAttribute("groupList") != null) { %><p>Device view: <%= session.getAttribute("groupList") %></p><% } %>
</body>
</html>
