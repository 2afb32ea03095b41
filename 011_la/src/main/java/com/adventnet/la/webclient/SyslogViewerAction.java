/*
 * Struts action that starts or stops live syslog capture through SyslogUtil. For function=start it
 * turns the protocol, comma-separated port and host parameters into a capture filter, opens the
 * device only when none is open, starts collection on a Success status and writes a small XML
 * reply carrying any other status as an error. For function=stop it stops collection and clears
 * the buffer, and every request forwards to findForward(null).
 */
package com.adventnet.la.webclient;

import com.adventnet.la.SyslogUtil;

import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SyslogViewerAction extends Action
{

    private static final Logger LOGGER = Logger.getLogger(SyslogViewerAction.class.getName());
    PrintWriter out;   
    
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request,
        HttpServletResponse response) throws Exception
    {
        StringBuffer xml = new StringBuffer(); 
        String filter = "udp and ("; String devStatus = "";
        if("start".equals(request.getParameter("function")))
        {
            String host = request.getParameter("host");
            String portStr = request.getParameter("port");
            String protocol = request.getParameter("protocol");
            // Port "-" means no port filter, so the filter is just the protocol string; otherwise
            // TCP with ports 514,1514 gives tcp and (dst port 514 or dst port 1514).
            if(!portStr.equals("-"))
            {
                if("TCP".equals(protocol))
                {
                    filter = "tcp and (";
                }
                else
                {
                    filter = "udp and (";
                }
                String[] port  =  portStr.split(",");
                for(int i = 0 ; i<port.length; i++)
                {
                    filter += "dst port "+port[i] +" or ";
                }
                // Drops the trailing " or " left by the loop, four characters, before closing the
                // bracket.
                filter = filter.substring(0,filter.length()-4);
                filter += ")";
            }
            else
            {
               filter =  protocol;
            }
            if(!"All".equals(host))
            {
                filter += " and src "+host;
            }
            LOGGER.log(Level.INFO," Filter String -----> {0}",filter);
            // If capture is already running, nothing is opened and no response body is written.
            if(!SyslogUtil.getDeviceOpen())
            {
                devStatus = SyslogUtil.openDevice(filter);
                LOGGER.log(Level.FINE," Capture status : {0}",devStatus==null?"No identifiable problems":devStatus);
                response.setContentType("text/xml");
                PrintWriter out = response.getWriter();
                xml.append( "<?xml version=\"1.0\"?>\n" );
                xml.append( "<response>\n" );
                if("Success".equals(devStatus))
                {
                    SyslogUtil.startCollection();
                }
                else
                {
                    xml.append("<error>");
                    xml.append(devStatus);
                    xml.append("</error>");
                }
                xml.append("</response>");
                out.write(xml.toString());
            }
        }
        else if("stop".equals(request.getParameter("function")))
        {
            SyslogUtil.stopCollection();
            SyslogUtil.clearBuffer();
        }
        return mapping.findForward(null);
    }
    
}
