/*
 * Ordered list of open screen messages, with the last element as the top, plus a dirty flag. Push,
 * pop and removeAt each set the flag, and only clearDirty resets it. Nothing here locks or checks
 * bounds. Callers synchronize on the instance, and pop or peek on an empty stack throw from the
 * underlying Vector.
 */
package com.solmetro.gd.service.ui;

import com.solmetro.gd.utils.UiMessage.ScreenMessage;

import java.util.Vector;

final class ViewStack
{
    private boolean dirty;
    private Vector views;

    public ViewStack()
    {
        dirty = false;
        views = new Vector();
    }

    public final ScreenMessage viewAt(int i)
    {
        return (ScreenMessage)views.elementAt(i);
    }

    public final void pop()
    {
        views.removeElementAt(views.size() - 1);
        dirty = true;
    }

    public final void push(ScreenMessage screenmessage)
    {
        views.addElement(screenmessage);
        dirty = true;
    }

    public final ScreenMessage peek()
    {
        return (ScreenMessage)views.lastElement();
    }

    public final void removeAt(int i)
    {
        views.removeElementAt(i);
        dirty = true;
    }

    public final boolean isEmpty()
    {
        return views.isEmpty();
    }

    public final int size()
    {
        return views.size();
    }

    public final boolean isDirty()
    {
        return dirty;
    }

    public final void clearDirty()
    {
        dirty = false;
    }
}
