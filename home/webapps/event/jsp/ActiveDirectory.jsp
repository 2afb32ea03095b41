<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Active Directory and RADIUS settings</title></head>
<body>
<% if (request.getAttribute("resultMsg") != null) { %><p class="result"><%= request.getAttribute("resultMsg") %></p><% } %>
<p>AD authentication: <%= request.getAttribute("ADAuthStatus") %></p>
<p>Import every (days): <%= request.getAttribute("NOD") %></p>
<p>Next import: <%= request.getAttribute("nextSchedule") %></p>
<p>RADIUS server: <%= request.getAttribute("RadiusDetails") %></p>
<p>Domains: <%= request.getAttribute("NoOfOrgUnit") %></p>
<p>Imported users: <%= request.getAttribute("ADSize") %></p>
<p>Single users: <%= request.getAttribute("StaticUsers") %></p>
</body>
</html>
