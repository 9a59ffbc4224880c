/*
 * Handles the subscribe or unsubscribe menu item. It reads the element's current subscription
 * state, asks for confirmation with text that matches that state, and passes the state to
 * SubscriptionDialogListener, which acts on the answer.
 */
package app.forums;

import android.view.View;

import ru.talvovan.app_288000054410.DialogActivity;
import ru.talvovan.app_288000054410.BaseActivity;
import ru.talvovan.app_288000054410.utils.DialogInfo;
import model.ElementCodec;
import app.state.ElementAccess;

class SubscriptionClickListener implements View.OnClickListener
{

	final ForumsFragment activity;
	final ElementCodec forum;

	SubscriptionClickListener(ForumsFragment activity, ElementCodec forum)
	{
		this.activity = activity;
		this.forum = forum;
	}

	@Override
	public void onClick(View v)
	{
		final boolean forumSubscribed = ElementAccess.isSubscribed(forum);
		String text = forumSubscribed ? "Отписаться от канала?" : "Подписаться на канал?";
		DialogInfo dialog = new DialogInfo("Каналы", text, 2, -1);
		DialogActivity.showDialog((BaseActivity)activity.getActivity(), dialog, new SubscriptionDialogListener(this, forumSubscribed), false);
	}
}
