/*
 * Shows the IM UI controller's last session and keeps it current. onRefresh picks the session,
 * names the remote party, marks the session read and loads a copy of its messages into the list.
 * The IM observer callbacks reload that copy when messages arrive, are queued, fail or are added.
 * Sending goes through the controller, and the user's typing is reported through a
 * TypingNotificator whose events set the session's typing flag and send it. The observer is
 * attached in onCreate and detached in onDestroy, so it stays attached while the screen is
 * stopped.
 */
package com.lanvino.voip.ui.im;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.im.ITypingNotificator;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.im.InstantMessage.EInstantMessageType;
import com.lanvino.common.controller.im.TypingNotificator;
import com.lanvino.common.controller.im.protocols.IImManager.EImErrorType;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.util.BriaError;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.uicontroller.im.IImUICtrlObserver;
import com.solmetro.gd.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The messages of the IM UI controller's last session, oldest first, with a field and a button
 * to send one more. Opening it marks the session read. The other party's typing shows above the
 * field; the user's typing is sent to the other party as its TypingNotificator times it.
 */
public class ImConversationScreen extends IMBaseScreen implements IImUICtrlObserver, View.OnClickListener {

	private ImSession				mSession;
	private List<InstantMessage>	mMessages = new ArrayList<InstantMessage>();
	private BaseAdapter				mAdapter;
	private EditText				mInput;
	private TextView				mTypingView;
	private TypingNotificator		mTyping;

	public ImConversationScreen(MainActivity mainActivity) {
		super(mainActivity);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.im_conversation_screen;
	}

	@Override
	protected void onCreate() {
		mInput = (EditText) getScreenLayout().findViewById(R.id.etImMessage);
		getScreenLayout().findViewById(R.id.bImSend).setOnClickListener(this);
		mTypingView = (TextView) getScreenLayout().findViewById(R.id.tvImTyping);
		mTyping = new TypingNotificator(new ITypingNotificator() {
			@Override
			public void onNotifyEvent(ETypingNotification notification) {
				// ClearTyping only hides the remote party's typing line. Any other event, when
				// there is a session, sets the session's typing flag, false only for StopTyping,
				// and sends it to the remote party.
				if (notification == ETypingNotification.ClearTyping) {
					mTypingView.setVisibility(View.GONE);
				} else if (mSession != null) {
					mSession.setUserTyping(notification != ETypingNotification.StopTyping);
					mImUICtrl.sendTypingNotification(mSession);
				}
			}
		});
		mInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Only a non-empty field counts as typing, so clearing the field after a send
				// reports nothing.
				if (mSession != null && s.length() > 0)
					mTyping.sendTypingNotification();
			}
		});
		// Reads mMessages at each call, so reloadMessages can swap in a new list and just notify.
		mAdapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return mMessages.size();
			}

			@Override
			public Object getItem(int position) {
				return mMessages.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View view, ViewGroup parent) {
				if (view == null)
					view = View.inflate(getMainActivity(), R.layout.im_message_item, null);
				InstantMessage message = mMessages.get(position);
				TextView text = (TextView) view.findViewById(R.id.tvImMessageText);
				// a time stamp entry shows its time
				text.setText(message.getMessageType() == EInstantMessageType.TimeStamp && message.getMessageDate() != null
						? DateFormat.getDateTimeInstance().format(message.getMessageDate()) : message.getMessage());
				// Outgoing messages align to the end side; incoming messages and time stamp rows
				// align to the start.
				text.setGravity(message.getMessageType() == EInstantMessageType.Outgoing ? android.view.Gravity.END : android.view.Gravity.START);
				return view;
			}
		};
		((ListView) getScreenLayout().findViewById(R.id.lvImMessages)).setAdapter(mAdapter);
		getMainActivity().getUIController().getImUICBase().getObservable().attachObserver(this);
	}

	@Override
	protected void onRefresh() {
		mSession = mImUICtrl.getLastIMSession();
		// With no session, mSession is left null, so sends and typing are ignored while the rows
		// already loaded stay on screen.
		if (mSession == null)
			return;
		((TextView) getScreenLayout().findViewById(R.id.tvImRemoteName)).setText(
				TextUtils.isEmpty(mSession.getRemoteName()) ? mSession.getRemoteAddress() : mSession.getRemoteName());
		// Opening or refreshing the conversation counts as reading it.
		mImUICtrl.markImSessionAsRead(mSession);
		reloadMessages();
	}

	private void reloadMessages() {
		// Takes a copy of the controller's list, so later changes there show only after the next
		// reload.
		mMessages = mSession != null ? new ArrayList<InstantMessage>(mImUICtrl.getMessages4Session(mSession)) : new ArrayList<InstantMessage>();
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		String text = mInput.getText().toString().trim();
		if (mSession == null || TextUtils.isEmpty(text))
			return;
		// The field is cleared only when sendMessage reports success, so a failed text stays for
		// another try; the reload below runs either way.
		if (mImUICtrl.sendMessage(new InstantMessage(mSession, EInstantMessageType.Outgoing, text)))
			mInput.setText("");
		mTyping.stopLastTyping();
		reloadMessages();
	}

	@Override
	protected void onDestroy() {
		getMainActivity().getUIController().getImUICBase().getObservable().detachObserver(this);
	}

	@Override
	public void onMessageReceived(InstantMessage message) {
		// Sessions are compared by reference. A message for another session is ignored, while a
		// message for this session is marked read at once because it is on screen.
		if (message.getImSession() == mSession) {
			mImUICtrl.markImSessionAsRead(mSession);
			reloadMessages();
		}
	}

	@Override
	public void onMessageQueued(InstantMessage message, String sessionKey) {
		// These reloads run for a message in any session; reloadMessages reads only mSession, so
		// another session's event just redraws the same rows.
		reloadMessages();
	}

	@Override
	public void onMessagesAddedToSession() {
		reloadMessages();
	}

	@Override
	public void onMessageDeliveryFailed(InstantMessage message) {
		reloadMessages();
	}

	/**
	 * Presence, session list, account, unread count, error and shutdown events don't change what
	 * this screen shows.
	 */
	@Override
	public void onPresenceUpdate(Presence presence) {
	}

	@Override
	public void onRemotePartyPresenceUpdate(Presence presence) {
	}

	@Override
	public void onUserTyping(ImSession session) {
		// Typing in other sessions is ignored; the typing line follows this session's flag.
		if (session != mSession)
			return;
		mTypingView.setVisibility(session.isUserTyping() ? View.VISIBLE : View.GONE);
		mTyping.resetClientStopedTyping();
	}

	@Override
	public void onImSessionListChanged() {
	}

	@Override
	public void onAccountChangedDeletedOrAdded() {
	}

	@Override
	public void onUnreadMessageNumberUpdated(int unreadMessages) {
	}

	@Override
	public void onError(EImErrorType errorType, BriaError error, Object data) {
	}

	@Override
	public void onImUIShutdown() {
	}

	/** The session list opens a conversation without a back stack; the back key returns to it. */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK)
			return false;
		// Consumes the back key after showing the session list; other keys return false and get
		// their default handling.
		getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImSessionScreen, false);
		return true;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.ImConversationScreen;
	}

	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState screenState) {
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState screenState) {
	}
}
