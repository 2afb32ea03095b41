<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.adventnet.la.RawTableModel,org.apache.struts.util.ResponseUtils" %>
<%@ taglib uri="/WEB-INF/tld/la.tld" prefix="la" %>
<%!
    // A cell: a map of fields as "NAME=value" pairs, anything else as its text; HTML-escaped.
    static String cell(Object value) {
        if (value instanceof Map) {
            StringBuilder text = new StringBuilder();
            for (Object entry : ((Map) value).entrySet()) {
                Map.Entry field = (Map.Entry) entry;
                text.append(text.length() > 0 ? "; " : "").append(field.getKey()).append('=').append(field.getValue());
            }
            return ResponseUtils.filter(text.toString());
        }
        return ResponseUtils.filter(String.valueOf(value));
    }
%>
<% String reportType = request.getParameter("reportType") == null ? "Table" : request.getParameter("reportType"); %>
<html>
<head><title>Raw log search</title></head>
<body>
<h1>Raw log search</h1>
<la:raw rbbname='<%= request.getParameter("RBBNAME") %>' attribute="rawData" reportType="<%= reportType %>" type="xy"/>
<% Object data = pageContext.getAttribute("rawData"); %>
<p>RECORDS_COUNT: <span id="RECORDS_COUNT"><%= cell(request.getAttribute("RECORDS_COUNT")) %></span></p>
<table id="rows" border="1">
<% if (data instanceof RawTableModel) {
       RawTableModel model = (RawTableModel) data; %>
<tr><% for (int c = 0; c < model.getColumnCount(); c++) { %><th><%= cell(model.getColumnName(c)) %></th><% } %></tr>
<%     for (int r = 0; r < model.getRowCount(); r++) { %>
<tr class="row"><% for (int c = 0; c < model.getColumnCount(); c++) { %><td><%= cell(model.getValueAt(r, c)) %></td><% } %></tr>
<%     }
   } %>
</table>
<% List path = (List) request.getAttribute("path");
   if (path != null) { %>
<ul id="path">
<%     for (Object line : path) { %>  <li><%= cell(line) %></li>
<%     } %></ul>
<% } %>
<p>fwdUrl: <span id="fwdUrl"><%= cell(request.getAttribute("fwdUrl")) %></span></p>
</body>
</html>
