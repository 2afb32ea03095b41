/*
 * Sends a support file and the sender's details as a multipart/form-data POST through a fixed HTTP
 * proxy to a remote upload page. The "OutputResult" request attribute is set to "Success" only
 * when the page's reply contains a confirmation phrase, and the "feedback" forward is returned in
 * all cases. writeParam and writeFile each write one part followed by the next boundary line, so
 * the caller writes only the opening boundary. checkUploadAccess separately polls a
 * ConnectionThread to find out whether the upload server can be reached.
 */
package com.adventnet.la.webclient;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class UploadFileAction extends Action
{
    public ActionForward perform(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
  	{
  		String fromAddress = request.getParameter("fromAddress");
  		String toAddress = request.getParameter("toAddress");
  		String userComment = request.getParameter("userComment");
		String uploadfile = request.getParameter("uploadfile");
		// Only a file of the support folder is sent.
		uploadfile = new File(request.getSession().getServletContext().getRealPath("/") + File.separator + "support", new File(String.valueOf(uploadfile)).getName()).getPath();
		String todo = request.getParameter("todo");
		String subject =  request.getParameter("subject");
		if(userComment == null) 
		{
		  userComment = "No Comments";
		}
		if(subject == null) 
		{
		    subject="";
		}
				
		subject = "Customer File Uploaded Info - "+subject;
				
		try
		{
			response.getWriter();
			response.setContentType("text/html");
  	  
			Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("web-proxy", 80));
			URL url = new URL("http://files.example/upload/index.jsp"); 
			URLConnection conn = url.openConnection(proxy);
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			// The same boundary text must appear in the Content-type header and between every body
			// part.
			String boundary = "---------------------------7d226f700d0";
			conn.setRequestProperty("Content-type","multipart/form-data; boundary="+boundary);
			conn.setRequestProperty("Cache-Control", "no-cache");
			DataOutputStream out2 = new DataOutputStream(conn.getOutputStream());
			try
			{
				out2.writeBytes("--"+boundary+"\r\n");
				writeParam("fromAddress",fromAddress,out2,boundary);
				writeParam("toAddress",toAddress,out2,boundary);
				writeParam("todo",todo,out2,boundary);
				writeParam("subject",subject,out2,boundary);
				writeParam("userComment",userComment,out2,boundary);
				writeFile("uploadfile",uploadfile,out2,boundary);			
				out2.flush(); 
			}
			catch (Exception ee)
			{
				// A failure while writing returns "feedback" at once; the finally block still
				// closes the output stream.
				request.setAttribute("OutputResult", "Failure");
				return mapping.findForward("feedback");
	
			}
			finally
			{
		  		if(out2!=null)
				out2.close();
			}
			// Reading the reply, which happens only after the request body is closed, is what
			// completes the exchange.
			InputStream stream  = conn.getInputStream();
			BufferedInputStream in = new  BufferedInputStream(stream);
			try
			{
			   int i = 0;
			   String output="";
			   // The reply is read byte by byte, and each byte is cast straight to a char without
			   // charset decoding.
			   while((i=in.read()) != -1)
			   {
			       output = output+(char) i;
				 
			   }
			   // The check is indexOf(...) > 0, so the phrase counts only when at least one
			   // character comes before it.
			   if( (output  != null) && (output.indexOf("Your request file has been uploaded") > 0 ) )
			   {
				  request.setAttribute("OutputResult", "Success");
			   }
			   else
			   {
				  request.setAttribute("OutputResult", "Failure");
			   }
  			}
			catch (Exception ee) { request.setAttribute("OutputResult", "Failure"); }
			finally
			{
			  if(stream!=null)stream.close();
			  if(in!=null) in.close();
			}
		}
		catch (Exception e)
		{
			request.setAttribute("OutputResult", "Failure");
			e.printStackTrace();
		}
		return mapping.findForward("feedback");
	}

	/**
	 * Writes one form field: its disposition header, a blank line, the value (empty when null) and
	 * then the next boundary. Write errors are printed rather than thrown, so the remaining parts
	 * are still attempted.
	 */
	private static void writeParam(String name, String value, DataOutputStream out, String boundary) 
	{
		try{
			out.writeBytes("content-disposition: form-data; name=\"" + name + "\"\r\n\r\n");
			if(value != null) {
				out.writeBytes(value);
			}else{
				out.writeBytes("");
			}
			out.writeBytes("\r\n--"+boundary+"\r\n");
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Streams the file into a part in chunks of up to 1024 bytes, with the full server path as the
	 * filename. Any error, such as a missing file, is rethrown as a RuntimeException that the
	 * caller's inner catch turns into "Failure".
	 */
	private static void writeFile(String name, String filePath, DataOutputStream out, String boundary)
  	{
  		FileInputStream fis = null;  	
   		try
		{
			fis = new FileInputStream(filePath);
			int BUFF_SIZE = 1024;
			byte[] buffer = new byte[BUFF_SIZE];
			int amountRead;
			out.writeBytes("content-disposition: form-data; name=\"" + name + "\"; filename=\"" + filePath + "\"\r\n");
			out.writeBytes("content-type: application/octet-stream\r\n\r\n");       
			while(true)
			{
	  			synchronized(buffer)
	  			{
	    			amountRead = fis.read(buffer);
		     			if(amountRead != -1)
					{
		       			out.write(buffer,0,amountRead);
					}
					else
		     			{
		       			break;
		     			}
	   			}
		 	}	
				out.writeBytes("\r\n--"+boundary+"\r\n");
			}
			catch(Exception e)
			{
		  		System.err.println("UploadFileAction-> writeFile-> Problem occurred"+ e);
		  		throw new RuntimeException(e);
			}
			finally
			{
		 		try
				{
		  		if(fis != null)
		    		fis.close();
				}
								catch(Exception ee)
				{
				}
			}
	
	
	}  	

	/**
	 * Sets the proxy system properties for the whole JVM, then polls the connection thread every
	 * 300 ms. Completion must be seen within the first ten checks, about 3 seconds; on the
	 * eleventh pass false is returned even if the thread has just finished, and otherwise the
	 * thread's server status is returned.
	 */
	public static boolean checkUploadAccess()
	{
		System.setProperty("proxyHost","web-proxy");
		System.setProperty("proxyPort","80");
	    ConnectionThread cThread = new ConnectionThread("http","files.example",8080,"/upload/index.jsp");
	    boolean waitThread = true;
	    int count = 0;
	    while(waitThread)
	    {
	        try
	    	{
			   Thread.sleep(300);
			   if(cThread.isActionComplete())
			   { 
			   		waitThread = false;
			   }
			}
			catch(Exception e)
			{
			   e.printStackTrace();
			}
		count++;
		if(count > 10)
		{ 
	       return false; 
		}
	    }
	    
	    return cThread.getServerStatusFromConnectionThread();
	}
}
