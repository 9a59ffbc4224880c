/*
 * Shows the change history of one forum message in a list. onCreate reads the element key and the
 * message's two ids from the start bundle, builds a ForumMsgChangesController with them and binds
 * it to the list view. The controller then supplies the title and handles the messages the base
 * class does not. saveState writes the ids under the same keys onCreate reads.
 */
package ru.talvovan.app_288000054410;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import app.marks.ForumMsgChangesController;

import model.ElementCodec;

import logging.Logger;

import app.ui.BundleUtils;

/**
 * Активити истории изменений в одном сообщении форума.
 */
public class ForumOneMsgChangesActivity
	extends BaseActivity
	implements View.OnClickListener
{
	/**
	 * These ids stay -1 when no start bundle arrives. extraId is never changed and reaches the
	 * controller as -1.
	 */
	private int elementIndex = -1;
	private int elementId = -1;
	private	int msgSerId = -1;
	private int msgNumId = -1;
	private int extraId = -1;
	private ForumMsgChangesController controller;
	
	@Override
	public String getTag() {
		// Embeds the element id and index, then the two message ids. For example, ids 5, 2, 10 and
		// 3 give element=5:2;msg=10:3.
		return String.format("ForumOneMsgChangesActivity:element=%d:%d;msg=%d:%d",
			elementId, elementIndex, msgSerId, msgNumId);
	}

	/**
	 * Обновляет заголовок текстом, который предоставляет контроллер истории изменений.
	 */
	@Override
	public void updateTitle() {
		super.updateTitle();

		setActionBarTitle(controller.getTitle());
		refreshActionBar();
	}
	
	@Override
	public boolean handleMessage(Message message)
	{
		if (super.handleMessage(message)) return true;

		// Without a controller, the message is logged and reported as not handled.
		if (controller != null) {
			return controller.handleMessage(message);
		}
		else
		{
			Logger.warn("forumOneMsgChangesRepresentationController", "handleMessage");
		}
		
		return false;
	}

	@Override
	protected void onCreate(Bundle state) {
		
		super.onCreate(state);
		View rootView = BaseActivity
			.getInflater(this)
			.inflate(R.layout.activity_one_forum_msg_changes_history, null);
		setContentView(rootView);
		
		ListView view = (ListView)rootView
			.findViewById(R.id.forumMsgChangesListView);
		elementId = -1;
		elementIndex = -1;
		msgSerId = -1;
		msgNumId = -1;
		extraId = -1;
		// Replaced by whatever getStartBundle returns. When that is null, the -1 defaults above
		// remain.
		state = getStartBundle(state);
		if (state != null)
		{
			String elementKeyStr = BundleUtils.getString(state, "bundle_param_element", "");
			// first is taken as the element id and second as its index, the same order saveState
			// passes to ElementCodec.encode.
			Logger.ElementKey elementKey = ElementCodec.parseKey(elementKeyStr);
			elementId = elementKey.first;
			elementIndex = elementKey.second;
			msgSerId = BundleUtils.getInt(state, "forum_msg_ser_id", -1);
			msgNumId = BundleUtils.getInt(state, "forum_msg_num_id", -1);
		}
		controller = new ForumMsgChangesController(this, elementIndex, elementId,
			msgSerId, msgNumId, extraId);
		controller.bindListView(view);
	}

	@Override
	public void onClick(View view) 
	{}
	
	@Override
	public void saveState(Bundle outState)
	{
		if (outState == null) return;
		
		// Any exception is swallowed. If encode throws, none of these ids are written to outState.
		try {
			String elementKeyStr = ElementCodec.encode(elementId, elementIndex);
			BundleUtils.putString(outState, "bundle_param_element", elementKeyStr);
			BundleUtils.putInt(outState, "forum_msg_ser_id", msgSerId);
			BundleUtils.putInt(outState, "forum_msg_num_id", msgNumId);
		}
		catch(Exception ex) {}
	}
}
