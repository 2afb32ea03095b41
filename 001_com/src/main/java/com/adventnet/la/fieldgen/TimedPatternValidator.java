package com.adventnet.la.fieldgen;

import com.google.code.regexp.NamedMatcher;
import com.google.code.regexp.NamedPattern;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TimedPatternValidator {

    /**
     * Shared by all callers, sized to the CPU count, and used only to fire the timeout flags.
     */
    private static ScheduledExecutorService executorService = Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors());

    static {
        // A cancelled timeout task leaves the queue at once instead of waiting out its delay.
        ((ScheduledThreadPoolExecutor) executorService).setRemoveOnCancelPolicy(true);
    }

	public TimedPatternValidator() {
		LOGGER.log(Level.FINER,"TimedPatternValidator object created");
	}

    private static final Logger LOGGER = Logger.getLogger(TimedPatternValidator.class.getName());
    
    /**
     * 
     * @param log_string 
     * @param pattern regex for a pattern
     * @param timeOut in milliseconds
     * @return matches found
     */ 
	public synchronized boolean matchPatternWithTimeOut(String log_string ,String pattern,long timeOut )
	{
		return matchPatternWithTimeOut(new InterruptibleCharSequence(log_string), NamedPattern.compile(pattern),null, timeOut);
	}
    
    /**
     * 
     * @param log_string 
     * @param pattern regex for a pattern
     * @param timeOut in milliseconds
     * @return matches found
     */   
	public synchronized boolean matchPatternWithTimeOut(InterruptibleCharSequence log_string ,String pattern,long timeOut )
	{
		return matchPatternWithTimeOut(log_string, NamedPattern.compile(pattern),null, timeOut);
	}
    
    /**
     * 
     * @param log_string
     * @param pattern regex for a pattern
     * @param timeOut in milliseconds
     * @return matches found
     */
	public synchronized boolean matchPatternWithTimeOut(String log_string ,NamedPattern pattern,long timeOut )
	{
		return matchPatternWithTimeOut(new InterruptibleCharSequence(log_string), pattern,null, timeOut);
	}
    
    /**
     * 
     * @param log_string
     * @param pattern regex for a pattern
     * @param timeOut in milliseconds
     * @return matches found
     */
	public synchronized boolean matchPatternWithTimeOut(InterruptibleCharSequence log_string,NamedPattern pattern,long timeOut )
	{
		return matchPatternWithTimeOut(log_string, pattern,null, timeOut);
	}
	
    
  /**
   * 
   * @param pattern regex for a pattern
   * @param nm NamedMatcher for a pattern
   * @param timeOut
   * @return
   */
	public synchronized boolean matchPatternWithTimeOut(NamedPattern pattern,NamedMatcher nm,long timeOut )
	{
		// null is passed for the char sequence; that works only because nm is non-null, so no
		// matcher is built from it.
		return matchPatternWithTimeOut(null, pattern ,nm,timeOut );
	}
	
	/**
     * Pattern matching runs in a new thread; the calling thread sleeps for the time out and
     * interrupts the matching thread if it has not completed by then.
     * 
     * @param log_charSeq
     * @param pattern regex for a pattern
     * @param m  NamedMatcher for a pattern
     * @param timeOut
     * @return 
     */ 
    public synchronized boolean matchPatternWithTimeOut(InterruptibleCharSequence log_charSeq,NamedPattern pattern,NamedMatcher m,long timeOut )
	{
		// The match runs on a new thread while the caller sleeps. A finished worker interrupts the
		// sleep, so the call lasts about as long as the match, at most timeOut.
		PatternMatchThread m_patThread = null ;
		
    	try
    	{
    	    if(m==null)
    	    {
    	       m = pattern.matcher(log_charSeq);
    	    }

            	m_patThread = new PatternMatchThread( Thread.currentThread(), m,null);
            	Thread t = new Thread(m_patThread);
            	t.start();
            	Thread.sleep(timeOut);
            	
            	// Interrupting does not by itself stop java.util.regex; the worker only ends early
            	// if reading its input reacts to the interrupt.
            	if(!m_patThread.isFindingThreadCompleted())
                {
                    if(t.isAlive())
                    {
                      t.interrupt();
                    }       
                }
    	  } 
    	  catch (Exception e)
    	  {
    	    // Also the normal path: the worker's interrupt on completion lands here as
    	    // InterruptedException.
    	    LOGGER.log(Level.FINER,"Regex execution over within stipulated time and main thread waken up");         
    	  }
    	 
    	  m_patThread.releaseCaller();
    	  // false when the worker has not finished, threw, or found no match.
    	  boolean result =m_patThread.getPatternMatchResult();
    	    
    	  LOGGER.log(Level.FINER, "The result for pattern {0} & CharSeq {1} is {2}", new Object[]{pattern.namedPattern(), log_charSeq,result});
    	  
    	  m_patThread = null;
    	  
    	  return result;    
	}

	/**
	 * 
	 * @param m matcher for named pattern from @com.google.code.regexp.NamedPattern
	 * @param timeOutInMillSeconds time out in milli seconds
	 * @return true if pattem i found otherwise false
	 */
    public static boolean isNamedPatternMatched(NamedMatcher m,long timeOutInMillSeconds)
	{
    	// Same sleep-and-interrupt protocol as the instance method, without synchronization, for
    	// callers that already hold a matcher.
    	PatternMatchThread patternMatcher = new PatternMatchThread(Thread.currentThread(), m, null);
    	try {
    		Thread matcherThread = new Thread(patternMatcher);
    		matcherThread.start();
    		Thread.sleep(timeOutInMillSeconds);
    		if(!patternMatcher.isFindingThreadCompleted()) {
    			if(matcherThread.isAlive()) {
    				matcherThread.interrupt();
    			}
    		}
    	} catch (InterruptedException e) {
		}
    	patternMatcher.releaseCaller();
    	return patternMatcher.getPatternMatchResult();
	}
    

	/**
	 * 
	 * @param namedMatcher matcher for named pattern from @com.google.code.regexp.NamedPattern
	 * @param stateFulCharSequence StateFullCharSequence object for checking interruption in matcher
	 * @param timeOutInMillSeconds time out in milli seconds
	 * @return true if pattern is found otherwise false
	 */
	public static boolean isPatternMatchedUsingStateFullCharSequence(NamedMatcher namedMatcher, StateFulCharSequence stateFulCharSequence, long timeOutInMillSeconds) throws TimeoutException {

		// The task is cancelled once find returns; if it fires first it marks the sequence.
		// The matcher must read this same sequence for the timeout to stop it.
		ScheduledFuture<?> timeoutFuture = executorService.schedule(stateFulCharSequence,timeOutInMillSeconds,TimeUnit.MILLISECONDS);

		try{
			return namedMatcher.find();
		} catch (Exception ignored) {

			// Any exception from find, including the one thrown by a timed-out sequence, is
			// reported as a timeout.
			throw new TimeoutException("Timeout has occurred while matching pattern");
		} finally {
			timeoutFuture.cancel(false);
		}
	}



	/**
	 * The named matcher uses find (a match anywhere in the input); the plain matcher uses matches
	 * (the whole input must match).
	 */
	private static class PatternMatchThread implements Runnable
    {
       private Thread callingThread = null; 
       private volatile Boolean result = false;
       private NamedMatcher matcher = null; 
       private volatile boolean threadCompleted = false;
       private boolean wokeCaller = false;
       private Matcher plainMatcher = null;
       

       public PatternMatchThread(Thread thread, NamedMatcher matcher,Matcher plainMatcher) 
       {
         this.callingThread = thread;
         if(matcher!=null)
         {
            this.matcher = matcher;
            LOGGER.log(Level.FINER,"Named Pattern matcher mode");
         }
         else
         {
        	 this.plainMatcher = plainMatcher; 
             LOGGER.log(Level.FINER,"Pattern matcher mode");
         }   
       }

       @Override
       public void run() 
       {
         try 
         {                
             if(matcher!=null)
             {
            	 result = matcher.find();
             }
             else
             {
            	 result = plainMatcher.matches();
             }

             // Completion is recorded before the caller is woken, so the caller sees it as soon as
             // it resumes.
             threadCompleted = true ;

             // Wakes the caller out of its sleep, unless it was released, already ended or is
             // already interrupted.
             synchronized(this)
             {
               if(callingThread != null && callingThread.isAlive() && !callingThread.isInterrupted())
               {
                 callingThread.interrupt();
                 wokeCaller = true;
               }
             }
         }
         catch(Exception e)
         {
           // An interrupted or failed match reads as false, the same as no match.
           result = false;
           LOGGER.log(Level.FINER,"Matcher thread interrupted due to timeout");
         }
       }

       private synchronized void releaseCaller()
       {
         callingThread = null;
         if(wokeCaller)
         {
           Thread.interrupted();
         }
       }

       public boolean isFindingThreadCompleted()
       {
         return threadCompleted ;
       }

       public Boolean getPatternMatchResult() 
       {
         return result;
       }
    }
	
	/**
	 * 
	 * @param log_charSeq log line as CharSeqeunce to be tested
	 * @param pattern 
	 * @param matchr pattern matcher
	 * @param timeOut  time out in millisecond
	 * @return true if pattern matches ; or false
	 */
	public synchronized boolean matchPatternWithTimeOut(InterruptibleCharSequence log_charSeq ,Pattern pattern,Matcher matchr,long timeOut )
	{
		
		PatternMatchThread m_patThread = null ; 

       
    	try
    	{
    	    if(matchr==null)
    	    {
    	        matchr = pattern.matcher(log_charSeq);
    	    }

            	// Plain patterns go through matches(), so the whole line must match, unlike the
            	// find() used for named patterns.
            	m_patThread = new PatternMatchThread( Thread.currentThread(), null, matchr);
            	Thread t = new Thread(m_patThread);
            	t.start();
            	Thread.sleep(timeOut);
            	if(!m_patThread.isFindingThreadCompleted())
                {
                  if(t.isAlive())
                  {
                    t.interrupt();
                  }
                }
    	  } 
    	  catch (Exception e)
    	  {
    	   LOGGER.log(Level.FINER,"Regex execution over within stipulated time and main thread waken up");        
    	  }
    	    
    	  m_patThread.releaseCaller();
    	  boolean result =m_patThread.getPatternMatchResult();
    	  LOGGER.log(Level.FINER,"The result for pattern {0} is {1}", new Object[]{log_charSeq, result});
    	  m_patThread = null;
   
    	  return result;    
		
	}


	
}
