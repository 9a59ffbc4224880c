/*
 * Acts on the answer from the subscription confirmation dialog, and only button index 2 proceeds.
 * If the element was subscribed, its row is first removed from the fragment's shared forums list
 * and the adapter is notified. ChannelActions.showConfirm is then called with the inverted state.
 */
package app.forums;

import app.ui.ChannelActions;
import app.adapter.ForumsAdapter;
import model.ElementCodec;
import ru.talvovan.app_288000054410.BaseActivity;
import ru.talvovan.app_288000054410.utils.DialogInfo;

class SubscriptionDialogListener implements DialogInfo.ConfirmCallback
{

	final SubscriptionClickListener outer;

	final boolean subscribed;
		
	SubscriptionDialogListener(SubscriptionClickListener outer, boolean subscribed)
	{
		this.outer = outer;
		this.subscribed = subscribed;
	}
	@Override
	public void onResult(DialogInfo info, int idx)
	{
		if(idx != 2)
			return;
		if(subscribed)
		{
			Object object = null;
			if(outer.activity.adapter != null)
			{
				for(int i = 0; i < outer.activity.forums.size(); i++)
				{
					object = outer.activity.forums.get(i);
					ElementCodec forum = null;
					if(object != null)
					{
						if((object instanceof ElementCodec))
							forum = (ElementCodec)object;
						else if((object instanceof ForumsAdapter.Row))
						{
							ForumsAdapter.Row wp = (ForumsAdapter.Row)object;
							Object item = wp.item;
							if(item != null && (item instanceof ElementCodec))
								forum = (ElementCodec)item;
						}
					}
					// Rows are matched with equals and only the first match is removed. The list
					// is changed only when the adapter exists.
					if(forum != null && forum.equals(outer.forum))
					{
						outer.activity.forums.remove(object);
						break;
					}
				}
				outer.activity.adapter.notifyDataSetChanged();
			}
		}
		ChannelActions.showConfirm(outer.forum, (BaseActivity)outer.activity.getActivity(), null, !subscribed, "Каналы", null, true);
	}

}
