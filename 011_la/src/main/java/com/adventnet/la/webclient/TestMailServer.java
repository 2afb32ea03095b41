/*
 * Tests the SMTP settings posted as a JSON "request" parameter by sending two mails through
 * SmtpMailer, a plain one and one carrying a zip file from the server home. It writes a single
 * localized status text to the response. A non-null return from sendMessage is treated as that
 * send's error text.
 */
package com.adventnet.la.webclient;

import com.adventnet.la.util.ProductBundle;
import com.adventnet.la.util.SmtpMailer;

import java.io.File;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public final class TestMailServer extends Action {

	private static final java.util.logging.Logger LOGGER   = java.util.logging.Logger.getLogger(TestMailServer.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm actionForm, 
			HttpServletRequest request, HttpServletResponse response)  throws  Exception {

		String params=request.getParameter("request");
		// Each getString throws JSONException when its key is absent, and because this is outside
		// the try, a missing field ends the request with that exception instead of a failure
		// message.
		JSONObject json=new JSONObject(params);
		String server=json.getString("smtpServer");
		String port = json.getString("port");
		json.getString("authenticate");
		String userName = json.getString("userName");
		String password = json.getString("password");
		String fromMail = json.getString("fromMail");
		String to = json.getString("to");
		String tls = json.getString("tls");
		// Built from the server.home system property, e.g. home "/opt/app" gives
		// /opt/app/server/TestMail/Test.zip.
		File file=new File(System.getProperty("server.home")+File.separator+"server"+ File.separator + "TestMail"+File.separator+"Test.zip");
		String attach=""+file;
		// Message texts come from the bundle for the Locale stored in the session under
		// USER_LOCALE.
		ResourceBundle rb = ProductBundle.getInstance().getBundle((Locale) request.getSession().getAttribute("USER_LOCALE"));	
		SmtpMailer mailer=new SmtpMailer(server, fromMail, to, rb.getString("TestMail.TestMail"), null,userName,password,port, tls); 			

		SmtpMailer mailer1=new SmtpMailer(server, fromMail, to, rb.getString("TestMail.TestMail"), attach,userName,password,port, tls); 	

		String message=rb.getString("TestMail.TestingMail")+ server +rb.getString("TestMail.Port") +port+"</b>";
		String message1=rb.getString("TestMail.TestingMailZip")+ server +rb.getString("TestMail.Port") +port+"</b>";
		// Stays "Success" only when both sends return null.
		String result="Success";
		try{
			String temp=mailer.sendMessage(message);
			String temp1=mailer1.sendMessage(message1);
			if(temp!=null)
				result=rb.getString("Test.Mail.Server.Fail")+" :"+temp;

			// Checked after the first send's result, so when both sends fail this second text
			// replaces the first.
			if(temp1!=null)
				result=rb.getString("Mail.Server.Test")+" :"+temp1;

		}catch(Exception ee)
		{
			ee.printStackTrace();
			// Any exception from either send, including the second after the first succeeded,
			// replaces the result with the generic failure text.
			result=rb.getString("Test.Mail.Server.Fail")+" :"+ee.toString();
		}
		response.setContentType("text/html");
		PrintWriter writer=response.getWriter();
		writer.write(result);
		return mapping.findForward(null);

	}

}
