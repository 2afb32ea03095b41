/*
 * Sends one test SMS through smslib's CService on the serial port named by com_port to to_number,
 * with text from the product bundle key "Test.Msg", then writes "Success" or a failure text as the
 * HTML body. The baud rate comes from the baudRate system property and defaults to 9600; a
 * non-numeric value throws before any port is opened.
 */
package com.adventnet.la.webclient;

import com.adventnet.la.util.ProductBundle;

import java.io.PrintWriter;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.smslib.COutgoingMessage;
import org.smslib.CService;

public final class SendMessage extends Action
{
	
   private static final Logger LOGGER = Logger.getLogger(SendMessage.class.getName());	

   @Override
   public ActionForward execute(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception 
   {
 
      String port = request.getParameter("com_port");
	  String number = request.getParameter("to_number");
	  String result = "";
	  ResourceBundle bundle = ProductBundle.getInstance().getBundle();
	  int baudRate =  Integer.parseInt(System.getProperty("baudRate","9600"));		
	  LOGGER.log(Level.FINER," sending sms in baudRate(TestSMS)::::::"+baudRate);
	  CService srv = new CService(port,baudRate,"Nokia","6100");
      try 
      {
         // Configuration, connection, sending and disconnection share one try, so a failure at any
         // step ends in the failure text below.
         srv.setSimPin("0000");
		 srv.connect();
		 srv.setSmscNumber("");
		 COutgoingMessage msg = new COutgoingMessage(number,bundle.getString("Test.Msg"));
		 msg.setMessageEncoding(3);
		 msg.setSourcePort(0);
		 srv.sendMessage(msg); 
		 srv.disconnect();
		 result = "Success";			 
      }
      catch(Exception e)
      {
           // The short reason is logged at INFO and the full exception only at FINER.
           LOGGER.log(Level.INFO , "Sending Failed Reason: {0}", e.getMessage());
           LOGGER.log(Level.FINER , "Sending Failed Reason: {0}", e);
           result = "Send SMS  : Failed ";			
           try
           {
              // Disconnect is tried again because the failure may come after the connection was
              // opened; an error here is only logged.
              srv.disconnect();
           }
           catch(Exception ex)
           {
              LOGGER.log(Level.FINER , "Disconnect Failed Reason: {0}", ex);
           }
       }  
	   response.setContentType("text/html");		
       PrintWriter writer = response.getWriter();
       writer.write(result);		
       return mapping.findForward(null);
   }
}
