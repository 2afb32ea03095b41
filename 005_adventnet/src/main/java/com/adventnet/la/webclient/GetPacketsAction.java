/*
 * Empties SyslogUtil's packet buffer into an XML reply that holds the capture-device state, one
 * element per kept packet, and the counts of kept and dropped packets. Each buffer entry is split
 * into source, destination, port and message, and the message is altered so it can sit as XML
 * text.
 */
package com.adventnet.la.webclient;

import com.adventnet.la.SyslogUtil;

import java.io.PrintWriter;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class GetPacketsAction extends Action
{
	private static final Logger LOGGER = Logger.getLogger(GetPacketsAction.class.getName());
	PrintWriter out;
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		
       response.setContentType("text/xml");
       PrintWriter out = response.getWriter();
       StringBuffer xml = new StringBuffer();
       String rawPacket = null;
       xml.append("<?xml version=\"1.0\"?>\n");     
       xml.append("<data>\n");
       xml.append("<device-open>"+ SyslogUtil.getDeviceOpen() +"</device-open>\n");
       int bufSize;
       int lostPackets = 0;
       // SyslogUtil's methods lock its class: holding that lock keeps the timer from clearing the
       // buffer between reading its size and taking the packets.
       synchronized (SyslogUtil.class) {
       bufSize = SyslogUtil.bufferSize();
	   if(bufSize > 0){
		   xml.append("<packets>\n");
		 String msg="";
		 for(int i=0; i < bufSize; i++)
		 {
			 String[] packetDetails = SyslogUtil.deQueue().split(",",4);
			 msg = packetDetails[3];
			 // The Context property defaults to "fw"; under any other value a message not starting
			 // with "<" is counted as lost and left out of the XML.
			 if(!msg.startsWith("<") && !"fw".equals(System.getProperty("Context","fw"))) {
			    lostPackets++;
			 } else {
			    // Angle brackets become "|" and & is escaped, so "<13>a&b" is written as
			    // "|13|a&amp;b".
			    msg = msg.replaceAll("[<>]", "|");
			    msg = msg.replaceAll("&", "&amp;");
				xml.append("<packet>\n");
				xml.append("<source>"+ packetDetails[0] + "</source>\n");
				xml.append("<destination>"+ packetDetails[1] + "</destination>\n");
				xml.append("<port>"+ packetDetails[2] + "</port>\n");
				xml.append("<message>"+  msg +"</message>\n");
				xml.append("</packet>\n");
		     }
		}
		xml.append("</packets>\n");
      }
       }

      // Kept packets are the buffer size minus the lost ones: 5 entries with 2 lost gives 3.
      xml.append("<packetCount>" + (bufSize - lostPackets) + "</packetCount>\n");
      xml.append("<lostPacketCount>" + lostPackets + "</lostPacketCount>\n");
      xml.append("</data>\n");
      out.write(xml.toString());
      return mapping.findForward(null);
	}
}
