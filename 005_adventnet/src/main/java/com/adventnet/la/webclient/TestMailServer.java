/*
 * Tests the SMTP settings sent in the request by mailing twice through SmtpMailer, first a plain
 * message and then one with a fixed zip attachment, and writes "Success" or a failure text as the
 * HTML body. Both mailers share the server, addresses, credentials, port and TLS flag; only the
 * attachment and body text differ.
 */
package com.adventnet.la.webclient;

import com.adventnet.la.util.ProductBundle;
import com.adventnet.la.util.SmtpMailer;

import java.io.File;
import java.io.PrintWriter;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public final class TestMailServer extends Action
{
   private static final Logger LOGGER = Logger.getLogger(TestMailServer.class.getName());	

   @Override
   public ActionForward execute(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception 
   {
 
      String server = request.getParameter("smtpServer");
	  String port = request.getParameter("port");
	  request.getParameter("authenticate");
	  String userName = request.getParameter("userName");
	  String password= request.getParameter("password");
	  String from = request.getParameter("fromMail");
	  String to= request.getParameter("to");
	  String tls = request.getParameter("tls");
      // With server.home "/opt/app" this is "/opt/app/server/TestMail/Test.zip", and its path
      // string becomes the attachment argument.
      File file = new File(System.getProperty("server.home")+File.separator+"server"+File.separator+"TestMail"+File.separator+"Test.zip");
	  String attach= ""+file;
      ResourceBundle rb = ProductBundle.getInstance().getBundle();
	  SmtpMailer mailer = new SmtpMailer(server, from, to, rb.getString("TestMail.TestMail"),null,userName,password,port, tls);//Mail without attachment.
	  SmtpMailer Attachmailer = new SmtpMailer(server, from, to, rb.getString("TestMail.TestMail"),attach,userName,password,port, tls);//Mail with attachment.
	  // Each body is a bundle text followed by the server and port, ending with a closing bold
	  // tag.
	  String message = rb.getString("TestMail.TestingMail")+server+rb.getString("TestMail.Port")+port+"</b>";
	  String attachMessage = rb.getString("TestMail.TestingMailZip")+server+rb.getString("TestMail.Port")+port+"</b>";
	  String  messageError;
	  String  attachError;
      String result="Success";
	  try
	  {
         // sendMessage returns null on success and an error text otherwise; both sends run even if
         // the first one reports an error.
         messageError =  mailer.sendMessage(message);
         attachError  =	 Attachmailer.sendMessage(attachMessage);			 
		 if(messageError!=null)
         {
           result =rb.getString("Test.Mail.Server.Fail")+" :"+messageError;
         }
		 // When both sends fail, the attachment error replaces the plain one because it is checked
		 // second.
		 if(attachError!=null)
		 {
		   result =rb.getString("Mail.Server.Test")+" :"+attachError;
		 }		
      }
	  catch(Exception ee)
	  {
	      ee.printStackTrace();
	      // If the first send throws, the attachment send is never tried, and the exception's text
	      // is reported with the general failure prefix.
	      result=rb.getString("Test.Mail.Server.Fail")+" :"+ee.toString();
	  }
      response.setContentType("text/html");		
      PrintWriter writer = response.getWriter();
      writer.write(result);		
      return mapping.findForward(null);
   }
}
