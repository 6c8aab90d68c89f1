/*
 * Contract through which UIStateManager hands a screen controller the screen message to open.
 */
package com.solmetro.gd.service.ui;

import com.solmetro.gd.utils.UiMessage.ScreenMessage;

public interface ViewController
{
    void setOpenInstruction(ScreenMessage screenmessage);

}
