<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Working hours</title></head>
<body>
<% if (request.getAttribute("statusMessage") != null) { %><p class="error"><%= request.getAttribute("statusMessage") %></p><% } %>
<p>Advanced: <%= request.getAttribute("advCheck") %></p>
<p>Start: <%= request.getAttribute("workingHourStart") %></p>
<p>End: <%= request.getAttribute("workingHourEnd") %></p>
<p>Hours: <%= request.getAttribute("advTextBox") %></p>
</body>
</html>
