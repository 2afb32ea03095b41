/*
 * Runs an external command, set through its public fields or setters, on the thread that calls
 * run, and blocks until the command ends. run splits the environment string on envsep and uses
 * dirpath as the working directory when they are set. It either passes cmd to exec as is, or
 * appends args and splits the joined line on argssep into an argument array. drainAndWait reads
 * the error and standard output at the same time, then waits for exit. Failures are printed and
 * never rethrown.
 */
package com.adventnet.ismp.beans;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ExecScript implements Runnable {

    /**
     * The fields are public, so reflective Field.set calls can assign them directly.
     */
    public String cmd = "" ;
    public String args = "" ;
    public String argssep = " " ;
    public String dirpath = "" ;
    public String envval = "" ;
    public String envsep = ";" ;

    public void setCmd (String c){
        cmd = c;
    }

    public String getCmd(){
        return cmd;
    }

    public void setArgs (String a){
        args = a;
    }

    public String getArgs(){
        return args;
    }

    public void setArgssep (String a){
        argssep = a;
    }

    public String getArgssep (){
        return argssep;
    }

    public void setDirpath (String d){
        dirpath = d;
    }

    public String getDirpath (){
        return dirpath;
    }

    public void setEnvval (String e){
        envval = e;
    }

    public String getEnvval (){
        return envval;
    }

    public void setEnvsep (String e){
        envsep = e;
    }

    public String getEnvsep (){
        return envsep;
    }

    private static void drainAndWait(final Process p) throws Exception {
        // Closing the child's input lets it see end of input instead of waiting for data.
        p.getOutputStream().close();
        // Standard error is read on its own thread while this thread reads standard output, so a
        // child that fills either pipe is not left blocked.
        Thread errReader = new Thread() {
            public void run() { drain(p.getErrorStream()); }
        };
        errReader.start();
        drain(p.getInputStream());
        p.waitFor();
        // join makes sure the error stream is fully read and closed before returning.
        errReader.join();
    }

    private static void drain(InputStream in) {
        byte[] buf = new byte[4096];
        try {
            while (in.read(buf) != -1) { }
        } catch (IOException e) {
        } finally {
            try { in.close(); } catch (IOException e) { }
        }
    }

    public void run(){

    String[] cmdEnv = null;
    File workingDir = null;

    try{

        if ( envval != null && !envval.equals("")){
            // split takes a regular expression; with the default ';', 'A=1;B=2' gives
            // ['A=1','B=2'].
            cmdEnv = envval.split(envsep);
        }

        if ( dirpath != null && !dirpath.equals("") ){ 
            workingDir = new File(dirpath);
        }

        Process p = null;
        
        if ( args != null && !args.equals("") ){
            // cmd is rewritten in place, so afterwards it holds the joined command line.
            cmd  = cmd + argssep + args;
            // With the default ' ', cmd 'sh' and args 'run.sh -v' give ['sh','run.sh','-v'];
            // because argssep is a regex, an argument cannot contain the separator.
            String[] v = cmd.split(argssep);
            p = Runtime.getRuntime().exec(v,cmdEnv,workingDir);
            drainAndWait(p);
        }
		else 
		{
            p = Runtime.getRuntime().exec(cmd,cmdEnv,workingDir);
            drainAndWait(p);
        }

    }
    catch (Exception exc){
        System.out.println("" + exc);
        exc.printStackTrace();
    }
    
    }

}
