/*
 * Names the intent of the account editor screen, creating a new account or editing one. Each
 * constant also carries mutable fields: the template for creation, or the account to edit. Because
 * enum constants are single shared instances, values set here persist and are visible to every
 * user until overwritten.
 */
package com.lanvino.voip.uicontroller.accounts;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.util.Log;

public enum EAccountAction {
	/** intent is to create a new account type */
	eCreateNew,
	
	/** intent is to edit existing account */
	eEdit;
	
	private AccTemplate mAccountTemplateForCreateNew;
	private Account mAccountToEdit;
	
    public void setAccount(Account aAccount){
        mAccountToEdit = aAccount;
    }

    public Account getAccount(){
        return mAccountToEdit;
    }

    public AccTemplate getAccountTemplate(){
        return mAccountTemplateForCreateNew;
    }
    
    public void setAccTemplate(AccTemplate aAccountTemplate){
        // A null template is logged as an error but still stored, clearing any previous template.
        if(aAccountTemplate == null){
            Log.e("EAccountAction", "not expected value: accountTemplate==null");
        }
        mAccountTemplateForCreateNew = aAccountTemplate;
    }
}
