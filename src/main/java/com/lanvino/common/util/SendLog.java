/*
 * Collects the app's log files into a private zip archive on a worker thread and uploads it to a
 * log server over HTTP, optionally followed by a simplified log posted to a separate server.
 * sendLog() starts run(), which posts its result to mHandler; on success the handler begins a
 * chain of HttpOperation requests. The completion callbacks OnHttpOperationSucceeded and
 * OnHttpOperationFailed pick the next step by comparing the finished operation with the stored
 * operation fields. The chain probes the target directory, creates its two levels when missing,
 * PUTs the archive, and then may POST the simplified log. The observer must be set before
 * sendLog(), and the shared token names the uploaded archive and is reported back to the observer.
 */
package com.lanvino.common.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lanvino.common.controller.license.EBaseLicenseType;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.mdm.MdmFileUtils;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.mdm.nomdm.NoMdmFileUtils;
import com.lanvino.common.util.http.EHttpOperationType;
import com.lanvino.common.util.http.sendlog.HttpOperation;
import com.lanvino.common.util.http.sendlog.IHttpOperationObserver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SendLog implements IHttpOperationObserver, Runnable 
{

	private Thread mCreateArchiveThread;
	private ISendLogObserver mObserver;
	private String token;
	/**
	 * Whether the simplified log follows the regular one; setParams4SimplifiedLog can turn it off
	 * when the simplified parameters are incomplete.
	 */
	private boolean mSendSimplified = false;
	/**
	 * Cleared when the regular PUT fails, so the simplified log's outcome is then reported as a
	 * failure of the regular log or of both logs.
	 */
	private boolean mRegularLogSent = true;

	HttpOperation  	mCheckLogDirOperation;
	HttpOperation  	mCreateLogDirOperation1;
	HttpOperation  	mCreateLogDirOperation2;
	HttpOperation  	mSendLogOperation;
	HttpOperation  	mSendSimplifiedLogOperation;

	/**
	 * Written by cancel() on the caller's thread and polled by the archive thread, hence volatile;
	 * it is never cleared, so a later sendLog() on the same instance ends its archive step as
	 * cancelled.
	 */
	private volatile boolean mCancelOperation;

	private String httpUserAgent;
	private String mServerUrl;
	private String mStrUsername;
	private String mStrSipDomain;

	private String serverURL_4Simplified = null;
	private String domain_4Simplified = null;
	private String user_4Simplified = null;
	private String postUser_4Simplified = null;
	private String postPass_4Simplified = null;

	private static final String LOG_TAG = "SendLog";
	private static final int BUFFER_SIZE = 65536;	


	public SendLog(String strUsername, String strSipDomain, String httpUserAgent, boolean sendSimplified)
	{
		mStrUsername  = strUsername;
		mStrSipDomain = strSipDomain;
		this.httpUserAgent = httpUserAgent;
		mSendSimplified = sendSimplified;
	}
	
	public void setObserver(ISendLogObserver observer)
	{
		mObserver = observer;
	}

	/**
	 * The log server's base URL (the setting SendLogServerUrl).
	 */
	public void setServerUrl(String serverUrl)
	{
		mServerUrl = serverUrl;
	}
	
	/**
	 * Sets the parameters for sending the simplified log.
	 * 
	 * @param serverURL URL of the server receiving the simplified log
	 * @param domain Domain attribute for the server
	 * @param user User attribute for the server
	 * @param postUser POST user name
	 * @param postPass POST password
	 */
	public void setParams4SimplifiedLog(String serverURL, String domain, String user, String postUser, String postPass)
	{
		this.serverURL_4Simplified = serverURL;
		this.domain_4Simplified = domain;
		this.user_4Simplified = user;
		this.postUser_4Simplified = postUser;
		// A later call can clear mSendSimplified but never set it again, because readiness is only
		// rechecked while it is still true; the POST user and password are not part of that check.
		this.postPass_4Simplified = postPass;
  
		// if no domain configured explicitly, use the primary account domain instead
		if (TextUtils.isEmpty(domain))
		{
			Log.d(LOG_TAG, "setParams4SimplifiedLog() Domain is null, using primary account domain instead: " + mStrSipDomain);
			this.domain_4Simplified = mStrSipDomain;	    
		}
		
		// check parameters correctness
		if (mSendSimplified)
			mSendSimplified = simplifiedLogParametersReady();
	}
	
	/**
	 * Builds the server-relative directory application/domain, with spaces in the application name
	 * replaced by underscores and _unknown standing in for an empty domain; e.g. application "My
	 * App" and domain "dom1" give "My_App/dom1".
	 */
	private String getLogPath()
	{
		StringBuilder strBldr = new StringBuilder();
		String strApplication = Utils.getApplicationName();
		char cUnderscore = '_';
		String strUnknown = "_unknown";

		strBldr.append(strApplication.replace(' ', cUnderscore));
		strBldr.append('/');
		strBldr.append((mStrSipDomain.length() > 0) ? mStrSipDomain : strUnknown);
		
		return strBldr.toString();
	}
	
	/**
	 * strLogtime receives the upper-case hex token from sendLogToServer, not a time; an empty user
	 * name becomes _unknown.
	 */
	private String getLogName(String strLogtime)
	{
		StringBuilder strBldr = new StringBuilder(100);
		char cUnderscore = '_';
		String strUnknown = "_unknown";
		TelephonyManager telephonyManager = (TelephonyManager) Utils.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = telephonyManager.getDeviceId();
		
		//example: jdoe_fkjlg234joina32942_014A56B4.zip
		//			[username]_[device id]_[token].zip
		strBldr.append((mStrUsername.length() > 0) ? mStrUsername : strUnknown);
		strBldr.append(cUnderscore);
		strBldr.append(deviceId);
		strBldr.append(cUnderscore);
		strBldr.append(strLogtime);
		strBldr.append(".zip");
		strBldr.trimToSize();
		
		return strBldr.toString();
	}

	/**
	 * Returns false without starting anything when no observer is set, since every later step
	 * reports through it; otherwise true means only that the archive thread was started, and the
	 * outcome arrives asynchronously.
	 */
	public boolean sendLog()
	{
		boolean bResult = false;

		if (mObserver == null)
			return bResult;

		mCreateArchiveThread = new Thread(this);
		mCreateArchiveThread.setName("CreateArchiveThread");
		mCreateArchiveThread.start();

		bResult = true;
		return bResult;
	}

	/**
	 * Stops the archive thread through mCancelOperation, cancels every HTTP step created so far
	 * and removes the temporary archive for the directory and PUT steps; the simplified POST does
	 * not use that archive. The observer is told of the cancel in every case and the result is
	 * always true.
	 */
	public boolean cancel()
	{
		if (mCreateArchiveThread != null && mCreateArchiveThread.isAlive())
		{
			mCancelOperation = true;
			// The thread is not interrupted; it exits at its next check of mCancelOperation.
			mCreateArchiveThread = null;
		}

		if (mCheckLogDirOperation != null)
		{
			mCheckLogDirOperation.cancel();
			deleteArchive();
		}

		if (mCreateLogDirOperation1 != null)
		{
			mCreateLogDirOperation1.cancel();
			deleteArchive();
		}

		if (mCreateLogDirOperation2 != null)
		{
			mCreateLogDirOperation2.cancel();
			deleteArchive();
		}

		if (mSendLogOperation != null)
		{
			mSendLogOperation.cancel();
			deleteArchive();
		}
		
		if (mSendSimplifiedLogOperation != null)
		{
			mSendSimplifiedLogOperation.cancel();
		}

		mObserver.OnSendLogCanceled();
		return true;
	}

	/**
	 * Opens the temporary archive in the app's private files directory behind a 64 KiB buffer,
	 * replacing any earlier copy because MODE_PRIVATE does not append; deleteArchive and
	 * sendLogToServer find the file by the same name under Utils.getFilesDirectory().
	 */
	private ZipOutputStream createArchive() throws FileNotFoundException
	{
		int nFileMode = Context.MODE_PRIVATE;
		FileOutputStream fOutputStream = Utils.getContext().openFileOutput("Bria-temp.zip", nFileMode);

		ZipOutputStream zipStream = new ZipOutputStream(
			new BufferedOutputStream(fOutputStream, BUFFER_SIZE));
		return zipStream;
	}

	/**
	 * Writes each listed file, opened through MdmUtils.getAppropriateFileUtils(), as a zip entry
	 * named by its list string. Cancellation is checked before each file and between 64 KiB reads,
	 * so a cancel mid-file leaves that entry partial; the result is true only if no cancel was
	 * seen.
	 */
	private boolean addFilesToArchive(ZipOutputStream zipStream, List<String> fileList) throws FileNotFoundException, IOException
	{
		boolean bResult = false;
		byte[] data = new byte[BUFFER_SIZE];
		int nFileNumber = 1;

		for (ListIterator<String> iterFileList = fileList.listIterator(); iterFileList.hasNext(); ++nFileNumber)
		{
			if (mCancelOperation)
				break;

			String strFileName = iterFileList.next();
			InputStream fileStream = MdmUtils.getAppropriateFileUtils().openInputStream(Utils.getContext(), strFileName); 
			BufferedInputStream bufferedStream = new BufferedInputStream(fileStream, BUFFER_SIZE);

			ZipEntry zipEntry = new ZipEntry(strFileName);
			zipStream.putNextEntry(zipEntry);

			int nCount;
			int nCountSum = 0;
			
			while ((nCount = bufferedStream.read(data, 0, BUFFER_SIZE)) != -1)
			{
				if (mCancelOperation)
					break;
				
				zipStream.write(data, 0, nCount);
				nCountSum += nCount;
			}

			bufferedStream.close();
		}

		bResult = !mCancelOperation;
		return bResult;
	}

	/**
	 * Runs on the archive thread: refreshes the system log, zips Log.getFileList(), and reports
	 * through mHandler with what 1 (archive ready), 2 (error, carrying a BriaError) or 3
	 * (cancelled); only what 1 starts the upload chain.
	 */
	public void run()
	{
		boolean bOK = false;
		Message resultMsg = null;
		ZipOutputStream zipStream = null;

		try
		{
			Log.obtainSystemLog();

			zipStream = createArchive();
			List<String> fileList = Log.getFileList();

			if ((fileList == null) || (fileList.isEmpty()))
			{
				// A null or empty list counts as failure; the empty archive stream is still closed
				// in finally.
				Log.e(LOG_TAG, "File list is empty");
				mHandler.sendMessage(mHandler.obtainMessage(2,
						new BriaError(BriaError.EErrorType.EERROR_GENERIC, 0, "File list empty")));
			}
			else
			{
				bOK = addFilesToArchive(zipStream, fileList);

				if (!bOK)
				{
					// handleMessage has no case for 3, so a cancelled build produces no callback
					// here; cancel() has already notified the observer.
					resultMsg = mHandler.obtainMessage(3);
					mHandler.sendMessage(resultMsg);

				}
				else
				{
					// Closing before posting what 1 writes the zip's central directory, so the
					// file is complete before the upload starts; the second close in finally then
					// has nothing left to write.
					zipStream.close();

					resultMsg = mHandler.obtainMessage(1);
					mHandler.sendMessage(resultMsg);
				}
			}
		}
		catch (FileNotFoundException e)
		{
			resultMsg = mHandler.obtainMessage(2,
					new BriaError(BriaError.EErrorType.EERROR_GENERIC, 0, e.getLocalizedMessage()));
			mHandler.sendMessage(resultMsg);
		}
		catch (IOException e)
		{
			resultMsg = mHandler.obtainMessage(2,
					new BriaError(BriaError.EErrorType.EERROR_GENERIC, 0, e.getLocalizedMessage()));
			mHandler.sendMessage(resultMsg);
		}
		finally
		{
			if (zipStream != null)
			{
				try
				{
					zipStream.close();
				}
				catch (IOException e)
				{
					Log.e(LOG_TAG, "Failed closing the archive stream.", e);
				}
			}
		}
	}

	/**
	 * Built with the no-argument constructor, so it is tied to the looper of the thread that
	 * constructs this SendLog; the archive result and every following HTTP step start on that
	 * thread, not on the archive thread. The BriaError in msg.obj is not read.
	 */
	Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);

			switch (msg.what)
			{
			case 1:
				mObserver.OnSendLogArchiveCreated();
				checkLogDir();
				break;

			case 2:
				mObserver.OnSendLogArchiveCreationFailed();
				break;
			}
		}
	};

	/**
	 * First HTTP step: a HEAD request for server/application/domain, logged only under a trial
	 * base license. Success goes straight to the PUT and a 404 falls back to creating the
	 * directory; when sendRequest() returns false the observer gets the failure and the chain
	 * ends.
	 */
	private void checkLogDir()
	{
		String urlBasePath = mServerUrl;
		String urlLogPath = getLogPath();
		String url = String.format("%s/%s", urlBasePath, urlLogPath);

		if(LicenseUtil.getAppBaseLicenseType()==EBaseLicenseType.eTrial)
			Log.d(LOG_TAG, "checkLogDir() url=" + url);

		mCheckLogDirOperation = new HttpOperation(EHttpOperationType.EHttpHead, url, httpUserAgent);
		mCheckLogDirOperation.setObserver(this);

		if (!mCheckLogDirOperation.sendRequest())
			mObserver.OnSendLogFailed();
	}

	/**
	 * Creates the first directory level, server/application; both its success and a 405 reply lead
	 * to createLogDirLevel2.
	 */
	private void createLogDirLevel1()
	{
		String urlBasePath = mServerUrl;
		String urlLogPath = Utils.getApplicationName().replace(' ', '_');  
		String url = String.format("%s/%s", urlBasePath, urlLogPath);

		if(LicenseUtil.getAppBaseLicenseType()==EBaseLicenseType.eTrial)
			Log.d(LOG_TAG, "createLogDirLevel1() url=" + url);

		mCreateLogDirOperation1 = new HttpOperation(EHttpOperationType.EHttpMakeDir, url, httpUserAgent);
		mCreateLogDirOperation1.setObserver(this);

		if (!mCreateLogDirOperation1.sendRequest())
			mObserver.OnSendLogFailed();
	}

	/**
	 * Creates server/application/domain, the same path checkLogDir probed; on success the archive
	 * is PUT.
	 */
	private void createLogDirLevel2()
	{
		String urlBasePath = mServerUrl;
		String urlLogPath = getLogPath();
		String url = String.format("%s/%s", urlBasePath, urlLogPath);

		if(LicenseUtil.getAppBaseLicenseType()==EBaseLicenseType.eTrial)
			Log.d(LOG_TAG, "createLogDirLevel2() url=" + url);

		mCreateLogDirOperation2 = new HttpOperation(EHttpOperationType.EHttpMakeDir, url, httpUserAgent);
		mCreateLogDirOperation2.setObserver(this);

		if (!mCreateLogDirOperation2.sendRequest())
			mObserver.OnSendLogFailed();
	}

	/**
	 * Generates a new token on each call and keeps it in the field so the simplified POST reuses
	 * it; it is also the operation's user data, which OnHttpOperationSucceeded hands to
	 * OnSendLogSuccess. E.g. token 3FA09C1B gives server/My_App/dom1/user1_<device
	 * id>_3FA09C1B.zip.
	 */
	private void sendLogToServer()
	{
		int nTokenLength = 8;
		String urlBasePath = mServerUrl;
		String urlLogPath = getLogPath();

		token = Utils.makeRandomHex(nTokenLength);
		token = token.toUpperCase();

		String urlLogName = getLogName(token);
		String url = String.format("%s/%s/%s", urlBasePath, urlLogPath, urlLogName);

		if(LicenseUtil.getAppBaseLicenseType()==EBaseLicenseType.eTrial)
			Log.d(LOG_TAG, "sendLogToServer() url=" + url);

		mSendLogOperation = new HttpOperation(EHttpOperationType.EHttpPut, url, httpUserAgent);
		mSendLogOperation.setObserver(this);
		mSendLogOperation.setUserDataString(token);

		// The request body is the archive written by run(), found by name under
		// Utils.getFilesDirectory().
		String pathLogFile = Utils.getFilesDirectory();
		char cSeparator = File.separatorChar;
		pathLogFile += cSeparator + "Bria-temp.zip";
		File fileLog = new File(pathLogFile);
		mSendLogOperation.setRequestBodyFile(fileLog);

		if (!mSendLogOperation.sendRequest())
			mObserver.OnSendLogFailed();
	}
	
	/**
	 * The token is generated here only when sendLogToServer has not already set one, so both logs
	 * normally carry the same token.
	 */
	private void sendSimplifiedLogToServer()
	{
		if (token == null)
		{
			int nTokenLength = 8;
			token = Utils.makeRandomHex(nTokenLength);
			token = token.toUpperCase();
		}
		
		String applicationName = Utils.getApplicationName();
		String urlEncodedValue = "";
		
		try
		{
			// If UTF-8 encoding failed, the user parameter would stay empty and the application
			// name unencoded; domain, token and device id are never encoded.
			applicationName = URLEncoder.encode(applicationName, "UTF-8");
			urlEncodedValue = URLEncoder.encode(user_4Simplified,"UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			Log.e(LOG_TAG, "sendSimplifiedLogToServer() UnsupportedEncodingException: " + "UTF-8");
		}
		
		// HashMap iteration order is unspecified, so the parameter order varies; e.g. base S gives
		// S?user=u&domain=d&token=T&device=D&app=A in some order once the final '&' is cut off.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("user", urlEncodedValue);				// user
		params.put("domain", domain_4Simplified);			// domain
		params.put("token", token);							// log token
		params.put("device", Utils.getDeviceId());			// device identifier
		params.put("app", applicationName);					// application name	    
		
		String url = serverURL_4Simplified + "?";
		for (String key : params.keySet())
		{
		    url += key + "=" + params.get(key) + "&";
		}
		
		// drop the trailing '&'
		url = url.substring(0, url.length()-1);
		
		// Carries the POST user and password, which simplifiedLogParametersReady does not require
		// to be set.
		mSendSimplifiedLogOperation = new HttpOperation(EHttpOperationType.EHttpPost4Simplified, url, httpUserAgent);
		mSendSimplifiedLogOperation.setObserver(this);
		mSendSimplifiedLogOperation.setUserDataString(token);
		mSendSimplifiedLogOperation.setPostUsernameAndPass(postUser_4Simplified, postPass_4Simplified);
		
		MdmFileUtils mdmFileUtils = MdmUtils.getAppropriateFileUtils();
		File fileLog = mdmFileUtils.newFile(Log.getSimplifiedFilePath());
 
		Log.d(LOG_TAG, "sendSimplifiedLogToServer() url=" + url + " , file=" + fileLog.getPath());
		
		// When attaching fails, this returns without sending and reports the failure to the observer.
		if (Utils.isGoodDynamicsBuild())
		{
			// GD: copy the log into a temporary plain file and attach that one
			if (!decryptAndAttachLog(mdmFileUtils, fileLog))
			{
				mObserver.OnSendLogFailed();
				return;
			}
		}
		else
		{
			// Otherwise the file from Log.getSimplifiedFilePath() is attached directly.
			mSendSimplifiedLogOperation.setRequestBodyFile(fileLog);
		}

		if (!mSendSimplifiedLogOperation.sendRequest())
			mObserver.OnSendLogFailed();
	}

	/**
	 * GD: Decrypts the encrypted log file and attaches it to the HTTP operation.
	 * 
	 * Effectively reads an encrypted stream of log file and creates a temporary, unencrypted copy of the log file.
	 * Remember to delete the temporary file after HTTP operation for security reasons.
	 * 
	 * @param mdmFileUtils file utilities object
	 * @param fileLog encrypted file descriptor
	 * 
	 * @return true, if the log file has been successfully attached
	 */
	private boolean decryptAndAttachLog(MdmFileUtils mdmFileUtils, File fileLog)
	{
        InputStream fileInputStream = null;
        FileOutputStream tempOutputStream = null;

		try
		{
			// open the log file as unencrypted stream
			String folder = Log.getDirectory();

			// dst is both the copy's path and the attached body; deleteTemporaryLogFile builds the
			// same path after the POST finishes.
			File dst = new File(folder + File.separatorChar + Log.getSimplifiedFileName());

			fileInputStream = mdmFileUtils.getFileInputStream(fileLog);
			// NoMdmFileUtils writes the copy as an ordinary file in the log directory.
			tempOutputStream = (FileOutputStream) new NoMdmFileUtils().getFileOutputStream(folder + File.separatorChar + Log.getSimplifiedFileName());

			// copy contents
			byte[] buffer = new byte[1 << 20];
			int read;
			// Copies in 1 MiB chunks until read returns -1 at end of stream (or 0).
			while((read = fileInputStream.read(buffer)) > 0)
				tempOutputStream.write(buffer, 0, read);

			// Attached only after the whole copy is written; on any exception false is returned
			// with nothing attached, and finally closes both streams either way.
			mSendSimplifiedLogOperation.setRequestBodyFile(dst);
			Log.d(LOG_TAG, "GD: Temporary log file successfully attached as a request body file.");
		}
		catch (FileNotFoundException e2)
		{
			Log.e(LOG_TAG, "GD: File creation error. Simplified log cannot be sent.", e2);
			return false;
		}
		catch (IOException e1)
		{
			Log.e(LOG_TAG, "GD: An I/O exception has occurred. Simplified log cannot be sent.", e1);
			return false;
		}
		finally
		{
			try
			{
				if(fileInputStream != null)
					fileInputStream.close();

				if(tempOutputStream != null)
					tempOutputStream.close();
			}
			catch (IOException e)
			{
				Log.e(LOG_TAG, "Failed closing a stream.", e);
			}
		}
		
		return true;
	}
	
	/**
	 * Checks if parameters for simplified log sending are correct.
	 * 
	 * @return 	true, if server URL, user and domain are not empty strings
	 */
	private boolean simplifiedLogParametersReady()
	{
	    Log.d(LOG_TAG, String.format("simplifiedLogParametersReady() url=%s, domain=%s, user=%s, postUser=%s",
				serverURL_4Simplified, domain_4Simplified, user_4Simplified, postUser_4Simplified));
	    
	    return !TextUtils.isEmpty(serverURL_4Simplified) && !TextUtils.isEmpty(domain_4Simplified) &&
	    		!TextUtils.isEmpty(user_4Simplified);
	}

	/**
	 * Removes the temporary archive if it exists as a regular file; called after a successful PUT
	 * and on cancel.
	 */
	private void deleteArchive()
	{
		String pathLogFile = Utils.getFilesDirectory();
		char cSeparator = File.separatorChar;
		pathLogFile += cSeparator + "Bria-temp.zip";
		File fileLog = new File(pathLogFile);
		
		if (fileLog.isFile())
			fileLog.delete();
	}

	/**
	 * Advances the chain: the HEAD and the second MAKEDIR lead to the PUT, the first MAKEDIR leads
	 * to the second, and the PUT either completes the run or, when the simplified log is enabled,
	 * triggers the POST. Operations are matched by reference, so a callback from an operation
	 * whose field has since been reassigned matches nothing.
	 */
	public void OnHttpOperationSucceeded(HttpOperation operation)
	{
		if (operation == mCheckLogDirOperation)
			sendLogToServer();

		else if (operation == mCreateLogDirOperation1)
			createLogDirLevel2();

		else if (operation == mCreateLogDirOperation2)
			sendLogToServer();

		else if (operation == mSendLogOperation)
		{
			// The archive is removed as soon as it is uploaded, before the optional POST.
			deleteArchive();
			
			if (!mSendSimplified)
				mObserver.OnSendLogSuccess(operation.getUserDataString());
			else
				sendSimplifiedLogToServer();
		}
		else if (operation == mSendSimplifiedLogOperation)
		{
			// A successful POST after a failed PUT still reports failure, quoting the token so the
			// simplified log can be identified.
			if (mRegularLogSent)
				mObserver.OnSendLogSuccess(operation.getUserDataString());	    
			else
				mObserver.OnSendLogFailed(String.format(Utils.getResourceString("msgSendingDebugLogFailure"), token));

			deleteTemporaryLogFile();
		}
	}

	/**
	 * GD: Deletes temporary plain text log file from the file system.
	 */
	private void deleteTemporaryLogFile()
	{
		// Only this build variant writes the plain copy in decryptAndAttachLog, so other builds
		// have nothing to remove.
		if (Utils.isGoodDynamicsBuild())
		{
			String folder = Log.getDirectory();
			File logFile = new File(folder + File.separatorChar + Log.getSimplifiedFileName());
			
			if (logFile.exists())
				logFile.delete();
		}
	}
	
	/**
	 * Recovers from three failures: a 404 on the HEAD creates the directory, a 405 on the first
	 * MAKEDIR proceeds to the second, and a failed PUT still sends the simplified log when
	 * enabled. A failed POST reports the token and HTTP status, with the message chosen by whether
	 * the PUT had succeeded. Every other failure, including other statuses from the HEAD or first
	 * MAKEDIR and any failure of the second MAKEDIR, ends with OnSendLogFailed("").
	 */
	public void OnHttpOperationFailed(HttpOperation operation, BriaError status)
	{
		if (operation == mCheckLogDirOperation)
		{
			// not found
			if (status.getStatus() == 404)
			{
				createLogDirLevel1();
				return;
			}
		}

		else if (operation == mCreateLogDirOperation1)
		{
			// method not allowed
			if (status.getStatus() == 405)
			{
				createLogDirLevel2();
				return;
			}
		}
		else if (operation == mSendLogOperation)
		{
			if (mSendSimplified) 
			{
				// Recorded before the POST so its outcome is reported against the failed regular
				// log.
				mRegularLogSent = false;
				sendSimplifiedLogToServer();
				return;
			}
		}
		else if (operation == mSendSimplifiedLogOperation)
		{
			if(mRegularLogSent)
				mObserver.OnSendLogFailed(
					String.format(Utils.getResourceString("msgSendingSimplifiedLogFailure"), token, status.getStatus()));
			else
				mObserver.OnSendLogFailed(
					String.format(Utils.getResourceString("msgSendingBothLogsFailure"), token, status.getStatus()));

			deleteTemporaryLogFile();
			return;
		}
		
		mObserver.OnSendLogFailed("");
	}

}
