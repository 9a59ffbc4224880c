/*
 * Shows a list of services, built either from stored service items in services mode or from the
 * application model's apps sorted by ServiceComparator, with an empty-state panel when the list is
 * empty. The `services` list is shared with ServiceListAdapter, so every refresh clears and
 * refills it in place and then calls notifyDataSetChanged. The adapter's callbacks do four things:
 * open a WebAppUrlActivity for a tapped item, move an app one slot with the new order saved,
 * delete an app after a confirm dialog, and open the service editor. onResume and handleMessage
 * trigger reloads or adapter refreshes. The inflated view is cached, and setupView wires it only
 * once.
 */
package ru.talvovan.app_288000054410;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.adapter.ServiceListAdapter;
import app.forums.MarksBaseFragment;
import app.marks.AppSettings;
import app.ui.BundleUtils;
import app.ui.ListStyler;
import app.ui.LogUtils;
import ui.ServiceDeleter;
import app.ui.SettingsStore;
import app.ui.ViewUtils;

import app.util.StringUtils;

import model.ElementCodec;
import app.elements.ElementFactory;
import app.element.ServiceItem;

import logging.Logger;
import app.user.MessageCodes;

import app.model.ApplicationModel;
import app.model.ApplicationModel.ApplicationItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import ru.talvovan.app_288000054410.utils.DialogInfo;
import utils.BitmapLoader;

public class ServicesFragment
	extends MarksBaseFragment
	implements View.OnClickListener
{
	/**
	 * Backing list handed to the adapter at construction. It is only cleared and refilled, never
	 * reassigned, so the adapter keeps seeing the current contents.
	 */
	private List<Object> services = new ArrayList<>();

	private ListView servicesList;
	private RelativeLayout noServicesLayout;
	private ServiceListAdapter adapter;

	/**
	 * Guards setupView against wiring the same view twice. onCreateView resets it only when it
	 * inflates a new view.
	 */
	private boolean viewCreated = false;
	private String tabName;

	public static String getServicesScreenId()
	{
		return "main:services";
	}

	private void openAddService()
	{
		((ContactsMainMenuActivity)getActivity()).showAddService();
	}

	/**
	 * The tab name stored under "tab_name" is read back by setupView through resolveBundle, and is
	 * kept across state saves by saveState and restoreSavedState.
	 */
	public static ServicesFragment newInstance(String tabName)
	{
		Bundle args = new Bundle();
		args.putString("tab_name", tabName);

		ServicesFragment f = new ServicesFragment();
		f.setArguments(args);

		return f;
	}

	/**
	 * Builds a fresh item list on the UI thread and then swaps it into `services`.
	 * needUpdateAdapter is false from setupView because the adapter is created only after that
	 * call.
	 */
	private void reloadServices(final boolean needUpdateAdapter)
	{
		BaseActivity.runOnUi(this, new Runnable() {
			@Override
			public void run()
			{
				List<Object> uiItems = new ArrayList<>();
				// In services mode the stored ServiceItems are used unsorted. Otherwise only
				// non-null ApplicationItem entries are taken from the app set, names are filled,
				// and the list is sorted.
				if (Logger.isServicesMode())
				{
					ArrayList<ServiceItem> items = SettingsStore.getServiceItems();
					if (items != null)
						uiItems.addAll(items);
				}
				else
				{
					HashSet<Object> apps = ApplicationModel.getApps();
					if (apps != null && apps.size() > 0)
					{
						for (Object o: apps)
						{
							if (o != null && (o instanceof ApplicationItem))
							{
								ApplicationItem a = (ApplicationItem)o;
								// An app with a missing or empty name is still listed; it is only
								// logged.
								if (a.name == null || a.name.length() == 0)
								{
									LogUtils.warn("Services", String.format("no name of app for %d:%d", a.appType, a.elementId));
								}

								uiItems.add(a);
								LogUtils.debug("Services", "added app -> " + a.toString());
							}
						}
					}

					ApplicationModel.fillAppNames(uiItems);
					Collections.sort(uiItems, new ServiceComparator());
				}

				// Mutate in place rather than replace, because the adapter holds this same list
				// object.
				services.clear();
				services.addAll(uiItems);

				updateEmptyView();

				if (needUpdateAdapter && adapter != null)
					adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Shows exactly one of the list and the empty panel. Null checks let it run even when the
	 * views are not assigned.
	 */
	private void updateEmptyView()
	{
		boolean hasServices = (services != null && services.size() > 0);

		if (noServicesLayout != null)
			noServicesLayout.setVisibility((hasServices ? View.GONE : View.VISIBLE));

		if (servicesList != null)
			servicesList.setVisibility((hasServices ? View.VISIBLE : View.GONE));
	}

	public void setupView(View view, Bundle savedInstanceState)
	{
		if (viewCreated)
			return;

		if (view == null)
			return;

		// A missing tab name falls back to "".
		Bundle b = resolveBundle(savedInstanceState);
		if (b != null)
		{
			tabName = BundleUtils.getString(b, "tab_name", "");
		}

		servicesList = (ListView)view.findViewById(R.id.servicesView);
		servicesList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
		servicesList.setBackgroundColor(Color.parseColor("#F3F4F7"));
		ListStyler.apply(servicesList, getMainActivity(), true);

		noServicesLayout = (RelativeLayout)view.findViewById(R.id.noServicesLayout);
		LinearLayout noServicesCaptionViewLayout = (LinearLayout)view.findViewById(R.id.servicesNoServicesCaptionViewLayout);
		TextView noServicesCaptionViewText = (TextView)view.findViewById(R.id.servicesNoServicesCaptionView);
		ViewUtils.applyTextColor(noServicesCaptionViewText);
		float noServicesCaptionViewScale = AppSettings.getTextScale();
		ViewUtils.setTextScale(noServicesCaptionViewText, noServicesCaptionViewScale);
		noServicesCaptionViewText.setIncludeFontPadding(false);
		ViewUtils.applyFont(noServicesCaptionViewText, getMainActivity());
		// Padding equals the caption's text size in pixels: a 42px text size gives 42px on every
		// side.
		int nsPadding = (int)noServicesCaptionViewText.getTextSize();
		noServicesCaptionViewLayout.setPadding(nsPadding, nsPadding, nsPadding, nsPadding);
		noServicesCaptionViewLayout.setBackground(null);

		LinearLayout noServicesAddServiceLayout = (LinearLayout)view.findViewById(R.id.servicesNoServicesAddServiceLayout);
		TextView noServicesAddServiceText = (TextView)view.findViewById(R.id.servicesNoServicesAddServiceText);
		ViewUtils.applyTextColor(noServicesAddServiceText);
		ViewUtils.setTextScale(noServicesAddServiceText, noServicesCaptionViewScale);
		noServicesAddServiceText.setIncludeFontPadding(false);
		// Half the text size, with horizontal padding doubled: 42px text gives 21px top and bottom
		// and 42px left and right.
		int btPaddingX = (int)(noServicesAddServiceText.getTextSize() * 0.5f);
		int btPaddingY = (int)(noServicesAddServiceText.getTextSize() * 0.5f);
		noServicesAddServiceLayout.setPadding(btPaddingX * 2, btPaddingY, btPaddingX * 2, btPaddingY);
		View.OnClickListener addServiceClick = new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				openAddService();
			}
		};
		noServicesAddServiceLayout.setOnClickListener(addServiceClick);
		noServicesAddServiceText.setOnClickListener(addServiceClick);

		// Hidden until updateEmptyView picks the visible view after the reload.
		noServicesLayout.setVisibility(View.GONE);

		// Fills `services` before the adapter is built over that same list, so the first bind
		// already has the items.
		reloadServices(false);

		adapter = new ServiceListAdapter(getMainActivity(), services, 
		new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Each row's tag carries its model object, either an ApplicationItem or a
				// ServiceItem; any other tag is ignored.
				Object o = view.getTag();
				
				if (o == null)
					return;

				Intent i;
				String intentTitle;
				String intentUrl;
				String intentOwnUrls;
				String intentElements;
				if (o instanceof ApplicationItem)
				{
					ApplicationItem app = (ApplicationItem)o;
					// An app with its own action runs that action instead of opening a URL.
					BaseActivity.ItemAction a = app.action;
					if (a != null)
					{
						a.run(getMainActivity());
						return;
					}
					else
					{
						intentTitle = app.name;
						intentUrl = app.startUrl;
						intentOwnUrls = app.ownUrls;
						// Element ids are passed as "type:id": appType 5 and elementId 12 give
						// "5:12".
						intentElements = String.format("%d:%d", app.appType, app.elementId);
					}

					// Without a start URL nothing is launched. A long toast shows the type:id
					// pair, and a warning is logged.
					if (intentUrl == null || intentUrl.length() == 0)
					{
						Toast.makeText(getMainActivity(), String.format("Не задана стартовая ссылка для сервиса (%d:%d)", 
							app.appType, app.elementId), 
							Toast.LENGTH_LONG).show();
						LogUtils.warn("Services", "! no startUrl for " + app.toString());
						return;
					}
				}
				else if (o instanceof ServiceItem)
				{
					ServiceItem s = (ServiceItem)o;
					intentTitle = s.getTitle();
					intentUrl = s.getStartUrl();
					// Service items have no own-URL list, so an empty string is sent.
					intentOwnUrls = "";
					intentElements = String.format("%d:%d", s.getType(), s.getId());

					if (intentUrl == null || intentUrl.length() == 0)
					{
						Toast.makeText(getMainActivity(), String.format("Не задана стартовая ссылка для сервиса (%d:%d)", 
							s.getType(), s.getId()), 
							Toast.LENGTH_LONG).show();
						LogUtils.warn("Services", "! no startUrl for " + s.toString());
						return;
					}
				}
				else
				{
					return;
				}

				// Every extra goes through orDefault, so null fields reach the activity as "". The
				// activity is started for a result under the tag "sf:start_app".
				i = new Intent(getMainActivity(), WebAppUrlActivity.class);
				BundleUtils.putString(i, "web_app_title_param", StringUtils.orDefault(intentTitle, ""));
				BundleUtils.putString(i, "web_app_start_url_param", StringUtils.orDefault(intentUrl, ""));
				BundleUtils.putString(i, "web_app_own_urls_param", StringUtils.orDefault(intentOwnUrls, ""));
				BundleUtils.putString(i, "web_app_element_ids_param", StringUtils.orDefault(intentElements, ""));
				BaseActivity.startForResult(ServicesFragment.this, i, "sf:start_app");
			}
		}, 
		new ServiceListAdapter.MoveListener()
		{
			@Override
			public void moveItem(final ApplicationItem a, int direction)
			{
				// Reordering only applies to the app model, so it does nothing in services mode.
				if (Logger.isServicesMode())
					return;

				if (services == null || a == null)
					return;

				// 0 moves the item one position back, anything else one position forward
				int oldIndex = services.indexOf(a);
				int newIndex = -1;
				if (oldIndex >= 0)
				{
					if (direction == 0)
						newIndex = oldIndex - 1;
					else
						newIndex = oldIndex + 1;
				}

				// Works on a copy so the shared list changes only inside the posted runnable
				// below.
				final ArrayList<Object> newList = new ArrayList<>();
				newList.addAll(services);

				// Stops at the edges. Moving the first item back gives -1, moving the last item
				// forward gives size, and an item that is not found also leaves -1.
				if (newIndex < 0 || newIndex >= newList.size())
					return;

				// With 3 items, moving index 1 forward gives newIndex 2, which is size-1, so the
				// item is appended after removal. Moving index 0 forward removes it and inserts it
				// at 1, giving [b, a, c].
				boolean addToEnd = newIndex == newList.size() - 1;

				newList.remove(a);
				if (addToEnd)
					newList.add(a);
				else
					newList.add(newIndex, a);

				// The new order is persisted before the visible list is swapped.
				ApplicationModel.saveOrder(newList);

				if (servicesList != null && adapter != null)
				{
					servicesList.post(new Runnable() {
						@Override
						public void run()
						{
							services.clear();
							services.addAll(newList);
							adapter.notifyDataSetChanged();
						}
					});
				}
			}
		},
		new ServiceListAdapter.RemoveListener()
		{
			@Override
			public void removeItem(final ApplicationItem a, int index)
			{
				if (Logger.isServicesMode())
					return;

				if (a == null)
					return;

				// Only index 0 starts a removal; any other index does nothing.
				if (index == 0)
				{
					// Apps of type -3 are removed from ApplicationModel directly. Every other type
					// goes through ServiceDeleter with an ElementCodec built from its id and type.
					if (a.appType == -3)
					{
						DialogInfo dialog = new DialogInfo("Сервисы", "Удалить сервис?", 2, -1);

						DialogActivity.showDialog(getMainActivity(), dialog, 
						new DialogInfo.ConfirmCallback() {
							@Override
							public void onResult(DialogInfo dialog, int index) 
							{
								// Only a dialog result of 2 proceeds with the removal.
								if (index == 2)
								{
									if (servicesList != null && adapter != null)
									{
										servicesList.post(new Runnable() {
											@Override
											public void run()
											{
												ApplicationModel.removeApp(a);
												services.remove(a);
												adapter.notifyDataSetChanged();
											}
										});
									}
								}
							}
						},
						false);
					}
					else
					{
						DialogInfo dialog = new DialogInfo("Сервисы", "Удалить сервис?", 2, -1);
						DialogActivity.showDialog(getMainActivity(), dialog, 
						new DialogInfo.ConfirmCallback() {
							@Override
							public void onResult(DialogInfo dialog, int index) 
							{
								if (index == 2)
								{
									// The row removal is posted to the list, but deleteService is
									// called right away without waiting for that post to run.
									ElementCodec element = ElementFactory.create(a.elementId, a.appType);
									if (servicesList != null && adapter != null)
									{
										servicesList.post(new Runnable() {
											@Override
											public void run()
											{
												services.remove(a);
												adapter.notifyDataSetChanged();
											}
										});
									}

									ServiceDeleter.deleteService(element, getMainActivity(), false, "Сервисы", true);
								}
							}
						},
						false);
					}
				}
			}
		},
		new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (view == null)
					return;

				Object o = view.getTag();
				if (o == null)
					return;

				// The -1 defaults make unknown tag types, and items with a negative id or type,
				// skip the editor.
				int elementId = -1;
				int elementType = -1;
				if (o instanceof ApplicationItem)
				{
					ApplicationItem a = (ApplicationItem)o;
					elementId = a.elementId;
					elementType = a.appType;
				}
				else if (o instanceof ServiceItem)
				{
					ServiceItem s = (ServiceItem)o;
					elementId = s.getId();
					elementType = s.getType();
				}

				if (elementId < 0 || elementType < 0)
					return;

				BaseActivity.openServiceEditor(getMainActivity(), elementId, elementType);
			}
		},
		this);

		servicesList.setDivider(null);
		servicesList.setAdapter(adapter);

		((ContactsMainMenuActivity)getActivity()).onTabEvent(tabName, "services_create");
		viewCreated = true;
	}

	/**
	 * Only redraws the rows from the current list; it does not rebuild `services`.
	 */
	public void refreshAdapter()
	{
		BaseActivity.runOnUi(getMainActivity(), new Runnable() {
			@Override
			public void run()
			{
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Sorts apps by higher priority first, because the difference is negated, then by ascending
	 * order, then by sort name ignoring case. Nulls go last. For example, priorities 5 and 2 give
	 * a difference of 3 and a result of -3, so the priority-5 app comes first.
	 */
	public final static class ServiceComparator
		implements Comparator<Object>
	{
		@Override
		public int compare(Object o1, Object o2)
		{
			if (o1 == null && o2 == null)
				return 0;

			if (o2 == null)
				return -1;

			if (o1 == null)
				return 1;

			if (o1 instanceof ApplicationItem && o2 instanceof ApplicationItem)
			{
				ApplicationItem g1 = (ApplicationItem)o1;
				ApplicationItem g2 = (ApplicationItem)o2;

				int i1 = g1.priority - g2.priority;
				if (i1 != 0)
					return -i1;

				i1 = g1.order - g2.order;
				if (i1 != 0)
					return i1;
				
				// compare names
				return g1.getSortName().compareToIgnoreCase(g2.getSortName());
			}

			// mixed or unknown item types keep their order
			return 0;
		}
	}

	@Override
	public void onClick(View view)
	{
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		((ContactsMainMenuActivity)getActivity()).onTabEvent(tabName, "services_resume");

		// Rebuilds the list with an adapter update on each resume. In services mode it also sets
		// the pending-refresh flag.
		reloadServices(true);

		if (Logger.isServicesMode())
			SettingsStore.setRefreshPending(true);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		((ContactsMainMenuActivity)getActivity()).onTabEvent(tabName, "services_start");
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void saveState(Bundle b)
	{
		// A null bundle is skipped, and any failure while writing is swallowed.
		if (b == null)
			return;

		try
		{
			BundleUtils.putString(b, "tab_name", StringUtils.orDefault(tabName, ""));
		}
		catch (Exception e) {}
	}

	@Override
	protected void restoreSavedState(Bundle b)
	{
		super.restoreSavedState(b);
		if (b == null)
			return;

		// tabName is replaced only when the key is actually present in the bundle.
		BundleUtils.BundleValue bv = BundleUtils.readString(b, "tab_name", tabName);
		if (bv != null && bv.found)
		{
			tabName = bv.stringValue;
		}
	}

	@Override
	public String getScreenName()
	{
		return getServicesScreenId();
	}

	@Override
	public String getDescription()
	{
		return "ServicesFragment";
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		// The superclass gets the message first. The cases handled here still fall through to
		// return false.
		if (super.handleMessage(msg))
			return true;

		switch (msg.what)
		{
			// Reloads only when arg1 is MessageCodes.ACTIVITY or 333.
			case 66:
			{
				int type = msg.arg1;
				if (type == MessageCodes.ACTIVITY || type == 333)
				{
					reloadServices(true);
				}

				break;
			}
			case 3:
			{
				reloadServices(true);
				break;
			}
			// These codes only redraw the rows; the list contents stay as they are.
			case 64:
			case 65:
			case 67:
			case BitmapLoader.MSG_IMAGE_LOADED:
			case 192:
			{
				refreshAdapter();
				break;
			}
			// Reloads only in services mode.
			case 185:
			{
				if (!Logger.isServicesMode())
					break;
				reloadServices(true);
				break;
			}
		}

		return false;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Java evaluates the inner timing call first with 0L, and its result becomes the second
		// argument of the outer call.
		Logger.timing("SF.onActivityCreated<", Logger.timing("SF.onActivityCreated>", 0L));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// A cached view is reused and only invalidated. setupView runs only right after a fresh
		// inflate, with viewCreated reset.
		if (getCachedView() == null)
		{
			View v = inflater.inflate(R.layout.fragment_services_list, container, false);
			viewCreated = false;
			setCachedView(v);
			setupView(v, savedInstanceState);
		}
		else
		{
			invalidateView();
		}

		return getCachedView();
	}
}
