<%@ page contentType="text/html; charset=UTF-8" import="java.io.PrintWriter,com.adventnet.la.webclient.ImportADUserAction" %>
<%! /** The request attribute, else the parameter, else empty; escaped for HTML. */
    static String field(HttpServletRequest request, String name) {
        Object value = request.getAttribute(name) != null ? request.getAttribute(name) : request.getParameter(name);
        return value == null ? "" : String.valueOf(value).replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    } %>
<% String next = (String) request.getAttribute("next"); %>
<html>
<head><title>Import Active Directory users</title>
<script>
function show(text) { var line = document.createElement('div'); line.textContent = text; document.getElementById('log').appendChild(line); }
<% if ("load".equals(next)) { %>
function ouImportStarted(domain) { show('Reading the OUs and groups of ' + domain); }
function createNode(name, key, parent, path, imported) {
  var box = document.createElement('input'); box.type = 'checkbox'; box.name = 'selectedOUs'; box.value = key; box.checked = imported;
  var line = document.createElement('div'); line.appendChild(box); line.appendChild(document.createTextNode(name + ' (under ' + parent + ')'));
  document.getElementById('log').appendChild(line);
}
function ouImportDone() { show('Choose the OUs whose users to import.'); }
function showErrorMsg() { show('Unable to read the domain: check the domain controller, user and password.'); }
<% } else if ("loading".equals(next)) { %>
function selectOUAlert() { show('Choose at least one OU or group.'); }
function userImportStarted() { show('Importing users'); }
function userImportDone(domain, total, existing, added, deleted) { show(domain + ': ' + total + ' users, ' + existing + ' existing, ' + added + ' added, ' + deleted + ' deleted'); }
function addUser(index, kind, name) { show(kind + ' ' + index + ': ' + name); }
function showUserErrorMsg() { show('Unable to import the users.'); }
function showNext(users) { show('Assign devices to ' + users); }
<% } %>
</script>
</head>
<body>
<% if (request.getParameter("result") != null) { %><p>Result: <%= request.getParameter("result") %></p><% } %>
<p>Domains: <%= request.getAttribute("domainList") %></p>
<form method="post" action="ImportADUser.do">
<input type="hidden" name="next" value="<%= "load".equals(next) ? "load" : "import" %>">
<p>Domain <input name="domainName" value="<%= field(request, "domainName") %>">
 or new <input name="newdomainName" value="<%= field(request, "newdomainName") %>"></p>
<p>Domain controller <input name="domainController" value="<%= field(request, "domainController") %>">
 secondary <input name="secondaryDC" value="<%= field(request, "secondaryDC") %>"></p>
<p>User <input name="domainUser" value="<%= field(request, "domainUser") %>">
 password <input type="password" name="domainPassword" value="<%= field(request, "domainPassword") %>"></p>
<p>Single users <input name="staticUsers" value="<%= field(request, "staticUsers") %>">
 groups <input name="userGroups" value="<%= field(request, "userGroups") %>">
 OUs <input name="staticOUs" value="<%= field(request, "staticOUs") %>">
 by name only <input name="isStatic" value="<%= field(request, "isStatic") %>"></p>
<div id="log"></div>
<% if ("load".equals(next) || "loading".equals(next)) {
       PrintWriter writer = new PrintWriter(out);
       if ("load".equals(next)) {
           new ImportADUserAction().startOUImport(writer, request);
       } else {
           new ImportADUserAction().loadADUsers(request, writer, (String) request.getAttribute("domainName"),
                   (String) request.getAttribute("domainController"), (String) request.getAttribute("domainUser"),
                   (String) request.getAttribute("domainPassword"), (Object[]) request.getAttribute("selectedOUs"), "19700101000000");
       }
       writer.flush();
   } %>
<input type="hidden" name="treeView" value="<%= field(request, "treeView") %>">
<input type="submit" value="Next">
</form>
</body>
</html>
