/*
 * Shows the user's list of channels and related elements, builds a popup menu for each row and
 * reacts to app-wide messages. reloadForums gathers the elements: service items in services mode,
 * otherwise pinned elements, subscriptions and the current user's children. It sorts them with one
 * of three comparators and refills the forums list, which the adapter shares. setupView must run
 * before the list is shown, because it creates the adapter and finds the views. EntityEntryTask
 * and EntityChangePositionTask do their network work off the UI thread and return results to
 * handleMessage as messages 155 and 154. Manual reordering is allowed only when sortingMode is 1,
 * and ForumSorter.saveOrder persists each move.
 */
package app.forums;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import app.adapter.ForumsAdapter;
import core.CurrentUser;
import logging.Logger;
import app.core.MessageFlags;
import account.AccountFlags;
import app.db.DatabaseHelper;
import app.db.ElementRepository;
import model.ElementCodec;
import app.elements.ElementFactory;
import app.model.ElementKinds;
import app.element.ServiceItem;
import app.marks.AppSettings;
import app.state.ElementAccess;
import app.counters.ForumMarks;
import app.state.ForumSorter;
import app.ui.BundleUtils;
import util.ConnectionUtils;
import app.ui.JsonUtils;
import app.ui.ListStyler;
import app.ui.LogUtils;
import app.ui.MovePolicy;
import app.ui.PopupMenu;
import app.ui.PreferenceUtils;
import app.ui.ResourceStrings;
import app.ui.SettingsStore;
import app.ui.ShortcutStore;
import app.ui.Task;
import app.ui.UrlTemplates;
import app.ui.MessageActions;
import app.ui.ViewUtils;
import app.util.ParamsParser;
import app.util.StringUtils;

import org.json.JSONObject;

import ru.talvovan.app_288000054410.BaseActivity;
import ru.talvovan.app_288000054410.ContactsMainMenuActivity;
import ru.talvovan.app_288000054410.R;
import utils.BitmapLoader;

public class ForumsFragment extends MarksBaseFragment implements OnClickListener
{	
	
    /**
     * The adapter receives this same list object in setupView, and SubscriptionDialogListener also
     * reads and changes it. It is therefore cleared and refilled in place, never replaced. After a
     * reload it holds ForumsAdapter.Row wrappers, which is why every lookup unwraps Row.item.
     */
    ArrayList<Object> forums = null;
    ForumsAdapter adapter;
    
    private RelativeLayout noForumsLayout;
    private ListView listView;
    /**
     * Value 1 selects manual ordering (ForumSorter.ManualOrderComparator) and allows move actions;
     * any other value uses ForumOrderComparator. It is read from preferences in newInstance and
     * onCreate and written by setSortingMode.
     */
    private int sortingMode = 0;
    private String tabName;
    private OnGlobalLayoutListener globalLayoutListener = null;
    /**
     * Set from the NEED_TO_SCROLL_TO_FIRST_UNREAD_FORUMS argument. The next clearing reload resets
     * it, so the jump to the first unread row happens once.
     */
    private boolean scrollToFirstUnread = false;
    /**
     * Guards setupView so the view is wired only once per inflated view; onCreateView resets it
     * before each fresh inflate.
     */
    private boolean viewCreated = false;

    /**
     * Creates the shared change-position task when the class loads, so the instance checks in run
     * find a lock object.
     */
    static
    {
        EntityChangePositionTask.getInstance();
    }

	public ForumsFragment()
    {
        super();
        forums = new ArrayList<Object>();
    }

	//<editor-fold desc="SUBVIEWS">
	
	public static class EntryResult
	{
		/**
		 * Result of an EntityEntryTask, posted as message 155; handleMessage toasts the message
		 * when it is not blank.
		 */
		public ElementCodec forum;
		public boolean subscribed;
		public String message;
		public EntryResult(ElementCodec forum, boolean subscribed, String message)
		{
			this.forum = forum;
			this.subscribed = subscribed;
			this.message = message;
		}
	}
	
	/**
	 * Result of EntityChangePositionTask, posted as message 154. handleMessage passes its fields
	 * to showForumMenu.
	 */
	public static class ChangePositionResult
	{
		public ElementCodec forum;
		public boolean join;
		public String leave;
		public boolean subscribed;
		public ChangePositionResult(ElementCodec forum, boolean join, String leave, boolean subscribed)
		{
			this.forum = forum;
			this.join = join;
			this.leave = leave;
			this.subscribed = subscribed;
		}
	}
	
	/**
	 * Singleton Runnable. Callers set forum and generation on the instance, and each run posts at
	 * most one message 154.
	 */
	private static class EntityChangePositionTask implements Runnable
	{
		private static EntityChangePositionTask instance;
		public static EntityChangePositionTask getInstance()
		{
			if(instance == null)
				instance = new EntityChangePositionTask();
			return instance;
		}
		public ElementCodec forum;
		public int generation = 0;
		@Override
		public void run()
		{
			// Generation and forum are copied under the instance lock, so a later request cannot
			// change them while this request runs.
			int currentGeneration = 0;
			ElementCodec actualForum = null;
			if(instance != null)
			{
				synchronized (instance)
				{
					currentGeneration = instance.generation;
					actualForum = instance.forum;
				}
			}
			if(actualForum == null)
				return;
			String url = UrlTemplates.changePositionUrl();
			String wmMinitelId = actualForum.getMinitelId();
			// __MINITEL__ in the URL template is replaced by the element's getMinitelId value. A
			// blank URL after resolveUrl ends the run without posting.
			url = url.replace("__MINITEL__", wmMinitelId);
			url = Logger.resolveUrl(url);
			if(StringUtils.isBlank(url))
				return;
			boolean result = false, join = false;
			String action = null;
			try
			{
				URL u = new URL(url);
				HttpURLConnection c = (HttpURLConnection) u.openConnection();
				ConnectionUtils.configure(c);
				c.setRequestMethod("GET");
				c.setRequestProperty("charset", "utf-8");
				c.setUseCaches(false);                    
				int responseCode = c.getResponseCode();
				if (responseCode == 200)
				{
					String response_str = StringUtils.readStream(c.getInputStream());
					// A connection exception jumps past all parsing to the posting step below. The
					// message is then still posted, with result false and a null action.
					if ((response_str != null) && response_str.length() != 0)
					{
						String leave = null;
						try
						{
							JSONObject o = JsonUtils.parseObject(response_str);
							if (o != null)
							{
								// Reads actions.leave and actions.join. result becomes true if
								// either is non-empty. action takes the join value when present
								// and falls back to leave. Example: {"actions":{"leave":"L"}}
								// gives result=true, join=false, action="L".
								JSONObject actions = JsonUtils.getObject(o, "actions",null);
								if (actions != null)
								{
									leave = JsonUtils.getString(actions,"leave",null);
									if(leave != null && leave.length() > 0)
										result = true;
									else
										leave = null;
									action = JsonUtils.getString(actions,"join",null);
									if(action != null && action.length() > 0)
									{
										result = true;
										join = true;
									}
									else
										action = leave;
								}
							}
						}
						catch(Exception e)
						{
							// On a parse failure, action falls back to whatever leave had been
							// read. result keeps any value it had already reached.
							action = leave;
							join = false;
							try
							{
								LogUtils.logException(e);
								LogUtils.warn("FA",String.format("GetChangePositionInEntityAsyncTask parseResponse response=%s e=%s", StringUtils.orDefault(response_str, "(empty)"), e.getMessage()));
							}
							catch(Exception e1)
							{
							}
						}
					}
					else
					{
						LogUtils.warn("FA",String.format("GetChangePositionInEntityAsyncTask>no response, url=%s", url));
						LogUtils.disconnect(c);
					}
				}
				else
				{
					LogUtils.warn("FA",String.format("GetChangePositionInEntityAsyncTask>responseCode not ok=%d url=%s", responseCode, url));
					LogUtils.disconnect(c);
				}
			}
			catch (Exception e)
			{
				// Ошибка соединения: действия остаются не заданными
			}
			// The posted ChangePositionResult gets result in its join field, the chosen action
			// string in leave and the join flag in subscribed, following the constructor's
			// parameter order.
			if(instance != null)
			{
				synchronized (instance)
				{
					// If another request raised generation while this one was on the network, this
					// stale result is dropped and not posted.
					if(currentGeneration < instance.generation)
						return;
					MessageActions.send(154, 0, 0, new ChangePositionResult(actualForum,result,action,join));
				}
			}
		}
	}

	/**
	 * Orders service items, either bare or wrapped in a Row. Entries that are not service items go
	 * last.
	 */
	public static final class UnreadFirstComparator implements Comparator<Object>
	{
		@Override
		public int compare(Object lhs, Object rhs)
		{
			ServiceItem leftSi = null, rightSi = null;
			if (lhs != null) 
			{
				if(lhs instanceof ServiceItem)
					leftSi = (ServiceItem)lhs;
				else if(lhs instanceof ForumsAdapter.Row)
				{
					ForumsAdapter.Row ar = (ForumsAdapter.Row)lhs;
					if(ar.item != null && (ar.item instanceof ServiceItem))
						leftSi = (ServiceItem)ar.item;
				}
			}
			if (rhs != null)
			{
				if(rhs instanceof ServiceItem)
					rightSi = (ServiceItem)rhs;
				else if(rhs instanceof ForumsAdapter.Row)
				{
					ForumsAdapter.Row ar = (ForumsAdapter.Row)rhs;
					if(ar.item != null && (ar.item instanceof ServiceItem))
						rightSi = (ServiceItem)ar.item;
				}
			}
			if (leftSi == null && rightSi == null)
				return 0; 
			else if (rightSi == null)
				return -1;
			else if (leftSi == null)
				return 1;
			int lp = leftSi.getPriority();
			int rp = rightSi.getPriority();
			// Items with positive priority come before those with zero or less. When both
			// priorities are zero, titles are compared. Otherwise the higher priority comes first:
			// lp=3 and rp=5 gives 2, so the right item is placed first.
			if (lp > 0 && rp <= 0)
				return -1;
			else if (lp <= 0 && rp > 0)
				return 1;
			else if (lp == 0 && rp == 0)
				return leftSi.getTitle().compareTo(rightSi.getTitle());
			else
				return rp - lp;
		}
	}

	/**
	 * Компаратор каналов для сортировки по умолчанию
	 */
	public static final class ForumOrderComparator implements Comparator<Object>
	{
		@Override
		public int compare(Object lhs, Object rhs)
		{
			// Accepts bare elements or Row wrappers, and entries that are neither go last. The
			// checks run in order, and the first one that differs decides: priority (only for
			// privileged or company accounts), then pinned, then selectable, then important
			// unread, then stored position.
			ElementCodec leftElement = null, rightElement = null;
			if (lhs != null)
			{
				if(lhs instanceof ElementCodec)
					leftElement = (ElementCodec)lhs;
				else if(lhs instanceof ForumsAdapter.Row)
				{
					ForumsAdapter.Row ar = (ForumsAdapter.Row)lhs;
					if(ar.item != null && (ar.item instanceof ElementCodec))
						leftElement = (ElementCodec)ar.item;
				}
			}
			if (rhs != null)
			{
				if(rhs instanceof ElementCodec)
					rightElement = (ElementCodec)rhs;
				else if(rhs instanceof ForumsAdapter.Row)
				{
					ForumsAdapter.Row ar = (ForumsAdapter.Row)rhs;
					if(ar.item != null && (ar.item instanceof ElementCodec))
						rightElement = (ElementCodec)ar.item;
				}
			}
			if (leftElement == null && rightElement == null)
				return 0;
			else if (rightElement == null)
				return -1;
			else if (leftElement == null) 
				return 1;
			// Only privileged or organization accounts lift priority elements. When only one side
			// is a priority element, that element comes first.
			if(AccountFlags.isPrivileged() || AccountFlags.isCompanyAccount())
			{
				// Приоритетный всегда выше обычного
				boolean leftPriority = ElementKinds.isPriority(leftElement);
				if(leftPriority != ElementKinds.isPriority(rightElement))
					return leftPriority ? -1 : 1;
			}
			// Закрепленные выше остальных
			boolean leftPinned = ForumMarks.isPinned(leftElement);
			if(leftPinned != ForumMarks.isPinned(rightElement))
				return leftPinned ? -1 : 1;
			// Элементы, для которых isSelectable() истинно, ниже остальных
			boolean leftSelectable = ForumsFragment.isSelectable(leftElement);
			if(leftSelectable != ForumsFragment.isSelectable(rightElement))
				return leftSelectable ? 1 : -1;
			// Проверяем непрочитанные, если непрочитанные есть только у одного
			int leftUnread = ForumMarks.getImportantUnread(leftElement);
			int rightUnread = ForumMarks.getImportantUnread(rightElement);
			if (leftUnread > 0 && rightUnread == 0)
				return -1;
			else if (rightUnread > 0 && leftUnread == 0)
				return 1;
			// Sorting is by descending stored position: positions 2 and 7 give 7-2=5, so the
			// element at position 7 comes first.
			int lp = ForumMarks.getOrder(leftElement).position;
			int rp = ForumMarks.getOrder(rightElement).position;
			return rp - lp;
		}
	}
	
	//</editor-fold>
	
	//<editor-fold desc="CONTROL SETTING">
	public static String getTabId()
	{
		// Fixed identifier that getScreenName returns for this tab.
		return "main:forums";
	}

	/**
	 * @param element - Элемент
	 * @return - true, если элемент не типа 9 и на него нет подписки
	 */
	public static boolean isSelectable(ElementCodec element)
	{
		// Example: a type-4 element with no subscription returns true, so ForumOrderComparator
		// places it below subscribed ones.
		if(element == null)
			return false;
		if(element.getType() == 9)
			return false;
		return !ElementAccess.isSubscribed(element);
	}
		
	/**
	 * Negative ids or types return null instead of building an element.
	 */
	private ElementCodec findForum(int minSessionId, int minElementType)
	{
		if(minSessionId < 0 || minElementType < 0) 
			return null;
		return ElementFactory.create(minSessionId, minElementType);
	}

	/**
	 * The scroll flag travels as a string: "true" or an empty string. setupView and
	 * restoreSavedState treat any non-empty value as true.
	 */
	public static ForumsFragment newInstance(String tabName, boolean needToScrollToFirstUnread)
	{
		Bundle args = new Bundle();
		args.putString("tab_name", tabName);
		// Пустая строка означает, что прокрутка не нужна
		args.putString("NEED_TO_SCROLL_TO_FIRST_UNREAD_FORUMS", needToScrollToFirstUnread ? String.valueOf(true) : "");
		ForumsFragment f = new ForumsFragment();
		f.sortingMode = PreferenceUtils.getInt("forums_list", "forums_sorting_mode_ini_value", 0, true);
		f.setArguments(args);
		return f;
	}
	//</editor-fold>

	//<editor-fold desc="CONTROL THREADS">

	public class EntityEntryTask extends Task
	{
		/**
		 * subscribed and message are reset in onPreExecute, filled by parseResponse and sent in
		 * onPostExecute.
		 */
		private boolean subscribed;
		private String message;
		private ElementCodec forum;
		private boolean join, subscribe;
		public EntityEntryTask(ElementCodec forum, boolean join, boolean subscribe)
		{
			this.forum = forum;
			this.join = join;
			this.subscribe = subscribe;
		}
		/**
		 * Turns the server's JSON into subscribed and a user message. subscribed comes from the
		 * "result" field. The lower-cased "notice" is matched against known phrases to pick a
		 * Russian text.
		 */
		private void parseResponse(String data)
		{
			try
			{
				boolean result = false;
				JSONObject o = JsonUtils.parseObject(data);
				if(o != null)
				{
					subscribed = JsonUtils.getBoolean(o, "result",false);
					String notice = JsonUtils.getString(o, "notice", null);
					// A missing or blank notice leaves result false, so subscribed is forced to
					// false below.
					if(StringUtils.isBlank(notice))
						message = "Неизвестный формат ответа";
					else
					{
						notice = notice.toLowerCase();
						result = true;
						if(notice.equals("already member")) 
						{
							message="Вы уже там состоите";
						}
						else if(notice.equals("request already sent")) 
						{
							message="Запрос уже отправлен на рассмотрение";
						}
						else if(notice.equals("request sent")) 
						{
							message="Запрос успешно отправлен";
						}
						else if(notice.equals("joined successfully")) 
						{
							message="Вступление прошло успешно";
						}
						else if(notice.equals("left successfully")) 
						{
							message="Выход прошел успешно";
						}
						else if(notice.equals("subscribed successfully")) 
						{
							message="Подписка на канал прошла успешно";
						}
						else if(notice.equals("unsubscribed successfully")) 
						{
							message="Отписка от канала прошла успешно";
						}
						else if(notice.equals("user not found")) 
						{
							message="Пользователь не найден";
						}
						else if(notice.equals("group not found")) 
						{
							message="Группа не найдена";
						}
						else if(notice.equals("parent group not found")) 
						{
							message="Родительская группа не найдена";
						}
						else if(notice.equals("group invitation required")) 
						{
							message="Необходимо приглашение в группу";
						}
						else if(notice.equals("parent group invitation required")) 
						{
							message="Необходимо приглашение в родительскую группу";
						}
						else if(notice.equals("event not found")) 
						{
							message="Мероприятие не найдено";
						}
						else if(notice.equals("channel not found")) 
						{
							message="Канал не найден";
						}
						else if(notice.equals("access denied")) 
						{
							message="Действие запрещено";
						}	
						else
						{
							// An unrecognised notice also ends with subscribed forced to false and
							// the raw response logged.
							result = false;
							message = "Неизвестный тип ответа от сервера";
						}
					}
				}
				// This also covers a response that parses to null: message then stays null and no
				// toast appears.
				if(!result)
				{
					subscribed = false;
					LogUtils.warn("FA",String.format("DoEntityEntryActionAsyncTask parseResponse unknownFormatResponse=%s",StringUtils.orDefault(data, "(empty)")));
				}
			}
			catch(Exception e)
			{
				LogUtils.logException(e);
				LogUtils.warn("FA",String.format("DoEntityEntryActionAsyncTask parseResponse response=%s e=%s", StringUtils.orDefault(data, "(empty)"), e.getMessage()));
			}
		}
		
		@Override
		protected Void doInBackground(Void... params)
		{
			if(forum == null)
				return null;
			String url = UrlTemplates.entryActionUrl();
			String wmMinitelId = forum.getMinitelId();
			// The template's placeholders are filled with the element id and with 1 or 0 for the
			// join and subscribe flags. Example: join=true, subscribe=false sets __JOIN_VALUE__=1
			// and __SUBSCRIBE_VALUE__=0.
			url = url.replace("__MINITEL__", wmMinitelId).replace("__JOIN_VALUE__", join ? "1" : "0").replace("__SUBSCRIBE_VALUE__", subscribe ? "1" : "0");
			url = Logger.resolveUrl(url);
			if(StringUtils.isBlank(url))
				return null;
			try
			{
				URL u = new URL(url);
				HttpURLConnection c = (HttpURLConnection) u.openConnection();
				ConnectionUtils.configure(c);
				c.setRequestMethod("GET");
				c.setRequestProperty("charset", "utf-8");
				c.setUseCaches(false);                    
				int responseCode = c.getResponseCode();
				String warning;
				if (responseCode == 200)
				{
					String response_str = StringUtils.readStream(c.getInputStream());
					if ((response_str != null) && response_str.length() != 0)
					{
						// A non-empty 200 response is parsed and returns here without
						// disconnecting. Only the failure paths below call disconnect.
						parseResponse(response_str);
						return null;
					}
					warning = String.format("DoEntityEntryActionAsyncTask>no response, url=%s", url);
				}
				else
					warning = String.format("DoEntityEntryActionAsyncTask>responseCode not ok=%d url=%s", responseCode, url);
				LogUtils.warn("FA", warning);
				LogUtils.disconnect(c);
			}
			catch (Exception e)
			{
			}
			return null;
		}
		
		@Override
		protected void onPreExecute()
		{
			subscribed = false;
			message = null;
		}
		
		@Override
		protected void onPostExecute(Void params)
		{
			// Posted on every completion, so the UI reports the outcome through handleMessage and
			// not directly.
			MessageActions.send(155, 0, 0, new EntryResult(forum,subscribed,message));
		}

	}
	
	//</editor-fold>

	//<editor-fold desc="SERVICE SUBVIEWS">
	
	private void openMainMenu()
	{
		((ContactsMainMenuActivity)getActivity()).showMainMenu();
	}
	
	/**
	 * Rebuilds the list on the UI thread. With clearList it notifies the adapter and restores
	 * scroll; without it, used before the adapter exists, it only fills forums.
	 */
	private void reloadForums(final boolean clearList)
	{
		BaseActivity.runOnUi(this, new Runnable()
		{
			@Override
			public void run()
			{
				// The first visible index and its top edge relative to the list padding are saved,
				// so the same row can be put back at the same pixel offset after refilling.
				int topElement = -1, topOffset = 0;
				if(listView != null)
				{
					View v = listView.getChildAt(0);
					if(v != null)
					{
						topElement = listView.getFirstVisiblePosition();
						topOffset = (v.getTop() - listView.getPaddingTop());
					}
				}
				// A HashSet removes an element reached through more than one source, such as one
				// that is both pinned and subscribed, using the element's equals and hashCode.
				HashSet<Object> updatedForums = new HashSet<>();
				boolean forumElements = true;
				// In services mode only service items are listed, and they are sorted by
				// UnreadFirstComparator instead of the element comparators.
				if(Logger.isServicesMode())
				{
					forumElements = false;
					ArrayList<ServiceItem> serviceItems = SettingsStore.getServiceItems();
					if(serviceItems != null)
						updatedForums.addAll(serviceItems);
				}
				else
				{
					if(ForumMarks.pinned != null)
						updatedForums.addAll(ForumMarks.pinned);
					// Добавляем подписки
					ElementAccess.reload();
					if(ElementAccess.subscriptions != null)
						updatedForums.addAll(ElementAccess.subscriptions.size() > 0 ? ElementAccess.subscriptions.keySet() : AccountFlags.defaults);
					// Проверяем текущего пользователя
					ElementCodec currentElement = CurrentUser.getCurrent();
					if(currentElement != null)
					{
						HashSet<ElementCodec> wmForums = currentElement.getChildren().toSet();
						ElementCodec forum = null;
						Iterator<ElementCodec> i = wmForums.iterator();
						// Only the current user's children of types 1, 4 and 10 are kept. Hidden
						// elements of types 1 and 4 are removed from the iterated set.
						ArrayList<Integer> allowedForums = new ArrayList<>(Arrays.asList(new Integer[] { 1, 4, 10 }));
						while(i.hasNext())
						{
							forum = i.next();
							boolean skipForum = forum == null;
							if(!skipForum)
							{
								skipForum = !allowedForums.contains(forum.getType());
								if(!skipForum)
								{
									// A type-10 child is replaced by a newly built element with
									// the same id and type 4, and the type-10 entry itself is
									// removed.
									if(forum.getType() == 10)
									{
										updatedForums.add(ElementFactory.create(forum.getId(), 4));
										skipForum = true;
									}
									else
										skipForum = ElementCodec.isHiddenElement(forum);
								}
							}
							if(skipForum)
								i.remove();
						}
						updatedForums.addAll(wmForums);
					}
				}
				// Сортируем
				ArrayList<Object> result = new ArrayList<>();
				result.addAll(updatedForums);
				Comparator comparator;
				if(forumElements)
				{
					// ForumSorter.normalize runs before sorting element lists in both sorting
					// modes; service lists skip it.
					ForumSorter.normalize(result);
					comparator = sortingMode == 1 ? new ForumSorter.ManualOrderComparator() : new ForumOrderComparator();
				}
				else
					comparator = new UnreadFirstComparator();
				Collections.sort(result, comparator);
				// Показываем/скрываем список каналов
				updateEmptyState(result);
				// Строим адаптирующий список
				ArrayList<Object> adapterForums = new ArrayList<>();
				for(int i = 0; i < result.size(); i++)
					adapterForums.add(new ForumsAdapter.Row(result.get(i), null));
				if(clearList)
				{
					// forums is refilled only when an adapter exists; before setupView creates
					// one, the clearing path leaves the list untouched.
					if(adapter != null)
					{
						forums.clear();
						forums.addAll(adapterForums);
						adapter.notifyDataSetChanged();
					}
					// The one-time jump to the first unread row takes precedence over restoring
					// the saved scroll position.
					if(scrollToFirstUnread)
					{
						// Скроллируем к первому каналу с непрочитанным сообщением
						scrollToFirstUnread = false;
						scrollToFirstUnread();
					}
					else if(topElement >= 0)
						scrollToPosition(topElement, topOffset);
				}
				else
				{
					forums.clear();
					forums.addAll(adapterForums);
				}
			}
		});
	}
	
	/**
	 * A null or empty list hides the ListView and shows the empty-state layout. Otherwise it does
	 * the reverse.
	 */
	private void updateEmptyState(ArrayList<Object> forums)
	{
		boolean allSubscribed = forums == null || forums.size() == 0, needToHide = allSubscribed;
		if(listView != null)
			listView.setVisibility(needToHide ? View.GONE : View.VISIBLE);
		if(noForumsLayout != null)
			noForumsLayout.setVisibility(!needToHide ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * Notifies the adapter only when the element is among the currently visible rows. Any
	 * exception during the scan is logged and does not propagate.
	 */
	private void repaintAll(Object element)
	{
		try
		{
			boolean found = false;
			int firstVisible = listView.getFirstVisiblePosition();
			int lastVisible = listView.getLastVisiblePosition();
			for(int i = firstVisible; i <= lastVisible; i++)
			{
				ElementCodec forum = (ElementCodec)listView.getItemAtPosition(i);
				found = element != null && ElementCodec.isSameElement(element, forum);
				if(found)
					break;
			}
			if(found)
				if(adapter != null)
					adapter.notifyDataSetChanged();
		}
		catch (Exception e1)
		{
			LogUtils.logException(e1);
			LogUtils.warn("FA","ForumsActivity repaintAll error");
		}
	}
	
	private void refreshAdapter(boolean needToNotify, final Object element)
	{
		// Both arguments are ignored; every call posts a full adapter refresh to the UI thread.
		BaseActivity.runOnUi(this, new Runnable()
		{
			@Override
			public void run()
			{
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * Перемещаем сообщество в списке
	 * @param element - Сообщество
	 * @param moveUp - Необходимо переместить вверх
	 * @param jumpToStartOrEnd - Переместить в конец или начало списка
	 */
	private void moveForum(ElementCodec element, boolean moveUp, boolean jumpToStartOrEnd)
	{
		String errorMessage = null;
		try
		{
			// Each guard shows its message in a toast and returns: wrong sorting mode, no element,
			// element not in the list, target out of range, no element at the target, or mixed
			// pinned state.
			if(sortingMode != 1)
			{
				errorMessage = "Нельзя перемещать каналы при данной сортировке!";
				LogUtils.warn("FA", String.format("tryToChangeForumOrder wrong sortingMode=%d", sortingMode));
				Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
				return;
			}
			if(element == null)
			{
				errorMessage = "Перемещение невозможно - не задан канал!";
				LogUtils.warn("FA", "tryToChangeForumOrder forum=null");
				Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
				return;
			}
			// Ищем позицию канала в списке
			Object object = null;
			int index = -1;
			// Finds the element's index with equals, unwrapping Row entries. object keeps the
			// matching entry, and that entry is moved later.
			for(int i = 0; i < forums.size(); i++)
			{
				if((object = forums.get(i)) == null)
					continue;
				ElementCodec forum = null;
				if((object instanceof ElementCodec))
					forum = (ElementCodec)object;
				else if((object instanceof ForumsAdapter.Row))
				{
					ForumsAdapter.Row row = (ForumsAdapter.Row)object;
					Object item = row.item;
					if(item != null && (item instanceof ElementCodec))
						forum = (ElementCodec)item;
				}
				if((forum != null && forum.equals(element)))
				{
					index = i;
					break;
				}
			}
			if(index < 0)
			{
				errorMessage = "Перемещение невозможно - не задан канал!";
				LogUtils.warn("FA", String.format("tryToChangeForumOrder no forum in list, forum=%s", element.toString()));
				Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
				return;
			}
			// Example with 5 rows and the element at index 1: moving down gives 2, and jumping to
			// the end gives 4. Moving up from index 0 gives -1, which the range check rejects.
			int newIndex = moveUp ? index - 1 : index + 1;
			if(jumpToStartOrEnd)
				newIndex = moveUp ? 0 : forums.size() - 1;
			if(newIndex < 0 || newIndex > forums.size()-1)
			{
				errorMessage = "Перемещение невозможно - позиция за пределами списка!";
				LogUtils.warn("FA", String.format("tryToChangeForumOrder wrong move %d->%d, forum=%s", index, newIndex, element.toString()));
				Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
				return;
			}
			Object newElement = forums.get(newIndex);
			ElementCodec newForum = null;
			if((newElement != null))
			{
				if((newElement instanceof ElementCodec))
					newForum = (ElementCodec)newElement;
				else if((newElement instanceof ForumsAdapter.Row))
				{
					ForumsAdapter.Row row = (ForumsAdapter.Row)newElement;
					newElement = row.item;
					if(newElement != null && (newElement instanceof ElementCodec))
						newForum = (ElementCodec)newElement;
				}
			}
			if(newForum == null)
			{
				errorMessage = "Перемещение невозможно - не задана новая позиция!";
				LogUtils.warn("FA", String.format("tryToChangeForumOrder forum at %d is null", newIndex));
				Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
				return;
			}
			// Pinned and unpinned elements are kept in separate blocks, so a move may not cross
			// from one block into the other.
			boolean elementState = ForumMarks.isPinned(element); 
			boolean newElementState = ForumMarks.isPinned(newForum);
			if(elementState != newElementState)
			{
				errorMessage = "Нельзя перемещать каналы с разной закрепленностью!";
				LogUtils.warn("FA", String.format("tryToChangeForumOrder mixed states - %s", String.format("%d:%d pinned=%s -> %d:%d pinned=%s", element.getType(), element.getId(), elementState, newForum.getType(), newForum.getId(), newElementState)));
				Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
				return;
			}
			final Object forum = object;
			final int finalIndex = newIndex;
			// A target at the last index appends after removal. Any other target inserts at
			// finalIndex in the list, which is one entry shorter after the removal.
			final boolean jump = newIndex == forums.size() - 1;
			// The move is posted to the UI thread; the order is saved after it.
			BaseActivity.runOnUi(this, new Runnable()
			{
				@Override
				public void run()
				{
					forums.remove(forum);
					if(jump)
						forums.add(forum);
					else
						forums.add(finalIndex, forum);
					// The new order is saved after the in-memory move, so later manual sorting
					// reproduces it.
					ForumSorter.saveOrder(forums);
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
			});
		}
		catch (Throwable e)
		{
			// If an error text was set before the failure, it is shown; the throwable is then
			// rethrown.
			if(errorMessage != null && errorMessage.length() > 0)
				Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
			throw e;
		}
	}
	
	//</editor-fold>
	
	//<editor-fold desc="FUNCTIONS">
	
	@Override
	public void onDestroyView() 
	{
		super.onDestroyView();
	}
	
	/**
	 * Returns the visible popup button whose tag matches the element, or null. The tag format is
	 * "id;type", the same one the popup click listener parses.
	 */
	public View findForumPopupButton(ElementCodec element)
	{
		View popupButton = null;
		if(element == null)
			return null;
		if(forums.size() == 0 || adapter == null || listView == null)
			return null;
		int firstCachedPos = listView.getFirstVisiblePosition(), lastCachedPos = listView.getLastVisiblePosition();
		if(firstCachedPos < 0 || lastCachedPos < 0)
			return null;
		String elementTag = String.format("%d;%d", element.getId(), element.getType());
		for(int i = firstCachedPos; i <= lastCachedPos; i++)
		{
			// ListView children are indexed from the first visible position, so adapter position i
			// is child i - firstCachedPos.
			View listChild = listView.getChildAt(i - firstCachedPos);
			if(listChild == null)
				continue;
			try
			{
				popupButton = listChild.findViewById(R.id.forumOneItemPopupMenuBtn);
				if(popupButton != null)
				{
					Object oTag = popupButton.getTag();
					if(oTag != null && (oTag instanceof String) && ((String)oTag).equals(elementTag))
						return popupButton;
				}
			}
			catch(Exception e)
			{
			}
		}
		return null;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		((ContactsMainMenuActivity)getActivity()).onTabEvent(tabName, "forumsActivity_resume");
		// Reloads the list each time the fragment resumes, then, in services mode, saves the
		// listed keys for shortcuts.
		reloadForums(true);
		// Регистрируем список для шорткатов
		if(Logger.isServicesMode())
		{
			SettingsStore.setRefreshPending(true);
			ArrayList<String> softMembers = new ArrayList<>();
			for(int i = 0; i < forums.size(); i++)
			{
				Object object = forums.get(i);
				String key = null;
				if(object != null)
				{
					// ServiceItem rows contribute getKey and element rows contribute getMinitelId.
					// Null entries and entries of other types add no key.
					if((object instanceof ForumsAdapter.Row))
						object = ((ForumsAdapter.Row)object).item;
					if((object instanceof ServiceItem))
						key = ((ServiceItem)object).getKey();
					else if((object instanceof ElementCodec))
						key = ((ElementCodec)object).getMinitelId();
				}
				if(key != null)
					softMembers.add(key);
			}
			ShortcutStore.saveNames(softMembers);
		}
	}
	
	/**
	 * Returns the index of the first element row with important unread items, or 0 if there is
	 * none. A list whose first row is unread also gives 0.
	 */
	public int findFirstImportantUnread()
	{
		int pos = 0;
		if(forums == null || forums.size() == 0)
			return pos;
		for(int i = 0; i < forums.size(); i++)
		{
			Object object = forums.get(i);
			if(object == null)
				continue;
			ElementCodec element = null;
			if(!(object instanceof ElementCodec))
			{
				if((object instanceof ForumsAdapter.Row))
				{
					ForumsAdapter.Row row = (ForumsAdapter.Row)object;
					object = row.item;
					if(object != null && (object instanceof ElementCodec))
						element = (ElementCodec)object;
				}
			}
			else
				element = (ElementCodec)object;
			if(element == null)
				continue;
			if(ForumMarks.getImportantUnread(element) > 0)
				return i;
		}
		return 0;
	}
	
	public void setupView(View v, Bundle savedInstanceState)
	{
		if (viewCreated)
			return;
		if (v == null)
			return;
		// forums is filled first, so the adapter created next starts with the current rows.
		reloadForums(false);
		adapter = new ForumsAdapter((BaseActivity)getActivity(), forums, new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				openForumChannel(v);						
			}
		}, new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(v != null && v.getTag() != null)
				{
					String tag = v.getTag().toString();
					StringUtils.LineReader lr = new StringUtils.LineReader(tag);
					// The popup tag "id;type" is read as two integers with -1 as the default. Both
					// must be positive before the menu opens.
					int minitelId = lr.readInt(";", -1), wmSystemElementType = lr.readInt(";", -1);
					if(minitelId > 0 && wmSystemElementType > 0)
					{
						ElementCodec element = findForum(minitelId, wmSystemElementType);
						if(element == null)
							return;
						showForumMenu(v, element, false, null, false);
					}
				}
			}
		}, ForumsFragment.this);
		RelativeLayout rl = (RelativeLayout)v.findViewById(R.id.forumsListBgLayout);
		rl.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				Toast.makeText(getActivity(), "bg clicked", Toast.LENGTH_LONG).show();
			}
		});
		
		noForumsLayout = (RelativeLayout)v.findViewById(R.id.forumsNoForumsLayout);
		noForumsLayout.setVisibility(View.GONE);
		LinearLayout noForumsCaptionLayout = (LinearLayout)v.findViewById(R.id.forumsNoForumsCaptionViewLayout);
		TextView noForumsCaptionText = (TextView)v.findViewById(R.id.forumsNoForumsCaptionView);
		float textScale = AppSettings.getTextScale();
		ViewUtils.applyFont(noForumsCaptionText, getMainActivity());
		ViewUtils.setTextScale(noForumsCaptionText, textScale);
		// Padding is derived from the scaled text size: a 40px caption gives 40px on every side,
		// and a 40px button text gives 20px vertically and 40px horizontally.
		int padd = (int)noForumsCaptionText.getTextSize();
		noForumsCaptionLayout.setPadding(padd, padd, padd, padd);
		noForumsCaptionLayout.setBackground(null);
		
		LinearLayout addForumsButton = (LinearLayout)v.findViewById(R.id.forumsNoForumsAddForumLayout);
		TextView addForumsText = (TextView)v.findViewById(R.id.forumsNoForumsAddForumText);
		ViewUtils.applyFont(addForumsText, getMainActivity());
		ViewUtils.setTextScale(addForumsText, textScale);
		addForumsText.setIncludeFontPadding(false);
		padd = (int)(addForumsText.getTextSize() * 0.5f);
		addForumsButton.setPadding(padd * 2, padd, padd * 2, padd);
		View.OnClickListener addButtonReaction = new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				openMainMenu();
			}
		};
		addForumsButton.setOnClickListener(addButtonReaction);
		addForumsText.setOnClickListener(addButtonReaction);
		
		listView = (ListView)v.findViewById(R.id.forumsListView);		
		listView.setDivider(null);
		listView.setDividerHeight(0);
		listView.setScrollbarFadingEnabled(false);
		listView.setBackgroundColor(Color.parseColor("#F3F4F7"));
		listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
		ListStyler.apply(listView, getMainActivity(), true);
		listView.setAdapter(adapter);

		
		LinearLayout header = (LinearLayout) v.findViewById(R.id.forumsListTopHeader);
		if(header != null)
			header.setOnClickListener(this);
		header.setVisibility(View.GONE);
		
		Bundle bundle = resolveBundle(savedInstanceState);
		if(bundle != null)
		{
			// The scroll flag and tab name are read after the views exist, so the first clearing
			// reload can act on the flag.
			scrollToFirstUnread = BundleUtils.getString(bundle, "NEED_TO_SCROLL_TO_FIRST_UNREAD_FORUMS", "").length() > 0;
			tabName = BundleUtils.getString(bundle, "tab_name", "");
		}
		((ContactsMainMenuActivity)getActivity()).onTabEvent(tabName, "forumsActivity_create");
		// Set last, so an early return above leaves setup to be retried on a later call.
		viewCreated = true;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		((ContactsMainMenuActivity)getActivity()).onTabEvent(tabName, "forumsActivity_start");
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}
	
	public boolean isCustomSorting()
	{
		return sortingMode == 1;
	}

	@Override
	public void saveState(Bundle bundle)
	{
		if(bundle == null)
			return;
		try
		{
			// Only the tab name is written; the scroll flag is not saved here.
			BundleUtils.putString(bundle, "tab_name", StringUtils.orDefault(tabName, ""));
		}
		catch(Exception e)
		{
		}
	}
	
	@Override
	protected void restoreSavedState(Bundle bundle)
	{
		super.restoreSavedState(bundle);
		if(bundle == null)
			return;
		String value;
		// Each value is replaced only when the bundle actually contains its key; otherwise the
		// current field value is kept.
		BundleUtils.BundleValue bundleValue = BundleUtils.readString(bundle, "NEED_TO_SCROLL_TO_FIRST_UNREAD_FORUMS", scrollToFirstUnread ? String.valueOf(true) : "");
		if(bundleValue != null && bundleValue.found)
			scrollToFirstUnread = bundleValue.stringValue.length() > 0;
		// Вкладка
		value = tabName;
		bundleValue = BundleUtils.readString(bundle, "tab_name", value);
		if(bundleValue != null && bundleValue.found)
			value = bundleValue.stringValue;
		tabName = value;
	}

	public void scrollToFirstUnread()
	{
		LogUtils.debug("FA","scrollToFirstForumWithImportantUnread");
		int pos = findFirstImportantUnread();
		LogUtils.debug("FA","scrollToFirstForumWithImportantUnread pos=" + pos);
		scrollToPosition(pos, 0);
	}
	
	public void scrollToPosition(int position, int offset)
	{
		if(listView == null)
			return;
		// On SDK 21 and later the row is placed at the given pixel offset. Below that, only the
		// row index is applied and the offset is dropped.
		if(Logger.isSdkAtLeast(21))
			listView.setSelectionFromTop(position, offset);
		else
			listView.setSelection(position);
	}
	
	@Override
	public String getScreenName()
	{
		return getTabId();
	}

	public void setSortingMode(boolean custom)
	{
		if(Logger.isServicesMode())
			return;
		// Ignored in services mode. If the mode is unchanged, it returns after reassigning the
		// same value without persisting or re-sorting.
		int mode = sortingMode;
		sortingMode = custom ? 1 : 0;
		if((custom ? 1 : 0) == mode)
			return;
		PreferenceUtils.putInt("forums_list", "forums_sorting_mode_ini_value", custom ? 1 : 0, true);
		updateEmptyState(forums);
		BaseActivity.runOnUi(this, new Runnable()
		{
			
			@Override
			public void run()
			{
				// The current rows are re-sorted in place, without a reload, using the comparator
				// for the new mode.
				ForumSorter.normalize(forums);
				Comparator comparator;
				if(sortingMode == 1)
					comparator = new ForumSorter.ManualOrderComparator();
				else
					comparator = new ForumOrderComparator();
				Collections.sort(forums, comparator);
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		});
	}
	
	public void showForumMenu(View v, final ElementCodec element, boolean isMember, String entitySubscribtions, boolean subscribedOnThisForum)
	{
		if(element == null || v == null)
			return;
		try
		{
			// elementMinitelId holds element.getType() and elementSystemType holds
			// element.getId(). Every check and call below uses them in that sense.
			final int elementMinitelId = element.getType();
			final int elementSystemType = element.getId();
			int positionInList = -1;
			// Определяем позицию объекта в списке
			Object object = null;
			for(int i = 0; i < forums.size(); i++)
			{
				if((object = forums.get(i)) == null)
					continue;
				ElementCodec forum = null;
				if((object instanceof ElementCodec))
					forum = (ElementCodec)object;
				else if((object instanceof ForumsAdapter.Row))
				{
					ForumsAdapter.Row row = (ForumsAdapter.Row)object;
					object = row.item;
					if(object != null && (object instanceof ElementCodec))
						forum = (ElementCodec)object;
				}
				if((forum != null && forum.equals(element)))
				{
					positionInList = i;
					break;
				}
			}
			// Move actions are offered only in manual sorting mode and only when the element is in
			// the list; MovePolicy decides each of the four moves from its index.
			boolean isElementInList = sortingMode == 1 && forums.size() > 0 && positionInList >= 0;
			// Если сообщество присутствует в списке и его можно переместить - добавляем действия перемещения
			boolean showAnyMoveActions = false, showMoveToHead = false, showMoveUpper = false, showMoveLower = false, showMoveToLast = false;
			if(isElementInList)
			{
				showMoveToHead = MovePolicy.canMoveToStart(positionInList, forums.size());
				showMoveUpper = MovePolicy.canMoveUp(positionInList, forums.size());
				showMoveLower = MovePolicy.canMoveDown(positionInList, forums.size()); 
				showMoveToLast = MovePolicy.canMoveToEnd(positionInList, forums.size());
				showAnyMoveActions = showMoveToHead || showMoveUpper || showMoveLower || showMoveToLast;
			}
			ArrayList<PopupMenu.MenuItem2> menuItemList = new ArrayList<>();
			boolean pinned = ForumMarks.isPinned(element);
			menuItemList.add(new PopupMenu.MenuItem2("@drawable;vmg_empty;vmg_pin_white", pinned ? StringUtils.getString(this, R.string.action_forum_set_pinned_false) : StringUtils.getString(this, R.string.action_forum_set_pinned_true), new OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					// Pinned state is read again at click time, so the toggle acts on the current
					// value and not on the value when the menu was built.
					boolean pinned = ForumMarks.isPinned(element);
					ForumMarks.setPinned(element, !pinned);
					repaintAll(element);
				}
			}));
			// Показываем в меню варианты перемещения
			if(showAnyMoveActions)
			{
				final ArrayList<PopupMenu.MenuItem2> menuItemMoveList = new ArrayList<>();
				if(showMoveToHead)
					menuItemMoveList.add(new PopupMenu.MenuItem2("@drawable;vmg_empty", StringUtils.getString(R.string.action_move_item_to_list_start), new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							moveForum(element, true, true);
						}
					}));
				 if(showMoveUpper)
					 menuItemMoveList.add(new PopupMenu.MenuItem2("@drawable;vmg_empty", StringUtils.getString(R.string.action_move_item_in_list_higher), new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							moveForum(element, true, false);
						}
					}));
				if(showMoveLower)
					menuItemMoveList.add(new PopupMenu.MenuItem2("@drawable;vmg_empty", StringUtils.getString(R.string.action_move_item_in_list_lower), new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							moveForum(element, false, false);
						}
					}));
				if(showMoveToLast)
					menuItemMoveList.add(new PopupMenu.MenuItem2("@drawable;vmg_empty", StringUtils.getString(R.string.action_move_item_to_list_end), new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							moveForum(element, false, true);
						}
					}));
				menuItemList.add(new PopupMenu.MenuItem2("@drawable;vmg_empty", StringUtils.getString(R.string.action_forum_move_in_list), false, false, true, false, false, false, new OnClickListener()
				{
					
					@Override
					public void onClick(View subV)
					{												
						if(subV == null)
							return;
						// The submenu is anchored on the item's whole layout, so a click on an
						// inner child uses its parent view.
						if(subV.getId() != R.id.contextMenuItemLayoutTotalLayout)
							subV = (View)subV.getParent();
						BaseActivity a = getMainActivity();						
						Point p = a.getScreenSize();																	
						PopupMenu.show(menuItemMoveList, a, (LinearLayout)subV, p.x, p.y, a.getMenuTopOffset(), a.getMenuBottomOffset(), true);
					}
				}));
			}
			
			// Если имеются непрочитанные сообщения - предоставляем возможность пометить канал прочитанным
			int unreadNum = ForumMarks.getUnreadCount(element);	
			// Mark-as-read is offered only when the unread count is above zero.
			if(unreadNum > 0)
				menuItemList.add(new PopupMenu.MenuItem2("@drawable;vmg_empty", StringUtils.getString(R.string.action_forum_mark_all_readed), new OnClickListener()
				{
					
					@Override
					public void onClick(View v)
					{
						ForumMarks.markAllRead(element);
						repaintAll(element);
					}
				}));
			
			// Для элементов типа 4 - даем возможность вступить/покинуть
			boolean isEntity = element.getType() == 4;
			if(isEntity)
			{
				ElementCodec me = CurrentUser.getCurrent();
				// Membership decides the label and the action: a member gets the leave action
				// (doJoin false), and anyone else gets the join action.
				boolean member = me != null && me.isMember(elementMinitelId, elementSystemType);
				String text;
				boolean doJoin = !member;
				if(member)
					text = "Покинуть";
				else
					text = "Вступить";
				menuItemList.add(new PopupMenu.MenuItem2("@drawable;vmg_empty", text, new JoinLeaveListener(this,element,text,doJoin)));
			}
			// Кнопка подписки/отписки
			String text;
			if(ElementAccess.isSubscribed(element))
			{
				text = StringUtils.getString(this, R.string.action_forum_unsubscribe_channel);
			}
			else
				text = StringUtils.getString(this, R.string.action_forum_subscribe_channel);
			menuItemList.add(new PopupMenu.MenuItem2("@drawable;vmg_empty", text, new SubscriptionClickListener(this, element)));

			// Поддержка мобильных приложений
			if(ElementAccess.isServiceAdded(element))
			{
				menuItemList.add(new PopupMenu.MenuItem2("@drawable;vmg_empty;vmg_main_menu_item_apps_inverted", StringUtils.getString(R.string.action_forum_open_application), new OnClickListener() {

					@Override
					public void onClick(View v) {
						if(!ElementAccess.isServiceAdded(element))
							return;
						BaseActivity.openApplication(element, (BaseActivity)getActivity());
					}
				}));
			}
			// Чат
			boolean isChatVisible = false;
			// The chat item appears only for elements of type 2 with a positive id.
			if(elementSystemType > 0 && elementMinitelId == 2)
			{
				isChatVisible = true;
			}
			if(isChatVisible)
			{
				menuItemList.add(new PopupMenu.MenuItem2("@drawable;vmg_empty;vmg_new_messages", StringUtils.getString(R.string.action_forum_open_messages), new OnClickListener()
				{
					
					@Override
					public void onClick(View v)
					{
						if(elementSystemType > 0 && elementMinitelId == 2)
							((ContactsMainMenuActivity)getActivity()).openMessages(elementSystemType, true);
					}
				}));
			}

			// Форум
			if (element.isOpenable())
			{
				menuItemList.add(new PopupMenu.MenuItem2("@drawable;vmg_empty;vmg_forums_white", StringUtils.getString(R.string.action_forum_open_forum), new OnClickListener()
				{
					
					@Override
					public void onClick(View v)
					{
						if(elementSystemType >= 0 && elementMinitelId >= 0)
							((ContactsMainMenuActivity)getActivity()).openChannel(elementSystemType, elementMinitelId, true);
					}
				}));
			}
			// Shared files with another person appear only when files are enabled and the element
			// is of type 2 with a positive id that is not the current user's.
			boolean displayOtherPersonFiles = ResourceStrings.isFilesEnabled() && elementSystemType > 0 && elementMinitelId == 2 && elementSystemType != CurrentUser.getId();
			if (displayOtherPersonFiles)
			{
				menuItemList.add(new PopupMenu.MenuItem2("@drawable;vmg_empty;vmg_context_menu_common_files_lowered", "Общие файлы с пользователем", new OnClickListener()
				{
					
					@Override
					public void onClick(View v)
					{
						if(!BaseActivity.canOpenFiles(elementSystemType, elementMinitelId) || elementMinitelId != 2 || elementSystemType == CurrentUser.getId())
							return;
						BaseActivity.openElementFiles((ContactsMainMenuActivity)getActivity(), ElementFactory.create(elementSystemType, elementMinitelId), 2, null, null);
					}
				}));
			}
			boolean canOpenFiles = BaseActivity.canOpenFiles(elementSystemType, elementMinitelId);
			// Parsed as (canOpenFiles && type == 2) ? id == current user : canOpenFiles. For type
			// 2, own files show only for the current user's own element; other types need only
			// canOpenFiles.
			boolean displayOwnForumFiles = canOpenFiles && elementMinitelId == 2 ? elementSystemType == CurrentUser.getId() : canOpenFiles;
			if (displayOwnForumFiles)
			{
				String actionText = "Файлы отдела";
				if (elementMinitelId == 2)
				{
					actionText = "Мои файлы";
				}
				else
				{
					if (ElementKinds.isFilesKind(elementMinitelId, elementSystemType))
					{
						actionText = AccountFlags.isCompanyAccount() || AccountFlags.isCommunityAccount() ? "Файлы сообщества" : "Файлы организации";
					}
				}
				menuItemList.add(new PopupMenu.MenuItem2("@drawable;vmg_empty;vmg_context_menu_common_files_lowered", actionText, new OnClickListener()
				{
					
					@Override
					public void onClick(View v)
					{
						if(!BaseActivity.canOpenFiles(elementSystemType, elementMinitelId))
							return;
						// Type-2 elements open files in mode 7 and all other types in mode 1.
						int mode = elementMinitelId == 2 ? 7 : 1;
						BaseActivity.openElementFiles((ContactsMainMenuActivity)getActivity(), ElementFactory.create(elementSystemType, elementMinitelId), mode, null, null);
					}
				}));
			}

			// Марки
			menuItemList.add(new PopupMenu.MenuItem2("@drawable;vmg_empty;vmg_main_menu_item_marks_group", StringUtils.getString(R.string.action_forum_open_marks), new OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					if(elementSystemType >= 0 && elementMinitelId >= 0)
						BaseActivity.openElementMarks(getMainActivity(), ElementFactory.create(elementSystemType, elementMinitelId), false);
				}
			}));

			// Общая информация
			menuItemList.add(new PopupMenu.MenuItem2("@drawable;vmg_empty;vmg_context_menu_info", StringUtils.getString(R.string.action_forum_open_info), new OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					if(elementSystemType >= 0 && elementMinitelId >= 0)
						BaseActivity.showElementInfo(getMainActivity(), ElementFactory.create(elementSystemType, elementMinitelId));
				}
			}));
			BaseActivity a = getMainActivity();
			Point p = a.getScreenSize();
			// Any exception while building or showing the menu is swallowed, so no menu appears.
			PopupMenu.show(menuItemList, a, v, p.x, p.y, a.getMenuTopOffset(), a.getMenuBottomOffset(), false);
		}
		catch (Exception e)
		{
		}
	}

	private void openForumChannel(View v)
	{
		if(v == null || v.getTag() == null)
			return;
		// The row tag "id;type" is parsed as in the popup listener, but here zero values are
		// accepted.
		String tag = v.getTag().toString();
		StringUtils.LineReader lr = new StringUtils.LineReader(tag);
		int minitelId = lr.readInt(";",-1);
		int wmSystemElementType = lr.readInt(";", -1);
		
		boolean isOpen = false;
		if(minitelId >=0 && wmSystemElementType >= 0)
		{
			HashMap<String, String> paramsMap = ParamsParser.parse(DatabaseHelper.getValueOrDefault(ElementRepository.ElementLookup.find(minitelId, wmSystemElementType).getParam("EL_CONTENT"), "null"));
			boolean isAppel = wmSystemElementType == 2;
			// The channel opens only when the element's EL_CONTENT parameters have feed_enabled
			// equal to "1". If the key is missing, the default is "0" for type 2 and "1" for other
			// types.
			isOpen = StringUtils.orDefault(paramsMap.get("feed_enabled"), isAppel ? "0" : "1").equals("1");			
		}
		
		if(isOpen)
		{
			((ContactsMainMenuActivity)getActivity()).openChannel(minitelId, wmSystemElementType, true);
		}
		else
		{
			Toast.makeText(getActivity(), "Канал не доступен", Toast.LENGTH_LONG).show();
		}
	}
	
	//</editor-fold>
	
	//<editor-fold desc="MESSAGING">
	
	@Override
	public String getDescription()
	{
		return "ForumsActivity";
	}
	@Override
	public boolean handleMessage(Message msg)
	{
		// The base class gets the message first; a true result from it stops handling here.
		// Returning false below lets other handlers see the message too.
		if(super.handleMessage(msg))
			return true;
		switch(msg.what)
		{
			case 3:
				// A change to the current user alters the set of listed children, so it triggers a
				// full reload instead of a repaint.
				if(msg.obj != null && ElementCodec.isSameElement(msg.obj, CurrentUser.getCurrent()))
				{
					reloadForums(true);
					return false;
				}
				refreshAdapter(true, msg.obj);
				return false;
			case BitmapLoader.MSG_IMAGE_LOADED:
				refreshAdapter(true, msg.obj);
				return false;
			case 76:
			case 141:
			case 191:
				// These codes reload the list and are marked as consumed.
				reloadForums(true);
				return true;
			case 96:
			case 99:
				reloadForums(true);
				return false;
			case 185:
				if(!Logger.isServicesMode())
					return false;
				reloadForums(true);
				return false;
			case 154:
				if(msg.obj != null && (msg.obj instanceof ChangePositionResult))
				{
					ChangePositionResult cu = (ChangePositionResult)msg.obj;
					if(cu.forum == null)
						return false;
					// The menu is anchored on the element's visible popup button. If that row is
					// off screen, the button is null and showForumMenu returns without a menu.
					View popupButton = findForumPopupButton(cu.forum);
					showForumMenu(popupButton, cu.forum, cu.join, cu.leave, cu.subscribed);						
				}				
				return false;
			case 155:
				if(msg.obj != null && (msg.obj instanceof EntryResult))
				{
					EntryResult er = (EntryResult)msg.obj;
					// Every EntryResult is consumed, but a toast appears only when a non-blank
					// message exists.
					if(er.forum == null)
						return true;
					if(StringUtils.isBlank(er.message))
						return true;
					Toast.makeText(getActivity(), er.message, Toast.LENGTH_LONG).show();
					return true;
				}
				return false;
			case 64:
			case 65:
			case 67:
			case 192:
				refreshAdapter(false, null);
				return false;
			case 66:
				// Code 66 reloads for FORUM_SYNC and, under manual sorting only, for arg1 337.
				if(msg.arg1 == MessageFlags.FORUM_SYNC || (msg.arg1 == 337 && sortingMode == 1))
					reloadForums(true);
				return false;
			default:
				return false;
		}
	}

	//</editor-fold>

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		long st = Logger.timing("FA.onActivityCreated>",0L);
		st = Logger.timing("FA.onActivityCreated<",st);
	}
	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		// The header click opens a channel with id -1 and type 0.
		if (id == R.id.forumsListTopHeader) 
			((ContactsMainMenuActivity)getActivity()).openChannel(-1,0,true);
	}

	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);		
		sortingMode = PreferenceUtils.getInt("forums_list", "forums_sorting_mode_ini_value", 0, true);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{	
		View v;
		// The view is inflated and set up only once and cached after that; later calls only
		// invalidate the cached view and return it.
		if(getCachedView() == null)
		{
			v = inflater.inflate(R.layout.activity_forums_list, container, false);
			viewCreated = false;
			setCachedView(v);
			setupView(v, savedInstanceState);
		}
		else
			invalidateView();
		return getCachedView();
	}
}
