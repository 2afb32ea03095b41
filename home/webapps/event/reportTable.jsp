<%@ page contentType="text/html; charset=UTF-8" import="com.adventnet.la.TableDatasetModel,org.apache.struts.util.ResponseUtils" %>
<%@ taglib uri="/WEB-INF/tld/la.tld" prefix="la" %>
<html>
<head><title>Report table</title></head>
<body>
<la:table rbbname='<%= request.getParameter("rbbname") %>' attribute="tableData"/>
<% Object data = pageContext.getAttribute("tableData"); %>
<table id="rows" border="1">
<% if (data instanceof TableDatasetModel) {
       TableDatasetModel model = (TableDatasetModel) data; %>
<tr><% for (int c = 0; c < model.getColumnCount(); c++) { %><th><%= ResponseUtils.filter(model.getColumnName(c)) %></th><% } %></tr>
<%     for (int r = 0; r < model.getRowCount(); r++) { %>
<tr class="row"><% for (int c = 0; c < model.getColumnCount(); c++) { %><td><%= ResponseUtils.filter(String.valueOf(model.getValueAt(r, c))) %></td><% } %></tr>
<%     }
   } %>
</table>
</body>
</html>
