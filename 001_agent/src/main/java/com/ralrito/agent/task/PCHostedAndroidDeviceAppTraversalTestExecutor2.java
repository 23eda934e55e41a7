package com.ralrito.agent.task;

import com.android.ddmlib.AdbCommandRejectedException;
import com.android.ddmlib.CollectingOutputReceiver;
import com.android.ddmlib.Log;
import com.android.ddmlib.ShellCommandUnresponsiveException;
import com.android.ddmlib.TimeoutException;
import com.google.common.io.Files;
import com.ralrito.agent.common.IDeviceTaskExecutorPlatformServices;
import com.ralrito.agent.device.PCHostedAndroidDevice;
import com.ralrito.agent.extension.DeviceActionException;
import com.ralrito.agent.extension.DeviceTaskExecutionResult;
import com.ralrito.agent.extension.ICancellationToken;
import com.ralrito.agent.extension.IDeviceTask;
import com.ralrito.agent.extension.IExecutionContext;
import com.ralrito.agent.extension.ISmartDevice;
import com.ralrito.agent.extension.ITestExecutionToken;
import com.ralrito.agent.extension.ResultLevel;
import com.ralrito.agent.extension.TaskCancelledException;
import com.ralrito.agent.extension.Util;

import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PCHostedAndroidDeviceAppTraversalTestExecutor2 extends PCHostedAndroidDeviceExecutorBase{
	/**
	 * One visited screen: Id names its dump file (Id + ".xml") and screenshot (Id + ".jpg"),
	 * Activity is the short name parsed by getCurrentActivity, and HitCount counts how often
	 * traverseAppPage has entered it.
	 */
	public class AppPage{
		public String Id;
		public String Activity;
		public int HitCount;
		/**
		 * Filled by getActionItems in query order (Input, then Click, then Tap), each query's
		 * matches added from last to first in document order.
		 */
		public List<ActionItem> ActionItems=null;
		public AppPage(String id,String activity){
			Id=id;
			Activity=activity;
			HitCount=0;
			ActionItems=new ArrayList<ActionItem>();
		}
	}
	public enum ActionType{
		Click,Tap,Input
	}
	/**
	 * A control to act on; Id is the key built by actionItemFromNode and is also the key in
	 * mActionItems, so a control with the same Id on another page is not added again, and Done
	 * marks it as attempted or abandoned.
	 */
	public class ActionItem{
		public String Id=null;
		public boolean Done=false;
		public Rectangle Bounds;
		public ActionType Type;
		public ActionItem(String id,Rectangle bounds,ActionType type){
			Id=id;Bounds=bounds;Type=type;
		}
	}
	private static final String PACKAGENAME_PARAMETER_NAME="PackageName";
	private static final String MAXTIME_PARAMETER_NAME="MaxTime";
	private static final String LOGLEVEL_PARAMETER_NAME="LogLevel";
	
	private String mPackageName=null;
	/**
	 * Used for logcat capture when the LogLevel parameter is absent.
	 */
	private Log.LogLevel mLogLevel=Log.LogLevel.ERROR;
	private DeviceTaskExecutionResult mResult=null;
	private PCHostedAndroidDevice mAndroidDevice=null;
	private File mScreenDumpDir=null;
	private File mOutputDir=null;
	/**
	 * Wall-clock deadline in milliseconds; 0 means no MaxTime was given and every deadline check
	 * is skipped.
	 */
	private long mMaxTimeEpoch=0;
	/**
	 * Incremented by onRuntimeError and reported in the final result message.
	 */
	private int mRuntimeErrCount=0;
	/**
	 * Obtained in execute just before traversal; runMonkey re-enables Wi-Fi only when it is
	 * non-null.
	 */
	ITestExecutionToken mUtilityAccessToken=null;
	/**
	 * Visited pages keyed by AppPage.Id; null until traverseApp runs, which execute uses to report
	 * zero pages.
	 */
	HashMap<String, AppPage> mPages=null;
	HashMap<String, ActionItem> mActionItems=null;
	
	public PCHostedAndroidDeviceAppTraversalTestExecutor2(IDeviceTaskExecutorPlatformServices platformServices) {
		super(platformServices);
	}

	/**
	 * Polls "dumpsys activity top" on a platform executor thread once a second until its output
	 * contains the package name, then releases the latch; the caller waits up to timeout ms on
	 * that latch and returns false if it never opens or the wait is interrupted.
	 */
	private boolean awaitApp(long timeout){
		String command="dumpsys activity top";
		CountDownLatch signal = new CountDownLatch(1);
		long timeoutEpoch=new Date().getTime()+timeout;
		
		mPlatformServices.getExecutor().execute(new Runnable() {
			
			@Override
			public void run() {
				// The worker keeps its own deadline, so after the caller gives up it keeps polling
				// until timeoutEpoch passes.
				while(new Date().getTime()<timeoutEpoch){
					CollectingOutputReceiver receiver=new CollectingOutputReceiver();
					try {
						mAndroidDevice.getDevice().executeShellCommand(command, receiver);
						if(receiver.getOutput()!=null && receiver.getOutput().contains(mPackageName)){
							signal.countDown();
							break;
						}else{
							GenUtil.sleep(1000);
						}
					} catch (TimeoutException | AdbCommandRejectedException
							| ShellCommandUnresponsiveException | IOException e) {
						// After a shell failure the loop goes round again without the one-second
						// pause.
						sendMessage("Dumpsys failed. Error:%s",e.getMessage());
					}
				}
			}
		});
		try {
			return signal.await(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			return false;
		}
	}
	/**
	 * Returns null when the monkey launch output counts as success (it contains "Events injected:
	 * 1" and neither "Error" nor a SecurityException) or when the output is null or empty;
	 * otherwise returns the output as the error text.
	 */
	private String verifyOutput(String output){
		String result=null;
		if(output==null || output.isEmpty()) return result;
		if(!output.contains("Events injected: 1") || output.contains("Error") || output.contains("java.lang.SecurityException")){
			String[] lines=output.split("\\r?\\n");
			if(lines.length>2){
				// With more than two lines the first line and its line break are dropped; with
				// four lines, lines two to four are returned.
				result=output.substring(lines[0].length()+1);
			}else{
				result=output;
			}
		}
		return result;
	}
	/**
	 * Finds the first "Unable to start activity ComponentInfo{<package>" exception in the
	 * collected runtime-error log and returns that line plus the following lines that begin with a
	 * tab or "Caused by", stopping at the first other line; null when the text is empty or the
	 * pattern is absent.
	 */
	private String verifyErrorLog(String error,String packageName){
		String result=null;
		if(error!=null && error.length()>0){
			String errorPattern1="java.lang.RuntimeException: Unable to start activity ComponentInfo{"+packageName;
			String errorPattern=null;
			if(error.contains(errorPattern1)) errorPattern=errorPattern1;
			if(errorPattern!=null){
				error=error.substring(error.indexOf(errorPattern));
				String[] errorLines=error.split("\\r?\\n");
				StringBuilder sb=new StringBuilder();
				sb.append(errorLines[0]+System.lineSeparator());
				for(int i=1;i<errorLines.length;i++){
					if(errorLines[i].startsWith("\t")||errorLines[i].startsWith("Caused by")){
						sb.append(errorLines[i]+System.lineSeparator());
						continue;
					}else{
						break;
					}
				}
				result=sb.toString();
			}
		}
		return result;
	}
	/**
	 * Returns null when the app started, or an error text. Runtime-error listening starts before
	 * the monkey launch event so a crash during startup lands in mRuntimeError, and it is stopped
	 * in finally before that log is searched.
	 */
	private String launchApp(){
		String error=null;
		// A single monkey event restricted to the package and the LAUNCHER category starts its
		// launcher activity.
		String command=String.format("monkey -p %s -c android.intent.category.LAUNCHER 1", mPackageName);
		CollectingOutputReceiver receiver=new CollectingOutputReceiver();
		super.startListenRuntimeError(null, null, mAndroidDevice);
		try {
			mAndroidDevice.getDevice().executeShellCommand(command, receiver,1, TimeUnit.MINUTES);
			error=this.verifyOutput(receiver.getOutput());
			if(error!=null) return error;
			// Fixed pauses before and after awaitApp give the activity time to appear and settle.
			GenUtil.sleep(5000);
			
			if(!this.awaitApp(200000)){
				return "Application did not start in  20 seconds.";
			}
			GenUtil.sleep(10000); //Give app some time to initialize
		} catch (TimeoutException e) {
			return e.getMessage();
		} catch (AdbCommandRejectedException e) {
			return e.getMessage();
		} catch (ShellCommandUnresponsiveException e) {
			return e.getMessage();
		} catch (IOException e) {
			return e.getMessage();
		}finally{
			super.stopListenRuntimeError();
		}
		// A launch that looked fine can still fail here if the runtime-error log holds an
		// activity-start exception for this package.
		return this.verifyErrorLog(this.mRuntimeError.toString(),this.mPackageName);
	}
	
	/**
	 * Dumps the UI hierarchy to /data/local/tmp on the device, copies it to mScreenDumpDir under
	 * the same name, then deletes the device copy. Any failed step retries the whole sequence;
	 * continue in a do-while jumps to the condition, so with maxRetry 3 the body runs at most four
	 * times before false is returned.
	 */
	private boolean dumpScreenHierarchy(String dumpFile){
		int maxRetry=3;
		do{
			mAndroidDevice.uiaWaitForIdle();
			
			String dumpFilePath="/data/local/tmp/"+dumpFile;
			String command="uiautomator dump "+dumpFilePath;
			CollectingOutputReceiver receiver=new CollectingOutputReceiver();
			try{
				mAndroidDevice.getDevice().executeShellCommand(command, receiver);
			}catch(IOException|AdbCommandRejectedException|TimeoutException|ShellCommandUnresponsiveException e){
				e.printStackTrace();
				sendMessage("Failed to dump UI hierarchy.");
				continue;
			}
			String destinationFile=new File(mScreenDumpDir,dumpFile).getAbsolutePath();
			try {
				mAndroidDevice.copyFileFromDevice(dumpFilePath, destinationFile);
			} catch (DeviceActionException e) {
				e.printStackTrace();
				sendMessage("Failed to copy screen dump file from device.");
				continue;
			}
			try {
				mAndroidDevice.deleteFileFromDevice(dumpFilePath);
			} catch (DeviceActionException e) {
				e.printStackTrace();
				sendMessage("Failed to delete screen dump file from device.");
				continue;
			}
			return true;
		}while(maxRetry-->0);
		return false;
	}

	/**
	 * Packages whose top-level node means a permission dialog is in front; checked in this order
	 * by isPermissionMgrShow.
	 */
	private String[] getPermissionMgrPackages(){
		return new String[]{
				"android",
				"com.android.packageinstaller",
				"com.huawei.systemmanager"
		};
	}
	
	/**
	 * Resource ids of allow buttons, tried in this order by handlePermissionPrompt; the first that
	 * matches a node in the dump is tapped.
	 */
	private String[] getPermissionMgrResourceIds(){
		return new String[]{
				"android:id/button1",
				"com.android.packageinstaller:id/permission_allow_button",
				"com.huawei.systemmanager:id/btn_allow"
		};
	}
	
	/**
	 * True when any direct child of the dump's hierarchy root belongs to one of the permission
	 * packages; only top-level nodes are checked. Any parse or XPath failure returns false, which
	 * handlePermissionPrompt takes as no dialog.
	 */
	private boolean isPermissionMgrShow(String dumpFile){
		try{
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// Doctype declarations are rejected, so the parser reads no DTD or external entities.
			docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(new File(mScreenDumpDir,dumpFile));
			
			XPathFactory xPathfactory = XPathFactory.newInstance();
			XPath xpath = xPathfactory.newXPath();
			
			
			for(String pkg : getPermissionMgrPackages()){
				XPathExpression expr =  xpath.compile("/hierarchy/node[@package='"+pkg+"']");
				NodeList nl = (NodeList) expr.evaluate(doc,XPathConstants.NODESET);
				if(nl.getLength()>0){
					return true;
				}
			}
			return false;
		}catch(Exception e){
			return false;
		}
	}
	/**
	 * Treats a screen as a welcome page when it has no enabled clickable or long-clickable node of
	 * the target package anywhere. A parse failure returns false, which handleWelcomScreen takes
	 * as the page being gone.
	 */
	private boolean isWelcomePageShow(String dumpFile){
		boolean result=true;
		try{
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(new File(mScreenDumpDir,dumpFile));
			
			XPathFactory xPathfactory = XPathFactory.newInstance();
			XPath xpath = xPathfactory.newXPath();
			
			XPathExpression expr1 =  xpath.compile("//node[@package='"+mPackageName+"' and @enabled='true' and @clickable='true']");
			NodeList nl1 = (NodeList) expr1.evaluate(doc,XPathConstants.NODESET);
			
			XPathExpression expr2 =  xpath.compile("//node[@package='"+mPackageName+"' and @enabled='true' and @long-clickable='true']");
			NodeList nl2 = (NodeList) expr2.evaluate(doc,XPathConstants.NODESET);
			
			if(nl1.getLength()!=0||nl2.getLength()!=0){
				return false;
			}
		}catch(Exception e){
			e.printStackTrace();
			result=false;
		}
		return result;
	}
	
	/**
	 * Converts a uiautomator bounds string into a Rectangle; "[0,63][1080,210]" becomes
	 * "0,63,1080,210", giving x 0, y 63, width 1080, height 147. Returns null when the shape or
	 * the count of four parts does not match, while a non-numeric part throws
	 * NumberFormatException.
	 */
	private Rectangle parseBounds(String bounds){
		if(bounds ==null || bounds.isEmpty() || !bounds.startsWith("[") || !bounds.endsWith("]")||!bounds.contains("][")){
			return null;
		}
		bounds=bounds.replace("][", ",").replace("[", "").replace("]", "");
		String[] tmp=bounds.split(",");
		if(tmp==null||tmp.length!=4){
			return null;
		}
		Rectangle result=new Rectangle();
		int x1=Integer.parseInt(tmp[0]);
		int y1=Integer.parseInt(tmp[1]);
		int x2=Integer.parseInt(tmp[2]);
		int y2=Integer.parseInt(tmp[3]);
		result.setBounds(x1, y1, (x2-x1), (y2-y1));
		return result;
	}
	
	/**
	 * Returns the bounds of the first node matched by xpathExpr in a dump file named relative to
	 * mScreenDumpDir; null when nothing matches, the bounds do not parse or any exception occurs.
	 */
	private Rectangle getSingleClickable(String dumpFilePath,String xpathExpr){
		try{
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(new File(mScreenDumpDir,dumpFilePath));
			
			XPathFactory xPathfactory = XPathFactory.newInstance();
			XPath xpath = xPathfactory.newXPath();
			
			XPathExpression expr =  xpath.compile(xpathExpr);
			NodeList nl = (NodeList) expr.evaluate(doc,XPathConstants.NODESET);
			if(nl.getLength()>0){
				Node attr = nl.item(0).getAttributes().getNamedItem("bounds");
				String bounds=attr.getTextContent();
				return parseBounds(bounds);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

	
	/**
	 * Repeatedly dumps the screen and taps the first allow button found while a permission dialog
	 * shows, returning true once no dialog is detected. Dump failures, missing buttons and failed
	 * taps each use one of five allowed errors; successful taps cost nothing, so a series of
	 * dialogs is handled until the three-minute limit.
	 */
	private boolean handlePermissionPrompt(){
		boolean result=false;
		long timeout=new Date().getTime()+(3*60*1000);//3 minutes
		int maxError=5;
		do{
			String dumpFile=UUID.randomUUID().toString()+".xml";
			if(dumpScreenHierarchy(dumpFile)){
				if(!isPermissionMgrShow(dumpFile)){
					result=true;
					break;
				}
				Rectangle bounds=null;
				for(String resourceId:getPermissionMgrResourceIds()){
					String xPathExpr="//node[@resource-id='"+resourceId+"']";
					bounds=getSingleClickable(dumpFile, xPathExpr);
					if(bounds!=null) break;
				}
				if(bounds==null){
					maxError--;
				}else{
					try {
						mAndroidDevice.tap((int)bounds.getCenterX(),(int)bounds.getCenterY());
					} catch (DeviceActionException e) {
						maxError--;
					}
				}
			}else{
				maxError--;
			}
			
		}while(new Date().getTime()<timeout && maxError>0);
		return result;
	}
	/**
	 * Swipes past screens that offer nothing to tap until the target package shows a clickable
	 * node, returning true then. The 40 actions are split into 10 left (maxAction 40 to 31), 10
	 * right (30 to 21), 10 up (20 to 11) and 10 down (10 to 1) swipes, each followed by a second's
	 * pause; failed dumps or swipes use up five allowed errors, and the loop also stops after
	 * three minutes.
	 */
	private boolean handleWelcomScreen(){
		boolean result=false;
		long timeout=new Date().getTime()+(3*60*1000);//3 minutes
		int maxError=5;
		int maxAction=40;
		do{
			String dumpFile=UUID.randomUUID().toString()+".xml";
			if(dumpScreenHierarchy(dumpFile)){
				if(!isWelcomePageShow(dumpFile)){
					result=true;
					break;
				}
				boolean swipeResult=false;
				try {
					if(maxAction>30){
						swipeResult=mAndroidDevice.swipeLeft();
					}else if(maxAction>20){
						swipeResult=mAndroidDevice.swipeRight();
					}else if(maxAction>10){
						swipeResult=mAndroidDevice.swipeUp();
					}else{
						swipeResult=mAndroidDevice.swipeDown();
					}
				} catch (DeviceActionException e) {
					e.printStackTrace();
				}
				if(!swipeResult){
					maxError--;
				}else{
					GenUtil.sleep(1000);
					maxAction--;
				}
			}else{
				maxError--;
			}
			
		}while(new Date().getTime()<timeout && maxError>0 &&maxAction>0);
		return result;
	}

	/**
	 * Decides whether two dumps show the same screen. Both files are read with their lines joined
	 * without separators, and an unreadable file counts as a different screen.
	 */
	private boolean compareScreenDump(String id1,String id2){
		File file1=new File(mScreenDumpDir,id1+".xml");
		File file2=new File(mScreenDumpDir,id2+".xml");
		
		StringBuilder sb1=new StringBuilder();
		try (BufferedReader reader1 = Files.newReader(file1, StandardCharsets.UTF_8)) {
			String line = null;
			while ((line = reader1.readLine()) != null) {
				sb1.append(line);
			}
		}catch(IOException e){
			return false;
		}
		
		StringBuilder sb2=new StringBuilder();
		try (BufferedReader reader2 = Files.newReader(file2, StandardCharsets.UTF_8)) {
			String line = null;
			while ((line = reader2.readLine()) != null) {
				sb2.append(line);
			}
		}catch(IOException e){
			return false;
		}
		// Equal joined lengths are taken as the same screen without looking at the content.
		if(sb1.length()==sb2.length()) return true;
		// When either dump exceeds 5000 characters, lengths differing by more than 10% of the
		// longer mean different screens; 6000 against 5200 gives 800/6000 = 0.13, so false.
		if(sb1.length()>5000||sb2.length()>5000){
			if((double)Math.abs(sb1.length()-sb2.length())/(sb1.length()>sb2.length() ? sb1.length():sb2.length())>0.1){
				return false;
			}
		}
		double similarity=0.0;
		// With both over 5000 characters the first 5000 decide: identical means same, a score
		// below 0.9 means different, above 0.95 means same, and scores between fall through to the
		// next test.
		if(sb1.length()>5000 && sb2.length()>5000){
			if(sb1.substring(0, 5000).equals(sb2.substring(0, 5000))) return true;
			similarity=GenUtil.similarity(sb1.substring(0, 5000), sb2.substring(0, 5000));
			if(similarity<0.9) return false;
			if(similarity>0.95) return true;
		}
		// Both over 10000 compare their first 10000 characters; otherwise the whole strings are
		// scored, and a score above 0.9 means the same screen.
		if(sb1.length()>10000&&sb2.length()>10000){
			if(sb1.substring(0, 10000).equals(sb2.substring(0, 10000))) return true;
			similarity=GenUtil.similarity(sb1.substring(0, 10000), sb2.substring(0, 10000));
			return similarity>0.9;
		}else{
			similarity=GenUtil.similarity(sb1.toString(), sb2.toString());
			return similarity>0.9;
		}
	}
	
	
	/**
	 * Returns a stored page with the same activity, ignoring case, whose dump compareScreenDump
	 * matches; mPages is a HashMap, so when several match, which one is found depends on its
	 * iteration order. Null when none match.
	 */
	private AppPage getPage(AppPage newPage){
		AppPage result=null;
		for(AppPage page:mPages.values()){
			if(page.Activity.equalsIgnoreCase(newPage.Activity)){
				if(compareScreenDump(page.Id,newPage.Id)){
					result=page;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * A different activity name counts as a change without reading the dumps.
	 */
	private boolean isPageChanged(AppPage currentPage,AppPage newPage){
		if(!currentPage.Activity.equalsIgnoreCase(newPage.Activity)) return true;
		return !compareScreenDump(currentPage.Id,newPage.Id);
	}
	/**
	 * Reads the top activity of the target package from dumpsys: the text after "ACTIVITY
	 * <package>/" up to the next space, so "ACTIVITY <package>/.MainActivity 1a2b" gives
	 * ".MainActivity". Returns null when the package is not on top or the command fails.
	 */
	private String getCurrentActivity(){
		String result=null;
		String command="dumpsys activity top";
		CollectingOutputReceiver receiver=new CollectingOutputReceiver();
		
		try {
			mAndroidDevice.getDevice().executeShellCommand(command, receiver);
			String pattern="ACTIVITY "+mPackageName+"/";
			if(receiver.getOutput()!=null && receiver.getOutput().contains(pattern)){
				String tmp=receiver.getOutput().substring(receiver.getOutput().indexOf(pattern)+pattern.length());
				result=tmp.substring(0, tmp.indexOf(" "));
			}
		} catch (TimeoutException | AdbCommandRejectedException
				| ShellCommandUnresponsiveException | IOException e) {
			sendMessage("Dumpsys failed. Error:%s",e.getMessage());
		}
		return result;
	}

	/**
	 * Builds the item key as activity_class_resourceId_text with an empty resource-id or text
	 * written as "<null>", for example ".MainActivity_android.widget.Button_<null>_OK". Returns
	 * null when the bounds do not parse.
	 */
	private ActionItem actionItemFromNode(Node node,String activity,ActionType type){
		ActionItem result=null;
		Node resourceIdAttr=node.getAttributes().getNamedItem("resource-id");
		Node classAttr=node.getAttributes().getNamedItem("class");
		Node textAttr=node.getAttributes().getNamedItem("text");
		String id=String.format("%s_%s_%s_%s",
				activity,classAttr.getTextContent(),
				resourceIdAttr.getTextContent()==null||resourceIdAttr.getTextContent().isEmpty()?"<null>":resourceIdAttr.getTextContent(),
				textAttr.getTextContent()==null||textAttr.getTextContent().isEmpty()?"<null>":textAttr.getTextContent());

		Node boundAttr = node.getAttributes().getNamedItem("bounds");
		String bounds=boundAttr.getTextContent();
		Rectangle b=parseBounds(bounds);
		if(b!=null){
			result=new ActionItem(id,b,type);
		}
		return result;
	}
	/**
	 * Adds each matched node whose key is not yet in mActionItems to both that map and the page,
	 * so a node found by an earlier query keeps that earlier type.
	 */
	private void getActionItems(AppPage page,Document doc,XPath xpath,String xpathExpr,ActionType actionType) throws XPathExpressionException{
		XPathExpression expr =  xpath.compile(xpathExpr);
		NodeList nl = (NodeList) expr.evaluate(doc,XPathConstants.NODESET);
		
		if(nl.getLength()>0){
			for(int i=nl.getLength()-1;i>=0;i--){
				Node node=nl.item(i);
				ActionItem actionItem=actionItemFromNode(node,page.Activity,actionType);
				if(actionItem!=null && !mActionItems.containsKey(actionItem.Id)){
					mActionItems.put(actionItem.Id, actionItem);
					page.ActionItems.add(actionItem);
				}
			}
		}
	}
	/**
	 * Parses the page's dump and collects its items; returns false when the dump file is missing
	 * or parsing or any query throws.
	 */
	private boolean getActionItems(AppPage page){
		try{
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			File file=new File(mScreenDumpDir,page.Id+".xml");
			if(!file.exists()) return false;
			Document doc = docBuilder.parse(file);
			
			XPathFactory xPathfactory = XPathFactory.newInstance();
			XPath xpath = xPathfactory.newXPath();
			
			// Input runs first, so an editable field that the Click query also matches is already
			// keyed as Input and is skipped as a Click.
			getActionItems(page,doc,xpath,"//node[@package='"+mPackageName+"' and @class='android.widget.EditText' and @focusable='true' and @enabled='true' and @clickable='true']",ActionType.Input);
			getActionItems(page,doc,xpath,"//node[@package='"+mPackageName+"' and @enabled='true' and @clickable='true']",ActionType.Click);
			getActionItems(page,doc,xpath,"//node[@package='"+mPackageName+"' and @enabled='true' and @long-clickable='true']",ActionType.Tap);
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
		return true;
	}
	/**
	 * Makes up to five attempts to find the target activity on top, with maxTry taking the values
	 * 4 to 0. Attempts 3 and 1 first clear permission dialogs, attempts 2 and 0 first relaunch the
	 * app, and each miss presses back. When found, a fresh dump under a new UUID makes the page;
	 * null if no activity is found or the dump fails.
	 */
	private AppPage getCurrentPage(){
		AppPage result=null;
		String activity=null;
		
		int maxTry=5;
		while(--maxTry!=-1){
			if(maxTry==3||maxTry==1){
				handlePermissionPrompt();
			}
			if(maxTry==2||maxTry==0){
				this.launchApp();
			}
			
			activity=this.getCurrentActivity();
			if(activity!=null){
				break;
			}else{
				mAndroidDevice.uiaPressGoBackAndWait();
			}
		}
		if(activity!=null){
			String id=UUID.randomUUID().toString();
			if(this.dumpScreenHierarchy(id+".xml")){
				result=new AppPage(id, activity);
			}
		}
		return result;
	}	
	/**
	 * A page is stored only after its items are read, and before traversal starts so recursive
	 * getPage calls can match it; a failed screenshot is reported but does not stop traversal.
	 */
	private void onNewPage(AppPage page,ICancellationToken cancellationToken) throws Exception{
		if(!getActionItems(page)){
			sendMessage("Failed to get UI hierarchy.");
			return;
		}
		mPages.put(page.Id, page);
		try{
			mAndroidDevice.captureScreenshot(page.Id+".jpg", this.mOutputDir.getAbsolutePath());
		}catch(Exception e){
			e.printStackTrace();
			sendMessage("Failed to capture screenshot.");
		}
		traverseAppPage(page,cancellationToken);
	}
	private boolean runMonkey(){
		// Sends 1000 random events 100 ms apart, given up after 10 minutes without output. Wi-Fi is switched on
		// afterward only when an execution token was obtained.
		String command=String.format("monkey -p %s --ignore-crashes --ignore-native-crashes --ignore-timeouts --kill-process-after-error --ignore-security-exceptions --throttle 100 1000", mPackageName);
		CollectingOutputReceiver receiver=new CollectingOutputReceiver();
		try {
			mAndroidDevice.getDevice().executeShellCommand(command, receiver,10, TimeUnit.MINUTES);
			if(mUtilityAccessToken!=null) mAndroidDevice.toggleWifiNetwork(true, mUtilityAccessToken);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * Performs each unattempted action of currentPage, returning early on the deadline,
	 * cancellation or a hit count above 10. Before each action the device must still show
	 * currentPage; if it shows another screen, that screen is traversed first (new via onNewPage,
	 * known by recursion) and the check repeats.
	 */
	private void traverseAppPage(AppPage currentPage,ICancellationToken cancellationToken) throws Exception{
		if(mMaxTimeEpoch!=0&&new Date().getTime()>mMaxTimeEpoch) return;

		currentPage.HitCount++;
		if(currentPage.HitCount>10) return;
		
		sendMessage("Traversing page "+currentPage.Id+". HitCount="+currentPage.HitCount);
		if(cancellationToken.isCancellationRequested()) return;
		for(ActionItem actionItem:currentPage.ActionItems){
			if(mMaxTimeEpoch!=0&&new Date().getTime()>mMaxTimeEpoch) return;
			if(cancellationToken.isCancellationRequested()) return;
			if(actionItem.Done) continue;

			// maxTry drops each round: 5 and 4 only check, 3 swipes right five times, 2 swipes
			// left five times, 1 kills the app, 0 runs monkey, and -1 abandons the page by marking
			// all its items done and pressing back.
			int maxTry=6;
			while(true){
				if(mMaxTimeEpoch!=0&&new Date().getTime()>mMaxTimeEpoch) return;
				if(cancellationToken.isCancellationRequested()) return;
				if(--maxTry==3){
					for(int i=0;i<5;i++)mAndroidDevice.uiaSwipeRightAndWait();
				}
				if(maxTry==2){
					for(int i=0;i<5;i++)mAndroidDevice.uiaSwipeLeftAndWait();
				}
				if(maxTry==1){
					mAndroidDevice.killApp(mPackageName);
				}
				if(maxTry==0){
					runMonkey();
				}
				if(maxTry==-1){
					for(ActionItem ai:currentPage.ActionItems){
						ai.Done=true;
					}
					mAndroidDevice.uiaPressGoBackAndWait();
					return;
				}
				if(mMaxTimeEpoch!=0&&new Date().getTime()>mMaxTimeEpoch) return;
				if(cancellationToken.isCancellationRequested()) return;
				// Recovery steps such as killing the app rely on getCurrentPage relaunching it on
				// its later attempts.
				AppPage newPage=getCurrentPage();
				if(newPage==null){
					// This exception unwinds through every recursive level up to traverseApp,
					// which records it as the failure message.
					throw new Exception("Failed to get UI hierarchy of the target app. The app is not active.");
				}
				if(!isPageChanged(currentPage, newPage)){
					break;
				}else{
					AppPage page=getPage(newPage);
					if(page==null){
						sendMessage("Changed to new page before performing action: "+newPage.Id);
						onNewPage(newPage,cancellationToken);
					}else{
						sendMessage("Changed to existing page before performing action: "+page.Id);
						traverseAppPage(page,cancellationToken);
					}
				}
			}
			if(mMaxTimeEpoch!=0&&new Date().getTime()>mMaxTimeEpoch) return;
			if(cancellationToken.isCancellationRequested()) return;
			
			// Done is set before acting, so a failed click or input is not retried.
			actionItem.Done=true;
			sendMessage(actionItem.Id);
			if(actionItem.Bounds!=null){
				// Tap items, from long-clickable nodes, get the same centre click as Click items.
				if(actionItem.Type==ActionType.Click||actionItem.Type==ActionType.Tap){
					if(!mAndroidDevice.uiaClickAndWait((int)actionItem.Bounds.getCenterX(),(int)actionItem.Bounds.getCenterY())){
					}
				}else if (actionItem.Type==ActionType.Input){
					// Input taps the field centre, types "abc123", then presses back; device
					// errors here are ignored.
					try {
						mAndroidDevice.tap((int)actionItem.Bounds.getCenterX(),(int)actionItem.Bounds.getCenterY());
						mAndroidDevice.inputText("abc123");
						mAndroidDevice.pressBack();
					} catch (DeviceActionException e) {
					}
				}
			}
		}
		// Pressing back after all items returns to the screen the caller was traversing.
		mAndroidDevice.uiaPressGoBackAndWait();
	}
	/**
	 * Starts a fresh traversal with empty page and item maps; a missing first page or an exception
	 * from traversal sets the result to Failed with one failure.
	 */
	private void traverseApp(ICancellationToken cancellationToken){
		if(cancellationToken.isCancellationRequested()) return;
		mPages=new HashMap<>();
		mActionItems=new HashMap<>();
		AppPage page=getCurrentPage();
		
		if(page==null){
			mResult.setFailCount(1);
			mResult.setResultLevel(ResultLevel.Failed);
			mResult.setMessage("Failed to get page information of the target app. The app may not be active or dumping UI failed.");
			return;
		}
		try{
			onNewPage(page,cancellationToken);
		}catch(Exception e){
			mResult.setFailCount(1);
			mResult.setResultLevel(ResultLevel.Failed);
			mResult.setMessage(e.getMessage());
			return;
		}
	}
	@Override
	protected void onRuntimeError(String log){
		this.sendResultDetail(AndroidMonkeyTestErrorType.AndroidRuntime.value(), ResultLevel.Failed, log);
		mRuntimeErrCount++;
	}
	/**
	 * Formats one page block, index zero-padded to three digits (1 gives "001"), with counts of
	 * all, done and undone items followed by the done items and then the undone ones with their
	 * types.
	 */
	private String formatPageSummary(int index,AppPage page){
		StringBuilder sb=new StringBuilder();
		String newLine=Util.serverLineSeparator();
		sb.append(String.format("%03d Id: %s",index, page.Id));sb.append(newLine);
		sb.append(String.format("    Activity: %s",page.Activity));sb.append(newLine);
		sb.append(String.format("    Hit Count: %s",page.HitCount));sb.append(newLine);
		sb.append(String.format("    Total Actions: %s",page.ActionItems.size()));sb.append(newLine);
		int doneActionCount=0;
		for(ActionItem ai:page.ActionItems){
			if(ai.Done)doneActionCount++;
		}
		sb.append(String.format("    Completed Actions: %s",doneActionCount));sb.append(newLine);
		for(ActionItem ai:page.ActionItems){
			if(ai.Done) {
				sb.append(String.format("        %s, %s",ai.Id,ai.Type.toString()));
				sb.append(newLine);
			}
		}
		sb.append(String.format("    Unreached Actions: %s",page.ActionItems.size()-doneActionCount));sb.append(newLine);
		if(page.ActionItems.size()>doneActionCount){
			for(ActionItem ai:page.ActionItems){
				if(!ai.Done) {
					sb.append(String.format("        %s, %s",ai.Id,ai.Type.toString()));
					sb.append(newLine);
				}
			}
		}
		return sb.toString();
	}
	/**
	 * Writes one block per page in HashMap iteration order; nothing is written when traversal
	 * never started, or when createNewFile reports the file already exists, while an IOException
	 * from creating it is reported and writing is still tried.
	 */
	private void printSummary(File outputFile){
		if(mPages!=null){
			try {
				if(!outputFile.createNewFile()){
					sendMessage("Failed to create summary log file.");
					return;
				}
			} catch (IOException e) {
				sendMessage("Failed to create summary log file. "+e.getMessage());
				e.printStackTrace();
			}
			
			try(BufferedWriter writer=new BufferedWriter(new FileWriter(outputFile))){
				int index=1;
				for(AppPage page:mPages.values()){
					writer.append(formatPageSummary(index, page));
					writer.append(Util.serverLineSeparator());
					index++;
				}
			} catch (IOException e) {
				e.printStackTrace();
				sendMessage("Failed to print summary. "+e.getMessage());
			}
		}
	}
	/**
	 * Runs validation, setup and traversal inside do { } while(false) so that each break jumps to
	 * the shared reporting tail below; the order is device and package checks, MaxTime and
	 * LogLevel parsing, UiAutomator setup, kill and launch, directories, permission dialogs,
	 * welcome screen, then traversal.
	 */
	@Override
	public DeviceTaskExecutionResult execute(IExecutionContext executionContext,
			ISmartDevice device, IDeviceTask task,
			ICancellationToken cancellationToken) throws TaskCancelledException {
		String maxTimeParam=null;
		String logLevelString=null;
		mResult=new DeviceTaskExecutionResult();
		mResult.setResultLevel(ResultLevel.Passed);
		do{
			if(!this.verifyDeviceType(device, mResult)) break;
			if(!this.verifyRequiredParameter(task, PACKAGENAME_PARAMETER_NAME, mResult)) break;
			
			mAndroidDevice=(PCHostedAndroidDevice) device;
			
			mPackageName=task.getParameters().get(PACKAGENAME_PARAMETER_NAME);
			if(!this.verifyPackageInstalled(mAndroidDevice, mPackageName, mResult))break;
			
			maxTimeParam=task.getParameters().get(MAXTIME_PARAMETER_NAME);
			// MaxTime is in minutes, so 30 gives a deadline 1,800,000 ms from now; an unparsable
			// value stays -1 and aborts, while 0 is accepted and sets a deadline of now.
			if(maxTimeParam!=null && !maxTimeParam.isEmpty()){
				int maxTime=-1;
				try{
					maxTime=Integer.parseInt(maxTimeParam);
				}catch(NumberFormatException e){
					//pass
				}
				if(maxTime<0){
					mResult.setResultLevel(ResultLevel.Aborted);
					mResult.setAbortCount(1);
					this.mResult.setMessage("Parameter '%s' must be a positive integer.",MAXTIME_PARAMETER_NAME);
					break;
				}
				mMaxTimeEpoch=new Date().getTime()+(maxTime*60*1000);
			}
			
			logLevelString = task.getParameters().get(LOGLEVEL_PARAMETER_NAME);
			if (logLevelString != null && !logLevelString.isEmpty()) {

				// The level is looked up by name first and then by letter; if neither matches, the
				// task aborts.
				mLogLevel = Log.LogLevel.getByString(logLevelString);
				if (mLogLevel == null) {
					mLogLevel = Log.LogLevel.getByLetterString(logLevelString);
				}
				if (mLogLevel == null) {
					mResult.setAbortCount(1);
					mResult.setResultLevel(ResultLevel.Aborted);
					mResult.setMessage("Invalid log level: " + logLevelString);
					break;
				}
			}
			try{
				sendMessage("Initializing UiAutomator...");
				mAndroidDevice.initializeUiAutomator();
				sendMessage("Initializing UiAutomator succeeded.");
			}catch(DeviceActionException e){
				sendMessage("Initializing UiAutomator failed. Error: "+(e.getCause()==null?e.getMessage():e.getCause().getMessage()));
				mResult.setResultLevel(ResultLevel.Aborted);
				mResult.setAbortCount(1);
				mResult.setMessage("Failed to initialize UiAutomator. Error: "+(e.getCause()==null?e.getMessage():e.getCause().getMessage()));
				break;
			}
			

			sendMessage("Killing any running '%s'...",mPackageName);
			try {
				// Killing first means the following launch starts the app from scratch; a kill
				// failure is only printed.
				mAndroidDevice.killApp(mPackageName);
			} catch (DeviceActionException e) {
				e.printStackTrace();
			}
			sendMessage("Launching '%s'...",mPackageName);
			this.checkCancellationToken(cancellationToken);
			String message=this.launchApp();
			if(message!=null){
				mResult.setResultLevel(ResultLevel.Failed);
				mResult.setFailCount(1);
				mResult.setMessage("Failed to launch application.");
				sendMessage("Launching '%s' failed. Message=%s",mPackageName,message);
				break;
			}else{
				sendMessage("Launching '%s' succeeded.",mPackageName);
			}
			mScreenDumpDir=new File(new File(executionContext.getTaskWorkingDir()),"ScreenDump");
			if(!mScreenDumpDir.exists()){
				if(!mScreenDumpDir.mkdirs()){
					mResult.setAbortCount(1);
					mResult.setResultLevel(ResultLevel.Aborted);
					mResult.setMessage("Failed to create working directory.");
					break;
				}
			}
			
			mOutputDir=new File(executionContext.getOutputDir());
			if(!mOutputDir.exists()){
				if(!mOutputDir.mkdirs()){
					mResult.setAbortCount(1);
					mResult.setResultLevel(ResultLevel.Aborted);
					mResult.setMessage("Failed to create working directory.");
					break;
				}
			}
			// Fetched before the handlers and traversal so runMonkey can restore Wi-Fi.
			mUtilityAccessToken=executionContext.getExecutionToken(device.getId());
			sendMessage("Handling permission prompt...");
			if(!this.handlePermissionPrompt()){
				sendMessage("Handling permission prompt failed.");
				mResult.setResultLevel(ResultLevel.Failed);
				mResult.setFailCount(1);
				mResult.setMessage("Failed to handle permission prompt.");
				break;
			}
			
			sendMessage("Handling welcome screen...");
			if(!this.handleWelcomScreen()){
				sendMessage("Handling welcome screen failed.");
				mResult.setResultLevel(ResultLevel.Failed);
				mResult.setFailCount(1);
				mResult.setMessage("Failed to handle welcome screen.");
				break;
			}
			sendMessage("Start traversing app...");
			// Logcat and runtime-error listening cover only the traversal and are stopped in
			// finally even when it throws.
			try{
				super.enableAutoSaveLogCatLog();
				super.startListenLogCatLog(executionContext.getOutputDir(), task.getId(), mAndroidDevice, mLogLevel);
				super.enableAutoSaveRuntimeError();
				super.startListenRuntimeError(executionContext.getOutputDir(), task.getId(), mAndroidDevice);
				this.traverseApp(cancellationToken);
			}finally{
				super.stopListenLogCatLog();
				super.stopListenRuntimeError();
			}
		}while(false);
		// mPages is null when execution stopped before traversal, so zero pages are reported.
		String message=String.format("%s page(s) traversed. %s error(s) captured.",mPages==null?"0":mPages.size(),mRuntimeErrCount);
		if(mResult.getResultLevel()==ResultLevel.Passed){
			// A passed run that hit its deadline gets "Max run time reached." ahead of the counts.
			if(mMaxTimeEpoch!=0&&new Date().getTime()>mMaxTimeEpoch) mResult.setMessage("Max run time reached.");
			mResult.setPassCount(1);
		}
		// Aborted runs get neither the count message nor a summary file.
		if(mResult.getResultLevel()==ResultLevel.Passed||mResult.getResultLevel()==ResultLevel.Failed){
			mResult.setMessage(mResult.getMessage()==null?message:mResult.getMessage()+" "+message);
			File output=new File(executionContext.getOutputDir(),task.getId()+"_app_traversal_summary.log");
			this.printSummary(output);
		}
		return mResult;
	}

	
}
