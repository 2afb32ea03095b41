<%@ page contentType="text/html; charset=UTF-8" session="false" %>
<% response.setHeader("isLoginPage", "true"); %>
<html>
<head><title>Sign in</title></head>
<body>
<h1>Sign in</h1>
<% if (request.getAttribute("loginError") != null) { %><p class="error"><%= request.getAttribute("loginError") %></p><% } %>
<form method="post" action="<%= request.getContextPath() %>/j_security_check">
  <label>User name <input type="text" name="j_username"></label>
  <label>Password <input type="password" name="j_password"></label>
  <input type="submit" value="Sign in">
</form>
</body>
</html>
