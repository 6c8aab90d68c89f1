/*
 * Keeps a stack of open screen messages and tells registered Android Handlers about changes to it
 * and about UI messages. openView and closeView change the stack, and after each change they send
 * message 1051 to every handler. Later, processPending sees the stack's dirty flag and acts on the
 * top screen. It looks up that screen's controller, gives it the open instruction and dispatches
 * the screen message. When the stack has become empty, it dispatches a ScreenChangeMessage for the
 * last screen it showed. All stack access locks on the viewStack object. Both lastOpened and the
 * handler list are shared through the single instance.
 */
package com.solmetro.gd.service.ui;

import android.os.Handler;
import android.os.Message;

import com.solmetro.gd.ndkproxy.GDLog;
import com.solmetro.gd.ndkproxy.enterprise.GDEPasswordChanger;
import com.solmetro.gd.ndkproxy.enterprise.GDEPasswordUnlock;
import com.solmetro.gd.ndkproxy.enterprise.GDEProvisionManager;
import com.solmetro.gd.ndkproxy.ui.ActivationRequestSender;
import com.solmetro.gd.ndkproxy.ui.GDBlock;
import com.solmetro.gd.ndkproxy.ui.GDEnterpriseProvisionUI;
import com.solmetro.gd.ndkproxy.ui.GDRemoteLock;
import com.solmetro.gd.ndkproxy.ui.LearnMoreView;
import com.solmetro.gd.ndkproxy.ui.ProvisionViewOpener;
import com.solmetro.gd.service.ServiceManager;
import com.solmetro.gd.utils.MessageFactory;
import com.solmetro.gd.utils.UiMessage;
import com.solmetro.gd.utils.UiMessage.DialogMessage;
import com.solmetro.gd.utils.UiMessage.ScreenBaseMessage;
import com.solmetro.gd.utils.UiMessage.ScreenChangeMessage;
import com.solmetro.gd.utils.UiMessage.ScreenMessage;
import com.solmetro.gd.utils.UiMessage.TypedMessage;
import com.solmetro.gd.utils.UiMessage.UiScreen;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class UIStateManager
{

    /**
     * Created lazily by getInstance, which is synchronized on the class, so at most one manager
     * exists.
     */
    private static UIStateManager instance = null;
    /**
     * Screen message that processPending last showed. When the stack empties, it is announced once
     * as a screen change and then reset to null, so later empty passes announce nothing.
     */
    private ScreenMessage lastOpened;
    /**
     * Also the monitor for every read or change of the stack in this class.
     */
    private ViewStack viewStack;
    /**
     * Handlers that receive a copy of every dispatched or notification message. They are added
     * through addHandler and are never removed here.
     */
    private List handlers;

    private UIStateManager()
    {
        lastOpened = null;
        viewStack = new ViewStack();
        handlers = new ArrayList();
    }

    public void dispatch(UiMessage uimessage)
    {
        // MessageFactory turns the UI message and its type into an Android Message, which then
        // goes to every registered handler.
        notifyHandlers(MessageFactory.create(uimessage.messageType, uimessage));
    }

    /**
     * Returns false on an empty stack. Otherwise it returns true only when the top entry's screen
     * is the given one.
     */
    private boolean isCurrentView(UiScreen uiscreen)
    {
        synchronized(viewStack)
        {
            if(viewStack.isEmpty())
                return false;
            ScreenMessage t = viewStack.peek();
            return (t.screen != uiscreen)?  false: true;
        }
    }

    private void notifyHandlers(Message message)
    {
        Iterator iterator;
        iterator = handlers.iterator();
      Handler handler;
      while(iterator.hasNext()){
      handler = (Handler)iterator.next();
        GDLog.log(16, (new StringBuilder()).append("UIStateManager: sending ").append(message).append(" to:").append(handler).append("\n").toString());
          // Message.obtain(message) makes a fresh copy for each handler, because one Message
          // instance cannot be queued more than once.
          handler.sendMessage(Message.obtain(message));

      }
    }

    /*
     * Views with id 10 are left alone. Every other stacked view whose id is not below the new
     *  view's id is removed; a stacked view with a lower id blocks the new view (returns false).
     */
    private boolean clearLowerPriority(ScreenMessage screenmessage)
    {
        // A new view with id 10 is always allowed and clears nothing. Example with stack ids [3,
        // 7, 10] and a new id of 5: index 2 (id 10) is skipped, index 1 (id 7 >= 5) is removed,
        // and index 0 (id 3 < 5) returns false. The removal of 7 stays in place even though the
        // open is refused.
        if(screenmessage.screenId == 10)
            return true;
      ScreenMessage stackedView;
      synchronized(viewStack){
        // Walks from the top down, so removeAt(r) only shifts entries above r, which have already
        // been visited.
        for (int r=viewStack.size()-1; r>=0;r--){
            stackedView= viewStack.viewAt(r);

        if(stackedView.screenId != 10){
            if(stackedView.screenId >= screenmessage.screenId){
                viewStack.removeAt(r);
            }
            else{
                return false;
            }
        }
        }
        }
        return true;

    }

    public static synchronized UIStateManager getInstance(){
        if(instance == null)
            instance = new UIStateManager();
        return instance;
    }

    public final void addHandler(Handler handler){
        handlers.add(handler);
    }

    public final void openFromMessage(Message message)  {
        // The message's obj must be a ScreenMessage, otherwise the cast throws ClassCastException.
        openView((ScreenMessage)message.obj);
    }

    /**
     * Always returns true, even when there was nothing to pop.
     */
    public final boolean closeView(){
        synchronized(this.viewStack){
          if(viewStack.isEmpty()){
            /* there is no current view to close, so the call is ignored */
              GDLog.log(13
                  , "UIStateManager: tried to close the current view but the view stack is empty\n");
          }else {
            /* we can pop the current view */
              viewStack.pop();
            // The notification is sent while the stack lock is still held, right after the pop
            // marks the stack dirty.
            notifyHandlers(MessageFactory.create(1051));
          }
      }
        // Called outside the lock, and it runs even when the stack was empty and nothing was
        // popped.
        ServiceManager.getInstance().onViewClosed();
        return true;
    }

    public final boolean dispatchCommand(TypedMessage typedmessage){
        dispatch(typedmessage);
        return true;
    }

    public final boolean openView(ScreenMessage screenmessage){

        // A progress screen that is already on top is not stacked again. The call reports success
        // without any handler notification.
        if((screenmessage.screen == com.solmetro.gd.utils.UiMessage.UiScreen.UI_SCREEN_PROVISION_PROGRESS) && isCurrentView(screenmessage.screen))
            return true;
        // This step may already have removed stacked views when it returns false.
        boolean allowed = clearLowerPriority(screenmessage);
        if(allowed){
          synchronized(viewStack){
            viewStack.push(screenmessage);
          }
            // Notification happens after the lock is released. The screen itself is shown later by
            // processPending.
            notifyHandlers(MessageFactory.create(1051));
        }
        return allowed;
    }

    public final boolean dispatchChecked(DialogMessage dialogmessage){
        // Dismissable dialogs are always dispatched. Other dialogs go out only while their screen
        // is on top, and otherwise they are dropped with a false result.
        if(dialogmessage.dismissable || isCurrentView(dialogmessage.screen)){
            dispatch(dialogmessage);
            return true;
        }
        return false;
    }

    public final boolean dispatchGated(ScreenBaseMessage screenbasemessage){

        // The message is delivered only while its screen is the top view. Otherwise it is
        // discarded and false is returned.
        if(isCurrentView(screenbasemessage.screen)){
            dispatch(screenbasemessage);
            return true;
        }else {
            return false;
        }
    }

    /**
     * Does nothing unless push, pop or removeAt has set the dirty flag since the last pass. The
     * lock stays held for the whole method, so the controller setup and dispatch see a stable top
     * entry.
     */
    public final void processPending(){
      ScreenMessage screenmessage;
        synchronized(viewStack)
        {
          if(!viewStack.isDirty()){
            return;
          }

            // The flag is cleared before acting, so calling this again without a new stack change
            // is a no-op.
            viewStack.clearDirty();
          if(viewStack.isEmpty()){
            /*
             * if there are no views to be shown, announce a screen change away from the
             *  last opened view
             */
            if(lastOpened == null)
              return;
            // The screen change names the screen that was last shown, not anything currently on
            // the stack.
            dispatch(new ScreenChangeMessage(lastOpened.screen));
            lastOpened = null;
          }else{
            /* show the current view */
              screenmessage = viewStack.peek();
              com.solmetro.gd.service.ui.ViewController viewcontroller = null;
              Class controllerClass=null;
              // Maps the top screen to its controller class. Several lock, block and password
              // screens share one controller, and unmapped screens fall to the default case.
              switch(screenmessage.screen){
              case UI_SCREEN_WELCOME:
                  controllerClass = ProvisionViewOpener.class;
                  break;
              case UI_SCREEN_PROVISION:
                  controllerClass = GDEProvisionManager.class;
                  break;
              case UI_SCREEN_PROVISION_PROGRESS:
                  controllerClass = GDEnterpriseProvisionUI.class;
                  break;
              case UI_SCREEN_SET_PASSWORD:
              case UI_SCREEN_CHANGE_PASSWORD:
                  controllerClass = GDEPasswordChanger.class;
                  break;
              case UI_SCREEN_UNLOCK:
              case UI_SCREEN_UNLOCK_WITH_PIN:
              case UI_SCREEN_UNLOCK_AFTER_TIMEOUT:
              case UI_SCREEN_ACTIVATION_UNLOCK:
                  controllerClass = GDEPasswordUnlock.class;
                  break;
              case UI_SCREEN_BLOCK:
              case UI_SCREEN_DEVICE_WIPE:
              case UI_SCREEN_INTERAPP_LOCK:
              case UI_SCREEN_PLEASEWAIT:
              case UI_SCREEN_GET_ACCESS_KEY:
              case UI_SCREEN_BLOCK_REMOTE_LOCKED:
                  controllerClass = GDBlock.class;
                  break;
              case UI_SCREEN_REMOTE_LOCK:
                  controllerClass = GDRemoteLock.class;
                  break;
              case UI_SCREEN_LEARN_MORE:
                  controllerClass = LearnMoreView.class;
                  break;
              case UI_SCREEN_ACTIVATION_DELEGATION_SELECTION:
                  controllerClass = ActivationRequestSender.class;
                  break;
              default:
                  controllerClass = null;
                  break;
              }
            // Each controller is a singleton fetched through its own getInstance.
            if (controllerClass == ProvisionViewOpener.class)
                viewcontroller = ProvisionViewOpener.getInstance();
            else if (controllerClass == GDEProvisionManager.class)
                viewcontroller = GDEProvisionManager.getInstance();
            else if (controllerClass == GDEnterpriseProvisionUI.class)
                viewcontroller = GDEnterpriseProvisionUI.getInstance();
            else if (controllerClass == GDEPasswordChanger.class)
                viewcontroller = GDEPasswordChanger.getInstance();
            else if (controllerClass == GDEPasswordUnlock.class)
                viewcontroller = GDEPasswordUnlock.getInstance();
            else if (controllerClass == GDBlock.class)
                viewcontroller = GDBlock.getInstance();
            else if (controllerClass == GDRemoteLock.class)
                viewcontroller = GDRemoteLock.getInstance();
            else if (controllerClass == ActivationRequestSender.class)
                viewcontroller = ActivationRequestSender.getInstance();
            else if (controllerClass == LearnMoreView.class)
                viewcontroller = LearnMoreView.getInstance();
            // The controller gets the open instruction before the handlers receive the screen
            // message.
            viewcontroller.setOpenInstruction(screenmessage);
            dispatch(screenmessage);
            // Remembered so that an emptied stack can later announce a change away from this
            // screen.
            lastOpened = screenmessage;


          }
        }
        return;
    }



    public final void handleClientOpenRequest()
    {
        ScreenMessage screenmessage;
        // Only the peek happens under the lock. An empty stack is logged and the method returns
        // without closing anything.
        synchronized(viewStack) {
        /*
         * if there wasn't a view stack, this is odd. there wouldn't be a need to close a view if
         *  there was no view in the stack
         */
            if(viewStack.isEmpty()){
                GDLog.log(13, "UIStateManager.handleClientOpenViewRequest: _viewStack is empty!\n");
                return;
            }
            screenmessage = viewStack.peek();
        }
        new ScreenChangeMessage(screenmessage.screen);
        // closeView takes the lock again, pops the current top and notifies the handlers.
        closeView();
    }

}
