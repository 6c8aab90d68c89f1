package com.lanvino.common.suainterface;

import com.lanvino.common.suainterface.jni.TrieWrapper;
import com.lanvino.common.suainterface.jni.c_vector_char;
import com.lanvino.common.suainterface.jni.c_vector_int;
import com.lanvino.common.suainterface.jni.c_vector_long;
import com.lanvino.common.suainterface.jni.c_vector_pair_long_char;
import com.lanvino.common.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts native calls in progress so finalization can wait for them before freeing the native
 * trie.
 */
public class TrieWrapperWrapper extends TrieWrapper
{
	private  AtomicInteger mReferenceCount = new AtomicInteger(0);
            private Object mOperationInProgressLock = new Object();
    public TrieWrapperWrapper()
    {
  super();
  Log.d("TrieWrapperWrapper", "TrieWrapperWrapper constructor");
  

    }
    /**
     * Waits in steps of up to one second while calls are running. Once more than six seconds have
     * passed it stops waiting and frees the native object anyway, so a running call may outlive
     * it. Exceptions from waiting are ignored.
     */
    @Override
    protected void finalize()
    {
        
    //In case object is being deleted before all queries are
    //done block the thread until the queries are done
    long lTimeFinalizeStarted = System.currentTimeMillis();
    
    while (mReferenceCount.get() > 0)
    {
     try
     {
      this.mOperationInProgressLock.wait(1000);
     }
     catch (Exception e)
     {
     }
     finally
     {
     
    
  //fail-safe if queries are not returning after 6 seconds then 
  //just delete TrieWrapperWrapper   
     if(System.currentTimeMillis() - lTimeFinalizeStarted > 6000)
     {
      break;
     }
    }
   }
   // Runs whether or not the count reached zero.
   super.delete();
    }

    @Override
    public void set(c_vector_long keys, c_vector_char values, c_vector_char binHashes, c_vector_int type)
    {
  // The count rises before the native call and falls in finally, so it returns to its previous
  // value even when the call throws.
  mReferenceCount.incrementAndGet();
  try
  {
  // Exceptions from the native call are swallowed; callers get no sign that the set failed.
  super.set(keys, values, binHashes, type);
  }
  catch (Exception e)
  {
   //no need to do anything here we just need 
   //to decrement reference count
  }
  finally
  {
   //we always need to execute following 
   
   mReferenceCount.decrementAndGet();
   
   try
   {
   // Wakes the finalizer so it rechecks the count rather than waiting out its full second.
   this.mOperationInProgressLock.notify();
  }
  catch (Exception e)
  {
  }
  }
          
    }
    public c_vector_char get(long keys, int type)
    {
         mReferenceCount.incrementAndGet();
         // Stays null when the native call throws, so a null result can mean failure.
         c_vector_char vRet = null;
         try
         {
         vRet = super.get(keys, type);
         }
         catch (Exception e)
         {
          //no need to do anything here we just need 
          //to decrement reference count
         }
         finally
          {
           //we always need to execute following 
           
           mReferenceCount.decrementAndGet();
           
           try
           {
           this.mOperationInProgressLock.notify();
           }
           catch (Exception e)
           {
           }
          }
        return vRet;
    }
    
    public c_vector_long prefix(String prefix, int num, int type)
    {
      mReferenceCount.incrementAndGet();
      // Null is returned when the native call throws.
      c_vector_long vRet = null;
      try
      {
      vRet = super.prefix(prefix, num, type);
      }
      catch (Exception e)
      {
       //no need to do anything here we just need 
       //to decrement reference count
      }
      finally
      {
       //we always need to execute following 
       
       mReferenceCount.decrementAndGet();
       
       try
       {
        this.mOperationInProgressLock.notify();
       }
       catch (Exception e)
       {
       }
      }
      return vRet;
    }
    
    public c_vector_long lookup(String lookupString, int num)
    {
      mReferenceCount.incrementAndGet();
      // Null is returned when the native call throws.
      c_vector_long vRet = null;
      try
      {
      vRet = super.lookup(lookupString, num);
      }
      catch (Exception e)
      {
       //no need to do anything here we just need 
       //to decrement reference count
      }
      finally
      {
       //we always need to execute following 
       
       mReferenceCount.decrementAndGet();
       
       try
       {
        this.mOperationInProgressLock.notify();
       }
       catch (Exception e)
       {
       }
      }
      return vRet;
    }
    
    public c_vector_pair_long_char prefixWithValue(String prefix, int num, int type)
    {
      mReferenceCount.incrementAndGet();
      // Null is returned when the native call throws.
      c_vector_pair_long_char vRet = null;
      try
      {
       vRet = super.prefixWithValue(prefix, num, type);
      }
      catch (Exception e)
      {
       //no need to do anything here we just need 
       //to decrement reference count
      }
      finally
      {
       //we always need to execute following 
       
       mReferenceCount.decrementAndGet();
       
       try
       {
        this.mOperationInProgressLock.notify();
       }
       catch (Exception e)
       {
       }
      }
      return vRet;
    }
    
}
