package com.lanvino.voip.util;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

import java.util.ArrayList;

/**
 * Utilities meant to be used from DeveloperMode
 * 
 * Gives you super powers. Use it with care!
 */
public class DeveloperUtils {

	private static final String LOG_TAG = DeveloperUtils.class.getSimpleName();
	
	/**
	 * Last message log
	 */
	public static String lastMessage = "";
	
	/**
	 * Everything here is static; the private constructor keeps the class from being instantiated
	 * outside itself.
	 */
	@Deprecated
	private DeveloperUtils() {
		Log.d(LOG_TAG, "Do not use the private constructor.");
	}
	
	/**
	 * Reacts on codes inserted in dialer
	 * 
	 * Processes the code if conditions are met: <ul>
	 * <li> Utils.isEclipse()==true && Utils.isEclipseBuild()==true </li>
	 * <li> code ends with # (for developer protection purposes - quick start sequence)
	 * <li> code matches the format {number}*{type}*{subtype}#
	 * </ul>
	 * 
	 * The following is available:<ul>
	 * <li> Adding accounts (type 1:SIP, type 2: XMPP) </li>
	 * <li> Switching settings (type 3) </li>
	 * <li> Removing accounts (type 4) </li>
	 * </ul>
	 * 
	 * See {@link DeveloperUtils.Code} for more info on supported codes.
	 * 
	 * @param code number inserted in the dialer
	 * @param mainActivity where function is called from
	 * @return true if code is consumed (not dialed)
	 */
	public static final boolean react(String code, MainActivity mainActivity) {
		// Stays false unless a handler succeeds, so an unrecognised or failing code is dialed as
		// typed. Any exception from parsing or from a handler is caught below and only recorded in
		// lastMessage.
		boolean consume = false;
		try { 			
			// Check conditions for DeveloperMode reactions
			boolean canDev = Utils.isEclipse() && Utils.isEclipseBuild(); 
			
			// process
			if( mainActivity!=null 
					&& code!=null
					&& canDev
					&& !code.trim().isEmpty()
					&& code.trim().endsWith("#") ) {
				

				// decode it
				Code c = new Code(code);
				
				// Add
				if (c.hasType()) {
					// Types other than 1 to 4 fall through with consume still false.
					switch(c.getType()) {
					case 1:
						consume = addAccount(c, mainActivity.getUIController());
						break;
					case 2:
						consume = addXmppAccount(c, mainActivity.getUIController());
						break;
					case 3:
						consume = switchSetting(c, mainActivity.getUIController());
						break;
					case 4:
						consume = remove(c, mainActivity.getUIController());
						break;
					}
				}
			} 
		} catch (Exception e) {
			Log.d(LOG_TAG, "Preventing crash on dev utils");
			lastMessage = "Exception: "+e.getMessage();
		}
		return consume;
	}

	/**
	 * Switches the setting (toggles it between true and false)
	 * {number}*3*{feature}#
	 * 
	 * see Code.getSetting() for supported settings list
	 * 
	 * @param code code to decode
	 * @param uiCtrl controller
	 * @return true if setting was toggled
	 * @throws Exception when controller is within corrupted state
	 */
	private static final boolean switchSetting(Code code, IUIController uiCtrl) throws Exception {
		boolean consume = false;
		
		if (uiCtrl==null||!code.hasSubtype()) return false;
		consume = true;
		// supplied subtype
		ISettingsUiCtrlActions sCtrl = uiCtrl.getSettingsUICBase().getUICtrlEvents();
		// Only subtype 4 maps to a setting; see getSetting.
		ESetting setting = code.getSetting();				
		if (setting==null) return false;
		// Reads the current value and writes its negation, so entering the same code twice
		// restores the original value.
		boolean active = sCtrl.getBool(setting);
		sCtrl.set(setting, 
				!active);
		lastMessage = "Switched "+setting.name();

		return consume;
	}

	
	/**
	 * Creates a new account from the supplied code
	 * 
	 * {number}*1*{subtype}#
	 * 
	 * Where: <ul>
	 * <li> number: PIN or username </li>
	 * <li> subtype: SIP provider supported, see getDomain() in Code </li>
	 * </ul>
	 * 
	 * Use password 1111 by default.
	 * 
	 * @param code code to decode
	 * @param uiCtrl controller
	 * @return true if account was created
	 * @throws Exception when controller is within corrupted state
	 */
	private static final boolean addAccount(Code code, IUIController uiCtrl) throws Exception {
		boolean consume = false;
		if (uiCtrl!=null && code.hasSubtype()) {

				// record it!
				ISettingsUiCtrlActions sCtrl = uiCtrl.getSettingsUICBase().getUICtrlEvents();
				IAccountsUiCtrlActions aCtrl = uiCtrl.getAccountsUICBase().getUICtrlEvents();				
	            AccTemplate at = sCtrl.getGenericTemplate(EAccountType.Sip);				
				if (at!=null) {
					Account a = new Account(at);
					a.setAccountName(code.getAccountName());					
					a.setDisplayName(code.getDisplayName());					
					a.setUserName(code.getUsername());					
					a.setPassword("1111");					
					a.setDomain(code.getDomain());					
					a.setVoiceMail("101");
					a.setIsIMPresence(true);
					a.setIsSms(true);
					
					// The account is created first, and the same object is then made primary.
					aCtrl.createAccount(a);
					aCtrl.setPrimaryAccount(a);
					lastMessage = "* "+a.getAccountName()+" *";
					consume = true;
				} else Log.d(LOG_TAG, "Invalid template");
		}
		return consume;
	}

	/**
	 * Creates a new account from the supplied code
	 * 
	 * {number}*2*{subtype}#
	 * 
	 * Where: <ul>
	 * <li> number: PIN or username </li>
	 * <li> subtype:
	 *     <ul>
	 *     <li> 4: default gmail account
	 *     <li> otherwise: default test xmpp accounts
	 *     </ul>
	 * </ul>
	 * 
	 * A password is set only for subtypes 4 and 5.
	 * 
	 * @param code code to decode
	 * @param uiCtrl controller
	 * @return true if account was created
	 * @throws Exception when controller is within corrupted state
	 */
	private static final boolean addXmppAccount(Code code, IUIController uiCtrl) throws Exception {
		boolean consume = false;
		if (uiCtrl!=null && code.hasSubtype()) {

				// record it!
				ISettingsUiCtrlActions sCtrl = uiCtrl.getSettingsUICBase().getUICtrlEvents();
				IAccountsUiCtrlActions aCtrl = uiCtrl.getAccountsUICBase().getUICtrlEvents();				
	            AccTemplate at = sCtrl.getGenericTemplate(EAccountType.Xmpp);		//XMPP		
				if (at!=null) {
					Account a = new Account(at);
					a.setAccountName(code.getAccountName());					
					a.setDisplayName(code.getDisplayName());					
					a.setUserName(code.getUsername());					
					// password
					if(code.subtype == 4) {
						a.setPassword("PASSWORD_PLACEHOLDER");						
					} else if(code.subtype == 5) {
						a.setPassword(code.getUsername() + "!");
					}
					// Subtypes outside 1 to 6 give an empty domain.
					a.setDomain(code.getDomain());
					aCtrl.createAccount(a);
					// XMPP accounts are enabled but, unlike SIP ones, not made primary.
					aCtrl.enableAccount(a);
					lastMessage = "* "+a.getAccountName()+" *";
					consume = true;
				} else Log.d(LOG_TAG, "Invalid template");
		}
		return consume;
	}

	
	/**
	 * Removes the requested object.
	 * The action happens immediately
	 * 
	 * {number}*4*{subtype}#
	 * 
	 * Where: <ul>
	 * <li> number: ignored </li>
	 * <li> subtype: the following are supported: <ul>
	 *      <li> 1: all accounts 					</li>
	 *      </ul>
	 * </ul>
	 * 
	 * 
	 * @param code code to decode
	 * @param uiCtrl controller
	 * @return true if something was deleted
	 * @throws Exception when controller is within corrupted state
	 */
	private static final boolean remove(Code code, IUIController uiCtrl) throws Exception {
		boolean consume = false;
		if (uiCtrl!=null && code.hasSubtype()) {
			IAccountsUiCtrlActions aCtrl = uiCtrl.getAccountsUICBase().getUICtrlEvents();				
			// Only subtype 1 is handled; any other subtype returns false, and the code is dialed.
			switch(code.getSubtype()) {
				case 1: 
					// Walks a copy, so removing accounts does not alter the list being iterated.
					for (Account a : new ArrayList<Account>(aCtrl.getAccounts())) {
						aCtrl.removeAccount(a);
					}
					lastMessage = "Deleted all accounts";
					consume = true;
					break;
			}
		}
		return consume;
	}

	/**
	 * Representation of 
	 * {number}*{type}*{subtype}#
	 * 
	 * Type values: 
	 * 1: SIP account, 2: XMPP account, 3: switch setting, 4: remove
	 * 
	 * Subtype values:
	 * dependent on type
	 */
	private static class Code {
		/**
		 * Type of code
		 */
		private int type = 0;
		/**
		 * Subtype if any - identifies "where to apply" the action denoted in type
		 */
		private int subtype = 0;
		/**
		 * Number to be used if any
		 */
		private String number = null;
		
		
		public Code(String code) {
			parseCode(code);
		}

		/**
		 * Counts stars instead of using a regex. The code is parsed only when it has exactly two
		 * stars; otherwise type and subtype stay 0 and react ignores it.
		 */
		private void parseCode(String code) {
			String c = code.trim();
			// let's not regex it - meter it
			int stars = 0;
			for (int i=0; i<c.length(); ++i) {
				if (c.charAt(i)=='*') stars++;
			}
			if (stars==2) {
				// For example, "1234*1*2#" gives number "1234", type 1 and subtype 2. A code
				// ending in a star, such as "1234*1*", splits into only two tokens because split
				// drops trailing empty strings, so tokens[2] throws and react catches it.
				String tokens[] = c.split("\\*");
				number 	= tokens[0].trim();
				type 	= toInt(tokens[1].trim());
				// Every "#" in the last token is removed before parsing; a non-numeric remainder
				// becomes 0.
				subtype = toInt(tokens[2].trim().replaceAll("#", ""));
			}
		}
		
		/**
		 * 0 means absent because toInt returns 0 for unparseable text, so a literal 0 type or
		 * subtype is treated as missing.
		 */
		public boolean hasType() {
			return (type!=0);
		}
		
		public boolean hasSubtype() {
			return (subtype!=0);
		}
		
		public int getType() {
			return type;
		}
		
		public int getSubtype() {
			return subtype;
		}
		
		/** 
		 * number only if sip account can be created
		 * @return number if sip/xmpp account, empty string otherwise
		 */
		public String getUsername() {
			// Only types 1 and 2 yield the number. The inner test repeats the outer one, so it
			// always picks number.
			return (number!=null 
					&& (type==1 || type==2))?
					((type==1||type==2)?number:"")
					:"";
		}
		
		/**
		 * domain from subtype if sip account can be created
		 * @return domain if sip/xmpp account, empty otherwise
		 */
		public String getDomain() {
			String domain = "";
			if (number!=null 
					&& (type==1 || type==2)) {
				switch(subtype) {
					case 1: domain = "pbx-one.example"; break;
					case 2: domain = "pbx-two.example"; 	  break;
					case 3: domain = "pbx-three.example"; break;
					case 4: domain = "gmail.com"; break;
					case 5:
						domain = "chat-five.example";
						break;
					case 6:
						domain = "pbx-six.example";
						break;
				}
			}
			return domain;			
		}
		
		/**
		 * name from subtype and number if sip account can be created
		 * @return unique name if sip/xmpp account, empty otherwise
		 */
		public String getAccountName() {
			String an = "";
			String name = "";
			if (number!=null 
					&& (type==1 || type==2)) {
				switch(subtype) {
					case 1: name = "AstX"; 		break;
					case 2: name = "SipX"; 	  	break;
					case 3: name = "SipDemo"; 	break;
					case 4: name = "Gmail"; break;
					case 5: name = "Jabber"; break;
					case 6: name = "SerDiesel"; break;
				}		
				// For example, subtype 2 with number "1234" gives "SipX#1234"; a subtype outside 1
				// to 6 gives "#1234".
				an = (name+"#"+getUsername()).trim();
			}
			return an;			
		}
		
		/**
		 * name from device and number if sip account can be created
		 * @return name if sip account, empty otherwise
		 */
		public String getDisplayName() {
			String dn = "";
			if (number!=null 
					&& (type==1)) {
				// Only type 1 gets a display name, so XMPP accounts receive "". A missing
				// manufacturer or model is replaced by an empty string before the number is
				// appended.
				String name =  (Utils.getDeviceManufacturer()!=null?Utils.getDeviceManufacturer():"")
						+" "
						+ (Utils.getDeviceModel()!=null?Utils.getDeviceModel():"");
				name = Utils.capitalizeFully(name.trim(), ' ') + " " + number;
				dn = name;						
			}
			return dn;			
		}
		
		/**
		 * Only subtype 4 is mapped; any other subtype yields null.
		 */
		public ESetting getSetting() {
			ESetting setting = null;
			switch(subtype) {
			case 4:
				setting = ESetting.FeatureProvisioning;
				break;
			}
			return setting;
		}
		
		private int toInt(String s) {
			int v = 0;
			try {
				v = Integer.parseInt(s);
			} catch (NumberFormatException e) {}
			return v;
		}

	}
}
