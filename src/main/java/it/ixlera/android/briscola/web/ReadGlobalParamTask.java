/*
 * Fetches an XML list of parameters over HTTP GET through the supplied WebServerConnection, walks
 * it with a pull parser on a background thread, and writes each param entry into the GlobalParam
 * singleton as a boolean or an int. The text of the most recent TEXT event is kept in mText and
 * copied into a local when a nome, valore or tipo element closes. When a param element closes, the
 * collected name, type and value are stored. Failures are only logged, and the task returns no
 * result.
 */
package it.ixlera.android.briscola.web;

import android.os.AsyncTask;

import it.ixlera.android.briscola.BriscolaApplication;
import it.ixlera.android.briscola.GlobalParam;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ReadGlobalParamTask extends
                AsyncTask<Void, Void, Void> {
	
	static public String TAG = "ReadGlobalParamTask";

	private String mTag;
	private WebServerConnection mWSC;
	private String mText;
	private final String page;

	
	public ReadGlobalParamTask(WebServerConnection inWSC) 
	{
		mWSC = inWSC;
		page = "https://www.cardgames.example/android/script/" + "_android_briscola_get_global_param.php";
	}
	
	@Override
	protected void onPreExecute() 
	{
		return;
	}

	@Override
	protected Void doInBackground(Void... params) 
	{
        BriscolaApplication.log(TAG,">>ReadGlobalParamTask.doInBackground() - " + page);

        String value = "";
        String nome = "";
        String tipo = "";
	    try 
	    {	          
	          XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	          XmlPullParser parser = factory.newPullParser();

	          // A null encoding lets the parser detect the encoding from the stream itself.
	          parser.setInput(mWSC.getInputStreamHttpGet(page),null);
	          int eventType = parser.getEventType();
	          while (eventType != XmlPullParser.END_DOCUMENT) 
	          {
	     
	        	  // Cancellation is checked once per parser event, so params stored before that
	        	  // point stay in GlobalParam.
	        	  if ( isCancelled() )
	        	  {
		        	  BriscolaApplication.log(TAG,"<<ReadGlobalParamTask.doInBackground() - CANCELLED");
	        		  return(null);
	        	  }
	        	  
		          if (eventType == XmlPullParser.START_DOCUMENT)
		          {
		        	  BriscolaApplication.log(TAG,"ReadGlobalParamTask.doInBackground() - START_DOCUMENT");
		          }
		          else if (eventType == XmlPullParser.START_TAG)
		          {
		        	  mTag = parser.getName();
		        	  BriscolaApplication.log(TAG,"ReadGlobalParamTask.doInBackground() - START_TAG " + mTag);
		        	  if ( mTag.equalsIgnoreCase("param") )
		        	  {
		        		  // Clearing the locals at each opening param keeps a param that lacks a
		        		  // child element from inheriting the previous param's values.
		        		  nome = tipo = value = "";
		        	  }
		          }
		          else if (eventType == XmlPullParser.END_TAG)
		          {
		        	  mTag = parser.getName();
		        	  BriscolaApplication.log(TAG,"ReadGlobalParamTask.doInBackground() - END_TAG " + mTag);
		        	  if ( mTag.equalsIgnoreCase("param") )
		        	  {
		        		  // A tipo other than boolean or int is silently skipped, and the
		        		  // comparison ignores case.
		        		  if ( tipo.equalsIgnoreCase("boolean") )
		        		  {
		        			  // Boolean.valueOf yields true only for "true" in any case, so a
		        			  // value such as "1" or "yes" is stored as false.
		        			  GlobalParam.getInstance().setBool(nome, Boolean.valueOf(value));
		        		  }
		        		  if ( tipo.equalsIgnoreCase("int") )
		        		  {
		        			  // A non-numeric value such as "" or "1.5" makes Integer.valueOf
		        			  // throw NumberFormatException, which the final catch handles, so the
		        			  // params that follow it are not read.
		        			  GlobalParam.getInstance().setInt(nome,Integer.valueOf(value));
		        		  }
		        	  }
		        	  else if ( mTag.equalsIgnoreCase("nome") )
		        	  {
		        		  // mText holds the last text seen, so an element with no text takes
		        		  // whatever text came before it, such as whitespace between tags.
		        		  nome = mText;
		        	  }
		        	  else if ( mTag.equalsIgnoreCase("valore") )
		        	  {
		        		  value = mText;
		        	  }
		        	  else if ( mTag.equalsIgnoreCase("tipo") )
		        	  {
		        		  tipo = mText;
		        	  }
		        	  
		          }
		          else if (eventType == XmlPullParser.TEXT)
		          {	
		        	  mText = parser.getText();
		        	  BriscolaApplication.log(TAG,"ReadGlobalParamTask.doInBackground() - TEXT " + mText);
		          }
		          eventType = parser.next();
	          }	          
	         	           
	      } 
	      catch (XmlPullParserException e) 
	      {
	    	  BriscolaApplication.log(TAG,"ReadGlobalParamTask.doInBackground() - XmlPullParserException - " + e);
	      }
	      catch (IOException e) 
	      {
	    	  BriscolaApplication.log(TAG,"ReadGlobalParamTask.doInBackground() - IOException - " + e);     
	      }
	    catch (Exception e)
	    {
	  	BriscolaApplication.log(TAG,"ReadGlobalParamTask.doInBackground() - Exception - " + e);     
	    }
		
		BriscolaApplication.log(TAG,"<<ReadGlobalParamTask.doInBackground()");

		return null;
	}
	@Override
	protected void onPostExecute(Void result) 
	{
		BriscolaApplication.log(TAG,"ReadGlobalParamTask.onPostExecute()");
		return;
	}
	
	@Override
	protected void onCancelled(Void result) 
	{
		BriscolaApplication.log(TAG,"ReadGlobalParamTask.onCancelled()");

		return;
	}
}
