<%@ page contentType="text/html; charset=UTF-8" import="java.util.Iterator,org.apache.struts.Globals,org.apache.struts.action.ActionErrors,org.apache.struts.action.ActionMessage,org.apache.struts.util.MessageResources" %>
<html>
<head><title>User management</title></head>
<body>
<p>Result: <%= request.getParameter("result") %></p>
<% ActionErrors errors = (ActionErrors) request.getAttribute(Globals.ERROR_KEY);
   MessageResources messages = (MessageResources) application.getAttribute(Globals.MESSAGES_KEY);
   for (Iterator it = errors == null ? null : errors.get(); it != null && it.hasNext(); ) { %>
<p class="error"><%= messages.getMessage(((ActionMessage) it.next()).getKey()) %></p>
<% } %>
</body>
</html>
