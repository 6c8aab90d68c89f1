/*
 * Runs one incoming intent through the side channel on whatever thread executes it, updating the
 * registry's state along the way. The state is set to 2 on entry. A parsed message is offered to
 * the registry, and if the registry does not handle it the intent is queued for later. An intent
 * the side channel cannot parse sets the state back to 0.
 */
package com.solmetro.gt.ndkproxy.icc;

import android.content.ComponentName;
import android.content.Intent;

import com.solmetro.gt.sidechannel.SideChannelMessage;
import com.solmetro.gt.sidechannel.SideChannelService;
import com.solmetro.gt.ndkproxy.util.GTLog;

public final class IntentDispatchTask implements Runnable {
    public IntentDispatchTask(final Intent intent, final IccConnectionRegistry mgr, final ComponentName caller,
            final SideChannelService channel) {
        this.intent = intent;
        this.manager = mgr;
        this.callingActivity = caller;
        this.sideChannel = channel;
    }

    @Override
    public final void run() {
        manager.setState(2);
        GTLog.log(16, logTag, "run() IN: sideChannel:" + sideChannel + ", callingActivity:" + callingActivity + "\n");
        // The caller is passed in string form, or null when no calling activity is known.
        SideChannelMessage scm = sideChannel.parseIncomingIntent(intent, callingActivity == null ? null : callingActivity.toString());
        if (scm != null) {
            if (!manager.handleSideChannelMessage(scm.senderPackage, scm.senderActivity, scm.commandType, scm.annotations)) {
                GTLog.log(16, logTag, "run(): sideChannel: queuing for later processing: " + sideChannel + ", callingActivity:" + callingActivity + "\n");
                manager.queueIntent(intent, callingActivity);
            }
        } else {
            manager.setState(0);
        }
        GTLog.log(16, logTag, "run() OUT\n");
    }

    private static final String logTag = IntentDispatchTask.class.getName();
    final Intent intent;
    final IccConnectionRegistry manager;
    final ComponentName callingActivity;
    final SideChannelService sideChannel;
}
