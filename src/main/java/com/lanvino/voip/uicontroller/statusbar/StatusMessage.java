/*
 * Holds one status-bar message as public, mutable fields: text, title, category and severity type.
 * The constructors fill these from explicit values, from plain text with the application name as
 * title, or from a BriaError reported as an error.
 */
package com.lanvino.voip.uicontroller.statusbar;

import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Utils;
import com.solmetro.gd.R;

public class StatusMessage {

    public enum EStatusMsgType
    {
        MSG_TYPE_ERROR,
        MSG_TYPE_URGENT,
        MSG_TYPE_STATUS
    }
    public enum EStatusMsgCategory
    {
        NETWORK_CATEGORY,
        LOGIN_CATEGORY,
        PHONE_CATEGORY,
        OTHER_CATEGORY,
        SEND_LOG_CATEGORY
    }

    /**
     * Defaults apply only to the no-argument constructor: empty text and title, OTHER_CATEGORY,
     * MSG_TYPE_STATUS.
     */
    public String Message = "";
    public String Title = "";
    public EStatusMsgCategory Category = EStatusMsgCategory.OTHER_CATEGORY;
    public EStatusMsgType Type = EStatusMsgType.MSG_TYPE_STATUS;

    public StatusMessage(String message, String title, EStatusMsgCategory category, EStatusMsgType type)
    {
        Message = message;
        Title = title;
        Category = category;
        Type = type;
    }
    public StatusMessage(String aMsg)
    {
        // Plain text becomes an ordinary status message titled with the application name.
        this(aMsg,Utils.getApplicationName(),EStatusMsgCategory.OTHER_CATEGORY, EStatusMsgType.MSG_TYPE_STATUS);
    }
    public StatusMessage() {}
    public StatusMessage (com.lanvino.common.util.BriaError aError, EStatusMsgCategory aCategory)
    {
        // A null error still yields a message, using the localized unknown-error string as its
        // text.
        if (aError != null) {
            Message = aError.getDescription();
        } else {
            Message = LocalString.getStr(R.string.tUnknownError);
        }
        // Type is always MSG_TYPE_ERROR here, whatever category is passed.
        Type = EStatusMsgType.MSG_TYPE_ERROR;
        Title = Utils.getApplicationName();
        Category = aCategory;
    }
}
